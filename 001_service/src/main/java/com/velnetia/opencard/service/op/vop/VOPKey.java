/*
 * Wraps a symmetric card key so it can be sent to the card in encrypted form. A key-encryption key
 * (KEK) is supplied by a constructor or setOPKeyKEK, and it must be present before getKeyDataField
 * is called. That method encrypts the key material under the KEK with triple-DES ECB through the
 * held CryptoVOP and appends a three-byte check value. to16BytesLength can be called beforehand to
 * force the material to 16 bytes, one of the two lengths getKeyDataField accepts.
 */
package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.CardServiceOPException;
import com.velnetia.opencard.service.op.OPKey;

public class VOPKey extends OPKey
{
  /**
   * Stays null unless a constructor or setOPKeyKEK provides it; getKeyDataField throws while it is
   * null.
   */
  private OPKey m_KeyKEK = null;
  private CryptoVOP cryptoVOP = new CryptoVOP();

  public VOPKey(int ktype, byte[] material) throws CardServiceOPException
  {
    super(ktype, material);
  }



    /**
     * Stores the KEK as given, null included, so a missing KEK only surfaces when getKeyDataField
     * runs.
     */
    public VOPKey(int ktype, byte[] material, OPKey KeyKEK) throws CardServiceOPException
  {
    super(ktype, material);
    this.m_KeyKEK = KeyKEK;
  }

  public VOPKey(OPKey key) throws CardServiceOPException
  {
    super(key);

  }

  /**
   * Copies an existing key and attaches a KEK, rejecting null here unlike the three-argument
   * constructor.
   */
  public VOPKey(VOPKey key, OPKey KeyKEK) throws CardServiceOPException
  {
    super(key);
    if (KeyKEK==null)
      throw new CardServiceOPException("OP OPKey clone: null KEK key");
    this.m_KeyKEK=KeyKEK;
  }

  /**
   * Get the CryptoVOP used in the context of this encryption
   */
  public CryptoVOP getCryptoVOP() {
    return this.cryptoVOP;
  }

    /**
     * For a 16-byte key whose ciphertext is 16 bytes, the returned array is 2+16+1+3 = 22 bytes
     * long.
     */
    public byte[] getKeyDataField() throws CardServiceVOPException
    {
  /* keyType(1B), encryptedKey length(1B), encryptedKey(xB), KCV length(1B), KCV(3B) */
      byte[] result = null;

      if (this.m_KeyKEK == null)
        throw new CardServiceVOPException("KEK session key is mandatory for data encryption");

      if (this.m_material==null)
        throw new CardServiceVOPException("key value is mandatory");
      int keySizeWithoutPadding = this.m_material.length;
      if ((keySizeWithoutPadding!=8) && (keySizeWithoutPadding!=16))
        throw new CardServiceVOPException("bad key length :"+keySizeWithoutPadding+"  (8/16bytes length only)");

      byte[] encryptedKey;
      byte[] encryptedKey16= new byte [keySizeWithoutPadding];
      // The buffer starts zeroed and the copies below fill it, giving K1K2K1 for a 16-byte KEK and
      // KKK for an 8-byte one.
      byte[] encryptKey = new byte [24];
      System.arraycopy(this.m_KeyKEK.getKey(),0,encryptKey,0,this.m_KeyKEK.getKey().length);

      //expand the KEK to a 24-byte triple-DES key
      if (this.m_KeyKEK.getKey().length==8) System.arraycopy(this.m_KeyKEK.getKey(),0,encryptKey,8,8);
      System.arraycopy(this.m_KeyKEK.getKey(),0,encryptKey,16,8);

      encryptedKey = this.cryptoVOP.encryptDES3ECB(encryptKey,this.m_material);

      /* Compute Key Check Value  */
      byte[] IV = new byte [8];
      for (int i=0;i<IV.length;i++) //IV must be 0s
        IV[i]=(byte)0x00;

      byte[] encryptedKCV =  new byte [8];
      byte[] encryptKeyKCV = new byte [24];
      // The check value is the key's own triple-DES encryption of eight zero bytes, with the key
      // expanded like the KEK above.
      System.arraycopy(this.m_material,0,encryptKeyKCV,0, this.m_material.length);

      //expand the key to a 24-byte triple-DES key
      if (this.m_material.length==8) System.arraycopy(this.m_material,0,encryptKeyKCV,8,8);
      System.arraycopy(this.m_material,0,encryptKeyKCV,16,8);
      encryptedKCV= this.cryptoVOP.encryptDES3ECB(encryptKeyKCV,IV);

      byte skCheckLength = 0x03;  //only the first 3 bytes of the check value are sent

      result = new byte [2 + encryptedKey.length + 1 + skCheckLength];

      result[0] = (byte) getKeyType();
      result [1] = (byte)(encryptedKey.length);

      System.arraycopy(encryptedKey,0, result,2,encryptedKey.length);

      result[2 + encryptedKey.length] = skCheckLength;
      System.arraycopy(encryptedKCV,0,result,(2 + encryptedKey.length) + 1,skCheckLength);

      return result;
    }


    public OPKey getOPKeyKEK() {
        return this.m_KeyKEK;
    }       

  /**
   * set the CryptoVOP that will do encryption
   */
  public void setCryptoVOP(CryptoVOP cryptoVOP) {
    this.cryptoVOP = cryptoVOP;
  }

    public void setOPKeyKEK(OPKey KeyKEK) throws CardServiceOPException
    {
      if (KeyKEK==null)
        throw new CardServiceOPException("OP set KEK Key : null KEK key");
      this.m_KeyKEK=KeyKEK;
    }

    /**
     * Shorter material is right-padded with zeros, so an 8-byte key becomes 8 key bytes then 8
     * zero bytes. Longer material keeps only its first 16 bytes. The field gets a new array rather
     * than being changed in place.
     */
    public void to16BytesLength() throws CardServiceOPException
    {
      byte[] expectedKBuffer = new byte[16];
      if (this.m_material==null)
         throw new CardServiceVOPException("key value is mandatory");
      if (this.m_material.length <=16 ) {
         for (int i=0;i < 16;i++) expectedKBuffer[i]= (byte)0x00; //complete with 0x00
         System.arraycopy(this.m_material,0,expectedKBuffer,0, this.m_material.length);
      } else
         System.arraycopy(this.m_material,0,expectedKBuffer,0, expectedKBuffer.length);
      this.m_material=expectedKBuffer;     
    }

}
