/*
 * Checks OPLoadFileManager's catalogue of load files and their applications in two ways. One
 * catalogue is the one main writes to the working directory and a manager of the same name reads
 * back; the other is built in code, stored into Properties and loaded again. The tests also check
 * that a catalogue with another main.version loads nothing, and how a load file shows its version.
 */
package com.velnetia.opencard.service.op;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class OPLoadFileManagerTest {

	private static final byte[] AID = {0x12,0x34,0x56,0x78,(byte)0x9A,(byte)0xBC,(byte)0xDE,(byte)0xF0};

	/** main writes ./gem.OCF.toto.packages in the working directory (the module's, under surefire). */
	private final File written = new File("gem.OCF.toto.packages");

	@After
	public void removeWrittenFile() {
		// Removes the file that main wrote, so each run starts without it.
		written.delete();
	}

	/** main writes its catalogue, and a manager of the same name loads it back. */
	@Test
	public void mainWritesACatalogueThatLoadsBack() {
		OPLoadFileManager.main(new String[0]);
		assertTrue(written.getAbsolutePath(), written.isFile());

		// Built with the name toto, the manager reads the gem.OCF.toto.packages file that main has
		// just written.
		OPLoadFileManager manager = new OPLoadFileManager(".", ".", "toto");
		manager.load();

		assertEquals(4, manager.getLoadFileListSize());
		assertNull(manager.getLoadFile("com.pack1").getAID());
		assertArrayEquals(AID, manager.getLoadFile("com.pack2").getAID());
		assertArrayEquals(AID, manager.getLoadFile("com.pack2").getSecurityDomainAID());
		OPLoadFile pack3 = manager.getLoadFile("com.pack3");
		assertArrayEquals(AID, pack3.getAID());
		assertEquals(2, pack3.getApplicationsNumber());

		OPApplication app1 = pack3.getApplication("com.pack3.app1");
		assertNull(app1.getAID());
		assertEquals(AppletType.NONE, app1.getType().getType());
		// An application with an AID is found under its name followed by the AID bytes read as
		// characters; app1, which has no AID, is found by its name alone.
		OPApplication app2 = pack3.getApplication("com.pack3.app2" + new String(AID));
		assertArrayEquals(AID, app2.getAID());
		assertArrayEquals(AID, app2.getInstanceAID());
		assertArrayEquals(AID, app2.getParameterInstaller());
		assertTrue(app2.isSelectable() && app2.isToInstall() && !app2.isSecurityDomain());
		assertTrue(app2.isJavaCardApplet());
	}

	/** Flags other than the defaults and an explicit type survive store/load; a foreign version is refused. */
	@Test
	public void catalogueRulesOnStoreAndLoad() {
		OPLoadFile loadFile = new OPLoadFile("com.lib");
		OPApplication library = new OPApplication(loadFile, "com.lib.Lib");
		// Each flag below is given the opposite of the value app2 shows in the first test, so the
		// store-and-load round trip has to carry every one of them.
		library.setAutomaticAidDefinedType(false);
		library.setType(AppletType.getTypeByName("Library"));
		library.setSelectableFlag(false);
		library.setSecurityDomainFlag(true);
		library.setIsToInstallFlag(false);
		loadFile.addApplication(library);
		OPLoadFileManager manager = new OPLoadFileManager();
		manager.addLoadFile(loadFile);
		Properties properties = new Properties();
		manager.fillProperties(properties);

		OPLoadFileManager loaded = new OPLoadFileManager();
		loaded.load(properties);
		OPApplication back = loaded.getLoadFile("com.lib").getApplication("com.lib.Lib");
		// The Library type was set by name with the automatic AID type off, and it comes back as a
		// Java Card library.
		assertTrue(back.isJavaCardLibrary());
		assertFalse(back.isSelectable() || back.isToInstall() || !back.isSecurityDomain());

		properties.put("main.version", "0.2");
		OPLoadFileManager other = new OPLoadFileManager();
		other.load(properties);
		assertEquals(0, other.getLoadFileListSize());

		loadFile.setVersion("2.1");
		assertEquals("2.1", loadFile.getVersionString());
		loadFile.setVersion((String) null);
		// A null version reads back as "-1.-1" instead of as an empty or null string.
		assertEquals("-1.-1", loadFile.getVersionString());
	}
}
