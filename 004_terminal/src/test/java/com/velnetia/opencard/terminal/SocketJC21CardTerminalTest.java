package com.velnetia.opencard.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.util.PassThruCardService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import simulator.SimulatedCard;
import simulator.SimulatorServer;

/** The socket terminals through OCF, against a simulator server on a free loopback port. */
public class SocketJC21CardTerminalTest {

	private final SimulatorServer server = new SimulatorServer(new SimulatedCard(), 0);
	private SocketJC21CardTerminal terminal;

	@Before
	public void startServerAndOCF() throws Exception {
		server.start();
		System.setProperty("OpenCard.terminals", "");
		System.setProperty("OpenCard.services", "opencard.opt.util.PassThruCardServiceFactory");
		SmartCard.start();
	}

	@After
	public void stop() {
		SmartCard.shutdown();
		server.stop();
		System.clearProperty("OpenCard.terminals");
		System.clearProperty("OpenCard.services");
	}

	/** Registers the terminal as an application does and waits for the card. */
	private SmartCard insert(SocketJC21CardTerminal t) throws Exception {
		terminal = t;
		CardTerminalRegistry.getRegistry().add(t);
		SmartCard card = SmartCard.waitForCard(new CardRequest(20));
		assertNotNull("no card inserted", card);
		return card;
	}

	private GSECardTerminal gse() throws CardTerminalException {
		return new GSECardTerminal("sim", "GSE", "localhost:" + server.getPort());
	}

	private static ResponseAPDU send(SmartCard card, String hex) throws Exception {
		PassThruCardService service = (PassThruCardService) card.getCardService(PassThruCardService.class, true);
		return service.sendCommandAPDU(new CommandAPDU(bytes(hex)));
	}

	private static byte[] bytes(String hex) {
		return HexString.parseHexString(hex);
	}

	private void waitUntilRemoved() throws Exception {
		for (long end = System.currentTimeMillis() + 10000; terminal.isCardPresent(0); Thread.sleep(10))
			assertTrue("card not removed", System.currentTimeMillis() < end);
	}

	@Test
	public void simulatorComesGoesAndComesBack() throws Exception {
		insert(new GEECardTerminal("sim", "GEE", "localhost:" + server.getPort()));
		server.stop();
		waitUntilRemoved();
		server.start();
		assertNotNull(SmartCard.waitForCard(new CardRequest(20)));
		assertTrue(terminal.isCardPresent(0));
	}

	/** After the simulator went away, calls fail with a CTE, not a NullPointerException. */
	@Test
	public void callAfterSimulatorWentAwayGivesCardTerminalException() throws Exception {
		insert(gse());
		server.stop();
		waitUntilRemoved();
		try {
			terminal.getTerminalInfos();
			fail("no CardTerminalException");
		} catch (CardTerminalException expected) {
		}
	}

	/** The CardID carries the ATR; a reset clears the card's selection. */
	@Test
	public void resetGivesTheATRAndCardID() throws Exception {
		SmartCard card = insert(gse());
		assertArrayEquals(SimulatedCard.DEFAULT_ATR, card.getCardID().getATR());
		assertEquals("JCSIM", new String(card.getCardID().getHistoricals()));
		assertEquals(0x9000, send(card, "00A404000853595354454D5F41").sw());
		assertArrayEquals(SimulatedCard.DEFAULT_ATR, terminal.reset(0, -1).getATR());
		assertEquals(0x6985, send(card, "80F0000005A000000001").sw());
	}

	/** A 255-byte write and a 256-byte read (Le 00) of EF 3F3F. */
	@Test
	public void apduExchange() throws Exception {
		SmartCard card = insert(gse());
		assertEquals(0x9000, send(card, "00A4020C023F3F12").sw());
		byte[] update = new byte[5 + 255];
		System.arraycopy(bytes("00D60000FF"), 0, update, 0, 5);
		Arrays.fill(update, 5, update.length, (byte) 0x5A);
		assertEquals(0x9000, send(card, HexString.hexify(update)).sw());
		ResponseAPDU read = send(card, "00B0000000");
		assertEquals(0x9000, read.sw());
		assertEquals(256, read.data().length);
		assertEquals(0x5A, read.data()[254]);
		assertEquals(0, read.data()[255]);
	}

	@Test
	public void getStatus() throws Exception {
		insert(gse());
		assertArrayEquals(new byte[] { 1 }, terminal.getStatus());
	}

	/** A frame too long for a short APDU fails the exchange; the server's reason is in the CTE and in getErrorMessage. */
	@Test
	public void errorMessageAfterAFailedExchange() throws Exception {
		SmartCard card = insert(gse());
		try {
			send(card, HexString.hexify(new byte[300]));
			fail("no CardTerminalException");
		} catch (CardTerminalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("a short APDU has 4 to 261 bytes"));
		}
		assertTrue(terminal.getErrorMessage().contains("a short APDU has 4 to 261 bytes"));
	}

	@Test
	public void getTerminalInfos() throws Exception {
		insert(gse());
		assertTrue(terminal.getTerminalInfos().contains("Java Card simulator"));
	}

	/** Init data is a new ATR: a well-formed one is accepted (null) and used at the next reset, another one is rejected with a text. */
	@Test
	public void sendTerminalCommandAcceptsAndRejectsInitData() throws Exception {
		insert(gse());
		byte[] t1 = bytes("3B8180010102");
		assertNull(terminal.sendTerminalCommand(t1));
		assertArrayEquals(t1, terminal.reset(0, -1).getATR());
		assertEquals("init data rejected: not a well-formed ATR", new String(terminal.sendTerminalCommand(bytes("3B02"))));
	}

	@Test
	public void closeRemovesTheCard() throws Exception {
		insert(gse());
		final List<CardTerminalEvent> removed = new ArrayList<CardTerminalEvent>();
		EventGenerator.getGenerator().addCTListener(new CTListener() {
			public void cardInserted(CardTerminalEvent event) {
			}

			public void cardRemoved(CardTerminalEvent event) {
				removed.add(event);
			}
		});
		terminal.close();
		assertEquals(1, removed.size());
		assertFalse(terminal.isCardPresent(0));
	}

	@Test
	public void gseGetCardType() throws Exception {
		insert(gse());
		assertEquals(SimulatorServer.CARD_TYPE, new String(((GSECardTerminal) terminal).getCardType()));
	}

	/** A context saved before a write, restored after it, brings the old EF content back. */
	@Test
	public void gseSaveThenRestoreContext() throws Exception {
		SmartCard card = insert(gse());
		GSECardTerminal gse = (GSECardTerminal) terminal;
		send(card, "00A4000C023F3F");
		assertEquals(0x9000, send(card, "00D6000003010203").sw());
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		gse.saveContext(saved);
		assertEquals(0x9000, send(card, "00D6000003090909").sw());
		gse.restoreContext(new ByteArrayInputStream(saved.toByteArray()));
		send(card, "00A4000C023F3F");
		assertArrayEquals(bytes("0102039000"), send(card, "00B0000003").getBytes());
	}

	/** The context is read whole from a stream that hands it out 100 bytes at a time. */
	@Test
	public void gseRestoreContextFromAStreamDeliveringInParts() throws Exception {
		SmartCard card = insert(gse());
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		((GSECardTerminal) terminal).saveContext(saved);
		send(card, "00A4000C023F3F");
		assertEquals(0x9000, send(card, "00D6000003090909").sw());
		((GSECardTerminal) terminal).restoreContext(new FilterInputStream(new ByteArrayInputStream(saved.toByteArray())) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}

			public int available() throws IOException {
				return Math.min(super.available(), 100);
			}
		});
		send(card, "00A4000C023F3F");
		assertArrayEquals(bytes("0000009000"), send(card, "00B0000003").getBytes());
	}
}
