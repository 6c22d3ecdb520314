package oracle.communications.platform.ies.migration;

import oracle.communications.platform.ies.NameKey;

/**
 * Public static final NameKeys.
 */
public class MetadataKeys {
    
    /**
     * The Metadata key for the version of an object: the one the extent files reader sets.
     */
    public static final NameKey METADATA_VERSION_KEY =
        oracle.communications.platform.ies.xfile.MetadataKeys.VERSION_KEY;

}
