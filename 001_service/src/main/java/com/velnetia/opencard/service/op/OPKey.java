package com.velnetia.opencard.service.op;

/**
 *
 * This class represent the keys registered on the card.
 * 
 */
public class OPKey {
	
	/**
     * Symetric key type id <I>DES ECB</I>
	 */	
	public static final int DES_ECB   = 0x81;
	/**
     * Symetric key type id <I>DES CBC</I>
	 */	
	public static final int DES_CBC   = 0x82;
	/**
     * Asymetric key type id <I>RSA AUTHENTIFICATION</I>
	 */	
	public static final int RSA_PUB   = 0xA1;
	/**
     * Asymetric key type id <I>RSA CONFIDENTIALITY (privat key)</I>
	 */	
	public static final int RSA_PRIV  = 0xA2;
	/**
     * Asymetric key type id <I>RSA CONFIDENTIALITY (CRT private key)</I>
	 */	
	public static final int RSA_CRT   = 0xA3;
	/**
     * Asymetric key type id <I>DSA PUBLIC KEY</I>
	 */	
	public static final int DSA_PUB   = 0xB1;
	/**
     * Asymetric key type id <I>DSA PRIVATE KEY</I>
	 */	
	public static final int DSA_PRIV  = 0xB2;
	
	/**
	 * DES ECB printed name 				<I>DES ECB</I>
	 */
	public static final String LIBELLE_DES_ECB = "DES ECB";
	
	/**
     * DES CBC printed name					<I>DES CBC</I>
	 */
	public static final String LIBELLE_DES_CBC = "DES CBC";
	
	/**
     * new printed name for RSA keys <I>RSA PK</I>
	 */
	public static final String LIBELLE_RSA_PUB = "RSA PK";

	/** Key type */
	protected int m_keyType;
	/** Key material */	
	protected byte[] m_material;

	/**
	 * constructor.
	 *
	 * @param keyType new key type <li>#DES_ECB</li><li>#DES_CBC</li><li>#RSA_PUB</li>
	 * @param material key material
	 * @throws CardServiceOPException if an error occurs
	 */
	public OPKey(int keyType, byte[] material) throws CardServiceOPException {		
		// The type must fit one unsigned byte, 0x00 to 0xFF. For example 0x81 is accepted and
		// 0x100 rejected; values outside the listed constants also pass.
		if (keyType < 0x00 || keyType >= 0x100) {
			throw new CardServiceOPException(
				"OP OPKey : Key type out of range : "
					+ keyType);
		}

		// Null material is rejected; an empty array is accepted.
		if (material == null) {
			throw new CardServiceOPException("OP OPKey : material byte array is null");
		}

		m_keyType   = keyType;
		// The array is kept by reference, so later changes by the caller show through getKey.
		m_material = material;		
	}

	/**
	 * clone constructor.
	 *
	 * @param source source key to clone
	 * @throws CardServiceOPException if an error occurs
	 */	
	public OPKey(OPKey source) throws CardServiceOPException {
		if (source == null) {
			throw new CardServiceOPException("OP OPKey clone: null source key");			
		}	
		
		m_keyType   = source.m_keyType;
		// The copy shares the source's material array.
		m_material = source.m_material;				
	}	

	/**
	 * return the key material not encoded. 
	 *
	 * @return key material
	 */	
	public byte[] getKey() {
		return m_material;
	}

	/**
	 * Get data field of a key to use during a put key.
	 * @return data to put in the data field
	 * @throws CardServiceOPException if an error occurs
	 */
	public byte[] getKeyDataField() throws CardServiceOPException {
		// The put key data field is the raw material with no added encoding.
		return getKey();
	}

	/**
	 * return the key type
	 *
	 * @return type see {@link #OPKey}
	 */
	public int getKeyType() {
		return this.m_keyType;
	}

 
}
