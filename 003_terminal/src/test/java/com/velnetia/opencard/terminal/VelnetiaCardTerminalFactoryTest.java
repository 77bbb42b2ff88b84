package com.velnetia.opencard.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import opencard.core.service.SmartCard;
import opencard.core.terminal.TerminalInitException;

/**
 * Terminal creation through SmartCard.start() from OpenCard.terminals.
 */
public class VelnetiaCardTerminalFactoryTest {

    static final String FACTORY = VelnetiaCardTerminalFactory.class.getName();

    @After
    public void shutdown() {
        SmartCard.shutdown();
        System.clearProperty("OpenCard.terminals");
    }

    private static String startFails(String entry) throws Exception {
        System.setProperty("OpenCard.terminals", entry);
        try {
            SmartCard.start();
            fail("terminal created for " + entry);
        } catch (TerminalInitException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void unknownReaderTypeIsRefused() throws Exception {
        assertEquals(" Unknow reader r1", startFails(FACTORY + "|r1|GCR999|COM1"));
    }
}
