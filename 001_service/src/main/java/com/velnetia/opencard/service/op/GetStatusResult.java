package com.velnetia.opencard.service.op;

import java.util.Vector;

import opencard.opt.applet.AppletID;

/**
 * Result of the GetStatus operation
 *
 */
public class GetStatusResult extends Result {

  /**
   * sw value 6310
   */
  private static final int SW_MORE_DATA_AVAILABLE=0x6310;

  /**
   * array of matched object
   */
  private Vector matchedObject=null;

  /**
   * constructor
   * @param value result value (sw)
   */
  public GetStatusResult(int value) {
    super(value,OP_APDU_INS_GET_STATUS);
    matchedObject = new Vector();
  }

  /** 
   * constructor
   * @param message error message
   */
  public GetStatusResult(String message) {
    // matchedObject stays null here, so getMatchedObjects() returns null for a message result.
    super(message);
  }

  /**
   * add a new matched object
   * @param type object type
   * @param aid object AID
   * @param lifeCycleStatus object life cycle status
   * @param applicationPrivilege object privileges
   */
  protected void addMatchedObject(int type,AppletID aid,byte lifeCycleStatus,byte applicationPrivilege) {
  	// Masking maps a sign-extended byte such as -128 to 0x80, matching the type cases in
  	// CardObjectStatus.
  	matchedObject.addElement(new CardObjectStatus((type&0xFF),aid,lifeCycleStatus,applicationPrivilege));
  }

 /** 
  * gets array of matching objects
  * @return array of CardObjectStatus or null if none
  */
  public Vector getMatchedObjects() {
    return matchedObject;
  }

  /**
   * Special case of MoreData available
   * This case does not imply that the array is not empty.
   */
  public boolean isMoreDataAvailable() {
    // True only for SW 0x6310 exactly; the matched list may still hold entries.
    return  (getResult()==SW_MORE_DATA_AVAILABLE);
  }
}
