package oracle.communications.platform.ies.poms;

import java.util.EventObject;

import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.xfile.GUID;
import oracle.communications.platform.ies.xfile.MetadataKeys;
import oracle.communications.platform.persistence.Identifier;
import oracle.communications.platform.persistence.Persistent;

/**
 * Signal that a DuplicateEntity has occurred during import.
 */
public class DuplicateEntityEvent extends EventObject {

    /**
     * Stays null when neither the constructor argument nor the stage metadata supplies a guid.
     */
    private String guid;
    /**
     * Null until setImportFlag is called; nothing in this class reads it.
     */
    private String importFlag; //post validation action flag

    /**
     * Create a new DuplicateEntityEvent
     *
     * @param object the original Persistent object the import was attempting to find
     * @param stageObject the StageObject the import was processing
     * @param aGuid the guid for this entity
     */
    public DuplicateEntityEvent(Object object, StageObject stageObject, String aGuid) {
        super(object);
        // An explicit guid takes precedence. stageObject is dereferenced only when aGuid is null,
        // so it may be null whenever a guid is passed.
        if (aGuid != null) {
            guid = aGuid;
        } else {
            GUID aGUID = (GUID) stageObject.getMetadata(MetadataKeys.GUID_KEY);
            if (aGUID != null) {
                guid = aGUID.getAsString();
            }
        }
    }

    /**
     * Get the Identifier for the Persistent object the import was attempting to find.
     *
     * @return Identifier
     */
    public Identifier getBusinessIdentifier() {
        // The source must be a Persistent. Any other type fails this cast with ClassCastException.
        if (source != null)
            return ((Persistent) source).makeIdentifier();
        else
            return null;
    }

    /**
     * Get the Persistent object the import was attempting to find.
     *
     * @return Persistent
     */
    public Persistent getEntity() {
        return (Persistent) source;
    }

    /**
     * Get the guid for this entity.
     *
     * @return String
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Get the flag for the ignore option.
     *
     * @return String
     */
    public String getImportFlag() {
        return importFlag;
    }

    /**
     * Set the flag for the ignore option.
     *
     * @param anImportFlag the flag for the ignore option.
     */
    public void setImportFlag(String anImportFlag) {
        importFlag = anImportFlag;
    }

    /**
     * Debug string representation of this DuplicateEntity event.
     *
     * @return String
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Identifier identifier = getBusinessIdentifier();
        if ((identifier != null) &&
            (identifier.getKeyFieldNames() != null) &&
            (identifier.getKeyFieldNames().length) > 0) {
            sb.append("Business Identifier: [");
            for (String aKey : identifier.getKeyFieldNames()) {
                sb.append(aKey);
                sb.append("=");
                sb.append(identifier.getKeyFieldValue(aKey));
                sb.append(", ");
            }
            // Replaces the trailing ", " with "]\n"; for example, keys a=1 and b=2 produce
            // "Business Identifier: [a=1, b=2]\n". The length check above guarantees at least one
            // separator to replace.
            sb.replace(sb.length() - 2, sb.length(), "]\n");
        }

        if (source != null) {
            Persistent entity = (Persistent) source;
            sb.append("Entity will not be updated as ignore flag is set.  Class name: '");
            sb.append(entity.getClass().getName());
            sb.append("' Entity ID: '");
            sb.append(entity.getEntityId());
            sb.append("'.\n");
        }
        if (guid != null) {
            sb.append("GUID for this entity is: '");
            sb.append(guid);
            sb.append("'.\n");
        }
        return sb.toString();
    }
}
