package com.velnetia.opencard.service.op;

/**
 * Get Data result 
 *
 */
public class GetDataResult extends Result {

  /** 
   * card object
   */
  private CardObject cardObject;

  /**
   * constructor
   * @param value result value (sw)
   * @param data response data: two tag bytes, one length byte, then the value
   */
  public GetDataResult(int value,byte[] data) {
    super(value,OP_APDU_INS_GET_DATA);
    // The data is parsed only on an OK result; otherwise cardObject stays null.
    if (isOK()) {
      int tag;
      byte[] b;

      // Example: data 9F 7F 02 01 02 gives tag 0x9F7F and value 01 02. The length byte is masked,
      // so 0x80 to 0xFF read as 128 to 255. arraycopy throws if data is shorter than 3 plus the
      // length.
      tag = ((data[0]<<8)&0xFF00)+(data[1]&0x00FF);
      b = new byte[data[2]&0x00FF];
      System.arraycopy(data,3,b,0,b.length);

      cardObject = new CardObject();
      cardObject.setTag(tag);
      cardObject.setValue(b);
    }
  }

 /** 
  * gets card object
  * @return card object
  */
  public CardObject getCardObject() {
    return cardObject;
  }

  /**
   * set card object
   */
  protected void setCardObject(CardObject cardObject) {
    this.cardObject = cardObject;
  }
}
