/*
 * Command result built from a status word and instruction byte, or from a message;
 * getValueFromINSAndSW looks up its text under the "VOP" tag.
 */
package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.InterpreteResults;
import com.velnetia.opencard.service.op.Result;

public class VOPResult extends Result implements VOPCardManagerConstants
{

  public VOPResult(int sw, byte ins)
  {
  	super(sw, ins);
  }

  public VOPResult(String msg)
  {
    super("VOP",msg);
  }
  
  public String getValueFromINSAndSW(byte ins, int sw)
  {
    return(InterpreteResults.INFO.getErrorMessageWithSW("VOP", ins, sw));
  }
}
