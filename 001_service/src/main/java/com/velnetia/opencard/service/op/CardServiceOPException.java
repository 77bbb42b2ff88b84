package com.velnetia.opencard.service.op;

import opencard.core.service.CardServiceException;

/**
 * exception occurs during OPService invokation
 *
 */
public class CardServiceOPException extends CardServiceException {

  /** 
   * No error information available
   */
  public CardServiceOPException() {
    super();
  }

  /** 
   * Default Constructor setting an errorcode.
   * @param errorcode error code
   */
  public CardServiceOPException(String errorcode) {
    // The error code is carried as the exception message.
    super(errorcode);
  }
}
