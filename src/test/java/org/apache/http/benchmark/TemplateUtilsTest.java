/*
 * Tests how template fills placeholders, how a length pass and a later write share one serial, and
 * how the per-minute and absolute counters are saved to .lastRun and .lastRunAbsolute in the
 * working directory and read again. The counters are static and shared with other tests, so
 * expectations are taken relative to their current values. A new run is imitated by loading
 * TemplateUtils again in a separate class loader.
 */
package org.apache.http.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

public class TemplateUtilsTest {

	private static String fill(TemplateUtils tUtils, String body, long actualCount) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tUtils.template(new StringBuffer(body), out, actualCount, true);
		return out.toString();
	}

	@Test
	public void templateFillsEachPlaceholderAndKeepsTheRest() throws Exception {
		String out = fill(new TemplateUtils(), "a @ID_SERIAL@ b @ID_SERIAL@{%03d} c @ID_DATE@ d @DATE@{yyyy} e @OTHER@ f", 42);
		// With a count of 42, @ID_SERIAL@ becomes seven zero-padded digits, 0000042, or 042
		// through {%03d}; @DATE@{yyyy} takes a date pattern, and the unknown @OTHER@ is left as
		// written.
		assertTrue(out, out.matches("a 0000042 b 042 c \\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d d \\d{4} e @OTHER@ f"));
	}

	@Test
	public void writeAfterLengthPassCarriesTheSameSerial() throws Exception {
		TemplateUtils tUtils = new TemplateUtils();
		// A null stream makes this a length-only pass that still draws a serial.
		tUtils.template(new StringBuffer("@ID_SERIAL@"), null, -1, true);
		long serial = tUtils.actualCountCalcolato;
		// The same instance is passed -1 and must give back the serial drawn above.
		assertEquals(String.format("%07d", serial), fill(tUtils, "@ID_SERIAL@", -1));
		assertEquals(serial + 1, TemplateUtils.getCountAbsolute());
	}

	/** Reads both counters from TemplateUtils loaded again, as in a new run. */
	private static int[] reload() throws Exception {
		URL classes = TemplateUtils.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent the class is not taken from the test's own loader, so its static
		// counters start from the saved files.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			Class<?> fresh = loader.loadClass(TemplateUtils.class.getName());
			Method inMinute = fresh.getMethod("getCountInMinute");
			Method absolute = fresh.getMethod("getCountAbsolute");
			return new int[] { (Integer) inMinute.invoke(null), (Integer) absolute.invoke(null) };
		}
	}

	private static void save(String file, long millis, int count) throws Exception {
		try (FileWriter fw = new FileWriter(file)) {
			fw.write(millis + ":" + count);
		}
	}

	@Test
	public void countersAreSavedAndResumed() throws Exception {
		int nextInMinute = TemplateUtils.getCountInMinute() + 1;
		int nextAbsolute = TemplateUtils.getCountAbsolute() + 1;
		TemplateUtils.stopCountInMinute();
		TemplateUtils.stopCountAbsolute();
		assertTrue(new String(Files.readAllBytes(new File(".lastRun").toPath())).matches("\\d+:" + nextInMinute));
		assertTrue(new String(Files.readAllBytes(new File(".lastRunAbsolute").toPath())).matches("\\d+:" + nextAbsolute));
		int[] resumed = reload();
		assertEquals(nextInMinute, resumed[0]);
		assertEquals(nextAbsolute, resumed[1]);

		long minuteAgo = System.currentTimeMillis() - 60000;
		// A per-minute file a minute old makes that counter restart at 1, while the absolute count
		// of 700 is kept although it was saved a day earlier.
		save(".lastRun", minuteAgo, 500);
		save(".lastRunAbsolute", minuteAgo - 86400000L, 700);
		int[] restarted = reload();
		assertEquals(1, restarted[0]);
		assertEquals(700, restarted[1]);
	}
}
