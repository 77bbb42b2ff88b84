/*
 * Checked exception with an optional reason message, raised by the card service when stream or
 * terminal operations fail.
 */
package com.velnetia.opencard.service.gse;

public class GSECardServiceException extends Exception 
{
  public GSECardServiceException() 
  {
    super();
  }
  
  public GSECardServiceException(String reason) 
  {
    super(reason);
  }
}
