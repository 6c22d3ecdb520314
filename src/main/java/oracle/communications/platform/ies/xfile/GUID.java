package oracle.communications.platform.ies.xfile;

import oracle.communications.platform.ies.ExternalReferenceKey;

/**
 * Globally unique identifier of a material, written as the guid attribute of an object. It is an
 * external reference key and a stage index; GUIDs with equal strings are equal.
 */
public class GUID implements ExternalReferenceKey {

	private String guid;

	public GUID(String guid) {
		this.guid = guid;
	}

	@Override
	public String getAsString() {
		return guid;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof GUID) && guid.equals(((GUID) o).guid);
	}

	@Override
	public int hashCode() {
		return guid.hashCode();
	}
}
