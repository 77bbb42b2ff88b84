/*
 * Drives VelnetiaCardTerminal and Velnetia_UI_CardTerminal end to end. Each test writes an
 * OpenCard.terminals entry naming a fresh simulated serial port and starts OpenCard. It then talks
 * to the card through PassThruCardService or calls the terminal directly, while the
 * SimulatedReader for that port injects faults, moves cards, supplies keypad input and shows the
 * display. Firmware, card protocol and keys are picked by system properties set before the start,
 * and the After method stops OpenCard and clears every one of them.
 */
package com.velnetia.opencard.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;

import org.junit.After;
import org.junit.Test;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalIOControl;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.util.HexString;
import opencard.opt.util.PassThruCardService;
import simulator.SimulatedReader;

/**
 * The serial reader driver on the simulated reader behind the javax.comm stand-in, each terminal
 * created by VelnetiaCardTerminalFactory from OpenCard.terminals through SmartCard.start().
 */
public class VelnetiaCardTerminalTest {

    /**
     * Counts the ports handed out in this JVM, so each start gets a new device name and its own
     * reader; readerOfTheWrongChipIsRefused uses the current value to reopen the port it just
     * tried.
     */
    private static int ports;
    private SimulatedReader reader;
    private VelnetiaCardTerminal terminal;

    /** Starts OCF with one reader of the type on a port of its own. */
    static VelnetiaCardTerminal start(String type) throws Exception {
        // Static so VelnetiaCardTerminalFactoryTest can reuse it; forPort is called before
        // SmartCard.start so the port has its reader when the terminal opens it, and the single
        // configured entry makes the terminal entry 0 of the registry.
        String port = "/dev/ttySIM" + (++ports);
        System.setProperty("OpenCard.terminals", VelnetiaCardTerminalFactory.class.getName() + "|r|" + type + "|" + port);
        System.setProperty("OpenCard.services", "opencard.opt.util.PassThruCardServiceFactory");
        SimulatedReader.forPort(port);
        SmartCard.start();
        return (VelnetiaCardTerminal) CardTerminalRegistry.getRegistry().getCardTerminals().get(0);
    }

    private void startReader(String type) throws Exception {
        terminal = start(type);
        // Looks the reader up by the terminal's own address, the port name start chose, to get the
        // object the tests drive.
        reader = SimulatedReader.forPort(terminal.getAddress());
    }

    @After
    public void shutdown() {
        SmartCard.shutdown();
        // Includes the properties the simulated reader reads, so a T=1 card, other firmware or
        // scripted keys never leak into the next test.
        for (String key : new String[] { "OpenCard.terminals", "OpenCard.services", SimulatedReader.FIRMWARE_PROPERTY,
                SimulatedReader.PROTOCOL_PROPERTY, SimulatedReader.KEYS_PROPERTY }) {
            System.clearProperty(key);
        }
    }

    private static PassThruCardService service() throws Exception {
        // Waits up to 10 seconds for a card; the pass-through service sends the APDU as given, so
        // the tests see the terminal's exchange directly.
        SmartCard card = SmartCard.waitForCard(new CardRequest(10));
        return (PassThruCardService) card.getCardService(PassThruCardService.class, true);
    }

    private static String send(PassThruCardService service, String apdu) throws Exception {
        // Returns the whole response, data then status word, as hex with no spaces, e.g. "9000".
        return hex(service.sendCommandAPDU(new CommandAPDU(HexString.parseHexString(apdu))).getBytes());
    }

    private static String hex(byte[] bytes) {
        return HexString.hexify(bytes).replace(" ", "");
    }

    /** n bytes: first, first+step, ... */
    private static String pattern(int n, int first, int step) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // Wraps through byte: pattern(255, 0xFF, -1) gives FF FE ... 01, and pattern(255, 0,
            // 1) gives 00 01 ... FE.
            b[i] = (byte) (first + i * step);
        }
        return hex(b);
    }

    @Test
    public void openCloseAndOpenAgainPowersTheCardAgain() throws Exception {
        startReader("GCR410");
        assertTrue(terminal.getSlot(0).isCardPresent());
        assertEquals("9000", send(service(), "00A4000C023F3F"));
        // The second APDU only succeeds if closing and reopening the same terminal powers the card
        // again.
        terminal.close();
        terminal.open();
        assertEquals("9000", send(service(), "00A4000C023F3F"));
    }

    @Test
    public void readerOfTheWrongChipIsRefused() throws Exception {
        try {
            start("GCR400");
            fail("GemCore firmware taken for OROS");
        } catch (CardTerminalException e) {
            assertEquals(" Invalid reader!", e.getMessage());
        }
        // Opening the port under another owner only works if the refused terminal let it go; the
        // count is not raised again, so this is the port start just used.
        CommPortIdentifier.getPortIdentifier("/dev/ttySIM" + ports).open("next", 0).close(); // port let go
    }

    @Test
    public void blockProtocolRecoversFromBadLrcAndWaitTimeExtension() throws Exception {
        startReader("GCR410");
        PassThruCardService s = service();
        send(s, "00A4000C023F3F");
        send(s, "00D6000003010203");
        // The reader must send the block again after the bad LRC so the response still arrives
        // whole; the command after it checks that the exchange is still in step.
        reader.corruptNextBlock();
        assertEquals("0102039000", send(s, "00B0000003"));
        assertEquals("6D00", send(s, "803A0000"));
        // Same check, with the reader first asking for more time before it answers.
        reader.requestWaitTimeExtension();
        assertEquals("0102039000", send(s, "00B0000003"));
        assertEquals("6D00", send(s, "803A0000"));
    }

    /**
     * Shared by both polling tests: a removal must raise a removed event and leave no card within
     * one second, and a reinsertion must yield a card and an inserted event, each within 20
     * seconds.
     */
    private void insertionAndRemovalAreSeen() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        EventGenerator.getGenerator().addCTListener(new CTListener() {
            public void cardInserted(CardTerminalEvent event) {
                events.add("inserted");
            }

            public void cardRemoved(CardTerminalEvent event) {
                events.add("removed");
            }
        });
        reader.removeCard(0);
        assertEquals("removed", events.poll(20, TimeUnit.SECONDS));
        assertNull(SmartCard.waitForCard(new CardRequest(1)));
        reader.insertCard(0);
        assertNotNull(SmartCard.waitForCard(new CardRequest(20)));
        assertEquals("inserted", events.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void cardInsertionAndRemovalThroughRegistryPolling() throws Exception {
        startReader("GCR410");
        // With no properties file there is no poll thread, so changes reach the listener through
        // the registry's own polling.
        assertNull(terminal.pollThread);
        insertionAndRemovalAreSeen();
    }

    /** Starts the reader with a Gempluscardterminal.properties of these lines under java.home. */
    private void startReader(String type, String properties) throws Exception {
        File home = Files.createTempDirectory("javahome").toFile();
        File props = new File(new File(home, "lib"), "Gempluscardterminal.properties");
        props.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(props);
        writer.write(properties);
        writer.close();
        String javaHome = System.getProperty("java.home");
        System.setProperty("java.home", home.getPath());
        try {
            startReader(type);
        } finally {
            System.setProperty("java.home", javaHome);
            props.delete();
            props.getParentFile().delete();
            home.delete();
        }
    }

    @Test
    public void cardInsertionAndRemovalThroughPollingThread() throws Exception {
        // polling=usesthread gives the terminal its own poll thread, checked through pollThread;
        // sleeptime=100 sets how long it pauses.
        startReader("GCR410", "polling=usesthread\nsleeptime=100\n");
        assertNotNull(terminal.pollThread);
        insertionAndRemovalAreSeen();
    }

    @Test
    public void readerAtTheDefault9600IsSwitchedToTheConfiguredBaudRate() throws Exception {
        // Only a working exchange is checked: the terminal must reach the reader at 9600 and move
        // it to 19200 before the APDU goes out.
        startReader("GCR410", "BaudRate=19200\n");
        assertEquals("9000", send(service(), "00A4000C023F3F"));
    }

    @Test
    public void cardIdResetAndPower() throws Exception {
        startReader("GCR410");
        CommandAPDU select = new CommandAPDU(HexString.parseHexString("00A4000C023F3F"));
        // Both getCardID and a reset give the T=0 ATR; after powerDownCard an APDU must fail, and
        // powerUpCard makes the same select work again.
        assertArrayEquals(SimulatedReader.ATR_T0, terminal.getCardID(0).getATR());
        assertArrayEquals(SimulatedReader.ATR_T0, terminal.internalReset(0, -1).getATR());
        terminal.powerDownCard(0, -1);
        try {
            terminal.internalSendAPDU(0, select, -1);
            fail("APDU to a card powered down");
        } catch (CardTerminalException e) {
            // the reader says the card is powered down
        }
        terminal.powerUpCard(0, -1);
        assertEquals(0x9000, terminal.internalSendAPDU(0, select, -1).sw());
    }

    @Test
    public void apduExchangeOnT0() throws Exception {
        startReader("GCR410");
        PassThruCardService s = service();
        // data is 00 01 ... FE; a 256-byte read from offset 0 returns it plus one 00, the byte the
        // 255-byte write left untouched.
        String data = pattern(255, 0, 1);
        assertEquals("6D00", send(s, "803A0000")); // case 1
        assertEquals("9000", send(s, "00A4000C023F3F")); // case 3
        assertEquals("9000", send(s, "00D60000FF" + data)); // 255 data bytes: tail first
        assertEquals(data + "009000", send(s, "00B0000000")); // 256 bytes: two parts
        // Offset 03FC is 1020 and Le 10 asks for 16 bytes, but only 4 are left; none were written,
        // so they read back as zero.
        assertEquals("000000009000", send(s, "00B003FC10")); // 4 bytes left: 6C 04, again with Le 04
        assertEquals(data + "009000", send(s, "00B00000010000")); // case 4: 61 00, GET RESPONSE
        assertEquals("6D00", send(s, "00CA0000010000")); // case 4 refused: no GET RESPONSE
    }

    @Test
    public void apduExchangeOnT1() throws Exception {
        // Set before the start so the simulated card uses T=1 from its first reset.
        System.setProperty(SimulatedReader.PROTOCOL_PROPERTY, "T=1");
        startReader("GCR410");
        PassThruCardService s = service();
        String data = pattern(255, 0, 1);
        String other = pattern(255, 0xFF, -1);
        assertEquals("6D00", send(s, "803A0000")); // case 1
        assertEquals("9000", send(s, "00A4000C023F3F")); // case 3
        assertEquals("9000", send(s, "00D60000FF" + data)); // 255 data bytes: tail first
        assertEquals(data + "009000", send(s, "00B0000000")); // case 2, 256 bytes: two parts
        // The trailing 00 is Le, so this is a 255-byte case 4 write; other runs FF FE ... 01, so
        // the read below differs from the earlier one.
        assertEquals("9000", send(s, "00D60000FF" + other + "00")); // case 4, 255 data bytes
        assertEquals(other + "009000", send(s, "00B00000010000")); // case 4, 256 bytes
    }

    @Test
    public void terminalCommandAndFeatures() throws Exception {
        startReader("GCR410");
        // Expects a leading 00 byte and then the firmware string, the same text features() reports
        // as the reader version.
        assertEquals("00" + hex("GemCore-R1.21-GM".getBytes()),
                hex(terminal.sendTerminalCommand(HexString.parseHexString("22053FF010"))));
        Properties features = terminal.features();
        assertEquals("August 17, 2000", features.get(" Date of release"));
        assertEquals("4.02.001", features.get(" Velnetia Card Terminal Version: "));
        assertEquals("GemCore-R1.21-GM", features.get(" Reader version"));
    }

    @Test
    public void readerOfVersionR100WithT1CardRefusesMoreThan248DataBytes() throws Exception {
        // Set before the start: with this firmware and a T=1 card the terminal accepts at most 248
        // data bytes, so 250 must raise a CardTerminalException.
        System.setProperty(SimulatedReader.FIRMWARE_PROPERTY, "GemCore-R1.00-0M");
        System.setProperty(SimulatedReader.PROTOCOL_PROPERTY, "T=1");
        startReader("GCR410");
        try {
            send(service(), "00D60000FA" + pattern(250, 0, 1));
            fail("250 data bytes sent to a reader taking 248");
        } catch (CardTerminalException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exceeds the reader capability, maximum is 248"));
        }
    }

    @Test
    public void keypadReader() throws Exception {
        // Keys come out in order: keyboardInput stops at the first E with 1234, the prompt gets 9,
        // and the verified command takes 5678.
        System.setProperty(SimulatedReader.KEYS_PROPERTY, "1234E9E5678E");
        startReader("GCR500-MS0");
        Velnetia_UI_CardTerminal ui = (Velnetia_UI_CardTerminal) terminal;
        ui.display("Hello");
        assertEquals("Hello", reader.getDisplay()[0]);
        ui.clearDisplay();
        assertEquals("", reader.getDisplay()[0]);
        CardTerminalIOControl io = new CardTerminalIOControl(8, 5, "0123456789", "E");
        assertEquals("1234", ui.keyboardInput(io));
        assertEquals("9", ui.promptUser("PIN?", io));
        assertEquals("PIN?", reader.getDisplay()[0]);
        // 41 characters: the first 16 fill line one, the next 16 fill line two, and the last 9 are
        // dropped.
        ui.display("Line one, 16 chrLine two, 16 chrIgnored!!");
        assertEquals("Line two, 16 chr", reader.getDisplay()[1]);
        PassThruCardService s = service();
        send(s, "00A4000C023F3F");
        // An UPDATE BINARY of 8 bytes stands for the VERIFY, so the card keeps the PIN typed.
        CommandAPDU update = new CommandAPDU(HexString.parseHexString("00D60000080000000000000000"));
        assertEquals(0x9000, ui.sendVerifiedCommandAPDU(new SlotChannel(ui, 0), update, new CHVControl(null, io)).sw());
        // 35 36 37 38 are the ASCII codes of 5678; FF fills the four bytes the PIN left empty.
        assertEquals("35363738FFFFFFFF9000", send(s, "00B0000008"));
    }

    @Test
    public void keypadInputLostOnTheLineIsAFailureNotAnEmptyInput() throws Exception {
        System.setProperty(SimulatedReader.KEYS_PROPERTY, "1234E");
        startReader("GCR500-MS0");
        // Holding the terminal's lock keeps a poll from using up a corrupted block, so all five
        // fall on the input exchange, and a lost input must give null rather than an empty string.
        synchronized (terminal) { // no poll in between
            for (int i = 0; i < 5; i++) {
                reader.corruptNextBlock(); // one bad block per try of the block protocol
            }
            assertNull(((Velnetia_UI_CardTerminal) terminal).keyboardInput(new CardTerminalIOControl(8, 5, "0123456789", "E")));
        }
    }

    @Test
    public void testExtendedCommandApduRunsToItsEndWithTheShippedOpencardProperties() throws Exception {
        // Captures standard output while main runs and restores it even if main throws; the test
        // passes only if the text contains End of Test, and that text is also the failure message.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TestExtendedCommandAPDU.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("End of Test"));
    }
}
