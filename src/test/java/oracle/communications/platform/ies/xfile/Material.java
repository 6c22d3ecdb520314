package oracle.communications.platform.ies.xfile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Plain test class whose fields type the values read from hand-written extent files; equal by name.
 */
public class Material {

	public enum Kind { RAW, DONE }

	public String name;
	public long count;
	public BigDecimal amount;
	public Date made;
	public Kind kind;
	public Locale locale;
	public byte[] data;
	public List<String> tags;
	public Map<String, Integer> counts;
	public Material next;
	public UUID ref;

	@Override
	public boolean equals(Object o) {
		return o instanceof Material && Objects.equals(name, ((Material) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
