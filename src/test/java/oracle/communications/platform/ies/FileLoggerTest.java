/*
 * Checks that the shared logger from LogUtil appends INFO and WARNING messages to a log file in
 * the working directory, named after the current day. The test logs two unique values, then reads
 * the whole file back and searches it for the expected text.
 */
package oracle.communications.platform.ies;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;

import oracle.communications.platform.ies.logs.LogUtil;

import org.junit.Test;

/**
 * Named without "logs" or "Thread", which LoggingsImpl skips when it looks for the calling class.
 */
public class FileLoggerTest {

	@Test
	public void infoLineIsWrittenToTheDayFile() throws Exception {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so one is added. Day and month are not zero-padded, so the
		// name looks like ies5-3-<year>.log.
		File file = new File("./ies" + now.get(Calendar.DATE) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
				+ now.get(Calendar.YEAR) + ".log");
		// The nanoTime suffix makes the message unique, so lines left in the same day file by
		// earlier runs cannot satisfy the assertion.
		String message = "staged " + System.nanoTime();

		// A boxed Long is passed, so warning accepts a non-String message here.
		Long number = System.nanoTime();

		LogUtil.getInstance().getLogger().info(message);
		LogUtil.getInstance().getLogger().warning(number);

		String text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
		// The expected line shows the caller's class and method, then the level and message, then
		// a line of hash signs.
		assertTrue(text.contains("class = " + FileLoggerTest.class.getName() + "   ,methodname = infoLineIsWrittenToTheDayFile"
				+ "   ,message is   INFO=" + message + "\n########"));
		assertTrue(text.contains("message is   WARNING=" + number + "\n"));
	}
}
