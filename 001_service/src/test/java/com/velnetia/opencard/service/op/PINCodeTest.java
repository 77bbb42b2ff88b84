package com.velnetia.opencard.service.op;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PINCodeTest {

	/** PINCode.main reads PINs until "s" and prints each one's format-2 block under its fixed key. */
	@Test
	public void mainPrintsTheEncryptedFormat2BlockOfEachPin() throws Exception {
		String out = runMain("1234\n12a4\ns\n");

		assertTrue(out, out.contains("PIN code = " + expected("241234FFFFFFFFFF")));
		assertTrue(out, out.contains("Invalid PIN code : 12a4"));
		assertTrue(out, out.contains("Invalid PIN code : s , error :PIN code too short (min=4)"));
	}

	/** 3DES of the clear block under main's key (one block: CBC with a zero IV is ECB), as "XX XX ..". */
	private static String expected(String clearBlock) throws Exception {
		byte[] key = bytes("CA2DCA2DCA2DCA2D2DCA2DCA2DCA2DCACA2DCA2DCA2DCA2D");
		byte[] block = bytes(clearBlock);
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		StringBuilder hex = new StringBuilder();
		for (byte b : des3.doFinal(block)) {
			hex.append(hex.length() > 0 ? " " : "").append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String runMain(String input) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes("US-ASCII")));
			System.setOut(new PrintStream(buffer, true));
			PINCode.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buffer.toString();
	}
}
