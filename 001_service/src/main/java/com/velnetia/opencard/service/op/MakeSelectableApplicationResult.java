package com.velnetia.opencard.service.op;

/**
 * Structure of the Make Selectable Application result.
 *
 * The result of the command "Install" with the "Make Selectable" parameter
 * is the same as the result of the command INSTALL_INSTALL_FOR_INSTALL
 * 
 */
public class MakeSelectableApplicationResult extends InstallApplicationResult {

	/**
	 * constructor.
	 *
	 * @param sw the status word to use
	 */
	public MakeSelectableApplicationResult(int sw) {
		// Hands the status word to InstallApplicationResult unchanged; no make-selectable handling
		// is added.
		super(sw);
	}
	
	/**
	 * constructor.
	 *
	 * @param msg the error message to use
	 */
	public MakeSelectableApplicationResult(String msg) {
		super(msg);
	}
}
