package oracle.communications.platform.ies.xfile;

/**
 * Identifier of an object within a set of extent files, written as the oid attribute of an object.
 * It is a stage index; OIDs with equal strings are equal.
 */
public class OID {

	private String oid;

	public OID(String oid) {
		this.oid = oid;
	}

	public String getStringValue() {
		return oid;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof OID) && oid.equals(((OID) o).oid);
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}
}
