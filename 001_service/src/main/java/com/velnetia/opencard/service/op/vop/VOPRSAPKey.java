/*
 * Holds an RSA public key as a modulus in the inherited material plus a separate exponent, and
 * serialises both into the key data field sent to the card. The constructors and setPKeyExp that
 * take an exponent reject null, but the constructors taking only a key or a modulus leave it
 * unset. getKeyDataField therefore checks that both parts exist and have accepted lengths before
 * building the field.
 */
package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.CardServiceOPException;
import com.velnetia.opencard.service.op.OPKey;

public class VOPRSAPKey extends OPKey
{

  private byte[] m_PKExp = null;

  /**
   * Accepts only keys of type RSA_PUB; the exponent is not copied and stays null until setPKeyExp
   * is called.
   */
  public VOPRSAPKey(OPKey key)throws CardServiceOPException,CardServiceVOPException //allow key cloning
  {
    super(key);
    if (key.getKeyType() != RSA_PUB) throw new CardServiceVOPException("VOP VOPRSAPKey: invalid key type for RSA Public Key : "+key.getKeyType());
  }

  public VOPRSAPKey(VOPRSAPKey key, byte[] expo) throws CardServiceOPException,CardServiceVOPException //allow key cloning
  {
    super(key);
    if (key.getKeyType() != RSA_PUB) throw new CardServiceVOPException("VOP VOPRSAPKey: invalid key type for Public Key : "+key.getKeyType());
    if (expo==null) throw new CardServiceVOPException("VOP VOPRSAPKey clone: null PK exponent");
    this.m_PKExp=expo;
  }


  public VOPRSAPKey(byte[] knum)throws CardServiceOPException { //new modulus
    super(RSA_PUB, knum);
  }

  /**
   * public Key is only Modulus + exponent
   */
  public VOPRSAPKey(byte[] knum, byte[] expo) throws CardServiceOPException,CardServiceVOPException { //new modulus + exponent
    super(RSA_PUB, knum);
    if (expo==null) throw new CardServiceVOPException("VOP VOPRSAPKey clone: null PK exponent");
    this.m_PKExp=expo;
  }

   
  /**
   * Requires a 128-byte modulus and a 1- or 3-byte exponent; with a 3-byte exponent the result is
   * 2+128+1+3 = 134 bytes.
   */
  public byte[] getKeyDataField() throws CardServiceVOPException
  {
  /* keyType(1B), modulus length(1B), modulus(128B), exponent length(1B), exponent(1 or 3B) */
  
    byte[] elementData = null;
    
    if (this.m_material==null) throw new CardServiceVOPException("the Public key modulus is mandatory");
    if (this.m_material.length != 128) throw new CardServiceVOPException("bad public key modulus length : "+this.m_material.length+"  ( 128 bytes length only)");
    if (this.m_PKExp==null) throw new CardServiceVOPException("the Public key exponent is mandatory");
    if ( (this.m_PKExp.length !=1) && (this.m_PKExp.length !=3) ) throw new CardServiceVOPException("bad public key exponent length : "+this.m_PKExp.length+"  ( 1 or 3 bytes length only)");
    byte exponentLength = (byte)(this.m_PKExp.length);

    elementData = new byte [2+128+1+ exponentLength];

    elementData[0] = (byte) getKeyType();
    // The hard-coded 0x80 equals 128, the only modulus length the check above admits.
    elementData[1] = (byte) 0x80; //modulus length
    System.arraycopy(this.m_material,0, elementData,2,this.m_material.length);

      elementData[2+ this.m_material.length] = exponentLength;
    System.arraycopy(this.m_PKExp,0,elementData, (2+this.m_material.length) + 1 , exponentLength);

    return elementData;
  }


  public byte[] getPKeyExp() {
    return this.m_PKExp;
  }

  /**
   * public Key is only Modulus + exponent
   */
  public void setPKeyExp(byte[] exp) throws CardServiceVOPException {
    if (exp==null) throw new CardServiceVOPException("VOP set PKey Exp : null PK exponent");
    this.m_PKExp=exp;

  }
}
