package com.velnetia.opencard.service.op;

import opencard.opt.applet.AppletID;

/**
 * Secure channel session state and session keys<br>
 */
public class OPSecuritySession
{
	// Security Session description
	public static final int SESSION_AUTH		= 1;
	/**
	 * isMacing is true for SESSION_AUTH and SESSION_ENC; isCrypted is true only for SESSION_ENC.
	 */
	public static final int SESSION_ENC   	= 2;
	public static final int FREE_SESSION	 	= 3;
	private int sessionState = FREE_SESSION;
	// Card Manager description
	public static final byte[] OP_CARD_MANAGER_AID = { (byte)0xA0,0x00,0x00,0x00,0x18,0x43,0x4D };
	OPKey OPSessionKeyForEncryption;
	OPKey OPSessionKeyForMacing;
	OPKey OPSessionKeyForKEK;

	/**
	 * These are static, so every instance shares them, and each new OPSecuritySession resets both.
	 */
	static byte[] opCardManagerID;
	static byte[] securityDomainAID;



	public OPSecuritySession()
	{
		// Must run first, because setSecurityDomainAID copies the card manager AID.
		setVelnetiaDefaultCardManagerAID();

		setSecurityDomainAID(getCardManagerAID());
	}
	/**
	 * Returns the session to FREE_SESSION and drops all three session keys.
	 */
	public void closeSecureChanel()
	{
		setSessionState(FREE_SESSION);
		setOPSessionKeyForEncryption(null);
		setOPSessionKeyForKEK(null);
		setOPSessionKeyForMacing(null);
	}
	public static byte[] getCardManagerAID()
	{
		// Returns the stored array itself, not a copy.
		return opCardManagerID;
	}

	/**
	* Provides the encryption session key.
	* @return the encryption session key
	*/
	public OPKey getOPSessionKeyForEncryption()
	{
		return OPSessionKeyForEncryption;
	}
	public OPKey getOPSessionKeyForKEK()
	{
		return OPSessionKeyForKEK;
	}

		/**
	* Provides the Mac session key.
	* @return the Mac session key
	*/
	public OPKey getOPSessionKeyForMacing()
	{
		return OPSessionKeyForMacing;
	}



	public static byte[] getSecurityDomainAID()
	{
		return securityDomainAID;
	}


	public int getSessionState()
	{
		return sessionState;
	}



	public boolean isCrypted()
	{
		if (getSessionState() == SESSION_ENC)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public boolean isMacing()
	{
		switch (getSessionState())
		{
			case FREE_SESSION:
			 return false;
			case SESSION_ENC:
			case SESSION_AUTH:
			 return true;
		}
		// Any other state value reports no MAC.
		return false;
	}

	/**
	* Sets the card manager id.
	* @param appletID the card manager id
	*/
	public static boolean setCardManagerAID(AppletID appletID)
	{
		return setCardManagerAID(appletID.getBytes());
	}
		/**
	* Sets the card manager id.
	* @param anID aid of the Card Manager
	*/
	public static boolean setCardManagerAID(byte[] anID)
	{
		boolean validAID=true;
		if (anID == null)
		{
			validAID=false;
		}
		else
		{
			// AIDs longer than 16 bytes are rejected, as is null. On rejection the default card
			// manager AID is restored and false is returned.
			if (anID.length > 16)
			{
				validAID=false;
			}
			else
			{
				opCardManagerID = new byte[anID.length];
				// The bytes are copied, so later changes to the caller's array do not affect the
				// stored AID.
				System.arraycopy(anID,0,opCardManagerID,0,anID.length);
			}
		}
		if (!validAID)
		{
			setVelnetiaDefaultCardManagerAID();
		}
		return validAID;
	}

	public static void setVelnetiaDefaultCardManagerAID()
	{
		opCardManagerID = new byte[OP_CARD_MANAGER_AID.length];
		System.arraycopy(OP_CARD_MANAGER_AID,0,opCardManagerID,0,OP_CARD_MANAGER_AID.length);
	}

	/**
	* Sets the encryption session key.
	* @param encodingSessionKey the encryption session key
	*/


	public void setOPSessionKeyForEncryption(OPKey encodingSessionKey)
	{
		OPSessionKeyForEncryption = encodingSessionKey;
	}
	public void setOPSessionKeyForKEK(OPKey encodingSessionKey)
	{
		OPSessionKeyForKEK = encodingSessionKey;
	}

		/**
	* Sets the Mac session key.
	* @param encodingSessionKey the Mac session key
	*/
	public void setOPSessionKeyForMacing(OPKey encodingSessionKey)
	{
		OPSessionKeyForMacing = encodingSessionKey;
	}

	/**
	* Sets the security domain id.
	* @param appletID the security domain id
	*/
	public static boolean setSecurityDomainAID(AppletID appletID )
	{
		return setSecurityDomainAID(appletID.getBytes());
	}
	public static boolean setSecurityDomainAID(byte[] anID)
	{
		boolean validAID=true;
		if (anID == null)
		{
			validAID=false;
		}
		else
		{
			if (anID.length > 16)
			{
				validAID=false;
			}
			else
			{
				securityDomainAID = new byte[anID.length];
				System.arraycopy(anID,0,securityDomainAID,0,anID.length);
			}
		}
		if (!validAID)
		{
			// An invalid security domain AID falls back to a copy of the current card manager AID.
			securityDomainAID = new byte[opCardManagerID.length];
			System.arraycopy(opCardManagerID,0,securityDomainAID,0,opCardManagerID.length);

		}
		return validAID;
	}

	public void setSessionState(int newSessionState)
	{
		sessionState = newSessionState;
	}
}
