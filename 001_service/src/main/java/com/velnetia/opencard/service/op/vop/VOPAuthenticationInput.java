package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.AuthenticationInput;

/* ***************************************************************************
 *  Terminal VOP-specific authentication input parameters class.
 * ***************************************************************************/
public class VOPAuthenticationInput extends AuthenticationInput {

	private boolean _isEnciphered = false;	/* indicates if authentication command and estimated response should be enciphered */
	private boolean _isMacing = false;	/* indicates if Mac should be performed on authentication command and estimated response */


	/***************************************************************************
	 * Indicates that APDU have to be enciphered.
	 **************************************************************************/
	public boolean isEnciphered() {
		return _isEnciphered;
	}

	   public boolean isMacing()
	   {
	      return _isMacing;
	   }


   public void setEnciphered(boolean _isEnciphered)
   {
      this._isEnciphered = _isEnciphered;

      if (_isEnciphered == true)
         setMacing(true);
   }

   public void setMacing(boolean _isMacing)
   {
      this._isMacing = _isMacing;
   }
}
