package com.velnetia.opencard.service.op;

/**
 * card / applet authentication result
 *
 * AuthenticationResult tells the authentication was OK or not.
 */
public class AuthenticationResult extends Result {

  /**
   * create failed results from raw data
   * @param sw result SW bytes
   */
  public AuthenticationResult(int sw) {
    // The second argument is a fixed per-class byte handed to Result with the SW, here 0x95.
    super(sw, OP_APDU_OFF_CARD);
  }

  /**
   * create failed results with error message
   * @param message error message
   */
  public AuthenticationResult(String message) {
    super(message);
  }
}
