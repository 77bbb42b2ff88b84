package com.velnetia.opencard.service.op.vop;

import com.velnetia.opencard.service.op.OPCardManagerConstants;

public interface VOPCardManagerConstants extends OPCardManagerConstants {

    /**
     * Constants for diversification
     */	
    public static final int DIVERSIFICATION_NONE		= 0x00;
    public static final int DIVERSIFICATION_VELNETIA		= 0x01;		
     
    /**
     * Constants for the security level of the channel
     */
    public static final byte SECURITY_CONTROL_MAC_AND_ENC	= 0x02;
    public static final byte SECURITY_CONTROL_MAC		= 0x01;

    /**
     * APDUs instructions.
     * EXTERNAL AUTHENTICATE, Initialize Update used to authenticate terminal
     * GET MEMORY SPACE
     */
    public static final byte VOP_APDU_INS_EXTERNAL_AUTHENTICATE	= (byte) 0x82;
    public static final byte VOP_APDU_INS_INITIALIZE_UPDATE	= (byte) 0x50;
    public static final byte VOP_APDU_INS_GET_MEMORY_SPACE	= (byte) 0xE2;

    /**
     * Predefined diversification values
     */
    public static final String DIV_VISA_KDC_1		        = "FF FF 00 00 00 00 00 00 00 00 01 00 00 00 00 00";
    public static final String DIV_VISA_KDC_2			= "00 00 00 00 00 00 00 00 00 00 02 00 00 00 00 00";
    public static final String DIV_VISA_KDC_3			= "F0 F0 00 00 00 00 00 00 00 00 03 00 00 00 00 00";
}
