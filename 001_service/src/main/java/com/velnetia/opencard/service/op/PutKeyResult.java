package com.velnetia.opencard.service.op;

import java.util.Vector;

/**
 * OP keys list representation<br>
 */
public class PutKeyResult extends Result

{
	/**
	 * Each PutKeyResult has its own list, empty until keys are added or setKeysList replaces it.
	 */
	private Vector keysList = new Vector();

	public PutKeyResult(int aResult)
	{
		super(aResult,OP_APDU_INS_PUT_KEY);
	}
	public PutKeyResult(String aMessage)
	{
		super(aMessage);
	}
	/**
	* Adds a key record to the list.<br>
	* @param keyBytes the key record
	*/
	protected void addKeyInList(byte[] keyBytes)
	{
		keysList.addElement(keyBytes);
	}

	/**
	* Provides the format data key records list.<br>
	* @return the keys record list
	*/
	public Vector getKeysList()
	{
		return keysList;
	}

	protected void setKeysList(Vector list)
	{
		keysList = list;
	}
}
