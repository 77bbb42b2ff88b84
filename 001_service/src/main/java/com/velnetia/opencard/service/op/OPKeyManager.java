package com.velnetia.opencard.service.op;

import java.util.Hashtable;

/**
 * Compute keys for the Open Platform Service. 
 * This object provide keys for an <b>OPService</b>.
 * This object can provide : <br>
 * - a diversification mechanism : master key and algorithm<br>
 * - cryptographic keys (ENC, MAC, DEK)<br>
 */
public final class OPKeyManager {

	/**
	 * Hash table for keys  
	 */
	Hashtable keySets;
	
	/**
	 * Master key info
	 */
	MotherKey motherKey;
	
	/**
	 * Security domain default identifier 
	 */
	byte[]  defaultSecurityDomainIdentifier;
	
	/**
	 * Key set number
	 */
	int     defaultKeySetVersion;

	/**
	 * Max key set index : 0x00 <= X <= 0xFF
	 */
	public static final int MAX_KEYS_SET = 256;
	
	/**
	 * Constructor.
	 * For instance, creates the smartcard object manager.
	 */
	public OPKeyManager(String keyDatabase) throws CardServiceOPException {
		// The fields get empty defaults here and init then overwrites them from the database. If
		// init throws, no manager is returned.
		super();
		this.keySets = new Hashtable();
		this.motherKey = null;
		this.defaultSecurityDomainIdentifier = null;
		this.defaultKeySetVersion = 0;
		// load the key database
		init(keyDatabase);
	}

	/**
	 * Find an OP key according to its index
	 * @param   keySetIndex [IN] Key set index
	 * @param   keyIndex    [IN] Key element index
	 * @return  Returns a (the) corresponding OP key.
	 * @throws  CardServiceOPException
	 */
	public OPKey findKey(final int keySetIndex, final int keyIndex) throws CardServiceOPException {
		OPKeySet keySet = findKeySet(keySetIndex);
		if (keySet == null) {
			throw new CardServiceOPException("Key set not defined : " + keySetIndex);
		}
		return keySet.getOPKeyElement(keyIndex);
	}

	/**
	 * Find a set of keys
	 * @param  keySetIndex 
	 * @return The required key set
	 * @throws CardServiceOPException
	 */
	public OPKeySet findKeySet(final int keySetIndex) throws CardServiceOPException {
		// check the range
		if ((keySetIndex >= 0) && (keySetIndex < MAX_KEYS_SET)) {
			// Only indexes 0 to 255 are accepted. An in-range index that no set was loaded under
			// yields null.
			return (OPKeySet) this.keySets.get(new Integer(keySetIndex));
		} else {	
			throw new CardServiceOPException("Key set out of range : " + keySetIndex);
		}
	}

	/**
	 * Returns the default key set version
	 * @return int
	 */
	public int getDefaultKeySetVersion() {
		return this.defaultKeySetVersion;
	}

	/**
	 * Returns the default security domain identifier
	 * @return byte[]
	 */
	public byte[] getDefaultSecurityDomainIdentifier() {
		return this.defaultSecurityDomainIdentifier;
	}

	/**
	 * Returns the diversification infos
	 * @return MotherKey
	 */
	public MotherKey getDiversificationInfos() {
		return this.motherKey;
	}

	/**
	 * Initialization of this smartcard object manager.
	 * @param  keyDatabase Name of the key data base
	 * @throws CardServiceOPException
	 */
	private void init(String keyDatabase)	throws CardServiceOPException {
		int i, j;
		int trueIndex;
		int keyAlgorithm;
		byte[] keyValue;
		// 24 bytes long is needed for 3-DES key value
		byte[] realKeyValue; // 24 bytes
		
		// parse the database
		TargetFileManager keyManager = new TargetFileManager(keyDatabase);
		
		// KMC
		this.motherKey = keyManager.getKMC();
		
		// Default Security domain identifier 
		this.defaultSecurityDomainIdentifier = keyManager.getDefaultSecurityDomainIdentifier();
		// Default set key version 
		this.defaultKeySetVersion = keyManager.getDefaultKeySetVersion();

		// each set of keys		
		int nbKeySets = keyManager.getNumberOfSet();
		// Sets in the database are numbered from 1, but each one is stored under its own index
		// from getTrueIndexOfTheSet. If two sets share that index, only the later one is kept.
		for (i = 1; i <= nbKeySets; i++) {			
			// get the keys of this set
			int nbKeys = keyManager.getNumberOfKey(i);
			OPKeySet keySet = new OPKeySet(nbKeys);
			
			// get the index of this set
			trueIndex = keyManager.getTrueIndexOfTheSet(i);
			
			// The set is registered before its keys are filled in. Later lookups see the keys
			// because the same object is filled afterwards.
			this.keySets.put(new Integer(trueIndex), keySet);
				
			// each key 
			for (j = 1; j <= nbKeys; j++) {				
				// ENC ? MAC ? DEK ?...
				keyAlgorithm = keyManager.getKeyAlgo(i, j); 
									
				// get key value
				keyValue = keyManager.getKeyData(i,j);
				// special treatment for DES
				if ((keyAlgorithm == OPKey.DES_CBC) || (keyAlgorithm == OPKey.DES_ECB)) {
					// 16 bytes long (expand it to 24 bytes, k3 = k1)
					if (keyValue.length == 16) {
						// temporary stockage for key value
						realKeyValue = new byte[24];
						// 1 x 8 byte long : copy k1 as k3
						System.arraycopy(keyValue, 0, realKeyValue, 16, 8);
						// copy k1, k2
						System.arraycopy(keyValue, 0, realKeyValue, 0, 16);
						// A 16-byte value k1|k2 becomes the 24-byte k1|k2|k1: bytes 0-15 go to
						// 0-15, and bytes 0-7 go again to 16-23. Other lengths and other algorithm
						// codes are stored unchanged.
						keyValue = realKeyValue;
					}
				}
				// Key positions are 1-based, as OPKeySet.setKey expects. j never exceeds nbKeys,
				// the size the set was created with.
				keySet.setKey(new OPKey(keyAlgorithm, keyValue), j);			
			}		
		}
	}

}
