package oracle.communications.platform.ies;

/**
 * The Class MetadataKeys.
 */
public class MetadataKeys {
	
	/**
	 * The Constant EXTERNAL_REFERENCE_RESOLVER_KEY. Metadata key for
	 * the external reference resolver.
	 */
	public static final NameKey EXTERNAL_REFERENCE_RESOLVER_KEY = new NameKey(
			"oracle.communications.platform.ies.EXTERNAL_REFERENCE_RESOLVER_KEY");

	/**
	 * The Constant OBJECT_FINDER_KEY. Metadata key for the duplicate Object Finder.
	 */
	public static final NameKey OBJECT_FINDER_KEY = new NameKey(
			"oracle.communications.platform.ies.OBJECT_FINDER_KEY");

}
