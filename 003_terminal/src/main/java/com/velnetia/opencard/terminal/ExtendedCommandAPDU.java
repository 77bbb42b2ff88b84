package com.velnetia.opencard.terminal;

import opencard.core.terminal.CommandAPDU;

/**
 * A command APDU built from its header, data and expected length, as in the
 * ISO 7816-4 cases: case 1 (header only), case 2 (Le), case 3 (data) and case 4
 * (data and Le). Lc is the length of the data.
 */
public class ExtendedCommandAPDU extends CommandAPDU
{
	/** Case 1: CLA INS P1 P2. */
	public ExtendedCommandAPDU(byte cla, byte ins, byte p1, byte p2)
	{
		super(new byte[] { cla, ins, p1, p2 });
	}

	/** Case 2: CLA INS P1 P2 Le. */
	public ExtendedCommandAPDU(byte cla, byte ins, byte p1, byte p2, byte le)
	{
		super(new byte[] { cla, ins, p1, p2, le });
	}

	/** Case 3: CLA INS P1 P2 Lc data. */
	public ExtendedCommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data)
	{
		super(build(cla, ins, p1, p2, data, false, (byte) 0));
	}

	/** Case 4: CLA INS P1 P2 Lc data Le. */
	public ExtendedCommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le)
	{
		super(build(cla, ins, p1, p2, data, true, le));
	}

	private static byte[] build(byte cla, byte ins, byte p1, byte p2, byte[] data, boolean hasLe, byte le)
	{
		byte[] apdu = new byte[5 + data.length + (hasLe ? 1 : 0)];
		apdu[0] = cla;
		apdu[1] = ins;
		apdu[2] = p1;
		apdu[3] = p2;
		apdu[4] = (byte) data.length;
		System.arraycopy(data, 0, apdu, 5, data.length);
		if (hasLe)
			apdu[apdu.length - 1] = le;
		return apdu;
	}
}
