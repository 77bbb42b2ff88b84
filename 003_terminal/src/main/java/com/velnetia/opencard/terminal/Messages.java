/*
 * Supplies the default-locale texts for the terminal package as a ListResourceBundle, pairing each
 * lookup key with a message string in one fixed table. getContents hands that table to the
 * ResourceBundle machinery, which serves getString lookups from it. The factory and terminals pass
 * keys such as need2param_key and keyboardtimeout_key to msg.getString. Nearly every text starts
 * with a space, and several end with a space, so they read correctly when joined to other text, as
 * the factory does with " Unknow reader " plus a terminal name.
 */
package com.velnetia.opencard.terminal;

import java.util.ListResourceBundle;

/**
 * Bundle class for the package messages; it holds no state of its own beyond the shared static
 * table below.
 */
public class Messages extends ListResourceBundle
{

    /**
     * ResourceBundle.getBundle creates bundle classes reflectively, so a public no-argument
     * constructor must stay.
     */
    public Messages()
    {
    }

    /**
     * ListResourceBundle calls this when it builds its key lookup. The shared static array is
     * returned directly, so nothing may modify its rows.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is {key, text}, and every key is a String ending in _key. Texts ending in "=" or
     * ":" are labels for a value printed after them. Their padding, as in " N(S)     =" and " PCB
     * =", keeps dumped block fields roughly aligned.
     */
    static final Object contents[][] = {
        {
            "abortrequest_key", " status   = ABORT request"
        }, {
            "abortresponse_key", " status   = ABORT response"
        }, {
            "blocklength_key", " block length mismatch detected"
        }, {
            "blocktoolong_key", " block too long - chaining is not supported!"
        }, {
            "blockrtype_key", " blocktype  = R-BLOCK"
        }, {
            "blockstype_key", " blocktype  = S-BLOCK"
        }, {
            "blocktype_key", " blocktype  = I-BLOCK"
        }, {
            "blocktypeunknown_key", " blocktype= UNKNOWN"
        }, {
            "bufferreceived_key", " buffer returned by the card: "
        }, {
            "calculated_key", " calculated:"
        }, {
            "cantopencommport_key", " Can't open Communication port"
        }, {
            "cardterminalversion_key", " Card Terminal version"
        }, {
            "case2extended_key", " Case 2 extended APDU command not supported"
        }, {
            "case3extended_key", " Case 3 extended APDU command not supported"
        }, {
            "case4extended_key", " Case 4 extended APDU command not supported"
        }, {
            "chaining_key", " chaining ="
        }, {
            "coudlntdisabletlp_key", " couldn't disable TLP mode"
        }, {
            "couldntgetfirmware_key", " couldn't get firmware"
        }, {
            "coudlntselectiso_key", " couldn't select ISO card"
        }, {
            "crcalgorithm_key", " CRC-algorithm is not implemented!"
        }, {
            "dateofrelease_key", " Date of release"
        }, {
            "didnotrec_apdu_key", " Did not recognize the APDU command"
        }, {
            "disabletlp_key", " disable TLP mode"
        }, {
            "destid_key", " destID    ="
        }, {
            "edcalgrthm_key", " EDC algrthm="
        }, {
            "edcerror_key", " EDC error detected"
        }, {
            "edcparityerror_key", " EDC or parity error"
        }, {
            "errorfree_key", " error-free"
        }, {
            "exchangedata_key", " VelnetiaBlockProtocol.exchangeData: timeout reached..."
        }, {
            "fromreader_key", " from reader on firmware version request"
        }, {
            "getfirmware_key", " get firmware version from reader"
        }, {
            "goterrorcode_key", " got errorcode"
        }, {
            "keyboardtimeout_key", " Keyboard Timeout occured"
        }, {
            "keyboarderror_key", " Keyboard error occured"
        }, {
            "keynotfound_key", " Key Not Found"
        }, {
            "infodata_key", " infodata ="
        }, {
            "infofield_key", " info-field of I-BLOCK must not be greater than 254 bytes"
        }, {
            "infolen_key", " infolen  ="
        }, {
            "ifsrequest_key", " status   = IFS request"
        }, {
            "ifsresponse_key", " status   = IFS response"
        }, {
            "internaltransmit_key", " VelnetiaBlockProtocol.internalTransmit:"
        }, {
            "invalidreader_key", " Invalid reader!"
        }, {
            "need2param_key", " at least 2 parameters necessary to identify the terminal"
        }, {
            "noatrpresent_key", " No ATR present. Card badly inserted? "
        }, {
            "no_key", " no"
        }, {
            "nocorrectanswer_key", " no correct answer on resync request - protocol init failed!"
        }, {
            "noresponsefromreader_key", " no response from reader"
        }, {
            "noresponsefromsmartcard_key", " no response from smartcard"
        }, {
            "noreaderfound_key", " No Reader Found"
        }, {
            "noslotsamdefined_key", " No Slot or SAM defined"
        }, {
            "notimplementedyet_key", " Not implemented yet"
        }, {
            "ns_key", " N(S)     ="
        }, {
            "othererrors_key", " other errors"
        }, {
            "pcb_key", " PCB       ="
        }, {
            "pollingerrorsoccured_key", " Polling Errors Occured"
        }, {
            "rawbytes_key", " raw bytes  ="
        }, {
            "readerfirmware_key", " reader firmware:"
        }, {
            "readerversion_key", " Reader version"
        }, {
            "resynchrequest_key", " status   = RESYNCH request"
        }, {
            "resynchresponse_key", " status   = RESYNCH response"
        }, {
            "saved_edc_key", " saved EDC  ="
        }, {
            "sourceid_key", " sourceID   ="
        }, {
            "slotidnotfound_key", " SlotID not found"
        }, {
            "slotid_key", " SlotID :"
        }, {
            "status_key", " status   ="
        }, {
            "t1block_key", " T1-BLOCK"
        }, {
            "threaderror_key", " Thread Error"
        }, {
            "tomanyretries_key", " to many retries - transfer aborted"
        }, {
            "typeunknow_key", " Unknow reader "
        }, {
            "unknownoption_key", " Unknown option"
        }, {
            "yes_key", " yes"
        }, {
            "vppstate_key", " status   = VPP state error response"
        }, {
            "wtxrequest_key", " status   = WTX request"
        }, {
            "wtxresponse_key", " status   = WTX response"
        }, {
            "cardterminalversion_key", " Velnetia Card Terminal Version: "
        }, {
            "date_key", " Date: "
        }, {
            "usethread_key", " Uses Polling thread techniques"
        }, {
            "usepolling_key", " Uses OCF Polling list techniques"
        }, {
            "didnotfindctfile_key", " Did not find Gempluscardterminal.properties file"
        }, {
            "sleeptime_key", " Sleeptime: "
        }
    };

}
