/*
 * Runs OPTrace.main with OpenCard.trace set to true and System.out captured in a buffer. It then
 * checks that a plain trace, a command APDU, a response APDU and an error message each come out
 * with their prefixes.
 */
package com.velnetia.opencard.service.op;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OPTraceTest {

	/** With OpenCard.trace on, OPTrace.main's traces come out through the OCF Tracer, with their prefixes. */
	@Test
	public void mainPrintsItsTracesThroughTheOpenCardTracer() throws Exception {
		String out = runMain();
		assertTrue(out, out.contains("trace: toto"));
		assertTrue(out, out.contains("trace: -> 00 11 22 25 54 65"));
		assertTrue(out, out.contains("trace: <- 90 00"));
		assertTrue(out, out.contains("trace: *** error in OCF layers..."));
	}

	private static String runMain() throws Exception {
		String before = System.getProperty("OpenCard.trace");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// The finally block restores both the property and System.out, so other tests see
			// neither the tracing nor the buffer.
			System.setProperty("OpenCard.trace", "true");
			System.setOut(new PrintStream(buffer, true));
			OPTrace.main(new String[0]);
		} finally {
			System.setOut(out);
			if (before == null) {
				System.clearProperty("OpenCard.trace");
			} else {
				System.setProperty("OpenCard.trace", before);
			}
		}
		return buffer.toString();
	}
}
