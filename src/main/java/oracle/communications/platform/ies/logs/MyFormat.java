/*
 * Formats each log record as one line carrying its time, a class name and method name fixed when
 * the formatter is built, and the record's raw message.
 */
package oracle.communications.platform.ies.logs;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class MyFormat extends Formatter {
	private String claz;
	/**
	 * Stays ":" when no method name is given.
	 */
	private String mtdname = ":";

	public MyFormat() {

	}

	public MyFormat(String clazz) {
		claz = clazz;
	}

	/**
	 * Class created for assigning the time date and method name
	 * to the logs inserted
	 * 
	 */
	public MyFormat(String clazz, String mtdname) {
		claz = clazz;
		this.mtdname = mtdname;
	}

	public String format(LogRecord rec) {
		StringBuffer sb = new StringBuffer();
		// No line separator is appended, so callers that want one must put it in the message.
		return sb.append("#######").append("time = ").append(
				new Date(rec.getMillis())).append("    , ").append("class = ")
				.append(claz).append("   ,").append("methodname = ").append(
						mtdname).append("   ,").append("message is   ").append(
						rec.getMessage() + "########").toString();
	}

}
