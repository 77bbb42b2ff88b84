/*
 * Checks OPKeyManager against the keys.properties test resource: the defaults and key sets it
 * reads, lookups by set version and key index, and the CardServiceOPException it gives for a bad
 * file. Each bad file is a copy of the resource with one entry removed or replaced, written into a
 * temporary folder.
 */
package com.velnetia.opencard.service.op;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OPKeyManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String keyFile() throws Exception {
		// OPKeyManager takes a file system path, so the classpath resource is turned into one
		// through its URI.
		return new File(OPKeyManagerTest.class.getResource("/keys.properties").toURI()).getPath();
	}

	/** The manager reads the test key file and finds its two key sets under their versions. */
	@Test
	public void readsTheKeyFileAndFindsItsKeySets() throws Exception {
		OPKeyManager manager = new OPKeyManager(keyFile());

		assertEquals(1, manager.getDefaultKeySetVersion());
		assertArrayEquals(new byte[] {(byte) 0xA0, 0, 0, 0, 0x18, 0x43, 0x4D}, manager.getDefaultSecurityDomainIdentifier());
		assertEquals(MotherKey.NONE, manager.getDiversificationInfos().getDiversificationMode());

		OPKeySet set1 = manager.findKeySet(1);
		assertEquals(3, set1.getSize());
		OPKey enc = set1.getOPKeyElement(1);
		assertEquals(OPKey.DES_ECB, enc.getKeyType());
		// The expected 24-byte key is the bytes 0x40 to 0x4F followed by the first eight again, so
		// index 16 gives 0x40 just as index 0 does.
		byte[] k1k2k1 = new byte[24];
		for (int i = 0; i < 24; i++) {
			k1k2k1[i] = (byte) (0x40 + i % 16);
		}
		assertArrayEquals(k1k2k1, enc.getKey());

		OPKey kek2 = manager.findKey(2, 3);
		assertEquals(OPKey.DES_CBC, kek2.getKeyType());
		assertEquals(0x03, kek2.getKey()[15]);
		// An undefined set gives null here, while findKey on the same set throws, as the next test
		// shows.
		assertNull(manager.findKeySet(3));
	}

	/** A key of a set that the file does not define gives a CardServiceOPException. */
	@Test(expected = CardServiceOPException.class)
	public void aKeyOfASetTheFileDoesNotDefineIsRefused() throws Exception {
		new OPKeyManager(keyFile()).findKey(3, 1);
	}

	/** A missing file, a missing field, an unknown algorithm or a bad number each give a CardServiceOPException. */
	@Test
	public void malformedKeyFilesAreRefused() throws Exception {
		assertRefused(folder.getRoot().getPath() + "/absent.properties");
		// Each variant differs from the resource by one entry, so each refusal comes from that
		// entry: a removed key, an unknown algorithm name, a non-hexadecimal digit, a key_number
		// of 6 for a set of 3 keys, an unknown diversification name and an AID not written in
		// hexadecimal.
		assertRefused(variant("set2.key3", null));
		assertRefused(variant("set1.key1", "des-xyz/40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F"));
		assertRefused(variant("set1.key2", "des-ecb/40 4G"));
		assertRefused(variant("set1.key_number", "6"));
		assertRefused(variant("diversification", "none/OTHER"));
		assertRefused(variant("aid.security_domain", "base64/oAAAABhDTQ=="));
	}

	private String variant(String key, String value) throws Exception {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(keyFile());
		properties.load(in);
		in.close();
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
		// The new file lives in the rule's temporary folder, which is deleted after the test.
		File file = folder.newFile();
		OutputStream out = new FileOutputStream(file);
		properties.store(out, null);
		out.close();
		return file.getPath();
	}

	private static void assertRefused(String path) {
		try {
			new OPKeyManager(path);
			// fail throws an AssertionError, which this catch does not take, so an accepted file
			// still fails the test.
			fail("accepted " + path);
		} catch (CardServiceOPException expected) {
			// refused
		}
	}
}
