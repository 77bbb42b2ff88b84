package com.velnetia.opencard.service.gse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;

import opencard.core.service.CardRequest;
import opencard.core.service.CardType;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.applet.AppletID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.velnetia.opencard.terminal.GSECardTerminal;

import simulator.SimulatedCard;
import simulator.SimulatorServer;

/** GSECardService as an application gets it from SmartCard, over a GSECardTerminal and the simulator server. */
public class GSECardServiceTest {

	private static final AppletID APPLET = new AppletID(new byte[] { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 });

	private final SimulatedCard card = new SimulatedCard();
	private final SimulatorServer server = new SimulatorServer(card, 0);
	private SmartCard smartCard;
	private GSECardService service;

	@Before
	public void getService() throws Exception {
		server.start();
		System.setProperty("OpenCard.terminals", "");
		System.setProperty("OpenCard.services", "com.velnetia.opencard.service.gse.GSECardServiceFactory "
				+ HoldingFactory.class.getName());
		SmartCard.start();
		CardTerminalRegistry.getRegistry().add(new GSECardTerminal("sim", "GSE", "localhost:" + server.getPort()));
		smartCard = SmartCard.waitForCard(new CardRequest(20));
		assertNotNull("no card inserted", smartCard);
		service = (GSECardService) smartCard.getCardService(GSECardService.class, true);
	}

	@After
	public void stop() {
		SmartCard.shutdown();
		server.stop();
		System.clearProperty("OpenCard.terminals");
		System.clearProperty("OpenCard.services");
	}

	@Test
	public void selectApplet() throws Exception {
		assertEquals(0x9000, service.selectApplet(new AppletID("SYSTEM_A".getBytes())).sw());
		assertEquals(0x6A82, service.selectApplet(APPLET).sw());
	}

	/**
	 * Every block reaches the card, also past 127 blocks (33000 bytes), from a stream that hands
	 * its data out in parts, as a socket or zip entry stream does.
	 */
	@Test
	public void loadPackageInSeveralBlocks() throws Exception {
		int before = card.saveState().length;
		assertEquals(0x9000, service.loadPackage(inParts(new byte[33000])).sw());
		assertTrue(card.saveState().length >= before + 33000);
	}

	/** At most 100 bytes a read, and no more counted as available. */
	private static InputStream inParts(byte[] data) {
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 100));
			}

			public int available() throws IOException {
				return Math.min(super.available(), 100);
			}
		};
	}

	/** The installed applet can be selected; installing it again stops at LOAD with its status word. */
	@Test
	public void installApplet() throws Exception {
		assertEquals(0x9000, service.installApplet(APPLET, new byte[] { 1, 2 }).sw());
		assertEquals(0x9000, service.selectApplet(APPLET).sw());
		assertEquals(0x6A89, service.installApplet(APPLET, new byte[0]).sw());
	}

	/** A service holding its own channel still holds it after installApplet. */
	@Test
	public void installAppletLeavesAHeldChannel() throws Exception {
		HoldingService holding = (HoldingService) smartCard.getCardService(HoldingService.class, true);
		assertEquals(0x9000, holding.installThenSelect(APPLET).sw());
	}

	public static class HoldingService extends GSECardService {
		ResponseAPDU installThenSelect(AppletID aid) throws Exception {
			allocateCardChannel();
			try {
				installApplet(aid, new byte[0]);
				// SELECT of the installed applet, on the channel still held
				byte[] select = new byte[] { 0, (byte) 0xA4, 4, 0, 7, (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 };
				return getCardChannel().sendCommandAPDU(new CommandAPDU(select));
			} finally {
				releaseCardChannel();
			}
		}
	}

	public static class HoldingFactory extends GSECardServiceFactory {
		protected Enumeration getClasses(CardType type) {
			return Collections.enumeration(Collections.singletonList(HoldingService.class));
		}
	}

	@Test
	public void resetCardReturnsTheATR() throws Exception {
		assertArrayEquals(SimulatedCard.DEFAULT_ATR, service.resetCard());
	}

	/**
	 * A context saved before an install, restored after it from a stream that hands it out in
	 * parts, makes the applet unknown again.
	 */
	@Test
	public void saveAndRestoreContext() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		service.saveContext(saved);
		assertEquals(0x9000, service.installApplet(APPLET, new byte[0]).sw());
		service.restoreContext(inParts(saved.toByteArray()));
		assertEquals(0x6A82, service.selectApplet(APPLET).sw());
	}

	@Test
	public void getCardType() throws Exception {
		assertEquals(SimulatorServer.CARD_TYPE, new String(service.getCardType()));
	}
}
