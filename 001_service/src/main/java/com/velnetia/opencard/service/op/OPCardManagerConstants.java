package com.velnetia.opencard.service.op;

/**
 * Constants used to manage the cards.
 * 
 */
public interface OPCardManagerConstants {
    /**
     * CLA value for general commands.
     */
    final static byte OP_APDU_CLA_GENERAL_COMMAND = 0x00;

    /**
     * OnCard CLA value for get data, get status, put data, put key, set
     * status...
     */
    final static byte OP_APDU_CLA_NO_SECURE = (byte) 0x80;

    /**
     * OnCard CLA value for certificate verification, card block, application
     * block, security domain block, end personalisation...
     */
    final static byte OP_APDU_CLA_SECURE = (byte) 0x84;

    /**
     * Value used for operations performed off card.
     */
    final static byte OP_APDU_OFF_CARD = (byte) 0x95;

    // The INS values (OnCard method)
    /**
     * OnCard INS value for the delete command.
     */
    final static byte OP_APDU_INS_DELETE = (byte) 0xE4;

    /**
     * OnCard INS value for get data command.
     */
    final static byte OP_APDU_INS_GET_DATA = (byte) 0xCA;

    /**
     * OnCard INS value for the get status command.
     */
    final static byte OP_APDU_INS_GET_STATUS = (byte) 0xF2;

    /**
     * OnCard INS value for the install command.
     */
    final static byte OP_APDU_INS_INSTALL = (byte) 0xE6;

    /**
     * OnCard INS value for load file <-> load card object.
     */
    final static byte OP_APDU_INS_LOAD = (byte) 0xE8;

    /**
     * OnCard INS value for the pin change or unblock command.
     */
    final static byte OP_APDU_INS_PIN_CHANGE_UNBLOCK = (byte) 0x24;

    /**
     * OnCard INS value for put data command.
     */
    final static byte OP_APDU_INS_PUT_DATA = (byte) 0xDA;

    /**
     * OnCard INS value for put key command.
     */
    final static byte OP_APDU_INS_PUT_KEY = (byte) 0xD8;

    /**
     * OnCard INS value for the select command.
     */
    final static byte OP_APDU_INS_SELECT = (byte) 0xA4;

    /**
     * OnCard INS value for the set status command.
     */
    final static byte OP_APDU_INS_SET_STATUS = (byte) 0xF0;

    /**
     * OnCard INS value for the pin verify command.
     */
    final static byte OP_APDU_INS_VERIFY = (byte) 0x20;

    // Object life cycle states
    /**
     * Object deleted.
     */
    final static byte OP_STATUS_DELETED = 0x00;

    /**
     * Object Loaded.
     */
    final static byte OP_STATUS_LOADED = 0x01;

    /**
     * Object Installed.
     */
    final static byte OP_STATUS_INSTALLED = 0x03;

    /**
     * Application Selectable.<br>
     * Security Domain Selectable.
     */
    final static byte OP_STATUS_SELECTABLE = 0x07;

    /**
     * Security Domain Personalized.
     */
    final static byte OP_STATUS_PERSONALIZED = 0x0F;

    /**
     * Object Blocked.<br>
     * Application Blocked.<br>
     * Card Manager Blocked.<br>
     * Security Domain Blocked.
     */
    final static byte OP_STATUS_BLOCKED = (byte) 0x7F;

    /**
     * Card Manager Locked.
     */
    final static byte OP_STATUS_LOCKED = (byte) 0xFF;

    // CARD LIFE CYCLE STATE
    /**
     * Card Manager Ready.
     */
    final static byte OP_CM_STATUS_READY = 0x01;

    /**
     * Card Manager Initialized.
     */
    final static byte OP_CM_STATUS_INITIALISED = 0x07;

    /**
     * Card Manager Secured.
     */
    final static byte OP_CM_STATUS_SECURED = 0x0F;

    /**
     * Card Manager Card Locked.
     */
    final static byte OP_CM_STATUS_LOCKED = 0x7F;

    /**
     * Card Manager Terminated.
     */
    final static byte OP_CM_STATUS_TERMINATED = (byte) 0xFF;

    // Applications and Security Domains privilege types / policy parameters
    /**
     * Security domain with delegation.
     */
    final static byte OP_AP_SD_DELEGATE = (byte) 0x80;

    /**
     * Security domain with DAP.
     */
    final static byte OP_AP_SD_WITH_DAP = (byte) 0x40;

    /**
     * Security domain with delegated management.
     */
    final static byte OP_AP_SD_WITH_DELEGATE = (byte) 0x20;

    /**
     * Card manager lock.
     */
    final static byte OP_AP_CM_LOCK = (byte) 0x10;

    /**
     * Card terminate privilege.
     */
    final static byte OP_AP_CT_PRIV = (byte) 0x08;

    /**
     * Default selected.
     */
    final static byte OP_AP_DEFAULT_SELECTED = (byte) 0x04;

    /**
     * PIN change.
     */
    final static byte OP_AP_PIN_CHANGE = (byte) 0x02;

    /**
     * Mandated DAP Verification.
     */
    final static byte OP_AP_MANDATED_DAP_VERIFICATION = (byte) 0x01;

    // AID Selection parameter P2 bits : 0, 2 and 3
    /**
     * Select by name method.
     */
    final static byte OP_SELECT_BY_NAME = 0x04;

    /**
     * Select the first or last occurrence.
     */
    final static byte OP_SELECT_FIRST_OR_LAST_OCCUR = 0x00;

    /**
     * Select the next occurrence.
     */
    final static byte OP_SELECT_NEXT_OCCUR = 0x02;

    // Install card object
    /**
     * Make Selectable.
     */
    final static byte OP_INSTALL_MAKE_SELECTABLE = 0x08;

    /**
     * Install for Install.
     */
    final static byte OP_INSTALL_INSTALL = 0x04;

    /**
     * Install for Load.
     */
    final static byte OP_INSTALL_LOAD = 0x02;

    // Load command
    /**
     * More information to be send in a successive Load command.
     */
    final static byte OP_LOAD_MORE = 0x00;

    /**
     * Last block of information to be sent.
     */
    final static byte OP_LOAD_LAST = (byte) 0x80;

    // Get status
    /**
     * Get status on the card manager.
     */
    final static int OBJECT_STATUS_ON_CARD_MANAGER = 0x80; // 1xxx xxxx

    /**
     * Get status on the applications.
     */
    final static int OBJECT_STATUS_ON_APPLICATION = 0x40; // x1xx xxxx

    /**
     * Get status on the load files.
     */
    final static int OBJECT_STATUS_ON_LOADFILE = 0x20; // xx1x xxxx

    /**
     * Get status on the applications and the load files.
     */
    final static int OBJECT_STATUS_ON_APPLICATION_LOADFILE = 0x60; // x11x xxxx

    /**
     * Get status on the card manager and the load files.
     */
    final static int OBJECT_STATUS_ON_CARD_MANAGER_LOADFILE = 0xA0; // 1x1x xxxx

    /**
     * Get status on the card manager and the applications.
     */
    final static int OBJECT_STATUS_ON_CARD_MANAGER_APPLICATION = 0xC0; // 11xx xxxx

    /**
     * Get status on the card manager, the applications and the load files.
     */
    final static int OBJECT_STATUS_ON_CARD_MANAGER_APPLICATION_LOADFILE =
            0xE0; // 111x xxxx

    /**
     * First-occur Selection within a scope.
     */
    final static byte OP_GETSTATUS_FIRST_OR_LAST_OCCUR = 0x00;

    /**
     * Next-occur Selection within a scope.
     */
    final static byte OP_GETSTATUS_NEXT_OCCUR = 0x01;

    // Delete
    /**
     * Delete done, end session.
     */
    final static byte OP_DELETE_LAST = 0x00;

    /**
     * Delete done continue the session.
     */
    final static byte OP_DELETE_MORE = (byte) 0x80;

    // PIN_CODING
    /**
     * PIN in CBC ISO7816-4 Coding.
     */
    final static int PIN_CODING_ISO7816_4 = 0x00;

    /**
     * PIN in plain text.
     */
    final static int PIN_CODING_PLAINTEXT = 0x80;

    /**
     * PIN enciphered using the Data Encipherment Key.
     */
    final static int PIN_CODING_ENCIPHERED = 0x88;

    /**
     * SW value for a successfull process.
     * 
     */
    final static int SW_OK = 0x9000;

    // TLV tags
    /**
     * TLV Tag for the FCI.
     */
    final static byte[] TLV_TAG_FCI = { 0x6F };

    /**
     * TLV Tag for the AID.
     */
    final static byte[] TLV_TAG_AID = { (byte) 0x84 };

    /**
     * TLV Tag for the proprietary data.
     */
    final static byte[] TLV_TAG_PROPRIETARY_DATA = { (byte) 0xA5 };

    /**
     * TLV Tag for the application life cycle.
     */
    final static byte[] TLV_TAG_APP_PROD_LIFE_CYCLE = { (byte) 0x9F, 0x6E };

    /**
     * TLV Tag for the maximum block length.
     */
    final static byte[] TLV_TAG_MAXIMUM_BLOCK_LENGTH = { (byte) 0x9F, 0x65 };
}
