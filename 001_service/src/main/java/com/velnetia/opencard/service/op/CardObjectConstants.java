package com.velnetia.opencard.service.op;

/**
 * TYPE Card Object Constants
 *
 */
/*
        ApplicationPersonalizationKeyInformation ::= CONTEXT SPEC-CONC [31] IMPLICIT SEQUENCE {    -- tag 9F 6F
                KeyVersionNumber            INTEGER,                                                -- expected value from the application to be selected
                AppletPersonalizationKey    CONTEXT SPEC-CONC [3] IMPLICIT OCTET_STRING,            -- 21 <Mode><KeyID><KeyVersion><KeyDataType><KeyDataLength><KeyData>
                SCPPersonalizationKey       CONTEXT SPEC-CONC [4] IMPLICIT OCTET_STRING             -- 21 <Mode><KeyID><KeyVersion><KeyDataType><KeyDataLength><KeyData>
        }
*/
public interface CardObjectConstants {

  /**
   * Two-byte tags are held as ints, high byte first, e.g. bytes 9F 7F give 0x9F7F. GetDataResult
   * builds tags the same way, so the two compare equal.
   */
  public static final int TAG_CardProductionLifeCycle = 0x9F7F;

  /**
   * Matches the "tag 9F 6F" note in the ASN.1 block above.
   */
  public static final int TAG_ApplicationPersonalizationKeyInformation = 0x9F6F;

}
