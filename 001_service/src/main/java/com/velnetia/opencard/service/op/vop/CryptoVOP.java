package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.Result;
import com.velnetia.util.HEX;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.util.Tracer;

public class CryptoVOP
{
    /***************************************************************************
     * Provider list to be installed
     **************************************************************************/
    protected static String[] providerList= { 
        "cryptix.jce.provider.CryptixCrypto",
        "com.sun.crypto.provider.SunJCE"
    };

    private static Tracer ctracer= new Tracer(CryptoVOP.class);

    /***************************************************************************
     * Pass through mode constant. 
     * Crypto functions are pass through and return 0
     **************************************************************************/
    public static final int MODE_PASS_THROUGH= 0;

    /***************************************************************************
     * JCE mode constant. 
     * Crypto functions are done using JCE
     **************************************************************************/
    public static final int MODE_JCE= 1;

    /***************************************************************************
     * Current mode of the crypto module
     **************************************************************************/
    private int mode= MODE_JCE;

    private boolean fullCrypto= true;
    

    /***************************************************************************
     * Size of MAC, in bytes
     **************************************************************************/
    public static final int MAC_SIZE= 8;

    /***************************************************************************
     * A null value for ICV
     **************************************************************************/
    private static byte[] ICV_ZERO= { 0, 0, 0, 0, 0, 0, 0, 0 };

    /***************************************************************************
     * Random source used in JCE mode
     **************************************************************************/
    private static final SecureRandom secureRandom= new SecureRandom();

    /***************************************************************************
     * Contains the current initial vector value
     **************************************************************************/
    private byte [] initialVector= null;

    /***************************************************************************
     * Contains the current mac value
     **************************************************************************/
    private byte [] mac= null;

    /***************************************************************************
     * Mode setting constructor
     **************************************************************************/
    public CryptoVOP()
    {
        mac= new byte[MAC_SIZE];
        //Setting current mac value to ICV value
        initializeMAC();

        // Security providers installation
        installProviders(providerList);

        initialVector= new byte[ICV_ZERO.length];
        initializeICV();
    }

    /***************************************************************************
     * TRNG method, based on timing jitter of busy loops.
     *
     * @param buf A buffer to be filled
     * @param offset Starting offset in buffer
     * @param count Number of bytes to get
     **************************************************************************/
    private static void  fillTrng(byte[] buf, int offset, int count)
    {  
        // number of collected bits not yet written
        int bits= 0;
        int accumulator= 0;

        // generate 1 byte
        while(count-->0)
        { 
            while(bits<8)
            { 
                int oldBasic= -1;

                while(true)
                {
                    // count loop turns during one millisecond
                    int basic= 0;
                    while(basic==0)
                    { 
                        long stop= System.currentTimeMillis() + 1;
                        while(System.currentTimeMillis()<stop)
                            basic++;
                    }

                    if(oldBasic!=-1)
                    {
                        // keep the bits of the second count where both counts differ
                        int u= oldBasic^basic;

                        for(int i=0; i<16; i++)
                        { 
                            if( (u&1)!=0 )
                            {
                                accumulator= accumulator<<1 | basic&1;
                                bits++;
                            }
                            u>>>= 1;
                            basic>>>= 1;
                        }
                        break;
                    }

                    oldBasic= basic;
                }
            }

            buf[offset++]= (byte)(accumulator >> bits - 8);
            bits-= 8;
        }
    }

   public void calculateMac(byte[] key, byte[] data_in_mac, int mac_size_in_bytes) 
   throws CardServiceVOPException
   {
      calculateMac(key, data_in_mac, mac_size_in_bytes, initialVector);
      // Setting the ICV value to mac value
      setICV(getMac());
   }

    /**
    * Calculate Mac.  
    * store it in 'mac' attribute.
    * Use the ICV passed in parameter.
    * 
    * @param key - Key to use to encipher data
    * @param data_in_mac - Data to be MACed
    * @param mac_size_in_bytes - Number of bytes of data to mac
    * @param initialVector - the icv to use in ciphering
    **/
    public void calculateMac(byte[] key, byte[] data_in_mac, 
        int mac_size_in_bytes, byte[] initialVector) throws CardServiceVOPException
    {
        switch(mode)
        {
            // MAC Calculation without ciphering
            case MODE_PASS_THROUGH:
                // we do nothing here : re-initialisation of the mac.
                initializeMAC();
            break;
            
            // real mac calculation with TDES
            default:
                // create a array with only data to be MACed
                byte[] buffer= new byte[mac_size_in_bytes];
                System.arraycopy(data_in_mac, 0, buffer, 0, mac_size_in_bytes);
                // cipher data to get the MAC value
                byte[] encrypt= encryptDES3CBC(key, initialVector, buffer);
                // check cryptogram validity
                if(null==encrypt || encrypt.length!=buffer.length)
                    // if the cryptogram is not valid, we quit.
                    return;
                // get MAC value: we keep only the last 8 bytes.
                System.arraycopy(encrypt, encrypt.length-MAC_SIZE, mac, 0, MAC_SIZE);
            break;
        }
    }

   public void calculateMacWithZeroICV(byte[] key, byte[] data_in_mac, int mac_size_in_bytes) 
   throws CardServiceVOPException 
   {
      byte[] localIV= new byte[ICV_ZERO.length];
      System.arraycopy(ICV_ZERO, 0, localIV, 0, ICV_ZERO.length);
      calculateMac(key, data_in_mac, mac_size_in_bytes, localIV);
   }

    /**
    * Crypto Method.  
    * DES3 encrypt or decrypt, with or without ICV
    * 
    * @param key The key to cipher data with
    * @param icv Initial Vector to use. if =null, we are not in CBC mode
    * @param in Data to encipher or decipher
    * @param out Putput result. Can be same byte[] as in; out length should be in length. 
    * @param encrypt Whether to encipher or decipher
    **/
    public void cryptDES3(byte[] key, byte[] icv, byte[] in, byte[] out, boolean encrypt) throws CardServiceVOPException
    {
        CardServiceVOPException cse= null;

        if(null==key)
        {
            Result r= new CryptoVOPResult("key is null");
            cse= new CardServiceVOPException(r.getResultMessage());
            throw cse;
        }

        if((null == in) || (null == out))
        {
            Result r= new CryptoVOPResult("data to crypt is null");
            cse= new CardServiceVOPException(r.getResultMessage());
            throw cse;
        }
        int length= in.length;

        if(out.length != length|| 0 == length)
        {
            return;
        }
            
        switch(mode)
        {
            // java simulated mode
            case MODE_PASS_THROUGH:
                for(int i=0; i<length; i++)
                    out[i]= in[i];
            break;

            // via JCE       
            default:
                cryptDES3CryptX(key, icv, in, out, encrypt);
            break;
        }
    }

    /**
    * Calculate DES3 Crypto.  
    * 
    * @param key The key to cipher data with
    * @param icv Initial Vector to use. if =null, we are not in CBC mode
    * @param in Data to encipher or decipher
    * @param out Putput result. Can be same byte[] as in; out length should be in length. 
    * @param encrypt Whether to encipher or decipher
    **/
    private void cryptDES3CryptX(byte[] key, byte[] icv, byte[] in, 
                byte[] out, boolean encrypt) throws CardServiceVOPException
    {
        CardServiceVOPException cse= null;
        String mode= null;
        String algo= null;

        // Set cypher mode
        if(icv==null) mode= "ECB";
        else mode= "CBC";
                
        // Set algorithm to use
        algo= "DESede";

        // Init cipher object from JCE
        Cipher cipher= null;
        String transformation= algo + "/" + mode + "/NoPadding";

        try
        {
            cipher= Cipher.getInstance(transformation);
        }
        catch(NoSuchAlgorithmException e)
        {
            Result r= new CryptoVOPResult("no such algorithm : ");
            cse= new CardServiceVOPException(r.getResultMessage() + transformation);
            throw cse;
        }
        catch(NoSuchPaddingException e)
        {
            Result r= new CryptoVOPResult("no such padding : ");
            cse= new CardServiceVOPException(r.getResultMessage() + transformation);
            throw cse;
        }

        if(null==cipher)
        {
            Result r= new CryptoVOPResult("algo returned by provider is null");
            cse= new CardServiceVOPException(r.getResultMessage());
            throw cse;
        }
        
        if (!fullCrypto)
        {
            for(int i=0; i<key.length; i++)
            {
                if((key[i] & 0x01) == 1)
                    key[i]= (byte)0x2D;
                else
                    key[i]= (byte)0xCA;
            }
        }
        //Init key to use for cryptography
        SecretKeySpec k= new SecretKeySpec(key, algo);

        if(null==k)
        {
            Result r= new CryptoVOPResult("SecretKeySpec is null");
            cse= new CardServiceVOPException(r.getResultMessage());
            throw cse;
        }
        

        // This is the main part of the method, the job is done here
        int cypherMode= encrypt ?
                            Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        try
        {
            if( 0 == mode.compareTo("CBC") )
            {
                // Init of the cyphering context
                cipher.init( cypherMode, k, new IvParameterSpec(icv) );
            }
            else
            {
                // Init of the cyphering context
                cipher.init( cypherMode, k );
            }

            // calculate the output in out
            cipher.doFinal(in, 0, in.length, out, 0);
        }
        catch (GeneralSecurityException e)
        {
            Result r;

            if (encrypt)
            {
                r= new CryptoVOPResult("KeyException during encryption");
                cse= new CardServiceVOPException(r.getResultMessage());
            }
            else
            {
                r= new CryptoVOPResult("KeyException during decryption");
                cse= new CardServiceVOPException(r.getResultMessage());
            }

            throw cse;
        }

    }

    /***************************************************************************
     * Decipher data using default ICV.
     * 
     * @param key Key to decipher data with
     * @param crypto Cipher data
     * @return The decipherd data
     **************************************************************************/
    public byte[] decryptDES3CBC(byte[] key, byte[] crypto) throws CardServiceVOPException
    {
        byte[] data= new byte[crypto.length];
        byte[] localIV= new byte[ICV_ZERO.length];
        System.arraycopy(ICV_ZERO, 0, localIV, 0, ICV_ZERO.length);
        return decryptDES3CBC(key, localIV, crypto);
    }

    /***************************************************************************
     * Decipher data using the icv passed in parameter.
     * 
     * @param key Key to decipher data with
     * @param icv Initial Vector to use.
     * @param crypto Cipher data
     * @return The decipherd data
     **************************************************************************/
    public byte[] decryptDES3CBC(byte[] key, byte[] icv, byte[] crypto) 
        throws CardServiceVOPException
    {
        byte[] data= new byte[crypto.length];
        cryptDES3(key, icv, crypto, data, false);
        return data;
    }

    /***************************************************************************
     * Decipher data using mode ECB.
     * 
     * @param key Key to decipher data with
     * @param crypto Cipher data
     * @return The decipherd data
     **************************************************************************/
    public byte[] decryptDES3ECB(byte[] key, byte[] crypto) throws CardServiceVOPException
    {
        byte[] data= new byte[crypto.length];
        cryptDES3(key, null, crypto, data, false);
        return data;
    }

    /***************************************************************************
     * Cipher data using default ICV.
     * 
     * @param key Key to cipher data with
     * @param data Plain data to cipher
     * @return The cipherd data
     **************************************************************************/
    public byte[] encryptDES3CBC(byte[] key, byte[] data) 
        throws CardServiceVOPException
    {
        byte[] localIV= new byte[ICV_ZERO.length];
        System.arraycopy(ICV_ZERO, 0, localIV, 0, ICV_ZERO.length);
        return encryptDES3CBC(key, localIV, data);
    }

    /***************************************************************************
     * Cipher data using the icv passed in parameter.
     * 
     * @param key Key to cipher data with
     * @param icv Initial Vector to use.
     * @param data Plain data to cipher
     * @return The cipherd data
     **************************************************************************/
    public byte[] encryptDES3CBC(byte[] key, byte[] icv, byte[] data) 
        throws CardServiceVOPException
    {
        byte[] res= new byte[data.length];
        cryptDES3(key, icv, data, res, true);
        return res;
    }

    /***************************************************************************
     * Cipher data using mode ECB.
     * 
     * @param key Key to cipher data with
     * @param data Plain data
     * @return The cipherd data
     **************************************************************************/
    public byte[] encryptDES3ECB(byte[] key, byte[] data) throws CardServiceVOPException
    {
        byte[] res= new byte[data.length];
        cryptDES3(key, null, data, res, true);
        return res;
    }

    /***************************************************************************
     * Generates and returns a random.
     * 
     * @return returns the random
     **************************************************************************/
    public byte[] generateRandom()
    {
        byte buf[]= new byte[8];

        switch(mode)
        {
            // We fill the buffer according to case
            // Pass thru mode
            case MODE_PASS_THROUGH:
                // we use a basic filling.
                buf[0]=  (byte) 0x12;
                buf[1]=  (byte) 0x34;
                buf[2]=  (byte) 0x56;
                buf[3]=  (byte) 0x78;

                buf[4]= (byte)0x91;
                buf[5]= (byte)0x23;
                buf[6]= (byte)0x45;
                buf[7]= (byte)0x67;
            break;

            default:
                // fill the buffer according to the current mode
                generateRandom(buf);
            break;
        }

        return buf;
    }
    
    /***************************************************************************
     * Fills the given buffer with random bytes.
     * 
     * @param out The buffer to fill
     **************************************************************************/
    public void generateRandom(byte[] out)
    {
        int length= out.length;

        switch(mode)
        {
            // We fill the buffer according to case
            // Pass thru mode
            case MODE_PASS_THROUGH:
                // we fill with 0
                for(int i=0; i<length; i++)
                    out[i]= (byte)0x00;
            break;
            // JCE mode
            case MODE_JCE:
                secureRandom.nextBytes(out);
            break;
            // TRNG mode
            default:
                // we use the trng. Not very random, it has to be improved.
                trng(out, 0, length);
            break;
        }
    }

    /***************************************************************************
     * Returns current crypto mode.
     * 
     * @return Return current crypto mode
     **************************************************************************/
    public int getCryptoMode()
    {
        return mode;
    }
    
    public byte[] getMac() 
    {
       return mac;
    }

    public void initializeICV() 
    {
       System.arraycopy(ICV_ZERO, 0, initialVector, 0, ICV_ZERO.length);
    }

    public void initializeMAC() 
    {
       System.arraycopy(ICV_ZERO, 0, mac, 0, MAC_SIZE);
    }

    private static void installProviders(String[] list)
    {
        if(null!=list)
        {
            ctracer.debug( "installProviders" , "Security Providers installation..." );
            
            for(int i=0; i<list.length; i++)
            {
                String element= list[i];
                try
                {
                    Class c= Class.forName(element);
                    if(null!= c)
                    {
                        Security.addProvider( (Provider) c.newInstance() );
                        ctracer.debug( "installProviders" , "- provider \"" + element + "\" was installed" );
                    }
                }
                catch(Exception e)
                {
                    ctracer.debug( "installProviders" , e );
                    ctracer.notice( "installProviders" , "- provider \"" + element + "\" was not installed" );
                }
            }
        }
    }

    public boolean isFullCrypto()
    {
        //In order to ensure that the crypto provider can manage full DES algorithm,
        //we use some input and output data and the value of the cryptogram is tested
        //First, we initialize all the data to be cryptographically managed
        byte[] data= "CF-FO-JJ-JM-JMC-LM-LT-MP".getBytes();
        byte[] key= "Dudul 1 Dudul 2 Dudul 1 ".getBytes();
        byte[] ICV= "( .)( .)".getBytes();

        //Second : we initiate the tmp var which will carry the output of the crypto
        //operation
        byte[] out= new byte[data.length];

        //Third: the expected value to be returned
        byte[] expected= HEX.parseByteArray("2A 96 53 E1 F7 6D 90 26 A9 78 91 B0 9E 46 F0 CD 6D 6E C7 B5 21 DE EE 77", " ");

        //First, we test the len of the 2 specified arrays: expected & data
        if(expected.length!=data.length)
            return false;

        //Then, we apply the test by comparing each byte of out and expected
        try
        {
            this.cryptDES3(key, ICV, data, out, true);
        }
        catch(Exception e)
        {
            return false;
        }
        for(int i=0; i<data.length; i++)
        {
            if(out[i]!=expected[i])
                return false;
        }

        return true;

    }

    public void setFullCrypto(boolean fullCrypto)
    {
        this.fullCrypto= fullCrypto;

        if(fullCrypto==true)
            this.fullCrypto= isFullCrypto();
    }

    public void setICV(byte[] icv) 
    {
       System.arraycopy(icv, 0, initialVector, 0, ICV_ZERO.length);
    }

    /***************************************************************************
     * Generates and returns a random byte, using trng.
     * 
     * @return returns the byte
     **************************************************************************/
    public static int trng()
    {
        byte[] buf= new byte[1];
        fillTrng(buf, 0, 1);

        return buf[0];
    }

    /***************************************************************************
     * fills a buffer with trng from specified offset and on specified length.
     **************************************************************************/
    public static void trng(byte[] b, int offset, int length)
    {
        if(length<=0)
            return;

        // Bound of the byte of the buffer to make filler
        int max= offset + length;

        // generates a byte
        do 
        { 
            b[offset]= (byte)trng();
        }
        while((++offset)<max);
    }
}
