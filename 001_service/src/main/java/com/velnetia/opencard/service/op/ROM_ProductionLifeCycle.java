package com.velnetia.opencard.service.op;

/**
 * ROM Production Life Cycle description<br>
 */
public class ROM_ProductionLifeCycle
{
}
