/*
 * Checks that VelnetiaCardTerminalFactory, reached through SmartCard.start() and the
 * OpenCard.terminals property, builds the expected terminal class and slot count for each reader
 * type. It also checks that the factory refuses an unknown type, a known type on an LPT port, and
 * an entry with too many fields. After every test OpenCard is stopped and its properties are
 * cleared, so the next start reads a fresh configuration.
 */
package com.velnetia.opencard.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;
import simulator.SimulatedReader;

/**
 * Terminal creation through SmartCard.start() from OpenCard.terminals.
 */
public class VelnetiaCardTerminalFactoryTest {

    /**
     * Class name that opens each OpenCard.terminals entry; the name, type and port fields follow
     * it, separated by bars.
     */
    static final String FACTORY = VelnetiaCardTerminalFactory.class.getName();

    /**
     * Runs after every test, so a terminal that was created or a start that failed never carries
     * its registry or properties into the next test; the firmware property is cleared because one
     * case sets it.
     */
    @After
    public void shutdown() {
        SmartCard.shutdown();
        System.clearProperty("OpenCard.terminals");
        System.clearProperty("OpenCard.services");
        System.clearProperty(SimulatedReader.FIRMWARE_PROPERTY);
    }

    /**
     * Returns the message of the TerminalInitException that start throws for the entry; fail
     * throws if start succeeds, so the trailing null is never returned.
     */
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

    /** A terminal of the type, opened, with the card of its reader seen. */
    private static VelnetiaCardTerminal create(String type, Class<?> kind, int slots) throws Exception {
        // Stops any OpenCard left by the previous call, so each type gets a fresh registry whose
        // only terminal is the one start reads at index 0.
        SmartCard.shutdown();
        VelnetiaCardTerminal terminal = VelnetiaCardTerminalTest.start(type);
        assertEquals(kind, terminal.getClass());
        assertEquals(slots, terminal.getSlots());
        assertTrue(terminal.getSlot(0).isCardPresent());
        return terminal;
    }

    @Test
    public void createsEachKindOfReader() throws Exception {
        create("GCR410", VelnetiaCardTerminal.class, 1);
        create("GCR500-MS0", Velnetia_UI_CardTerminal.class, 1);
        create("GCR500-ECM", Velnetia_UI_CardTerminal.class, 3);
        // Set only before the GCR400 case: with the simulated reader's default firmware that type
        // is refused, as readerOfTheWrongChipIsRefused shows.
        System.setProperty(SimulatedReader.FIRMWARE_PROPERTY, "OROS-R2.24-RM");
        create("GCR400", VelnetiaCardTerminal.class, 1);
    }

    @Test
    public void unknownReaderTypeOrBadEntryIsRefused() throws Exception {
        // The same message comes back for an unknown type and for a known type on LPT1.
        assertEquals(" Unknow reader r1", startFails(FACTORY + "|r1|GCR999|COM1"));
        assertEquals(" Unknow reader r1", startFails(FACTORY + "|r1|GCR410|LPT1"));
        // The array is passed straight to createCardTerminals; a fourth field makes it throw, and
        // the message names three parameters.
        try {
            new VelnetiaCardTerminalFactory().createCardTerminals(CardTerminalRegistry.getRegistry(),
                    new String[] { "r1", "GCR410", "COM1", "9600" });
            fail("four entries taken");
        } catch (TerminalInitException e) {
            assertEquals(" Factory needs 3 parameters for GemCore-based terminal ", e.getMessage());
        }
    }
}
