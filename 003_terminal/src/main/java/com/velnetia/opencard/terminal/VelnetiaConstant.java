/*
 * Declares a shared compile-time debug flag that implementing classes inherit.
 */
package com.velnetia.opencard.terminal;

public interface VelnetiaConstant
{

    public static final boolean debugmode = true;
}
