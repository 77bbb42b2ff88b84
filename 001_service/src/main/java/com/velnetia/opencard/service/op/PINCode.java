/*
 * Validates a 4 to 12 digit PIN and turns it into an 8-byte PIN block, which is then enciphered
 * with triple DES. The key's type picks ECB or CBC mode. The constructors only check and keep the
 * digits. toHex builds the block and hands it to cryptPINCode, so a key type other than DES_ECB or
 * DES_CBC fails only at that last step, with a CardServiceOPException. main is a console loop for
 * trying PIN codes against a fixed key.
 */
package com.velnetia.opencard.service.op;

import com.velnetia.opencard.service.op.vop.CryptoVOP;
import com.velnetia.util.HEX;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * This class is designed to store and manage OP PinCode.
 */
public class PINCode
	implements Serializable
{
	String pinCode = "";
	/**
	 * Pad nibble that toHex writes into every position of the block not used by a digit.
	 */
	String filler = "F";
	/**
	 * Block size in bytes: 16 nibbles made of a control nibble, a length nibble, up to 12 digits
	 * and padding.
	 */
	private static int PIN_LG = 8;
	/**
	 * Indexed by the PIN length to get the length nibble, e.g. 12 gives 'C'.
	 */
	private static char[] hexDigit = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
	private static String validDigit = "0123456789";


	/**
	* PINCode constructor.<br>
	* Creates a PINCode from a string of 4 to 12 decimal digits
	* @param aPinCode the pin code
	*/
	public PINCode(String aPinCode) throws CardServiceOPException
	{
		// Blanks around the PIN are dropped before counting, so " 1234 " is accepted as a 4-digit
		// PIN.
		String ppinCode = aPinCode.trim();
		int size = ppinCode.length();
		if (size > 12)
		{
			throw new CardServiceOPException("PIN code too long (max=12)");
		}
		if (size < 4 )
		{
			throw new CardServiceOPException("PIN code too short (min=4)");
		}
		for (int i=0;i<size;i++)
		{
			if (validDigit.indexOf(ppinCode.charAt(i)) == -1)
			{
				throw new CardServiceOPException("Only decimal digits are authorized in a PIN code");
			}
		}
		pinCode = ppinCode;
	}
	public PINCode(byte[] aPinCode) throws CardServiceOPException
	{
		// Converts the bytes to text with HEX.toHex and no separator, then applies the same length
		// and digit checks as the string constructor.
		this(HEX.toHex(aPinCode,0,aPinCode.length,""));
	}

	public byte[] cryptPINCode(byte[] pinCode,OPKey kenc) throws CardServiceOPException
	{
			CryptoVOP cvop 	= new CryptoVOP();
			byte[] IV = new byte[16];
		 	byte[] result;
		  // key type 129: DES ECB, 130: DES CBC
		  if (kenc.getKeyType() == OPKey.DES_ECB)
		  {
		   result = cvop.encryptDES3ECB(kenc.getKey(),pinCode);
		  }
		  else
		  {
		    if (kenc.getKeyType() == OPKey.DES_CBC)
		    {
		   		result = cvop.encryptDES3CBC(kenc.getKey(),pinCode);
		    }
		    else
		    {
					throw new CardServiceOPException("invalid KEK key type (must be des-cbc or des-ebc)");
		    }
		  }
		  return result;
	}
	/**
	* Gives the pin code
	* @return the pin code
	*/
	public String getPINCode()
	{
		return pinCode;
	}

	public static void main(String[] argv) throws IOException
	{
		String pinCode = "";
		String end = "s";
		BufferedReader b = new BufferedReader( new InputStreamReader(System.in) );
		String hexKenc = "CA 2D CA 2D CA 2D CA 2D 2D CA 2D CA 2D CA 2D CA CA 2D CA 2D CA 2D CA 2D";
		OPKey kenc = new OPKey(OPKey.DES_CBC,HEX.parseByteArray(hexKenc," "));
		System.out.println("enter '"+end+"' to quit.");
		do
		{
			System.out.print("enter a PIN code : ");
			pinCode = b.readLine();
			if (pinCode == null)
				break;
			PINCode pin;
			try
			{
				pin = new PINCode(pinCode);
				String hexCode;
				byte[] hexByte =  pin.toHex(kenc);
				hexCode =	HEX.toHex(hexByte ,0, hexByte .length, " ");
				System.out.println("PIN code = "+hexCode);
			}
			catch (CardServiceOPException exception)
			{
				// Typing the quit word "s" also lands here, since it is too short to be a PIN,
				// before the loop condition ends the run.
				System.out.println("Invalid PIN code : "+pinCode+" , error :"+exception.getMessage());
			}
		}
		while (!pinCode.equals(end));
	}
	/**
	* Provides the ciphered PIN block for the PIN code<br>
	* @param aDiversifiedKey the Kenc key used to cipher the PIN block
	* @return the ciphered PIN block
	*/
	public byte[] toHex(OPKey aDiversifiedKey) throws CardServiceOPException
	{
		int size = pinCode.length();
		// Starts with two pad nibbles and adds one per digit below 12, giving 14 minus the length;
		// the finished text is therefore always 16 nibbles.
		StringBuffer hexa = new StringBuffer((new StringBuffer(filler)).append(filler).toString());
		for (int i=size;i<12;i++)
		{
			hexa.append(filler);
		}

		// Length nibble, then control nibble '2', go in front, and the digits follow them; for
		// "1234" the text becomes 241234FFFFFFFFFF.
		hexa.insert(0,hexDigit[size]);
		hexa.insert(0,'2');
		hexa.insert(2,pinCode);
		int pos=0;
		byte[] binHexa = new byte[PIN_LG];
		for (int i=0;i<PIN_LG;i++)
		{
			// Each pair of hex characters becomes one byte, high nibble first, e.g. "24" gives
			// 0x24.
			binHexa[i] = (byte)(Character.digit(hexa.charAt(pos++),16)*16+Character.digit(hexa.charAt(pos++),16));
		}
		return cryptPINCode(binHexa,aDiversifiedKey);
	}
}
