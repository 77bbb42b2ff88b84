/*
 * Result of a SELECT command, holding the selected AID, production life cycle data, proprietary
 * data and maximum block length. The protected setters fill these in after the status word is set,
 * and store the array and AID references as given.
 */
package com.velnetia.opencard.service.op;

import opencard.opt.applet.AppletID;

public class SelectResult extends Result
{
	private AppletID aid=null;
	private byte[] productionLifeCycleData=null;
	private byte[] proprietaryData = null;
	/**
	 * -1 means no block length has been set.
	 */
	private int maximumBlockLength = -1;

	public SelectResult(int aResult)
	{
		super(aResult,OP_APDU_INS_SELECT);
	}
	public SelectResult(String aMessage)
	{
		super(aMessage);
	}

	public AppletID getAID()
	{
		return aid;
	}
	public int getMaximumBlockLength()
	{
		return maximumBlockLength;
	}
	public byte[] getProductionLifeCycleData()
	{
		return productionLifeCycleData;
	}
	public byte[] getProprietaryData()
	{
		return proprietaryData;
	}
	
	protected void setAID(AppletID anAID)
	{
		aid = anAID;
	}
	protected void setMaximumBlockLength(int aBlockLength)
	{
		maximumBlockLength = aBlockLength;
	}
	protected void setProductionLifeCycleData(byte[] data)
	{
		productionLifeCycleData = data;
	}
	protected void setProprietaryData(byte[] data)
	{
		proprietaryData = data;
	}
}
