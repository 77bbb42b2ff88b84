package com.velnetia.util;

import java.util.StringTokenizer;

/**
 * Hexadecimal conversions between bytes and text.
 */
public class HEX
{
	private static final String DIGITS = "0123456789ABCDEF";

	/**
	 * Converts one byte into two upper-case hexadecimal digits, for example (byte)0x9F gives "9F".
	 * @param b the byte
	 * @return the two digits
	 */
	public static String toHex(byte b)
	{
		return "" + DIGITS.charAt((b >> 4) & 0x0F) + DIGITS.charAt(b & 0x0F);
	}

	/**
	 * Converts a part of a byte array into hexadecimal digits, with a separator between bytes.
	 * @param b the bytes
	 * @param off index of the first byte
	 * @param len number of bytes
	 * @param sep the text put between two bytes
	 * @return the hexadecimal text, for example "12 34" for {0x12,0x34} and " "
	 */
	public static String toHex(byte[] b, int off, int len, String sep)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = off; i < off + len; i++)
		{
			if (i > off)
			{
				buffer.append(sep);
			}
			buffer.append(toHex(b[i]));
		}
		return buffer.toString();
	}

	/**
	 * Parses hexadecimal bytes separated by any character of the delimiters.
	 * @param s the text, for example "A0.00.00.00.18"
	 * @param delims the separator characters
	 * @return the bytes
	 * @throws NumberFormatException when a token is not one or two hexadecimal digits
	 */
	public static byte[] parseByteArray(String s, String delims)
	{
		StringTokenizer st = new StringTokenizer(s, delims);
		byte[] b = new byte[st.countTokens()];
		for (int i = 0; i < b.length; i++)
		{
			String token = st.nextToken();
			int value = 0;
			for (int j = 0; j < token.length(); j++)
			{
				int digit = Character.digit(token.charAt(j), 16);
				if (digit < 0 || token.length() > 2)
				{
					throw new NumberFormatException("invalid hexadecimal byte : " + token);
				}
				value = value * 16 + digit;
			}
			b[i] = (byte) value;
		}
		return b;
	}
}
