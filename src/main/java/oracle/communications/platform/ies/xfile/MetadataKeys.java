package oracle.communications.platform.ies.xfile;

import oracle.communications.platform.ies.NameKey;

/**
 * Class that contains the metadata keys of the xfile package.
 */
public class MetadataKeys
{
  /**
   * Metadata key holding the oid of the material.
   */
  public static final NameKey OID_KEY = new NameKey("oracle.communications.platform.ies.xfile.OID_KEY");
  /**
   * Metadata key holding the guid of the material.
   */
  public static final NameKey GUID_KEY = new NameKey("oracle.communications.platform.ies.xfile.GUID_KEY");
  /**
   * Metadata key holding the version of the  material.
   */
  public static final NameKey VERSION_KEY = new NameKey("oracle.communications.platform.ies.xfile.VERSION_KEY");
  /**
   * Metadata key holding the mode of the field.
   */
  public static final NameKey FIELD_MODE_KEY = new NameKey("oracle.communications.platform.ies.xfile.FIELD_MODE_KEY");

  /**
   * Metadata key holding the format of the field.
   */
  public static final NameKey FIELD_FORMAT_KEY = new NameKey("oracle.communications.platform.ies.xfile.FIELD_FORMAT_KEY");
}
