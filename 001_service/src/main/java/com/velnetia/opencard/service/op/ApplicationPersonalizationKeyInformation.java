package com.velnetia.opencard.service.op;

/**
 * TYPE Card object array of Application Personalization Key information.
 * 
 */
/*
        ApplicationPersonalizationKeyInformation ::= CONTEXT SPEC-CONC [31] IMPLICIT SEQUENCE {    -- tag 9F 6F
                KeyVersionNumber            INTEGER,                                                -- expected value from the application to be selected
                AppletPersonalizationKey    CONTEXT SPEC-CONC [3] IMPLICIT OCTET_STRING,            -- 21 <Mode><KeyID><KeyVersion><KeyDataType><KeyDataLength><KeyData>
                SCPPersonalizationKey       CONTEXT SPEC-CONC [4] IMPLICIT OCTET_STRING             -- 21 <Mode><KeyID><KeyVersion><KeyDataType><KeyDataLength><KeyData>
        }
*/
public class ApplicationPersonalizationKeyInformation extends CardObject {

  /**
   * Fixes the tag to 0x9F6F, as noted in the ASN.1 block above. This constructor sets no value.
   */
  public ApplicationPersonalizationKeyInformation() {
    super();
    setTag(CardObjectConstants.TAG_ApplicationPersonalizationKeyInformation);
  }

}
