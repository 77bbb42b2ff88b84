package com.velnetia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads byte arrays, null included, in an object stream: the length as an int (-1 for
 * null), then the bytes.
 */
public class SerializedObject
{
	/**
	 * Writes a byte array that readBytes reads back.
	 * @param out the stream
	 * @param b the bytes, may be null
	 */
	public static void writeBytes(ObjectOutputStream out, byte[] b) throws IOException
	{
		if (b == null)
		{
			out.writeInt(-1);
		}
		else
		{
			out.writeInt(b.length);
			out.write(b);
		}
	}

	/**
	 * Reads a byte array written by writeBytes.
	 * @param in the stream
	 * @return the bytes, or null when null was written
	 */
	public static byte[] readBytes(ObjectInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0)
		{
			return null;
		}
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}
}
