package com.velnetia.opencard.service.op;

import com.velnetia.util.HEX;

import opencard.opt.applet.AppletID;

/**
 * Card object status
 *
 */
public class CardObjectStatus implements OPCardManagerConstants {

  /**
   * ISD, applet, package
   */
  private int objectType;

  /**
   * card object AID
   */
  private AppletID aid;

  /**
   * card product life cycle
   */
  private byte lifeCycleStatus;

  /**
   * card privileges
   */
  private byte applicationPrivilege;

  /**
   * Card object status.
   * @param objectType object type (ISD, applet, package)
   * @param aid card object AID
   * @param lifeCycleStatus Card product life cycle
   * @param privilege Card privileges
   */
  public CardObjectStatus(int objectType,
						   AppletID aid,
						   byte lifeCycleStatus,
                           byte privilege) {
    setCardObjectType(objectType);
    setAID(aid);
    setLifeCycleStatus(lifeCycleStatus);
    setApplicationPrivilege(privilege);
  }

  /**
   * get card object AID
   * @return AID
   */
  public AppletID getAID() {
    return aid;
  }

  /**
   * get AID as String
   * @return AID string
   */
  public String getAIDAsString() {
    // Hex bytes are separated by spaces. A null aid throws NullPointerException here, and
    // toString() reaches this method too.
    return HEX.toHex(aid.getBytes(),0,aid.getBytes().length," ");
  }

  /**
   * get application privilege
   * @return application privilege
   */
  public byte getApplicationPrivilege() {
    return applicationPrivilege;
  }

  /**
   * get card privileges as string
   * @return card privileges
   */
  public String getApplicationPrivilegeAsString() {
    StringBuffer rtn = new StringBuffer();
    // Each set bit appends its label. For example, 0x84 gives "SD w/o delegated management,
    // selected by default, " with a trailing separator; only the bit 0x01 label has none.
    if((applicationPrivilege&0x80)==0x80)
      rtn.append("SD w/o delegated management, ");
    if((applicationPrivilege&0x40)==0x40)
      rtn.append("SD with DAP verification capability, ");
    if((applicationPrivilege&0x20)==0x20)
      rtn.append("SD with delegated management, ");
    if((applicationPrivilege&0x10)==0x10)
      rtn.append("card manager locking privilege, ");
    if((applicationPrivilege&0x08)==0x08)
      rtn.append("card terminate privilege, ");
    if((applicationPrivilege&0x04)==0x04)
      rtn.append("selected by default, ");
    if((applicationPrivilege&0x02)==0x02)
      rtn.append("PIN change, ");
    if((applicationPrivilege&0x01)==0x01)
      rtn.append("mandated DAP verification");
    // "no privilege" appears only when no bit is set, so it never mixes with other labels.
    if((applicationPrivilege&0xFF)==0x00)
      rtn.append("no privilege");
    return rtn.toString();
  }

  /**
   * get card object type
   * @return object type (ISD, applet, package)
   */
  public int getCardObjectType() {
    return objectType;
  }

  /**
   * get card object type as string
   * @return object type string (applet, ...)
   */
  public String getCardObjectTypeAsString() {
    // A type with no name falls back to its decimal value, e.g. 0x10 gives "16".
    String rtn = ""+objectType;
    switch (objectType) {
    case OBJECT_STATUS_ON_CARD_MANAGER:rtn="card manager";break;
    case OBJECT_STATUS_ON_APPLICATION:rtn="applet";break;
    case OBJECT_STATUS_ON_LOADFILE:rtn="package";break;
    }
    return rtn;
  }

  /**
   * get card life cycle status
   * @return life cycle status
   */
  public byte getLifeCycleStatus() {
    return lifeCycleStatus;
  }

  /**
   * get life cycle status as string
   * @return life cycle status string
   */
  public String getLifeCycleStatusAsString() {
    String rtn = "??? -> "+HEX.toHex(lifeCycleStatus);
    // The same status byte reads differently per object type: 0x07 is INITIALIZED for 0x80 but
    // SELECTABLE for 0x40. Unknown pairs give "??? -> " plus hex.
    switch (objectType) {
    case OBJECT_STATUS_ON_CARD_MANAGER:
      if (lifeCycleStatus==OP_CM_STATUS_READY) rtn="READY";
      else if (lifeCycleStatus==OP_CM_STATUS_INITIALISED) rtn="INITIALIZED";
      else if (lifeCycleStatus==OP_CM_STATUS_SECURED) rtn="SECURED";
      else if (lifeCycleStatus==OP_CM_STATUS_LOCKED) rtn="LOCKED";
      else if (lifeCycleStatus==OP_CM_STATUS_TERMINATED) rtn="TERMINATED";
      break;
    case OBJECT_STATUS_ON_APPLICATION:
      if (lifeCycleStatus==OP_STATUS_DELETED) rtn="DELETED";
      else if (lifeCycleStatus==OP_STATUS_INSTALLED) rtn="INSTALLED";
      else if (lifeCycleStatus==OP_STATUS_SELECTABLE) rtn="SELECTABLE";
      else if (lifeCycleStatus==OP_STATUS_PERSONALIZED) rtn="PERSONALIZED";
      else if (lifeCycleStatus==OP_STATUS_BLOCKED) rtn="BLOCKED";
      else if (lifeCycleStatus==OP_STATUS_LOCKED) rtn="LOCKED";
      break;
    case OBJECT_STATUS_ON_LOADFILE:
      if (lifeCycleStatus==OP_STATUS_LOADED) rtn="LOADED";
      break;
    }
    return rtn;
  }

  /**
   * Set AID
   */
  public void setAID(AppletID aid) {
    this.aid = aid;
  }

  /**
   * set privileges
   * @param privilege privileges
   */
  public void setApplicationPrivilege(byte privilege) {
    this.applicationPrivilege = privilege;
  }

  /**
   * set card object type
   * @param cardObjectType object type (ISD, applet, package)
   */
  public void setCardObjectType(int cardObjectType) {
    this.objectType = cardObjectType;
  }

  /**
   * set card life cycle status
   * @param status life cycle status
   */
  public void setLifeCycleStatus(byte status) {
    this.lifeCycleStatus = status;
  }

 /**
  * toString method
  */
  public String toString() {
    StringBuffer rtn;
    rtn = new StringBuffer();
    rtn.append("CARD OBJECT: <");rtn.append(getCardObjectTypeAsString());rtn.append(">");
    rtn.append("\n   AID=");rtn.append(getAIDAsString());
    rtn.append("\n   life status=");rtn.append(getLifeCycleStatusAsString());
    rtn.append("\n   privilege=");rtn.append(getApplicationPrivilegeAsString());
    return rtn.toString();
  }
}
