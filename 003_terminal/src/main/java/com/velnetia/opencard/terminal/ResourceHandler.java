package com.velnetia.opencard.terminal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides a standard interface to access language-sensitive texts.
 * This class provides a mechanism to use localized messages in for GemCore
 * components. The instance of this class to be used by the components is set
 * upon creation of the object, i.e. in the constructor.
 */
public class ResourceHandler implements VelnetiaConstant {	

	//-----------------------------------------------------------------------//
	// DEFINITIONS
	//-----------------------------------------------------------------------//

	ResourceBundle msg = null;
	ResourceBundle msgDebug = null;
   
	//-----------------------------------------------------------------------//
	// CONSTRUCTOR 
	//-----------------------------------------------------------------------//
    
	/**
	 * The constructor loads both resources for error messages and debugging
	 * messages.
	 */
	ResourceHandler() {
		// Each bundle is loaded in its own try, so a missing Messages bundle still leaves debug
		// messages available, and the other way round. A missing bundle is only reported on
		// standard output and stays null.
		try {
			 msg = ResourceBundle.getBundle("com.velnetia.opencard.terminal.Messages");
		}
		catch (MissingResourceException e) {
			System.out.println("can't find the resource file");
			msg = null;
		}
		try {
			 msgDebug = ResourceBundle.getBundle("com.velnetia.opencard.terminal.MessagesDebug");
		}
		catch (MissingResourceException e) {
			System.out.println("can't find the resource file");
			msgDebug = null;
		}
	}

	//-----------------------------------------------------------------------//
	// PUBLIC METHODS
	//-----------------------------------------------------------------------//

	/** 
	 * Return the resource string corresponding to the key passed in
	 * parameter.
	 * @param key The key of the resource string to be found.
	 * @return The resource string corresponding to the specified key, or
	 *   the key itself if the corresponding string is not found
	 */
	public String getString(String key) throws MissingResourceException {
		// With no bundle every lookup returns the key unchanged, so a non-null key always yields a
		// non-null string. Despite the throws clause, MissingResourceException never leaves this
		// method.
		if (msg == null) {
			return key;
		}
		try {
			return msg.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}

	/** 
	 * Return the debugging resource string corresponding to the key passed in
	 * parameter.
	 * @param key The key of the debugging resource string to be found.
	 * @return The debugging resource string corresponding to the specified
	 *   key, or the key itself if the corresponding string is not found.
	 */
	public String getDebugString(String key) throws MissingResourceException {
		// Same fallback as getString, applied to the debug bundle.
		if (msgDebug == null) {
			return key;
		}
		try {
			return msgDebug.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}
}
