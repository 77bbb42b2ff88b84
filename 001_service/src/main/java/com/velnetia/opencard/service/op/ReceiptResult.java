/*
 * Result for a command given by its INS byte, with three byte arrays from the card response. Each
 * getter returns null until the matching protected setter stores an array, which is kept as the
 * same reference.
 */
package com.velnetia.opencard.service.op;

public class ReceiptResult extends Result
{
	private byte[] installReceipt 			= null;
	private byte[] confirmationCounter	= null;
	private byte[] cardIdentification	 	= null;
	
	public ReceiptResult(int aResult, byte anINS)
	{
		super(aResult,anINS);
	}
	public ReceiptResult(String aMessage)
	{
		super(aMessage);
	}

	public byte[] getCardIdentification()
	{
		return cardIdentification;
	}
	public byte[] getConfirmationCounter()
	{
		return confirmationCounter;
	}
	public byte[] getInstallReceipt()
	{
		return installReceipt;
	}
	
	protected void setCardIdentification(byte[] data)
	{
		cardIdentification = data;
	}
	protected void setConfirmationCounter(byte[] data)
	{
		confirmationCounter = data;
	}
	protected void setInstallReceipt(byte[] receipt)
	{
		installReceipt = receipt;
	}
}
