package com.velnetia.opencard.service.op;

/**
 * Install Application card management result
 *
 */
public class InstallApplicationResult extends ReceiptResult {

  /**
   * constructor
   * @param value result value (sw)
   */
  public InstallApplicationResult(int value) {
    // Shares the byte 0xE6 with the other install and load results.
    super(value,OP_APDU_INS_INSTALL);
  }

  /** 
   * constructor
   * @param message error message
   */
  public InstallApplicationResult(String message) {
    super(message);
  }
}
