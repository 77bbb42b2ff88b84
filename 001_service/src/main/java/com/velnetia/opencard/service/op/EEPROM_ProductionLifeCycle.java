package com.velnetia.opencard.service.op;

/**
 * TYPE EEPROM LifeCycle.
 * 
 */
/*
        EEPROM_ProductionLifeCycle ::= SEQUENCE {
                EEPROM_Size                 [4] IMPLICIT INTEGER,    -- unit = bytes
                EEPROM_ActuallyUsed         [5] IMPLICIT INTEGER,    -- unit = bytes
                EEPROM_StartMeasureDate     [6] IMPLICIT Date,
                EEPROM_StartMeasureTime     [7] IMPLICIT Time,
                EEPROM_EndMeasureDate       [8] IMPLICIT Date,
                EEPROM_EndMeasureTime       [9] IMPLICIT Time
        }
*/
public class EEPROM_ProductionLifeCycle {

}
