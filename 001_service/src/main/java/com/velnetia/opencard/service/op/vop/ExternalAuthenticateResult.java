/*
 * Result for EXTERNAL AUTHENTICATE, built either from a status tagged with that instruction byte
 * or from a reason.
 */
package com.velnetia.opencard.service.op.vop;

public class ExternalAuthenticateResult extends VOPResult implements VOPCardManagerConstants
{
   public ExternalAuthenticateResult(int status)
   {
      super(status, VOP_APDU_INS_EXTERNAL_AUTHENTICATE);
   }

   public ExternalAuthenticateResult(String reason) 
   {
      super(reason);
   }
}
