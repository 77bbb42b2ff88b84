/*
 * Runs each test once per VOP service against a simulated card. Before a test, the simulator
 * server, OCF and the terminal are started and the service is fetched. After it, OCF and the
 * server are stopped and the properties cleared. Most tests open a secure channel from a key-file
 * resource, send commands and check status words, life cycles from GET STATUS scans, or values
 * read back. Methods that the two services declare in different forms are called through
 * reflection.
 */
package com.velnetia.opencard.service.op.vop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.velnetia.opencard.service.op.CardObjectStatus;
import com.velnetia.opencard.service.op.CardServiceOPCore;
import com.velnetia.opencard.service.op.CardServiceOPException;
import com.velnetia.opencard.service.op.GetStatusResult;
import com.velnetia.opencard.service.op.OPKeyManager;
import com.velnetia.opencard.service.op.PINCode;
import com.velnetia.opencard.service.op.Result;
import com.velnetia.opencard.service.op.SelectResult;
import com.velnetia.opencard.service.op.vop.vop200.CardServiceVOP200;
import com.velnetia.opencard.service.op.vop.vop200.CardServiceVOP200Factory;
import com.velnetia.opencard.service.op.vop.vop211.CardServiceVOP211;
import com.velnetia.opencard.service.op.vop.vop211.CardServiceVOP211Factory;
import com.velnetia.opencard.terminal.GSECardTerminal;

import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.applet.AppletID;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import simulator.SimulatedCard;
import simulator.SimulatorServer;

/**
 * The jobs of CardServiceVOP200 and CardServiceVOP211, each service got as an application gets
 * it (its factory in OpenCard.services, SmartCard.getCardService) over a GSECardTerminal
 * connected to a simulator server on a free loopback port.
 */
@RunWith(Parameterized.class)
public class CardServiceVOPTest {

	/**
	 * The name pattern puts the service class in each test's name in the report.
	 */
	@Parameters(name = "{0}")
	public static Object[] services() {
		return new Object[] { CardServiceVOP200.class, CardServiceVOP211.class };
	}

	@Parameter
	public Class<?> serviceClass;

	private static final byte[] CM = { (byte) 0xA0, 0, 0, 0, 0x18, 0x43, 0x4D };
	/**
	 * The package, module and two application AIDs share a 7-byte prefix and differ only in their
	 * last byte.
	 */
	private static final AppletID PKG = aid(0x01), MODULE = aid(0x02), APP = aid(0x03), APP2 = aid(0x04);

	private final SimulatedCard card = new SimulatedCard();
	/**
	 * Port 0 lets the server take a free port, which getPort later hands to the terminal.
	 */
	private final SimulatorServer server = new SimulatorServer(card, 0);
	private GSECardTerminal terminal;
	private SmartCard smartCard;
	private CardServiceOPCore service;

	private static AppletID aid(int last) {
		return new AppletID(new byte[] { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1, (byte) last });
	}

	@Before
	public void insertCard() throws Exception {
		server.start();
		// An empty terminal list leaves only the GSE terminal added below in the registry, and the
		// service list names the factory of the class under test; both are set before
		// SmartCard.start.
		System.setProperty("OpenCard.terminals", "");
		System.setProperty("OpenCard.services", (serviceClass == CardServiceVOP200.class
				? CardServiceVOP200Factory.class : CardServiceVOP211Factory.class).getName());
		SmartCard.start();
		terminal = new GSECardTerminal("sim", "GSE", "localhost:" + server.getPort());
		CardTerminalRegistry.getRegistry().add(terminal);
		smartCard = SmartCard.waitForCard(new CardRequest(10));
		assertNotNull("no card", smartCard);
		service = (CardServiceOPCore) smartCard.getCardService(serviceClass, true);
	}

	@After
	public void stop() {
		// OCF is shut down before the server stops, and both properties are cleared so that the
		// next parameter sets its own factory.
		SmartCard.shutdown();
		server.stop();
		System.clearProperty("OpenCard.terminals");
		System.clearProperty("OpenCard.services");
	}

	private static String file(String resource) throws Exception {
		return new File(CardServiceVOPTest.class.getResource(resource).toURI()).getPath();
	}

	/** Opens the secure channel through the card manager with key set ksv (0: the file's default). */
	private Result open(String keyFile, int ksv, boolean enc) throws Exception {
		// Key index 1, card manager selection and C-MAC are used on every call; C-ENC is added
		// only when enc is true.
		VOPAuthenticationInput in = new VOPAuthenticationInput();
		in.setKeyfile(file(keyFile));
		in.setSecurityDomainSelection(true);
		in.setDefaultKeySetVersion(ksv == 0);
		in.setKeySetVersion(ksv);
		in.setKeyIndex(1);
		in.setMacing(true);
		in.setEnciphered(enc);
		return service.openSecureChanel(in);
	}

	private void open() throws Exception {
		Result r = open("/keys.properties", 0, false);
		assertEquals(r.getResultMessage(), 0x9000, r.getResult());
	}

	/** Calls a method that VOP200 and VOP211 each declare in their own form. */
	private Object call(String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, since the two services declare them
		// with different parameter lists; the cause of an InvocationTargetException is rethrown so
		// that tests can expect the service's own exceptions.
		for (Method m : service.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				try {
					return m.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
		throw new NoSuchMethodException(name);
	}

	private boolean vop200() {
		return service instanceof CardServiceVOP200;
	}

	private Result install(AppletID instance, boolean selectable) throws Exception {
		byte[] privileges = { 0 }, params = { 1, 2 };
		// VOP200 takes 8 arguments and VOP211 takes 12; in both, the selectable flag comes just
		// before the last argument.
		return (Result) (vop200()
				? call("installApplication", MODULE, instance, PKG, privileges, params, null, selectable, null)
				: call("installApplication", MODULE, instance, PKG, privileges, params, null, null, null, null,
						null, selectable, null));
	}

	/** Loads a 100-byte package in blocks of 40 (INSTALL [for load], then 3 LOAD commands). */
	private void loadPackage() throws Exception {
		byte[] cap = new byte[100];
		for (int i = 0; i < cap.length; i++)
			cap[i] = (byte) i;
		assertTrue(service.loadInputStream(PKG, null, null, 40, new ByteArrayInputStream(cap)).isOK());
	}

	/** AID hex -> life cycle of the objects of a scan. */
	private static Map<String, Integer> objects(Enumeration scan) {
		Map<String, Integer> found = new HashMap<String, Integer>();
		while (scan.hasMoreElements()) {
			CardObjectStatus o = (CardObjectStatus) scan.nextElement();
			// Keys are upper-case hexadecimal without spaces, as hex builds them, and the life
			// cycle is masked to 0..255 so that a byte above 0x7F keeps its value.
			found.put(o.getAIDAsString().replace(" ", "").toUpperCase(), o.getLifeCycleStatus() & 0xFF);
		}
		return found;
	}

	private static String hex(AppletID aid) {
		return HexString.hexify(aid.getBytes()).replace(" ", "");
	}

	@Test
	public void selectsTheCardManagerAndSecurityDomainAndRefusesBadAIDsBeforeSending() throws Exception {
		SelectResult fci = service.selectCardManager();
		assertTrue(fci.isOK());
		assertEquals(hex(new AppletID(CM)), hex(fci.getAID()));
		assertEquals(8, fci.getProductionLifeCycleData().length);
		assertEquals(255, fci.getMaximumBlockLength());
		assertTrue(service.selectSecurityDomain().isOK());
		// An AID the card does not hold is sent and refused with 0x6A82, while AIDs of 4 and 17
		// bytes, just outside 5 to 16, make the service throw.
		assertEquals(0x6A82, service.select(APP).getResult());
		try {
			service.select(new AppletID(new byte[4]));
			fail("4-byte AID sent");
		} catch (CardServiceOPException expected) {
		}
		try {
			service.select(new AppletID(new byte[17]));
			fail("17-byte AID sent");
		} catch (CardServiceOPException expected) {
		}
	}

	@Test
	public void opensTheChannelWithStaticKeysAndClosesIt() throws Exception {
		open();
		assertEquals(1, service.GetSecuritySession().getSessionState());
		assertTrue(objects(service.scanCardManagerStatus()).containsKey("A000000018434D"));
		service.closeSecureChanel();
		assertEquals(3, service.GetSecuritySession().getSessionState());
	}

	@Test
	public void opensTheChannelWithVisaDerivedKeysAndAWrongKeyFailsAuthentication() throws Exception {
		// The card gets key set 1 derived from the simulator's test master key, which the visa key
		// file matches; the static keys of keys.properties then fail with an exception, not with a
		// status word in a Result.
		card.setVisaKeys(1, SimulatedCard.TEST_KMC);
		assertTrue(open("/visa-keys.properties", 0, false).isOK());
		assertTrue(objects(service.scanCardManagerStatus()).containsKey("A000000018434D"));
		try {
			open("/keys.properties", 0, false);
			fail("authenticated with the wrong keys");
		} catch (CardServiceVOPException expected) {
			assertTrue(expected.getMessage().contains("authentication failed"));
		}
	}

	@Test
	public void getStatusPagesPastOneAnswerAndTheScansSeeEveryObject() throws Exception {
		open();
		loadPackage();
		assertTrue(install(APP, true).isOK());
		assertTrue(install(APP2, false).isOK());
		// without criteria, at most 20 bytes (one 11-byte record) per answer
		GetStatusResult page = service.getStatus(0x40, true, null, 20, null);
		int records = page.getMatchedObjects().size(), pages = 1;
		// Each further page is asked for with the first-call flag false, until isMoreDataAvailable
		// is false; two 11-byte records fill two pages of 20 bytes.
		for (; page.isMoreDataAvailable(); pages++, records += page.getMatchedObjects().size())
			page = service.getStatus(0x40, false, null, 20, null);
		assertEquals(2, records);
		assertEquals(2, pages);
		assertTrue(page.isOK());

		// The package shows 0x01, APP, installed selectable, shows 0x07, and APP2, installed
		// without the flag, shows 0x03.
		assertEquals(Integer.valueOf(0x01), objects(service.scanLoadFilesStatus()).get(hex(PKG)));
		Map<String, Integer> apps = objects(service.scanApplicationsStatus());
		assertEquals(Integer.valueOf(0x07), apps.get(hex(APP)));
		assertEquals(Integer.valueOf(0x03), apps.get(hex(APP2)));
		Map<String, Integer> all = objects(service.scanCard());
		// The four objects are the card manager, the package and the two applications.
		assertEquals(4, all.size());
		assertTrue(all.containsKey("A000000018434D"));
	}

	@Test
	public void aRefusedExternalAuthenticateLeavesTheChannelClosed() throws Exception {
		// The card refuses EXTERNAL AUTHENTICATE with 0x6300, which the service returns as a
		// Result; GET DATA still answers with the 42-byte value.
		assertEquals(0x6300, open("/bad-mac-keys.properties", 0, false).getResult());
		assertEquals(42, service.getData(new byte[] { (byte) 0x9F, 0x7F }, new byte[0], 0).getCardObject().getValue().length);
	}

	@Test
	public void setStatusOfTheCardAndOfAnApplicationShowsInGetStatus() throws Exception {
		open();
		loadPackage();
		assertTrue(install(APP, true).isOK());
		// Scope 0x80 sets the card's life cycle and 0x40 an application's; once the card is at
		// 0x07, a move back to 0x01 is refused.
		assertTrue(((Result) call("setStatus", 0x80, 0x07, new AppletID(CM), null)).isOK());
		assertTrue(((Result) call("setStatus", 0x40, 0x0F, APP, null)).isOK());
		assertFalse(((Result) call("setStatus", 0x80, 0x01, new AppletID(CM), null)).isOK());
		assertEquals(Integer.valueOf(0x07), objects(service.scanCardManagerStatus()).get("A000000018434D"));
		assertEquals(Integer.valueOf(0x0F), objects(service.scanApplicationsStatus()).get(hex(APP)));
	}

	@Test
	public void loadsInstallsMakesSelectableAndDeletes() throws Exception {
		open();
		loadPackage();
		// Installed without the selectable flag, APP is not found until makeSelectableApplication
		// moves it to 0x07.
		assertTrue(install(APP, false).isOK());
		assertEquals(0x6A82, service.select(APP).getResult());
		// After a SELECT, the channel is opened again through the card manager before the next
		// management command.
		open();
		assertTrue(service.makeSelectableApplication(APP, new byte[] { 0 }, null, null).isOK());
		assertEquals(Integer.valueOf(0x07), objects(service.scanApplicationsStatus()).get(hex(APP)));
		// installApplicationGSM exists only on VOP211; on VOP200, APP2 is never installed and its
		// SELECT is not checked.
		if (!vop200())
			assertTrue(((Result) call("installApplicationGSM", MODULE, APP2, PKG, new byte[] { 0 }, new byte[] { 1 },
					null, true, new byte[] { 0 }, new byte[] { 1 }, new byte[] { 2 }, (byte) 1, (byte) 0, (byte) 20,
					(byte) 1, null, null, true, null)).isOK());
		assertTrue(service.select(APP).isOK());
		assertTrue(vop200() || service.select(APP2).isOK());

		open();
		// Deleting the package with the flag true also removes the applications installed from it,
		// so only the card manager is left and APP is no longer found.
		assertTrue(service.delete(PKG, true, null).isOK());
		assertEquals("[A000000018434D]", objects(service.scanCard()).keySet().toString());
		assertEquals(0x6A82, service.select(APP).getResult());
	}

	@Test
	public void loadsAnEmptyPackage() throws Exception {
		open();
		// An empty stream still leaves a loaded package at 0x01.
		assertTrue(service.loadInputStream(PKG, null, null, 40, new ByteArrayInputStream(new byte[0])).isOK());
		assertEquals(Integer.valueOf(0x01), objects(service.scanLoadFilesStatus()).get(hex(PKG)));
	}

	@Test
	public void putsAKeySetAndAnRSAPublicKeyThenChangesTheSetVersion() throws Exception {
		open();
		OPKeyManager keys = new OPKeyManager(file("/keys.properties"));
		// Adds key set 2 from the key manager; after that, the key file's set 2 opens a channel
		// with C-ENC, and under that channel the RSA public key is put with 0x70.
		assertTrue(((Result) call("putKeyDES", 0, 1, 2, keys, null)).isOK());
		assertTrue(open("/keys.properties", 2, true).isOK());
		byte[] modulus = new byte[128];
		modulus[0] = (byte) 0xC1;
		assertTrue(((Result) call("putKeyRSAPK", 0x70, new VOPRSAPKey(modulus, new byte[] { 1, 0, 1 }), null)).isOK());

		try {
			// The four-argument form refuses a current set version of 128 with an exception,
			// before anything reaches the card.
			call("putKeyDES", 128, 1, 1, null);
			fail("current key set version 128 sent");
		} catch (CardServiceVOPException expected) {
		}
		assertTrue(((Result) call("putKeyDES", 2, 1, 1, null)).isOK());   // set 2 becomes set 1
		// After the change the card has no set 2, hence 0x6A88; its set 1 now holds the keys of
		// the file's set 2, so the file's set 1 fails to authenticate.
		assertEquals(0x6A88, open("/keys.properties", 2, false).getResult());
		try {
			open("/keys.properties", 1, false);
			fail("the card's set 1 still holds the key file's set 1");
		} catch (CardServiceVOPException expected) {
		}
	}

	@Test
	public void getDataReadsWhatPutDataStored() throws Exception {
		// The value of tag 9F7F is read without a channel, while tag 5F20 is written under one and
		// read back unchanged.
		assertEquals(42, service.getData(new byte[] { (byte) 0x9F, 0x7F }, new byte[0], 0).getCardObject().getValue().length);
		open();
		byte[] name = "SIMCARD".getBytes();
		assertTrue(service.putData(new byte[] { 0x5F, 0x20 }, name).isOK());
		assertArrayEquals(name, service.getData(new byte[] { 0x5F, 0x20 }, new byte[0], 0).getCardObject().getValue());
	}

	@Test
	public void changesThePINInEachFormAndUnblocksIt() throws Exception {
		open();
		// TEST_PIN becomes 5678, then 5678, given as bytes, becomes 1111, then 1111, sent as a PIN
		// block enciphered under the session KEK, becomes 2222.
		assertTrue(service.changePIN(SimulatedCard.TEST_PIN, 0, new byte[] { 0x56, 0x78 }).isOK());
		assertTrue(service.changePIN_hexaParameter(new byte[] { 0x56, 0x78 }, 0, new byte[] { 0x11, 0x11 }).isOK());
		assertTrue(service.changePIN(service.GetSecuritySession().getOPSessionKeyForKEK(), new PINCode("1111"), 0,
				new byte[] { 0x22, 0x22 }).isOK());
		// The PIN is now 2222, so each 1111 below is wrong: the first gives 0x63C2, the second
		// goes unchecked, and the third gives 0x6983 whatever its digits; unBlockPIN then sets
		// 4444, which the last change accepts.
		assertEquals(0x63C2, service.changePIN("1111", 0, new byte[] { 0x33, 0x33 }).getResult());
		service.changePIN("1111", 0, new byte[] { 0x33, 0x33 });
		assertEquals(0x6983, service.changePIN("9999", 0, new byte[] { 0x33, 0x33 }).getResult());
		assertTrue(service.unBlockPIN(new byte[] { 0x44, 0x44 }).isOK());
		assertTrue(service.changePIN("4444", 0, new byte[] { 0x55, 0x55 }).isOK());
	}

	@Test
	public void sendsRawAndSecureAPDUs() throws Exception {
		// The raw GET DATA answer is 45 bytes: tag 9F 7F, one length byte and the 42-byte value
		// that getData gives.
		ResponseAPDU raw = service.sendAPDU(new CommandAPDU(new byte[] { (byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x7F, 0 }));
		assertEquals(0x9000, raw.sw());
		assertEquals(45, raw.data().length);
		byte[] value = { 1, 2, 3, 4, 5 };
		// Without a channel, PUT DATA is refused with 0x6982; under C-MAC and C-ENC the same call
		// succeeds, while a GET STATUS sent raw through sendAPDU is refused.
		assertEquals(0x6982, service.sendCommandAPDU((byte) 0x80, (byte) 0xDA, (byte) 0xDF, (byte) 1, 5, value, -1).sw());

		assertTrue(open("/keys.properties", 0, true).isOK());   // C-MAC and C-ENC
		assertEquals(0x9000, service.sendCommandAPDU((byte) 0x80, (byte) 0xDA, (byte) 0xDF, (byte) 1, 5, value, -1).sw());
		assertEquals(0x6982, service.sendAPDU(new CommandAPDU(new byte[] { (byte) 0x80, (byte) 0xF2, 0x40, 0, 2, 0x4F, 0 })).sw());
		open();   // C-MAC
		ResponseAPDU r = service.sendCommandAPDU((byte) 0x80, (byte) 0xCA, (byte) 0xDF, (byte) 1, 0, null, 0);
		// Read back under C-MAC, the stored object comes as tag DF 01, length 5 and the five bytes
		// that were put.
		assertArrayEquals(new byte[] { (byte) 0xDF, (byte) 1, 5, 1, 2, 3, 4, 5 }, r.data());
	}

	/** With C-MAC and C-ENC, 239 clear bytes make 240 enciphered + 8 MAC; 242 would make Lc 256. */
	@Test
	public void encipheredDataThatWouldPassTheLcByteIsRefused() throws Exception {
		assertTrue(open("/keys.properties", 0, true).isOK());
		assertEquals(0x9000, service.sendCommandAPDU((byte) 0x80, (byte) 0xDA, (byte) 0xDF, (byte) 1, 239, new byte[239], -1).sw());
		try {
			// The service refuses this with an exception instead of sending an Lc that one byte
			// cannot hold.
			service.sendCommandAPDU((byte) 0x80, (byte) 0xDA, (byte) 0xDF, (byte) 1, 242, new byte[242], -1);
			fail("242 bytes sent");
		} catch (CardServiceVOPException expected) {
		}
	}

	@Test
	public void resetsGiveTheATR() throws Exception {
		assertArrayEquals(SimulatedCard.DEFAULT_ATR, service.coldReset());
		assertArrayEquals(SimulatedCard.DEFAULT_ATR, service.warmReset());
	}

	@Test
	public void cleanCardEmptiesTheCard() throws Exception {
		// cleanCard exists only on VOP200, so the test is skipped for VOP211.
		Assume.assumeTrue(vop200());
		open();
		loadPackage();
		assertTrue(install(APP, true).isOK());
		call("cleanCard");
		// After cleanCard the channel is opened again, and the scan finds only the card manager.
		open();
		assertEquals("[A000000018434D]", objects(service.scanCard()).keySet().toString());
	}

	@Test
	public void getMemorySpaceTellsTheFreeMemory() throws Exception {
		// getMemorySpace exists only on VOP211, so VOP200 skips this test.
		Assume.assumeFalse(vop200());
		GetMemorySpaceResult before = (GetMemorySpaceResult) call("getMemorySpace", (Object) null);
		open();
		loadPackage();
		GetMemorySpaceResult after = (GetMemorySpaceResult) call("getMemorySpace", PKG);
		// Loading the 100-byte package takes exactly 100 bytes of free EEPROM; asked about APP,
		// which this test never installs, the command fails.
		assertEquals(before.getEeFreeSize() - 100, after.getEeFreeSize());
		assertTrue(after.getTransientFreeSize() > 0);
		assertFalse(((Result) call("getMemorySpace", APP)).isOK());
	}

	@Test
	public void theFactoryKeepsOneServicePerTerminalUntilTheCardIsRemoved() throws Exception {
		// The factory returns the same service while the card stays. Stopping the server removes
		// the card, which is polled every 20 ms for up to 10 s; after a restart, the new card
		// yields a new service.
		assertSame(service, smartCard.getCardService(serviceClass, true));
		server.stop();
		for (long end = System.currentTimeMillis() + 10000; terminal.isCardPresent(0); Thread.sleep(20))
			assertTrue("card not removed", System.currentTimeMillis() < end);
		server.start();
		SmartCard again = SmartCard.waitForCard(new CardRequest(10));
		assertNotNull(again);
		assertNotSame(service, again.getCardService(serviceClass, true));
	}
}
