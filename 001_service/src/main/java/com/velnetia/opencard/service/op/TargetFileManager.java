package com.velnetia.opencard.service.op;

import com.velnetia.util.HEX;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *	<B>TargetFileManager</B> <BR><BR>
 *	This class provides the required info relative to the card.<BR>
 *	It gives all (default) informations required by the "GemXpressoPRO Service OP" according to the information of a text file.<BR><BR>
 *	TargetFileManager produces a MotherKey object from this properties file.
 */
public class TargetFileManager 
{
	private Properties props;
	private String targetFileName="";
	
	/**
	  * Open and parse the properties file.
	  * It raises an exception if the file is not available.
	  * @param fileName the name of the properties file
	  */
	public TargetFileManager(String fileName) throws CardServiceOPException 
	{
		Properties p = new Properties();
		InputStream in=null;
		try
		{
			// initialization
			targetFileName=fileName;

			in= new FileInputStream(targetFileName);

			if (in==null) throw new CardServiceOPException("file not found : "+targetFileName);
			// load the properties file
			if (in!=null)
			{
				try
				{
					p.load(in);
				}
				finally
				{
					in.close();
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a missing or unreadable file, reaches the caller as a
			// CardServiceOPException that carries only the original message.
			throw new CardServiceOPException(e.getMessage());
		}
		props=p;
	}
	
	/**
	  * Returns the AID (as a byte array) from the properties file corresponding to <b>id</b>, decoded according to its coding.<BR>
	  * coding can be "hex" or "ascii". <BR><BR>
	  * This method is used by the "GemXpressoPRO Service OP" API to retrieve the AID of a particular GemXpressoPRO element (Card Manager, OP API, ISD,...)
	  */
	public byte[] getAID(String id) throws CardServiceOPException
	{
		String field = "aid."+id;
		String aidAsName = props.getProperty(field);
		if (aidAsName == null)
			throw new CardServiceOPException("\""+field+"\" field not found in "+targetFileName+ " file");
		
		// The value has the form "coding/data", for example "hex/A0 00 00". Because '/' splits the
		// value, ascii data cannot contain a slash, and anything after a second slash is ignored.
		StringTokenizer st = new StringTokenizer(aidAsName, "/");
		
		String coding = null;
		String data = null;
		try {
			coding = st.nextToken();
			if( coding == null )
				throw new CardServiceOPException("incorrect value for : "+field+" in "+targetFileName+ " file, (coding/data)");				
			// coding verification
			
			if (coding.equals("hex")==false && coding.equals("ascii")==false)  
				throw new CardServiceOPException("incorrect coding (hex,ascii) for : "+field+" in "+targetFileName+ " file, (coding/data)");
			
			data = st.nextToken();
			if( data == null )
				throw new CardServiceOPException("incorrect data for : "+field+" in "+targetFileName+ " file, (coding/data)");
		}
		catch( NoSuchElementException nsee ) {
			throw new CardServiceOPException("incorrect value for : "+field+" in "+targetFileName+ " file, (coding/data)");
		}
		
		byte[] aidAsBin;
		try{
			if (coding.equals("hex")) {
				// Hex bytes may be separated by space, comma or dot.
				aidAsBin = HEX.parseByteArray(data,  " ,.");
			}
			else {
				// Ascii AIDs are converted with the platform default charset.
				aidAsBin = data.getBytes();
			}
		}
		catch(Exception e)
		{
			throw new CardServiceOPException("invalid AID format for value \""+aidAsName+"\" of key \""+field+"\"  , in "+targetFileName+ " file");
		}

		return aidAsBin;
	}
	
	/**
	  * Returns the default key set version (as integer) from the properties file.
	  */
	public int getDefaultKeySetVersion () throws CardServiceOPException
	{
		// .scp file syntax
		// set_version = 01
		
		String field = null;
		int value;
		
		field = "set_version";
		String aux = props.getProperty(field);
		if (aux==null) throw new CardServiceOPException("field incorrect or not found : "+field+", in file "+targetFileName);
		try {
			value = Integer.parseInt(aux);
		}
		catch(NumberFormatException nfe) {
			throw new CardServiceOPException("incorrect number format for field set_number : "+aux+", in file "+targetFileName);
		}
		// The accepted range is 0 to 255, one unsigned byte.
		if (value> 255 ) throw new CardServiceOPException("field too big : "+field+"="+value+"  (max=255 for default key set version) , in file "+targetFileName);
		if (value< 0 ) throw new CardServiceOPException("field too small : "+field+"="+value+" (min=0) , in file "+targetFileName);
	
		return value;
	}
	
	/**
	  * Returns the identifier (as a byte array) of the default Security Domain from the properties file.
	  */
	public byte[] getDefaultSecurityDomainIdentifier() throws CardServiceOPException
	{
		return getAID("security_domain");
	}

	/**
	  * Returns the diversification parameters used to derivate the Mother key (KMC) to several card keyset using the "Key Indentifier" and the "Issuer Number" of the card.
	  */
	public MotherKey getKMC() throws CardServiceOPException
	{
		String field = "diversification";
		String value = props.getProperty(field);
		if (value==null) throw new CardServiceOPException("field incorrect or not found : "+field+" in file "+targetFileName);
		// The value has the form "method/algo/data1/data2/...", with zero or more data tokens. For
		// example, "m/a/x/y" gives div_data {"x", "y"}.
		StringTokenizer st = new StringTokenizer(value,"/");
		
		String div_method = null;
		String div_algo  =  null;
		String[] div_data;	
						
		try {
			// parse the "div_method"
			div_method = st.nextToken();
			if (div_method==null) throw new CardServiceOPException("incorrect value for : "+field+" in file "+targetFileName);
			// parse the "div_algo"
			div_algo = st.nextToken();
			if (div_algo==null) throw new CardServiceOPException("incorrect value for : "+field+" in file "+targetFileName);
		}
		catch( NoSuchElementException nsee ) {
			throw new CardServiceOPException("incorrect value for : "+field+" in file "+targetFileName);
		}
		
		Vector v = new Vector();
		try {
			// This loop ends only when the tokenizer throws NoSuchElementException.
			while( true ) {
				String s = st.nextToken();
				v.addElement(s);
			}
		}
		catch( NoSuchElementException nsee ) {
			// no more tokens: all diversification data collected
		}

		// create an array from the vector
		div_data = new String[v.size()];
		int i=0;
		for( Enumeration e = v.elements(); e.hasMoreElements(); ) {
			div_data[i++] = (String)e.nextElement();
		}
		return new MotherKey(div_method, div_algo, div_data);
	}
	
	/**
	  * Returns the value of the "algo" of the <b>keyId</b>th key of the <b>setId</b>th key set.
	  * @param setId the key set index
	  * @param keyId the key index
	  */
	public int getKeyAlgo(int setId, int keyId) throws CardServiceOPException
	{
		String algo = null;
		String field;
			
		// Key entries are named "setN.keyM"; for example, set 1 key 3 reads "set1.key3".
		field = "set"+setId+".key"+keyId;
		String value = props.getProperty(field);
		if (value==null) throw new CardServiceOPException("field incorrect or not found : "+field+", in file "+targetFileName);
		
		// Either '/' or ';' separates fields, so "des-ecb;01 02" and "des-ecb/01 02" read the
		// same. The first token is the algo.
		StringTokenizer st = new StringTokenizer(value, "/;");

		if( st.countTokens() <= 0 )
			throw new CardServiceOPException("no value found for "+field+", in file "+targetFileName);
		try {
			algo = st.nextToken();
		} catch( Exception e )
		{ throw new CardServiceOPException("algo not found : "+field+", in file "+targetFileName); } 
		if (algo==null) 
			throw new CardServiceOPException("algo not found : "+field+", in file "+targetFileName);

		
		int algoToInt;

		// Names must match exactly, including case. The codes in hex are 0x81, 0x82, 0xA1, 0xA2,
		// 0xA3, 0xB1 and 0xB2. All fit in one unsigned byte but are above 127.
		if (algo.compareTo("des-ecb")==0) algoToInt = OPKey.DES_ECB;
		else if (algo.compareTo("des-cbc")==0) algoToInt = OPKey.DES_CBC;
		
		else if (algo.compareTo("rsa-pub")==0) algoToInt = OPKey.RSA_PUB;
		else if (algo.compareTo("rsa-priv")==0) algoToInt = OPKey.RSA_PRIV;
		else if (algo.compareTo("rsa-crt")==0) algoToInt = OPKey.RSA_CRT;
		
		else if (algo.compareTo("dsa-pub")==0) algoToInt = OPKey.DSA_PUB;
		else if (algo.compareTo("dsa-priv")==0) algoToInt = OPKey.DSA_PRIV;
		
		else throw new CardServiceOPException("unknown algo  : "+field+"="+algo+", in file "+targetFileName);
		
		return algoToInt;
	}

	/**
	  * Returns the value of the (binary) "data" of the <b>keyId</b>th key of the <b>setId</b>th key set.
	  * <b>keyId</b> and <b>setId </b> are integers.
	  */
	public byte[] getKeyData(int setId, int keyId) throws CardServiceOPException
	{
		String data = null;
		String field;
		byte[] dataAsBin=null;
		String value =null;

		field = "set"+setId+".key"+keyId;
		value = props.getProperty(field);
		if (value==null) throw new CardServiceOPException("field incorrect or not found : "+field+", in file "+targetFileName);
		
		StringTokenizer st = new StringTokenizer(value,"/;");
		
		// A single token means the entry has an algo but no data. The tokenizer skips empty
		// fields, so "des-ecb/" also fails here.
		if( st.countTokens() <= 1 )
			throw new CardServiceOPException("data empty for : "+field+", in file "+targetFileName);
			
		data=null;
		// manage the first token : "algo
		st.nextToken();
		// manage the second token : "data"
		data = st.nextToken();
		if (data==null) throw new CardServiceOPException("data not found : "+field+", in file "+targetFileName);

		dataAsBin=null;
		try {
			// This uses the class's own parser, where bytes are separated by space, comma or dot.
			// Data made only of separators gives an empty array. Any tokens after the data are
			// ignored.
			dataAsBin=parseByteArray(data);
		}
		catch(NumberFormatException nfe) {
			throw new CardServiceOPException("invalid numeric format for data : "+field+" = "+data+", in file "+targetFileName);
		}
		return dataAsBin;

	}
	
	/**
	  * Returns the number of keys for a keyset(as integer).,  "setID" is the key set index
	  * @param setId the key set index
	  */
	public int getNumberOfKey(int setId) throws CardServiceOPException
	{
		String field = null;
		int value=0;
			
		field = "set"+setId+".key_number";
		String aux = props.getProperty(field);
		if (aux==null) throw new CardServiceOPException("field incorrect or not found : "+field+", in file "+targetFileName);

		// to integer
		try {
			value = Integer.parseInt(aux);
		}
		catch(NumberFormatException nfe) {
			throw new CardServiceOPException("invalid numeric format : "+field+"="+aux+", in file "+targetFileName);
		}
		
		// Each key set must hold 1 to 5 keys.
		if (value> OPKeySet.MAX_KEYS ) throw new CardServiceOPException("field too big : "+field+"="+value+"  (max="+OPKeySet.MAX_KEYS+") , in file "+targetFileName);
		if (value< 1) throw new CardServiceOPException("field too small : "+field+"="+value+"  (min=1) , in file "+targetFileName);
		
		return value;

	}
	
	/**
	  * Returns the number of sets which are personalized on the card (as integer).
	  */
	public int getNumberOfSet() throws CardServiceOPException
	{
		String field = null;
		int value=0;
		
		field = "set_number";
		String aux = props.getProperty(field);
		if (aux==null) throw new CardServiceOPException("field incorrect or not found : "+field+", in file "+targetFileName);

		// to integer
		try {
			value = Integer.parseInt(aux);
		}
		catch(NumberFormatException nfe) {
			throw new CardServiceOPException("incorrect number format for field set_number : "+aux+", in file "+targetFileName);
		}
		
		// Accepts 0 through 256 sets.
		if (value>OPKeyManager.MAX_KEYS_SET) throw new CardServiceOPException("field too big : "+field+"="+value+"  (max="+OPKeyManager.MAX_KEYS_SET+") , in file "+targetFileName);
		if (value< 0) throw new CardServiceOPException("field too small : "+field+"="+value+" (min=0) , in file "+targetFileName);

		return value;
	}
	
	/**
	  * Returns the version of the "setId" key set (as integer) onto the card.
	  */
	public int getTrueIndexOfTheSet( int setId ) throws CardServiceOPException
	{
		String field = null;
		int value=0;
		
		// The value is read from "setN.version"; for example, set 2 reads "set2.version". The
		// accepted range is 1 to 255.
		field = "set"+setId+".version";
		String aux = props.getProperty(field);
		if (aux==null) throw new CardServiceOPException("field incorrect or not found : "+field+", in file "+targetFileName);

		// to integer
		try {
			value = Integer.parseInt(aux);
		}
		catch(NumberFormatException nfe) {
			throw new CardServiceOPException("invalid numeric format : "+field+"="+aux+", in file "+targetFileName);
		}
		
		if (value> 255 ) throw new CardServiceOPException("field too big : "+field+"="+value+"  (max="+255+") , in file "+targetFileName);
		if (value< 1 ) throw new CardServiceOPException("field too small : "+field+"="+value+"  (min=1) , in file "+targetFileName);

		return value;
	}
	
	/**
	* Parse a one- or two-digit hexadecimal string as a (signed) byte.
	*/
	public static byte parseByte(String s) throws NumberFormatException
  	{
	    // Only one or two hex digits are accepted. "100" and "" both throw NumberFormatException.
	    if( s == null || s.length() == 0 || s.length() > 2 )
			throw new NumberFormatException( "Invalid byte hexadecimal string" );

	    int result = 0;
	    int i;
	    
	    String stringInput;
	    
	    // A single digit gets a leading zero, so "A" parses the same as "0A", giving 10.
	    if ( s.length() == 1) 
	    	stringInput  = "0" + s;
	    else 
	    	stringInput = s;
	    	    
	    // Once the string is padded to two characters, this loop runs only for i = 1, the low
	    // digit. After it, i is 0 and points at the high digit.
	    for( i = stringInput.length() - 1 ; i > 0 ; i-- ) {
			int digit = Character.digit( stringInput.charAt( i ), 16 );

			if( digit == -1 ) 
					throw new NumberFormatException( "Invalid byte hexadecimal string" );
					
			result += digit*(int)Math.pow(16,stringInput.length()-1-i);
		
	    }

		int digit = Character.digit( stringInput.charAt( i ), 16 );
		if( digit == -1 ) 
					throw new NumberFormatException( "Invalid byte hexadecimal string" );
					
		byte byteResult;
		// A high digit of 8 to F counts as negative, giving two's complement: "FF" is 15 +
		// (15-16)*16 = -1, "80" is -128, "7F" is 127.
		if( digit<= 7 ) byteResult= (byte)(result+(digit*(int)Math.pow(16,stringInput.length()-1-i)));
		else byteResult= (byte)(result+((digit-16)*(int)Math.pow(16,stringInput.length()-1-i)));
		
		 return byteResult;
	}
	
	/**
	  * Parse every bytes of the string as hex digits.
	  */
	public byte[] parseByteArray(String s) throws NumberFormatException
	{
		StringTokenizer st = new StringTokenizer(s,  " ,.");
		// The array length equals the token count, so leading, trailing or repeated separators add
		// no bytes.
		byte[] table = new byte[st.countTokens()];
		int i=0;
		while( st.hasMoreTokens() )
		{
			String temp = st.nextToken();
			table[i++]=parseByte(temp);
		}
		return table;
	}
}
