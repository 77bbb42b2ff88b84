package com.velnetia.util;

/**
 * String helpers.
 */
public class StringTool
{
	/**
	 * Keeps only the allowed characters of a string, for example ".12" with "0123456789" gives "12".
	 * @param s the string to filter
	 * @param allowed the characters to keep
	 * @return the filtered string
	 */
	public static String getFilterString(String s, String allowed)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			if (allowed.indexOf(s.charAt(i)) >= 0)
			{
				buffer.append(s.charAt(i));
			}
		}
		return buffer.toString();
	}
}
