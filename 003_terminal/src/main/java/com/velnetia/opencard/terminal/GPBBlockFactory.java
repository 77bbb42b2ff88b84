package com.velnetia.opencard.terminal;

/**
 * Each method only computes the PCB; the other arguments pass unchanged to GPBBlock.
 */
public class GPBBlockFactory
{
	/**
	 * Creates a GPB block of Information
	 * @param SD The Source ID
	 * @param DD The Dest ID
	 * @param Edc_algo The EDC algorithm of the block
	 * @param SendBlockNumber The number of block (to set in N(S) of the PCB)
	 * @param MoreDataBit If the bit of more data is 1 or not
	 * @param Data The data set into the block
	 * @return A GPBBlock that can be use to build a velnetiaBlockProtocol
	 */
	public static GPBBlock createIBlock(
		int SD,
		int DD,
		int Edc_algo,
		int SendBlockNumber,
		boolean MoreDataBit,
		byte[] Data)
            throws VelnetiaBlockProtocolExcep
	{
		//set PCB
		int PCB = 0x00;
		// Only the parity of the counter is sent, at bit 6: block 5 gives 0x40, and with more data
		// 0x60.
		PCB = 0xff & ((SendBlockNumber % 2) << 6);
		if (MoreDataBit)
			PCB = 0xff & (PCB | 0x20);

		return (new GPBBlock(SD, DD, PCB, Data, Edc_algo));
	}

	/**
	 * Creates a GPB block of ReceiveReady
	 * @param SD The Source ID
	 * @param DD The Dest ID
	 * @param Edc_algo The EDC algorithm of the block
	 * @param LastIBlockNumber Is the N(S) of the PCB of the last IBlock
	 * @param NackPCB Error bits ORed into the PCB
	 * @return A GPBBlock that can be use to build a velnetiaBlockProtocol
	 */
	public static GPBBlock createRBlock(
		int SD,
		int DD,
		int Edc_algo,
		int LastIBlockNumber,
		int NackPCB)
            throws VelnetiaBlockProtocolExcep
	{
		int PCB = 0x00;
		// 0x80 marks an R-block and bit 4 carries N(R): last block 3 gives 0x90.
		PCB = 0xff & (0x80 | ((LastIBlockNumber % 2) << 4));
		PCB = 0xff & (PCB | NackPCB);
		return (new GPBBlock(SD, DD, PCB, null, Edc_algo));
	}

	/**
	 * Creates a GPB block of Supervisory
	 * @param SD The Source ID
	 * @param DD The Dest ID
	 * @param Edc_algo The EDC algorithm of the block
	 * @param TypeSupervisory The type of the Supervisory Block, ORed into the PCB
	 * @param Data A byte[] or null depending on the Supervisory Block
	 * @return A GPBBlock that can be use to build a velnetiaBlockProtocol
	 */
	public static GPBBlock createSBlock(
		int SD,
		int DD,
		int Edc_algo,
		int TypeSupervisory,
		byte[] Data)
            throws VelnetiaBlockProtocolExcep
	{
		//Set the PCB
		int PCB = 0xC0;
		// TypeSupervisory is ORed over 0xC0, and the mask keeps the PCB to one byte.
		PCB = 0xff & (PCB | TypeSupervisory);
		return (new GPBBlock(SD, DD, PCB, Data, Edc_algo));
	}
}
