package com.velnetia.opencard.service.op;

/**
 * results of a Delete card / applet operation
 *
 */
public class DeleteResult extends Result {

  /**
   * delete receipt DAP
   */
  private byte[] deleteReceiptDAP=null;

  /**
   * confirmation counter
   */
  private byte[] confirmationCounter=null;

  /**
   * card unique data
   */
  private byte[] cardUniqueData=null;

  /**
   * delete receipt
   */
  private byte[] deleteReceipt=null;

  /**
   * constructor
   * @param value result value (sw)
   */
  public DeleteResult(int value) {
    // The fixed per-class byte 0xE4 is passed to Result with the SW.
    super(value,OP_APDU_INS_DELETE);
  }

  /**
   * constructor
   * @param message error message
   */
  public DeleteResult(String message) {
    super(message);
  }

  /**
   * get card unique data that must be signed by the DAP
   * @return signed data or null
   */
  public byte[] getCardUniqueData() {
    // All four fields stay null unless the protected setters are called, so results built from a
    // bare SW or a message return null here.
    return cardUniqueData;
  }

  /**
   * get confirmation counter.
   * @return  confirmation counter or null if not specified
   */
  public byte[] getConfirmationCounter() {
    return confirmationCounter;
  }

  /**
   * get delete receipt
   * @return delete receipt
   */
  public byte[] getDeleteReceipt() {
    return deleteReceipt;
  }

  /**
   * get DAP computed over the delete receipt
   * @return delete receipt dapor null
   */
  public byte[] getDeleteReceiptDAP() {
    return deleteReceiptDAP;
  }

  /**
   * set card unique data
   * @param data card unique data that must be signed by the DAP
   */
  protected void setCardUniqueData(byte[] data) {
  	// The receipt setters keep arrays by reference, not by copy.
  	this.cardUniqueData = data;
  } 

  /**
   * set confirmation counter
   * @param counter confirmation counter
   */
  protected void setConfirmationCounter(byte[] counter) {
    confirmationCounter = counter;
  }

  /**
   * set delete receipt
   */
  protected void setDeleteReceipt(byte[] deleteReceipt) {
    this.deleteReceipt = deleteReceipt;
  }

  /**
   * set DAP
   */
  protected void setDeleteReceiptDAP(byte[] deleteReceiptDAP) {
    this.deleteReceiptDAP = deleteReceiptDAP;
  }
}
