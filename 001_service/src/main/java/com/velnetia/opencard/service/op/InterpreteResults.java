package com.velnetia.opencard.service.op;

import java.io.InputStream;
import java.util.Properties;

/** 
 * This class interprets SW and returns the associated message.
 *
 *
 */
public class InterpreteResults implements OPCardManagerConstants {

	/** Display INFO
	 */
	public final static InterpreteResults INFO;

	/** Name of the file message
	 */
	private static String filePropertiesName =
		"OCF.lang.UK.properties";
		
	/** Properties
	 */
	private Properties props;	
		
	/** Text printed when there is no interpretation
	 */
	private String default_text = " ???";
	
	
	/** Hexadecimal digits used for the conversions
	 */
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Constructor.
	 *
	 * @param p the properties containing the messages.
	 */
	public InterpreteResults(Properties p) {
		props = p;
		
		// A "DefaultText" entry replaces " ???"; every lookup treats a value equal to it as "not
		// found".
		String s = props.getProperty("DefaultText");
		if (s != null) {
			default_text = s;
		}
	}	
	
    /**
     * Convert one byte into a hexadecimal string
     * @param b byte
     * @return String
     */
    public static String byteToString(byte b) {
        StringBuffer buffer = new StringBuffer();
        // Low nibble becomes the second hex digit; for example (byte)0x9F gives "9F".
        char c1 = HEX_DIGITS.charAt((b & 0x0F));
        // Masking with 0xF0 drops the sign-extended bits of a negative byte, so the index stays
        // between 0 and 15.
        char c0 = HEX_DIGITS.charAt((b & 0xF0) >> 4);
        buffer.append(c0).append(c1);
        return buffer.toString();
    }
	
	static {
		// Initializes the Properties with reference files
		Properties p = new Properties();
		try {
			// The relative name resolves inside this class's package.
			InputStream is = InterpreteResults.class.getResourceAsStream(filePropertiesName);
			// With no resource file the Properties stays empty and every lookup returns the
			// default text.
			if (is != null) {
				p.load(is);
				is.close();
			}
		} catch (Exception e) {
			// A load failure only prints a warning; INFO is still built from whatever was read.
			System.err.println("com.velnetia.opencard.service.op."
				+ filePropertiesName
				+ " file not found.");
		}
		
		INFO = new InterpreteResults(p);
	} 
	
	/** Returns the detailed error message of an SW
	 * @param library library name to use
	 * @param ins INS of APDU
	 * @param sw SW of APDU
	 * @return String the error message 
	 */
	public String getErrorMessageWithSW(
		String library,
		byte ins,
		int sw) {
		
		return getMessageWithDomain_INS_SW(library, "error", ins, sw);
	}
	
	
	/** Get a message within a particular library and with a specific key
	 * @param library library name to use
	 * @param domain domain name to use
	 * @param key key to use
	 * @return String message
	 */
	public String getMessageWithDomainAndKey(
		String library,
		String domain,
		String key) {
		String result;
		boolean addDebugInformation = true;

		result =
			getMessageWithKey(
				library + "." + domain + "." + key);

		// Fallback order is library.domain.key, then library.domain.UK, then library.UK; the key
		// is appended only when all three are missing.
		if (result.compareTo(default_text) == 0) {
			result =
				getMessageWithKey(
					library + "." + domain + ".UK");
			if (result.compareTo(default_text) == 0) {
				result = getMessageWithKey(library + ".UK");
				if (result.compareTo(default_text) != 0) {
					addDebugInformation = false;
				}
			} else {
				addDebugInformation = false;
			}
		} else {
			addDebugInformation = false;
		}

		// Adds debug information if required
		if (addDebugInformation) {
			result =
				result
					+ " : "
					+ library
					+ "."
					+ domain
					+ "."
					+ key;
		}

		return result;
	}

	/** Return a message within a particular library with a specific cmd and SW
	 * @param library library name to use
	 * @param domain domain name to use
	 * @param ins INS of APDU
	 * @param sw SW of APDU
	 * @return String message
	 */
	public String getMessageWithDomain_INS_SW(
		String library,
		String domain,
		byte ins,
		int sw) {
		String command;
		boolean addDebugInformation = true;

		// Construct the key
		if (ins == OP_APDU_OFF_CARD) {
			command = "OFFCARD";
		} else {
			command = byteToString(ins);
		}

		// Only the low 16 bits of sw are used; for example 0x6A80 gives "6A80".
		String swString = int2ToHexString(sw);
		String cmdit = "";

		if (command.compareTo("OFFCARD") == 0) {
			cmdit = "***";
		} else {
			cmdit = getMessageWithKey
				(library + "." 
				+ domain
				 + "." + 
				 command + ".CMD");
			if (cmdit.compareTo(this.default_text) == 0) {
				cmdit = "cmd ???";
			} 	
		}

		// Lookup order is library.domain.CMD.SW, library.domain.GE.SW, library.domain.CMD.UK,
		// library.domain.UK, then library.UK; each level formats its text differently.
		String result =
			getMessageWithKey
				(library 
				+ "." 
				+ domain
				+ "." 
				+ command 
				+ "." 
				+  swString);

		if (result.compareTo(this.default_text) == 0) {
			result =
				getMessageWithKey
					(library 
					+ "." 
					+ domain 
					+ ".GE." 
					+ swString);
			if (result.compareTo(this.default_text) == 0) {
				result =
					getMessageWithKey
						(library 
						+ "." 
						+ domain 
						+ "." + command 
						+ ".UK");
				if (result.compareTo(this.default_text) == 0) {
					result = getMessageWithKey(library + "." + domain + ".UK");
					if (result.compareTo(this.default_text) == 0) {
						// When this last level is reached, the debug key is appended whether or
						// not library.UK exists.
						result = getMessageWithKey(library + ".UK");
					} else {
						result =
							result
								+ " : "
								+ library
								+ " cmd="
								+ command
								+ " sw="
								+ swString;
						addDebugInformation = false;
					}

				} else {
					result =
						cmdit
							+ " : "
							+ result
							+ " : "
							+ library
							+ " sw="
							+ swString;
					addDebugInformation = false;
				}
			} else {
				result = cmdit + " " + result;
				addDebugInformation = false;
			}
		} else {
			result = cmdit + " " + result;
			addDebugInformation = false;
		}

		// Adds debug information if required
		if (addDebugInformation) {
			result =
				result
					+ " : "
					+ library
					+ "."
					+ domain
					+ "."
					+ command
					+ "."
					+ swString;
		}

		return result;
	}

		/** Return a message from the .properties file following the given key
		 * @param key to use
		 * @return String message
		 */
	public String getMessageWithKey(String key) {
		String result = props.getProperty(key);
		if (result == null) {
			// Callers detect a missing key by comparing against this default text.
			result = default_text;
		}
		return result;
	}
	
	/**
	 * Returns a String of both bytes of status word in hexadecimal
	 *
	 * @param sw2 the status word to use
	 * @return 2 bytes in hexadecimal
	 */
	public static String int2ToHexString(int sw2) {
		return byteToString((byte) ((sw2 & 0xFF00) >> 8))
			+ byteToString((byte) (sw2 & 0x00FF));
	}
	
}
