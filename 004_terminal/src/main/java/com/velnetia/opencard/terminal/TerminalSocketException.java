/*
 * Checked exception carrying only a message, thrown by the socket model and client for connection,
 * stream and read/write failures.
 */
package com.velnetia.opencard.terminal;

class TerminalSocketException extends Exception {

	TerminalSocketException(String message) {
		super(message);
	}

}
