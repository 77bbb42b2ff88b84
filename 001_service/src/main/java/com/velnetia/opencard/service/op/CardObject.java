package com.velnetia.opencard.service.op;

/**
 * A data object of the card, as returned by GET DATA: a two-byte tag and its value.
 */
public class CardObject {

  /**
   * tag, high byte first (for example 0x9F7F)
   */
  private int tag;

  /**
   * value
   */
  private byte[] value;

  /**
   * empty constructor
   */
  public CardObject() {
    super();
  }

  /**
   * sets the tag
   * @param tag tag, high byte first
   */
  public void setTag(int tag) {
    this.tag = tag;
  }

  /**
   * gets the value
   * @return value
   */
  public byte[] getValue() {
    return value;
  }

  /**
   * sets the value
   * @param value value
   */
  public void setValue(byte[] value) {
    this.value = value;
  }
}
