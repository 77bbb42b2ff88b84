package com.velnetia.opencard.service.op;

/**
 * abstract inputs for GP service
 * authenticate card/applet
 *
 */
public abstract class AuthenticationInput {

 /**
  * key index
  */
  private int keyIndex;

 /**
  * key set version
  */
  private int keySetVersion;

  /**
   * Independent of keySetVersion: setting this flag leaves the stored version unchanged, and the
   * reverse also holds.
   */
  private boolean defaultKeySetVersion;

 /**
  * keyfile for authenticateCard()
  */
  String keyfile;

  /**
   * Returns false unless setSecurityDomainSelection(true) has been called.
   */
  public boolean isSecurityDomainSelection() {
    return isSecurityDomainSelection;
  }

  /**
   * is a selection operation needed?
   */
  private boolean isSecurityDomainSelection;

  /**
   * optional security domain AID
   */
  byte[] securityDomainAID = null;

  /**
   * Gets security domain AID used for authentication if set
   */
  public byte[] getSecurityDomainAID() {
	return securityDomainAID;
  }

  /**
   * Set security domain used for authentication
   */
  public void setSecurityDomainAID(byte[] securityDomainAID) {
	// The array is kept by reference, not copied, so later changes by the caller show through in
	// getSecurityDomainAID().
	this.securityDomainAID = securityDomainAID;
  }

  /**
   * Get keyfile to use for authentication
   */
  public String getKeyfile() {
    return keyfile;
  }

  /**
   * Set keyfile for authentication
   */
  public void setKeyfile(String keyfile) {
    this.keyfile = keyfile;
  }

 /**
  * get key index
  * @return key index
  */
  public int getKeyIndex() {
    return keyIndex;
  }

  /**
   * Indicate that zero value is used for the keyset
   */
  public boolean isDefaultKeySetVersion() {
    return this.defaultKeySetVersion;
  }


 /**
  * get key set version
  * @return key set version
  */
  public int getKeySetVersion() {
    return keySetVersion;
  }

 /**
  * set whether the default key set version is used
  * @param option true to use the default key set version
  */
  public void setDefaultKeySetVersion(boolean option) {
	this.defaultKeySetVersion=option;
  }

 /**
  * set key index
  * @param idx key index
  */
  public void setKeyIndex(int idx) {
    keyIndex = idx;
  }

 /**
  * set key set version
  * @param v key set version
  */
  public void setKeySetVersion(int v) {
    keySetVersion = v;
  }

  /**
   * set whether a security domain selection is needed
   * @param isSecurityDomainSelection true if a selection is needed
   */
  public void setSecurityDomainSelection(boolean isSecurityDomainSelection) {
    this.isSecurityDomainSelection = isSecurityDomainSelection;
  }
}
