package com.velnetia.opencard.terminal;

/**
 * A block of the reader's block protocol: NAD PCB LEN INF EDC. The NAD holds
 * the destination address in its high nibble and the source address in its
 * low nibble; the EDC is one LRC byte (exclusive or of all the other bytes).
 */
public class GPBBlock
{
	/**
	 * The only EDC algorithm implemented: the longitudinal redundancy check.
	 */
	static final int EDC_LRC = 1;

	private byte[] block = null;

	/**
	 * Builds a block to be sent.
	 * @param SD The source address
	 * @param DD The destination address
	 * @param PCB The protocol control byte
	 * @param data The information field, or null for none
	 * @param edcAlgo The EDC algorithm of the block
	 */
	public GPBBlock(int SD, int DD, int PCB, byte[] data, int edcAlgo)
		throws VelnetiaBlockProtocolExcep
	{
		checkAlgorithm(edcAlgo);
		int len = (data == null) ? 0 : data.length;
		if (len > 255)
			throw new VelnetiaBlockProtocolExcep(message("blocklength_key"));
		block = new byte[len + 4];
		block[0] = (byte) (((DD & 0x0F) << 4) | (SD & 0x0F));
		block[1] = (byte) PCB;
		block[2] = (byte) len;
		if (len > 0)
			System.arraycopy(data, 0, block, 3, len);
		block[len + 3] = lrc(block, len + 3);
	}

	/**
	 * Parses a received block.
	 * @param raw The bytes received
	 * @param edcAlgo The EDC algorithm of the block
	 * @exception VelnetiaBlockProtocolExcep If the length or the EDC does not match.
	 */
	public GPBBlock(byte[] raw, int edcAlgo)
		throws VelnetiaBlockProtocolExcep
	{
		checkAlgorithm(edcAlgo);
		if (raw == null || raw.length < 4 || raw.length != (raw[2] & 0xFF) + 4)
			throw new VelnetiaBlockProtocolExcep(message("blocklength_key"));
		if (lrc(raw, raw.length - 1) != raw[raw.length - 1])
			throw new VelnetiaBlockProtocolExcep(message("edcerror_key"));
		block = raw.clone();
	}

	/**
	 * @return The raw bytes of the block.
	 */
	public byte[] getBlock()
	{
		return block;
	}

	/**
	 * @return 0 for an I-block, 128 for an R-block, 192 for an S-block.
	 */
	public int getBlockType()
	{
		int pcb = block[1] & 0xFF;
		if ((pcb & 0x80) == 0)
			return 0;
		return pcb & 0xC0;
	}

	/**
	 * @return The six low bits of the PCB.
	 */
	public int getControlBits()
	{
		return block[1] & 0x3F;
	}

	/**
	 * @return N(R) of an R-block.
	 */
	public int getRequestedSequenceNumber()
	{
		return (block[1] >> 4) & 0x01;
	}

	public int getLEN()
	{
		return block[2] & 0xFF;
	}

	/**
	 * @return The information field (empty when LEN is 0).
	 */
	public byte[] getDATA()
	{
		byte[] data = new byte[getLEN()];
		System.arraycopy(block, 3, data, 0, data.length);
		return data;
	}

	public int getSourceAddress()
	{
		return block[0] & 0x0F;
	}

	public int getDestinationAddress()
	{
		return (block[0] >> 4) & 0x0F;
	}

	private static byte lrc(byte[] bytes, int length)
	{
		byte lrc = 0;
		for (int i = 0; i < length; i++)
			lrc ^= bytes[i];
		return lrc;
	}

	private static void checkAlgorithm(int edcAlgo) throws VelnetiaBlockProtocolExcep
	{
		if (edcAlgo != EDC_LRC)
			throw new VelnetiaBlockProtocolExcep(message("crcalgorithm_key"));
	}

	private static String message(String key)
	{
		return new ResourceHandler().getString(key);
	}
}
