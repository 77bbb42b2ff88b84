/*
 * Runs ProtocolFrameFactory.main with standard output captured, restores System.out even if main
 * throws, and compares the printed lines, split on either line ending, with eight expected frames
 * in hex.
 */
package com.velnetia.opencard.terminal;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ProtocolFrameFactoryTest {

	@Test
	public void mainPrintsItsFrames() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ProtocolFrameFactory.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// 17 bytes that follow the header of three frames; their 11 length byte is 17, and the 0D
		// inside b is 13, the 17 less its own 4 header bytes.
		String b = "01 21 00 0D 00 A4 04 00 07 A0 00 00 00 03 00 00 00";
		assertArrayEquals(new String[] { "00 21 00 04 00 00 00 00", "00 21 00 04 08 00 00 00",
				"01 21 00 11 " + b, "02 21 00 00", "03 21 00 00", "04 21 00 00",
				"05 21 00 11 " + b, "06 21 00 11 " + b },
				printed.toString().trim().split("\\r?\\n"));
	}
}
