package com.velnetia.opencard.service.op;

/**
 * Mother Key <br>
 * Represent the key from wich application keys are diversified.<br>
 * To a specific application a specific diversification mode (algo) is attached
 * and so a specific set of parameters aswell.
 * 
 */
public class MotherKey {

	/** Predefined diversification mode <i>(Available Context)</i>
	 */
	final static public String NONE = "NONE";



	/** Predefined diversification mode <i>(Available Context)</i>
	 */
	final static public String VISA = "VISA";
	
	/** Array with all known diversification mode
	 */
	final static public String[] MODE = { NONE, VISA };

	/** The name of the key
	 */
	String keyName = null;
	
	/** Diversification mode
	 */
	String diversificationMode = NONE;
	
	/** Additional parameters for the diversification
	 */
	String[] parameters = null;
	
	/**
	 * constructor.
	 *  
	 * @param kn name of the key
	 * @param mode diversification mode to use @see MotherKey#MODE
	 * @param param additionnal parametes to use
	 * @throws CardServiceOPException if the diversification mode is unknown
	 */
	public MotherKey(String kn, String mode, String[] param) throws CardServiceOPException {
		keyName = kn;
		
		// The mode is checked before it is stored; a null mode throws NullPointerException from
		// isKnownMode instead of CardServiceOPException.
		if (isKnownMode(mode)==false) {	
			throw new CardServiceOPException("unknown diversification mode : "+mode);
		}
		diversificationMode = mode;
		// The array is stored as given, may be null, and is returned as is by getParameters.
		parameters = param;
	}
	
	/**
	 * Get the diversification mode 
	 * @return the diversification mode
	 */	
	public String getDiversificationMode() {
		return diversificationMode;
	}

	/**
	 * Get the key name 
	 * @return the key name
	 */	
	public String getName() {
		return keyName;
	}

	/**
	 * Get the parameters 
	 * @return the additional parameters to use
	 */	
	public String[] getParameters() {
		return parameters;
	}

	/**
	 * Check if a diversification mode is known
	 * @param dm diversification mode to use
	 * @return true is diversification mode known
	 */
	public static boolean isKnownMode(String dm) {
		for (int i=0; i<MODE.length; i++) {
			// Comparison is exact and case-sensitive, so "visa" is rejected.
			if (dm.equals(MODE[i])) return true;
		}
		return false;
	}
}
