package oracle.communications.platform.ies.migration;

import oracle.communications.platform.ies.NameKey;

/**
 * Public static final NameKeys.
 */
public class MetadataKeys {
    
    /**
     * The Metadata key for the version of an object.
     */
    public static final NameKey METADATA_VERSION_KEY =
        new NameKey("oracle.communications.platform.ies.migration.METADATA_VERSION_KEY");

}
