package com.velnetia.opencard.service.op;

/**
 * TYPE Card Production LifeCycle.
 * 
 */
/*
        CardProductionLifeCycle ::= CONTEXT SPEC-CONC [31] IMPLICIT SEQUENCE {      -- tag 9F 7F
                EEPROM_Info                 CONTEXT SPEC-CONC [3] IMPLICIT EEPROM_ProductionLifeCycle,
                ROM_Info                    CONTEXT SPEC-CONC [4] IMPLICIT ROM_ProductionLifeCycle
        }
*/
public class CardProductionLifeCycle extends CardObject {

  private EEPROM_ProductionLifeCycle EEPROM_Info;
  private ROM_ProductionLifeCycle ROM_Info;


  /**
   * Sets only the tag 0x9F7F, matching the ASN.1 block above.
   */
  public CardProductionLifeCycle() {
    super();
    setTag(CardObjectConstants.TAG_CardProductionLifeCycle);
  }
}
