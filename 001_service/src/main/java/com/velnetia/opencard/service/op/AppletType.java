package com.velnetia.opencard.service.op;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.Serializable;

import javax.swing.SwingUtilities;

/**
 * Applet / Library type
 *
 */
public class AppletType implements Serializable {

  public static final int NONE            = 0;
  public static final int JAVACARD_APPLET = 1;
  public static final int JAVACARD_LIBRARY= 2;

  /**
   * Count of named types. Codes 0 to TYPE_NUMBER-1 must each have a name in getTypeName(int),
   * since getMawWidth and getTypeByName loop over exactly that range.
   */
  public static final int TYPE_NUMBER = 3;

  /**
   * applet type
   */
  protected int type;

  /**
   * empty constructor - applet type is NONE
   */
  public AppletType() {
    super();
    setType(NONE);
  }

  /**
   * constructor with given type
   * @param appletType type value (NONE, JAVACARD_APPLET)
   */
  public AppletType(int appletType) {
    super();
    setType(appletType);
  }

  /**
   * get biggest label width
   * @param font label font
   * @return maw width of all labels
   */
  public int getMawWidth(Font font) {
    int     rtn;
    FontMetrics fm;

    // Measured with the default toolkit's metrics for the given font. The result is the widest of
    // "None", "Applet" and "Library".
    fm              = Toolkit.getDefaultToolkit().getFontMetrics(font);
    rtn             = 0;
    for (int i=0;i<TYPE_NUMBER;i++) {
      int w = SwingUtilities.computeStringWidth(fm,getTypeName(i));
      if (rtn<w) rtn=w;
    }
    return rtn;
  }

  /**
   * get type value
   * @return applet type (NONE, JAVACARD_APPLET)
   */
  public int getType() {
    return type;
  }

  /**
   * get type value from name
   * @param appletTypeName type name (None,Applet)
   * @return applet type (NONE, JAVACARD_APPLET)
   */
  static public int getTypeByName(String appletTypeName) {
    // Returns -1 when no name matches. Matching is case-sensitive, and a null name throws
    // NullPointerException from equals.
    int idx = -1;
    boolean found = false;
    for (int i=0;!found&&i<TYPE_NUMBER;i++) {
      if (appletTypeName.equals(getTypeName(i))) {
        idx = i;
        found = true;
      }
    }
    return idx;
  }

  /**
   * get type name
   * @return type name
   */
  public String getTypeName() {
    return getTypeName(type);
  }

  /**
   * get type name from type
   * @param appletType applet type (NONE, ...)
   * @return applet type name (None, Applet, ...)
   */
  static public String getTypeName(int appletType) {
    String typeName;

    // A code with no name gives the empty string, not an error.
    typeName = "";
    switch(appletType) {
    case NONE: typeName = "None"; break;
    case JAVACARD_APPLET: typeName = "Applet"; break;
    case JAVACARD_LIBRARY: typeName = "Library"; break;
    }
    return typeName;
  }

  /**
   * see if type name is valid
   * @param appletTypeName applet type name (None, Applet...)
   * @return true if applet type is valid
   */
  public boolean isValidTypeName(String appletTypeName) {
    boolean isValid;
    int idx;

    idx = getTypeByName(appletTypeName);
    isValid = idx>=0;
    return isValid;
  }

  /**
   * set type
   * @param appletType applet type (NONE, JAVACARD_APPLET)
   */
  public void setType(int appletType) {
    type = appletType;
  }

  /**
   * set type name
   * @param appletTypeName type name (None, Applet,...)
   */
  public void setType(String appletTypeName) {
    // An unknown name stores -1, whose name is then the empty string.
    type = getTypeByName(appletTypeName);
  }
}
