package com.velnetia.opencard.service.op;

/**
 * Install For Load management result
 *
 */
public class InstallForLoadResult extends ReceiptResult {

  /**
   * constructor
   * @param value result value (sw)
   */
  public InstallForLoadResult(int value) {
    // Shares the byte 0xE6 with the other install and load results.
    super(value,OP_APDU_INS_INSTALL);
  }

  /** 
   * constructor
   * @param message error message
   */
  public InstallForLoadResult(String message) {
    super(message);
  }
}
