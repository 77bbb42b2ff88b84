/*
 * Holds a textual reason whose message CryptoVOP puts into exceptions.
 */
package com.velnetia.opencard.service.op.vop;

public class CryptoVOPResult extends VOPResult implements VOPCardManagerConstants
{
   public CryptoVOPResult(String reason) 
   {
      super(reason);
   }
}
