package com.velnetia.opencard.service.op;

/**
 * DES loaded card management result
 *
 */
public class FirstLoadResult extends ReceiptResult {

  /**
   * constructor
   * @param value result value (sw)
   */
  public FirstLoadResult(int value) {
    // Uses the same per-class byte, 0xE6, as the install results.
    super(value,OP_APDU_INS_INSTALL);
  }

  /** 
   * constructor
   * @param message error message
   */
  public FirstLoadResult(String message) {
    super(message);
  }
}
