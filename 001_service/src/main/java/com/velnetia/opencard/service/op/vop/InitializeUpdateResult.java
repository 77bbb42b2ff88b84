/*
 * Holds a parsed INITIALIZE UPDATE response: the setters store the card's diversification data,
 * key information, random number and cryptogram, and the getters slice the diversification bytes
 * into fixed fields. Arrays are kept by reference, not copied. Fields start null, so each getter
 * and dump need the matching setter called first.
 */
package com.velnetia.opencard.service.op.vop;

import com.velnetia.util.HEX;

public class InitializeUpdateResult extends VOPResult implements VOPCardManagerConstants
{
   private byte[] cardRandomNumber      = null ;
   private byte[] dataDiversification   = null ;
   private byte[] cryptoFromCard        = null ;
   
   /* Key set version (byte 0) and key index (byte 1) */
   private byte[] keyInformation = null ;

   public InitializeUpdateResult(int val)
   {
      super(val, VOP_APDU_INS_INITIALIZE_UPDATE);
   }

   public InitializeUpdateResult(String str)
   {
      super(str);
   }

   /**
    * Builds a multi-line report that reads every field, so all four setters must have run, and the
    * diversification data needs at least ten bytes.
    */
   public String dump()
   {
      String str = "InitializeUpdate result :\n";

      byte debutHexa[] = getDataDiversification();
      // HEXA calculation
      String hexaDebut = HEX.toHex(debutHexa, 0, debutHexa.length, " ");
      str += "\tKey Diversification :" + hexaDebut;

      debutHexa = getFabricationIC();
      //HEXA calculation
      hexaDebut = HEX.toHex(debutHexa, 0, debutHexa.length, " ");
      str += "\n\t\tIC Fabrication :" + hexaDebut;

      debutHexa = getSerialNumberIC();
      //HEXA calculation
      hexaDebut = HEX.toHex(debutHexa, 0, debutHexa.length, " ");
      str += "\n\t\tIC Serial Number :" + hexaDebut;

      debutHexa = getBatchIdentifierIC();
      //HEXA calculation
      hexaDebut = HEX.toHex(debutHexa, 0, debutHexa.length, " ");
      str += "\n\t\tIC Batch Identifier :" + hexaDebut;

      str += "\n\tKey Set Version :" + getKeySetVersion();

      str += "\n\tKey Index :" + getKeyIndex();

      byte randart[] = getCardRandomNumber();
      // HEXA calculation
      String hexaRand = HEX.toHex(randart, 0, randart.length, " ");
      str += "\n\tCard Random Number :" + hexaRand;

      byte cryptoart[] = getCryptoFromCard();
      // HEXA calculation
      String hexaCrypto = HEX.toHex(cryptoart, 0, cryptoart.length, " ");
      str += "\n\tCryptogram from card :" + hexaCrypto;

      return str;
   }

   /**
    * Takes bytes 8 and 9 of the diversification data.
    */
   public byte[] getBatchIdentifierIC()
   {
      byte[] data = new byte[2];

      data[0] = dataDiversification[8];
      data[1] = dataDiversification[9];
      return data;
   }

   public byte[] getCardRandomNumber()
   {
      return cardRandomNumber;
   }

   /**
    * Copies bytes 2 to 9, which span the fabrication, serial and batch fields.
    */
   public byte[] getCardSerialNumber()
   {
      byte[] data = new byte[8];

      System.arraycopy(dataDiversification, 2, data, 0, 8);
      return data;
   }

   public byte[] getCryptoFromCard()
   {
      return cryptoFromCard;
   }

   public byte[] getDataDiversification()
   {
      return dataDiversification;
   }

   /**
    * The getters use this diversification layout: bytes 0-1 owner AID tail, 2-3 fabrication, 4-7
    * serial, 8-9 batch.
    */
   public byte[] getFabricationIC()
   {
      byte[] data = new byte[2];

      data[0] = dataDiversification[2];
      data[1] = dataDiversification[3];
      return data;
   }

   /**
    * Returns the index byte signed, so 0x80 reads as -128.
    */
   public int getKeyIndex()
   {
      return keyInformation[1];
   }

   /**
    * Reads the version byte as unsigned: 0xFF is -1 in Java, and adding 256 gives 255.
    */
   public int getKeySetVersion()
   {
      int a = 0;

      a = keyInformation[0];
      if ( a < 0 )
         a += 256;
      return a;
   }

   /**
    * Takes bytes 0 and 1 of the diversification data.
    */
   public byte[] getLastTwoByteOfKeySetOwnerAID()
   {
      byte[] data = new byte[2];

      data[0] = dataDiversification[0];
      data[1] = dataDiversification[1];
      return data;
   }

   /**
    * Takes bytes 4 through 7 of the diversification data.
    */
   public byte[] getSerialNumberIC()
   {
      byte[] data = new byte[4];

      data[0] = dataDiversification[4];
      data[1] = dataDiversification[5];
      data[2] = dataDiversification[6];
      data[3] = dataDiversification[7];
      return data;
   }

   public void setCardRandomNumber(byte[] crn)
   {
      this.cardRandomNumber = crn;
   }

   public void setCryptoFromCard(byte[] b)
   {
      this.cryptoFromCard = b;
   }

   public void setDataDiversification(byte[] ddiv)
   {
      this.dataDiversification = ddiv;
   }

   /**
    * Expects the key set version at index 0 and the key index at index 1.
    */
   public void setKeyInformation(byte[] kinfo)
   {
      this.keyInformation = kinfo;
   }

}
