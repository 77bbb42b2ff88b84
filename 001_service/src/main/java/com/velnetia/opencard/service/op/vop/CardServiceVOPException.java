/*
 * Exception that CryptoVOP throws for null keys or data and for cipher setup or key failures.
 */
package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.CardServiceOPException;

public class CardServiceVOPException extends CardServiceOPException {
    public CardServiceVOPException() {
        super();
    }

    public CardServiceVOPException(String s) {
        super(s);
    }
}
