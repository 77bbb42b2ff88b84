/*
 * Turns a status code returned by a GemCore reader into a readable line of text. Two parallel
 * tables, STATUS_CODES and STATUS_MESSAGES, pair each known code with its message by position.
 * toString(int) searches the code table and then reads the message at the same index. The class
 * holds no mutable state, so one instance can be shared.
 */
package com.velnetia.opencard.terminal;

import opencard.core.util.HexString;

public class GemCoreMessageStatus
{

	/**
	 * Bounds the search in toString. It must equal the length of both STATUS_CODES and
	 * STATUS_MESSAGES (37 each), or the lookup would miss entries or index past an array.
	 */
	private final static int STATUS_COUNT = 37;
	/**
	 * These byte constants hold the same values as STATUS_CODES. The NEG names give the signed
	 * value the byte takes once it passes 0x7F, for example (byte) 0xA0 is -96.
	 */
	private final static byte STATUS_0 = (byte) 0x00;
	private final static byte STATUS_1 = (byte) 0x01;
	private final static byte STATUS_2 = (byte) 0x02;
	private final static byte STATUS_3 = (byte) 0x03;
	private final static byte STATUS_4 = (byte) 0x04;
	private final static byte STATUS_5 = (byte) 0x05;
	private final static byte STATUS_9 = (byte) 0x09;
	private final static byte STATUS_16 = (byte) 0x10;
	private final static byte STATUS_17 = (byte) 0x11;
	private final static byte STATUS_18 = (byte) 0x12;
	private final static byte STATUS_19 = (byte) 0x13;
	private final static byte STATUS_21 = (byte) 0x15;
	private final static byte STATUS_22 = (byte) 0x16;
	private final static byte STATUS_23 = (byte) 0x17;
	private final static byte STATUS_24 = (byte) 0x18;
	private final static byte STATUS_25 = (byte) 0x19;
	private final static byte STATUS_26 = (byte) 0x1A;
	private final static byte STATUS_27 = (byte) 0x1B;
	private final static byte STATUS_29 = (byte) 0x1D;
	private final static byte STATUS_30 = (byte) 0x1E;
	private final static byte STATUS_31 = (byte) 0x1F;
	private final static byte STATUS_NEG_96 = (byte) 0xA0;
	private final static byte STATUS_NEG_95 = (byte) 0xA1;
	private final static byte STATUS_NEG_94 = (byte) 0xA2;
	private final static byte STATUS_NEG_93 = (byte) 0xA3;
	private final static byte STATUS_NEG_92 = (byte) 0xA4;
	private final static byte STATUS_NEG_91 = (byte) 0xA5;
	private final static byte STATUS_NEG_90 = (byte) 0xA6;
	private final static byte STATUS_NEG_89 = (byte) 0xA7;
	private final static byte STATUS_NEG_80 = (byte) 0xB0;
	private final static byte STATUS_NEG_49 = (byte) 0xCF;
	private final static byte STATUS_NEG_28 = (byte) 0xE4;
	private final static byte STATUS_NEG_27 = (byte) 0xE5;
	private final static byte STATUS_NEG_25 = (byte) 0xE7;
	private final static byte STATUS_NEG_9 = (byte) 0xF7;
	private final static byte STATUS_NEG_8 = (byte) 0xF8;
	private final static byte STATUS_NEG_5 = (byte) 0xFB;
	/**
	 * The (byte) casts sign-extend codes from 0xA0 upward, so the int array holds -96, not 160. A
	 * caller must pass such codes as a signed byte (-96) for them to match; 0xA0 as an int would
	 * fall through to the unknown case.
	 */
	private final static int[] STATUS_CODES = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x09, 0x10, 0x11, 0x12, 0x13, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1D, 0x1E, 0x1F, (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7, (byte) 0xB0, (byte) 0xCF, (byte) 0xE4, (byte) 0xE5, (byte) 0xE7, (byte) 0xF7, (byte) 0xF8, (byte) 0xFB, };
	/**
	 * Entry i describes STATUS_CODES[i], so adding or removing a code means changing both arrays,
	 * and STATUS_COUNT, at the same position.
	 */
	private final static String[] STATUS_MESSAGES = { "Operation successfull.", "Unknown driver.", "Operation not possible with this driver.", "Incorrect number of arguments.", "Reader command unknow.  The first byte of the command is not valid command code.", "Response to long for the buffer.", "Communication protocol error. The header of a message is neither ACK or NACK.", "Response error at the card reset. The first byte of the response is not valid.", "ISO command header error.  The INS byte in the ISO vheader is not valid.", "Mesage to long. The buffer is limited to 254 bytes, of which 248 bytes are for the data exchanged with the card.", "Byte reading error returned by asynchronous card.", "Card power down. A power up command must be sent to the card before any other operation.", "Programming voltage not available.  The parameters V in the DEFINE CARD TYPE command not valid.", "Communication protocol unknow or incorrectly initialized.", "Communication protocol unknow or incorrectly initialized.", "Illegal access to external bus.", "Error in an ISO format card command. The LN parameter in TheISO header does not correspond to the actual length of the data.", "A command has been sent with an incorrect number of parameters.", "The TCK check byte is incorrect in a microprocessor card Answer to Reset.", "An attempt has been made to write in a write protected external memory.", "Incorrect data has been sent to the external memory.  This error is returned after a write check during a downloading operation.", "Error in the card reset response, sush as unknown exchange protocol, or TA1 byte not recognized.  The card is not supported.  The card's Answer To Reset is nevertheless returned.", "Card protocol error (T=0/T=1).", "Card Malfunction. The card does not respond to the reset or has interrupted an exchange by time-out.", "Parity error during a microprocessor exchange.  This error only occurs after several unsuccessful attempts to resend.", "Card has aborted chaining  (T=1).", "Reader has aborted chaining (T=1).", "RESYNCH successfully performed by GemCore.", "Protocol Type selection (PTS) error.", "GCR410 command not supported.", "Other key already pressed.", "The card has just sent an invalid (Procedure byte)  (See ISO7816-3).", "The card has interrupted an exchange (the card sends an SW1 byte but more data has to be sent or received).", "Error returned by the card. The SW1 and SW2 bytes returned by the card are different than 90h 00h.", "Card removed.  The card has been withdrawn during the execution is not partially completed.", "The card is consuming too much electricity or is short circuiting.", "Card missing.  There's no card in the smart card interface.  The card may have been removed when it was powered up, but no command has been interrupted.", };
	
	/**
	 * Gives the reader's status code and its message, or "Unknow" if the code is not in the table.
	 * For example, 0x12 matches index 9 and yields the "Mesage to long" text, and -96 matches
	 * index 21 and yields the card reset response error.
	 */
	public String toString(int statusCode)
	{
		StringBuffer sb = new StringBuffer();
		boolean foundmessage = false;
		int i;

		// A linear search that stops at the first match. After a miss, i ends at 37, which is past
		// both arrays.
		for (i = 0; i < STATUS_COUNT; i++)
			if (STATUS_CODES[i] == statusCode)
			{
				foundmessage = true;
				break;
			}
		// The flag, not i, decides the branch, so the out-of-range i left by a miss is never used
		// to index STATUS_MESSAGES.
		if (foundmessage)
			sb.append("Reader return status: " + HexString.hexify(statusCode) + " Message: <" + STATUS_MESSAGES[i] + ">");
		else
			sb.append("Reader return status: " + HexString.hexify(statusCode) + " Message: Unknow");
		return sb.toString();
	}
}
