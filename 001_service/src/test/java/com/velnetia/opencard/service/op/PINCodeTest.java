package com.velnetia.opencard.service.op;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.util.HexString;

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
		byte[] key = HexString.parseHexString("CA2DCA2DCA2DCA2D2DCA2DCA2DCA2DCACA2DCA2DCA2DCA2D");
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
		return HexString.hexify(des3.doFinal(HexString.parseHexString(clearBlock)));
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
