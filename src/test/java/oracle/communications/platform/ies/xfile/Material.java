package oracle.communications.platform.ies.xfile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plain test class whose fields type the values read from hand-written extent files.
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
}
