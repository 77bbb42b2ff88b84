/*
 * Stand-in: a simulated Java Card / Open Platform card, kept in memory. It stands for the card
 * inside the Java Card simulator that the socket terminals of 004_terminal talk to (served by
 * SimulatorServer); it is not a real card and implements only what the project's callers send.
 */
package simulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.util.HexString;

/**
 * A simulated card. APDUs go in through {@link #transmit}, which parses the short APDU (cases
 * 1-4) and hands it to {@link #dispatch}, the one place where commands are told apart by CLA and
 * INS. It answers:
 * <ul>
 * <li>ISO SELECT by AID (<code>00 A4 04</code>) and by file id (<code>00 A4 00|02</code>) of the
 *     transparent EF 3F3F, with READ BINARY (<code>00 B0</code>) and UPDATE BINARY
 *     (<code>00 D6</code>) on it;</li>
 * <li>the GSE system applet "SYSTEM_A": package blocks <code>80 A1 P1 P2</code> (P1 block count,
 *     P2 block index), LOAD applet <code>80 F0 00 00 AID</code> and INSTALL applet
 *     <code>80 F0 00 01 [params]</code>, after which the AID can be selected.</li>
 * <li>the Open Platform card manager (AID <code>A0 00 00 00 18 43 4D</code>) that the OP/VOP
 *     services of 001_service drive: the VOP (SCP01-like) secure channel with C-MAC and C-ENC,
 *     GET/SET STATUS, INSTALL, LOAD, DELETE, PUT KEY, GET/PUT DATA, CHANGE/UNBLOCK PIN, GET MEMORY
 *     SPACE and the clean-card command <code>80 0E</code>. A new card holds key set 1 (ENC, MAC
 *     and KEK all {@link #TEST_KEY}, DES-ECB) and PIN {@link #TEST_PIN};
 *     {@link #setVisaKeys} makes it a VISA-derived card.</li>
 * </ul>
 * The persistent state (ATR, EF, registry of load files and applications with their life cycles,
 * card manager, key sets, PIN, data objects) lives in one {@link State} object, which
 * {@link #saveState} serialises after a magic/version header. The session state (selection,
 * pending load, partial package) is cleared by {@link #reset} and by {@link #restoreState}.
 */
public class SimulatedCard
{
  public static final int SW_OK = 0x9000;
  public static final int SW_END_OF_FILE = 0x6282;
  public static final int SW_WRONG_LENGTH = 0x6700;
  public static final int SW_NO_CURRENT_EF = 0x6986;
  public static final int SW_CONDITIONS = 0x6985;
  public static final int SW_WRONG_DATA = 0x6A80;
  public static final int SW_NOT_FOUND = 0x6A82;
  public static final int SW_FILE_FULL = 0x6A84;
  public static final int SW_WRONG_P1P2 = 0x6A86;
  public static final int SW_EXISTS = 0x6A89;
  public static final int SW_OFFSET = 0x6B00;
  public static final int SW_INS_NOT_SUPPORTED = 0x6D00;
  public static final int SW_CLA_NOT_SUPPORTED = 0x6E00;

  /** "SYSTEM_A", the AID of the GSE system applet, which is always present. */
  public static final byte[] SYSTEM_AID = { 0x53, 0x59, 0x53, 0x54, 0x45, 0x4D, 0x5F, 0x41 };
  /** File id of the transparent EF. */
  public static final byte[] EF_ID = { 0x3F, 0x3F };
  public static final int EF_SIZE = 1024;
  /** Default ATR: direct convention, T=0, five historical bytes "JCSIM". */
  public static final byte[] DEFAULT_ATR = { 0x3B, 0x05, 0x4A, 0x43, 0x53, 0x49, 0x4D };
  /** Application life cycle states (Open Platform coding). */
  public static final int LC_INSTALLED = 0x03, LC_SELECTABLE = 0x07;

  private static final byte[] MAGIC = { 'J', 'C', 'S', 'I', 'M', 0x01 };

  /** A load file (package): from the GSE package blocks or from an Open Platform LOAD. */
  static final class LoadFile implements Serializable
  {
    private static final long serialVersionUID = 1L;
    byte[] aid;          // null when the package did not tell it
    int lifeCycle = 0x01;
    byte[] data;
  }

  /** An application or security domain instance. */
  static final class Application implements Serializable
  {
    private static final long serialVersionUID = 1L;
    byte[] aid;
    byte[] loadFileAid;
    int lifeCycle;
    int privileges;
  }

  /** Everything that outlives a reset and goes into a saved context. */
  static final class State implements Serializable
  {
    private static final long serialVersionUID = 1L;
    byte[] atr = DEFAULT_ATR.clone();
    byte[] ef = new byte[EF_SIZE];
    List<LoadFile> loadFiles = new ArrayList<LoadFile>();
    List<Application> applications = new ArrayList<Application>();
    // Open Platform card manager: filled and used by the card manager commands.
    byte[] cardManagerAid = { (byte)0xA0, 0x00, 0x00, 0x00, 0x18, 0x43, 0x4D };
    int cardLifeCycle = 0x01;
    /** Key set version -> key index -> key type byte followed by the key value. */
    Map<Integer, Map<Integer, byte[]>> keySets = new TreeMap<Integer, Map<Integer, byte[]>>();
    String pin = TEST_PIN;
    int pinTries = PIN_TRIES;
    /** GET/PUT DATA objects: 2-byte tag -> value. */
    Map<Integer, byte[]> dataObjects = new TreeMap<Integer, byte[]>();
    int cardManagerPrivileges = 0x9E;
    /** INITIALIZE UPDATE's key diversification data: CM AID end, IC fabricator, serial, batch. */
    byte[] diversificationData = { 0x43, 0x4D, 0x40, (byte)0x90, 0x12, 0x34, 0x56, 0x78, 0x00, 0x01 };
    int eepromFree = EEPROM_SIZE, ramFree = RAM_SIZE;

    {
      Map<Integer, byte[]> set1 = new TreeMap<Integer, byte[]>();
      for (int i = 1; i <= 3; i++)
        set1.put(i, concat(new byte[] { (byte)0x81 }, TEST_KEY));
      keySets.put(1, set1);
      byte[] cplc = new byte[42];   // CPLC: IC fabricator at 0, IC serial and batch at 12
      System.arraycopy(diversificationData, 2, cplc, 0, 2);
      System.arraycopy(diversificationData, 4, cplc, 12, 6);
      dataObjects.put(0x9F7F, cplc);
    }
  }

  private State state = new State();

  // Session state, cleared by every reset.
  private byte[] selectedAid;
  private boolean efSelected;
  private byte[] pendingLoadAid;
  private ByteArrayOutputStream blockBuf;
  private int blockTotal, blockNext;
  // Open Platform card manager session: secure channel (scLevel -1 = none, else the level of
  // EXTERNAL AUTHENTICATE), pending INSTALL [for load], PUT KEY chain, rest of a GET STATUS.
  private byte[] hostRandom, cardRandom, sessionEnc, sessionMac, staticKek, icv;
  private int scLevel = -1;
  private LoadFile opLoad;
  private ByteArrayOutputStream opLoadBuf;
  private int opLoadNext, putKeyVersion = -1;
  private List<byte[]> statusRest;
  private final SecureRandom random = new SecureRandom();

  /** A fresh card. */
  public SimulatedCard()
  {
  }

  /** Cold/warm reset: clears the selection, a pending load and a partial package. */
  public synchronized byte[] reset()
  {
    selectedAid = null;
    efSelected = false;
    pendingLoadAid = null;
    blockBuf = null;
    closeCardManagerSession();
    return getATR();
  }

  public synchronized byte[] getATR()
  {
    return state.atr.clone();
  }

  public synchronized void setATR(byte[] atr)
  {
    state.atr = atr.clone();
  }

  /**
   * Processes a short command APDU (cases 1 to 4; Le 00 means 256).
   * @return the response data followed by SW1 SW2.
   */
  public synchronized byte[] transmit(byte[] apdu)
  {
    if (apdu == null || apdu.length < 4)
      return sw(SW_WRONG_LENGTH);
    byte[] data = new byte[0];
    int le = 0;
    if (apdu.length == 5) {
      le = (apdu[4] & 0xFF) == 0 ? 256 : apdu[4] & 0xFF;
    } else if (apdu.length > 5) {
      int lc = apdu[4] & 0xFF;
      if (lc == 0 || (apdu.length != 5 + lc && apdu.length != 6 + lc))
        return sw(SW_WRONG_LENGTH);
      data = Arrays.copyOfRange(apdu, 5, 5 + lc);
      if (apdu.length == 6 + lc)
        le = (apdu[5 + lc] & 0xFF) == 0 ? 256 : apdu[5 + lc] & 0xFF;
    }
    return dispatch(apdu[0] & 0xFF, apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data, le);
  }

  /**
   * Tells the commands apart by CLA and INS. ISO commands use CLA 00-03, the GSE system applet
   * (and the Open Platform card manager) CLA 80-8F.
   */
  private byte[] dispatch(int cla, int ins, int p1, int p2, byte[] data, int le)
  {
    if ((cla & 0x04) != 0 && (cla & 0x70) == 0 && ins != 0x82) {
      // secure messaging: the C-MAC is checked and the data deciphered before the clear command
      if ((data = unwrap(cla, ins, p1, p2, data)) == null)
        return sw(SW_SECURITY);
      cla &= ~0x04;
    } else if (scLevel > 0 && (cla & 0x04) == 0 && (cla & 0xFC) != 0 && ins != 0x50 && ins != 0x0E
               && ins != 0xA1 && !(ins == 0xF0 && p1 == 0x00)) {
      return sw(SW_SECURITY);   // a plain card manager command on a channel that asks for a C-MAC
    }
    boolean iso = (cla & 0xFC) == 0x00;
    if (!iso && (cla & 0xF0) != 0x80)
      return sw(SW_CLA_NOT_SUPPORTED);
    switch (ins) {
    case 0xA4:
      return iso ? select(p1, p2, data) : sw(SW_CLA_NOT_SUPPORTED);
    case 0xB0:
      return iso ? readBinary(p1, p2, le) : sw(SW_CLA_NOT_SUPPORTED);
    case 0xD6:
      return iso ? updateBinary(p1, p2, data) : sw(SW_CLA_NOT_SUPPORTED);
    case 0xA1:
      return iso ? sw(SW_CLA_NOT_SUPPORTED) : packageBlock(p1, p2, data);
    case 0xF0:
      if (iso)
        return sw(SW_CLA_NOT_SUPPORTED);
      if (p1 == 0x00)
        return systemApplet(p2, data);
      return cardManager(cla, ins, p1, p2, data, le);   // SET STATUS
    default:
      if (!iso)
        return cardManager(cla, ins, p1, p2, data, le);
      break;
    }
    return sw(SW_INS_NOT_SUPPORTED);
  }

  private byte[] select(int p1, int p2, byte[] data)
  {
    if (p1 == 0x04) {
      closeChannel();
      if (!Arrays.equals(data, SYSTEM_AID) && !Arrays.equals(data, state.cardManagerAid)) {
        Application app = findApplication(data);
        if (app == null || app.lifeCycle < LC_SELECTABLE)
          return sw(SW_NOT_FOUND);
      }
      selectedAid = data;
      efSelected = false;
      return Arrays.equals(data, SYSTEM_AID) ? sw(SW_OK) : response(fci(data), SW_OK);
    }
    if (p1 == 0x00 || p1 == 0x02) {
      if (!Arrays.equals(data, EF_ID))
        return sw(SW_NOT_FOUND);
      efSelected = true;
      return sw(SW_OK);
    }
    return sw(SW_WRONG_P1P2);
  }

  private byte[] readBinary(int p1, int p2, int le)
  {
    if (!efSelected)
      return sw(SW_NO_CURRENT_EF);
    int offset = (p1 << 8) | p2;
    if (p1 >= 0x80 || offset >= EF_SIZE)
      return sw(SW_OFFSET);
    int n = Math.min(le, EF_SIZE - offset);
    return response(Arrays.copyOfRange(state.ef, offset, offset + n), n < le ? SW_END_OF_FILE : SW_OK);
  }

  private byte[] updateBinary(int p1, int p2, byte[] data)
  {
    if (!efSelected)
      return sw(SW_NO_CURRENT_EF);
    int offset = (p1 << 8) | p2;
    if (p1 >= 0x80 || offset >= EF_SIZE)
      return sw(SW_OFFSET);
    if (data.length == 0)
      return sw(SW_WRONG_LENGTH);
    if (offset + data.length > EF_SIZE)
      return sw(SW_FILE_FULL);
    System.arraycopy(data, 0, state.ef, offset, data.length);
    return sw(SW_OK);
  }

  /**
   * <code>80 A1 P1 P2</code>: block P2 of a package of P1 blocks, in any selection state. Block 0
   * starts a new package; a block out of turn drops the partial one. The last block stores it.
   */
  private byte[] packageBlock(int p1, int p2, byte[] data)
  {
    if (data.length == 0)
      return sw(SW_WRONG_LENGTH);
    if (p2 == 0 && p1 > 0) {
      blockBuf = new ByteArrayOutputStream();
      blockTotal = p1;
      blockNext = 0;
    }
    if (blockBuf == null || p1 != blockTotal || p2 != blockNext) {
      blockBuf = null;
      return sw(SW_WRONG_P1P2);
    }
    blockBuf.write(data, 0, data.length);
    if (++blockNext == blockTotal) {
      LoadFile lf = new LoadFile();
      lf.data = blockBuf.toByteArray();
      state.loadFiles.add(lf);
      blockBuf = null;
    }
    return sw(SW_OK);
  }

  /**
   * <code>80 F0 00 00 AID</code> loads an applet, <code>80 F0 00 01 [params]</code> installs the
   * loaded one as a selectable application. Both need SYSTEM_A selected.
   */
  private byte[] systemApplet(int p2, byte[] data)
  {
    if (!Arrays.equals(selectedAid, SYSTEM_AID))
      return sw(SW_CONDITIONS);
    if (p2 == 0x00) {
      if (data.length < 5 || data.length > 16)
        return sw(SW_WRONG_DATA);
      if (Arrays.equals(data, SYSTEM_AID) || Arrays.equals(data, state.cardManagerAid)
          || findApplication(data) != null)
        return sw(SW_EXISTS);
      pendingLoadAid = data;
      return sw(SW_OK);
    }
    if (p2 == 0x01) {
      if (pendingLoadAid == null)
        return sw(SW_CONDITIONS);
      Application app = new Application();
      app.aid = pendingLoadAid;
      app.lifeCycle = LC_SELECTABLE;
      state.applications.add(app);
      pendingLoadAid = null;
      return sw(SW_OK);
    }
    return sw(SW_WRONG_P1P2);
  }

  // ------------------------------------------------------------------------------------------
  // Open Platform card manager (the card side of the OP / VOP services of 001_service)
  // ------------------------------------------------------------------------------------------

  /** Plain test value of the ENC, MAC and KEK keys of key set 1 of a new card. */
  public static final byte[] TEST_KEY = { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
                                          0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F };
  /** Plain test PIN of a new card. */
  public static final String TEST_PIN = "1234";
  /** A test mother key (KMC) for {@link #setVisaKeys}. */
  public static final byte[] TEST_KMC = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
                                          0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F };
  public static final int PIN_TRIES = 3, EEPROM_SIZE = 0x7000, RAM_SIZE = 0x0800;
  public static final int SW_SECURITY = 0x6982, SW_PIN_BLOCKED = 0x6983, SW_AUTH_FAILED = 0x6300,
                          SW_REF_NOT_FOUND = 0x6A88, SW_MORE_DATA = 0x6310;
  private static final int APPLICATION_SIZE = 0x40;
  private static final byte[] ZERO8 = new byte[8];

  /**
   * Makes this a VISA-derived card: key set <code>ksv</code> becomes the ENC, MAC and KEK keys
   * derived from the mother key <code>kmc</code> (16 or 24 bytes) and bytes 2..9 of the key
   * diversification data, with the templates <code>FF FF D 01 0..</code>, <code>00 00 D 02 0..</code>
   * and <code>F0 F0 D 03 0..</code>.
   */
  public synchronized void setVisaKeys(int ksv, byte[] kmc)
  {
    Map<Integer, byte[]> set = new TreeMap<Integer, byte[]>();
    for (int i = 1; i <= 3; i++) {
      byte[] template = new byte[16];
      template[0] = template[1] = (byte)(i == 1 ? 0xFF : i == 2 ? 0x00 : 0xF0);
      System.arraycopy(state.diversificationData, 2, template, 2, 8);
      template[10] = (byte)i;
      set.put(i, concat(new byte[] { (byte)0x81 }, des3(kmc, null, template, true)));
    }
    state.keySets.put(ksv, set);
  }

  /** Closes the secure channel, drops a pending load and the rest of a GET STATUS. */
  private void closeCardManagerSession()
  {
    closeChannel();
    opLoad = null;
    opLoadBuf = null;
    statusRest = null;
  }

  /** Closes the secure channel (and ends a PUT KEY chain). */
  private void closeChannel()
  {
    hostRandom = cardRandom = sessionEnc = sessionMac = staticKek = icv = null;
    scLevel = -1;
    putKeyVersion = -1;
  }

  /**
   * The card manager commands with CLA 80 (the secure messaging of CLA 84 already removed, except
   * for EXTERNAL AUTHENTICATE). The management commands need an authenticated secure channel.
   */
  private byte[] cardManager(int cla, int ins, int p1, int p2, byte[] data, int le)
  {
    switch (ins) {
    case 0x50:
      return initializeUpdate(p1, p2, data);
    case 0x82:
      return externalAuthenticate(cla, p1, data);
    case 0xCA:
      byte[] value = state.dataObjects.get((p1 << 8) | p2);
      return value == null ? sw(SW_REF_NOT_FOUND)
             : response(concat(new byte[] { (byte)p1, (byte)p2, (byte)value.length }, value), SW_OK);
    case 0x24:
      return changePin(data);
    case 0xE2:
      return memorySpace(data);
    case 0x0E:   // clean card: every load file and application goes, the card manager stays
      state.loadFiles.clear();
      state.applications.clear();
      state.eepromFree = EEPROM_SIZE;
      closeCardManagerSession();
      return sw(SW_OK);
    default:
      break;
    }
    if (ins != 0xF2 && ins != 0xF0 && ins != 0xE6 && ins != 0xE8 && ins != 0xE4 && ins != 0xD8
        && ins != 0xDA)
      return sw(SW_INS_NOT_SUPPORTED);
    if (scLevel < 0)
      return sw(SW_SECURITY);
    switch (ins) {
    case 0xF2:
      return getStatus(p1, p2, data, le);
    case 0xF0:
      return setStatus(p1, p2, data);
    case 0xE6:
      return install(p1, data);
    case 0xE8:
      return load(p1, p2, data);
    case 0xE4:
      return delete(p1, data);
    case 0xD8:
      return putKey(p1, p2, data);
    default:   // DA, PUT DATA
      if (data.length == 0)
        return sw(SW_WRONG_LENGTH);
      state.dataObjects.put((p1 << 8) | p2, data);
      return sw(SW_OK);
    }
  }

  /**
   * <code>80 50 KSV KI 08 hostRandom</code>: takes key set KSV (0: the lowest one with DES keys),
   * keys KI, KI+1, KI+2 (KI 0 means 1) as static ENC, MAC and KEK, derives the session keys and
   * answers <code>divData(10) KSV KI cardRandom cardCryptogram</code>.
   */
  private byte[] initializeUpdate(int p1, int p2, byte[] data)
  {
    closeChannel();
    if (data.length != 8)
      return sw(SW_WRONG_LENGTH);
    int ksv = p1, ki = p2 == 0 ? 1 : p2;
    if (ksv == 0)
      for (Map.Entry<Integer, Map<Integer, byte[]>> e : state.keySets.entrySet())
        if (ksv == 0 && isDesKey(e.getValue().get(1)))
          ksv = e.getKey();
    Map<Integer, byte[]> set = state.keySets.get(ksv);
    if (set == null || !isDesKey(set.get(ki)) || !isDesKey(set.get(ki + 1)) || !isDesKey(set.get(ki + 2)))
      return sw(SW_REF_NOT_FOUND);
    hostRandom = data;
    cardRandom = new byte[8];
    random.nextBytes(cardRandom);
    byte[] block = concat(Arrays.copyOfRange(cardRandom, 4, 8), Arrays.copyOf(hostRandom, 4),
                          Arrays.copyOf(cardRandom, 4), Arrays.copyOfRange(hostRandom, 4, 8));
    sessionEnc = sessionKey(set.get(ki), block);
    sessionMac = sessionKey(set.get(ki + 1), block);
    staticKek = Arrays.copyOfRange(set.get(ki + 2), 1, 17);
    byte[] cryptogram = mac(sessionEnc, ZERO8, concat(hostRandom, cardRandom));
    return response(concat(state.diversificationData, new byte[] { (byte)ksv, (byte)ki }, cardRandom,
                           cryptogram), SW_OK);
  }

  private static boolean isDesKey(byte[] key)
  {
    return key != null && (key[0] == (byte)0x81 || key[0] == (byte)0x82);
  }

  /** A session key: the derivation block under the static key, in ECB (type 81) or CBC (82). */
  private static byte[] sessionKey(byte[] typedKey, byte[] block)
  {
    return des3(Arrays.copyOfRange(typedKey, 1, 17), typedKey[0] == (byte)0x81 ? null : ZERO8, block, true);
  }

  /**
   * <code>84 82 level 00 10 hostCryptogram C-MAC</code>: checks both with ICV 0, then opens the
   * channel at the level asked (01 MAC, 03 MAC and ENC, 00 none), chaining from this C-MAC.
   */
  private byte[] externalAuthenticate(int cla, int p1, byte[] data)
  {
    if (sessionEnc == null || scLevel >= 0)
      return sw(SW_CONDITIONS);
    byte[] expected = mac(sessionEnc, ZERO8, concat(cardRandom, hostRandom));
    if (cla != 0x84 || data.length != 16
        || !Arrays.equals(expected, Arrays.copyOf(data, 8))
        || !Arrays.equals(mac(sessionMac, ZERO8, concat(new byte[] { (byte)cla, (byte)0x82, (byte)p1, 0, 0x10 },
                                                         Arrays.copyOf(data, 8))),
                          Arrays.copyOfRange(data, 8, 16))) {
      closeChannel();
      return sw(SW_AUTH_FAILED);
    }
    icv = Arrays.copyOfRange(data, 8, 16);
    scLevel = (p1 & 0x02) != 0 ? 0x03 : p1 & 0x01;
    return sw(SW_OK);
  }

  /**
   * Removes the secure messaging of a command with CLA bit 04: checks the C-MAC (chained from the
   * previous one) over the clear data, after deciphering it at level 03. Null, and the channel
   * closed, if it fails.
   */
  private byte[] unwrap(int cla, int ins, int p1, int p2, byte[] data)
  {
    if (scLevel < 0 || data.length < 8) {
      closeChannel();
      return null;
    }
    byte[] body = Arrays.copyOf(data, data.length - 8);
    if ((scLevel & 0x02) != 0 && body.length > 0) {
      byte[] clear = body.length % 8 == 0 ? des3(sessionEnc, ZERO8, body, false) : new byte[1];
      if ((clear[0] & 0xFF) >= clear.length) {
        closeChannel();
        return null;
      }
      body = Arrays.copyOfRange(clear, 1, 1 + (clear[0] & 0xFF));
    }
    byte[] header = { (byte)cla, (byte)ins, (byte)p1, (byte)p2, (byte)(body.length + 8) };
    byte[] expected = mac(sessionMac, icv, concat(header, body));
    if (!Arrays.equals(expected, Arrays.copyOfRange(data, data.length - 8, data.length))) {
      closeChannel();
      return null;
    }
    icv = expected;
    return body;
  }

  /**
   * <code>80 F2 P1 P2 crit</code>: records <code>len AID LCS privileges</code> of the card manager
   * (P1 bit 80), the applications (40) and the load files (20) that match the criteria
   * (<code>4F 00</code> all, <code>4F L AID</code> one, <code>9F70 01 LCS</code> by life cycle).
   * Whole records up to Le, then 6310 and the rest on P2 = 01.
   */
  private byte[] getStatus(int p1, int p2, byte[] data, int le)
  {
    if (p2 == 0x00) {
      if ((p1 & 0xE0) == 0 || (p1 & 0x1F) != 0)
        return sw(SW_WRONG_P1P2);
      byte[] aid = null;
      int lcs = -1;
      if (data.length >= 2 && data[0] == 0x4F && data.length == 2 + data[1])
        aid = data[1] == 0 ? null : Arrays.copyOfRange(data, 2, data.length);
      else if (data.length == 4 && data[0] == (byte)0x9F && data[1] == 0x70 && data[2] == 1)
        lcs = data[3] & 0xFF;
      else if (data.length != 0)
        return sw(SW_WRONG_DATA);
      statusRest = new ArrayList<byte[]>();
      if ((p1 & 0x80) != 0)
        addRecord(state.cardManagerAid, state.cardLifeCycle, state.cardManagerPrivileges, aid, lcs);
      if ((p1 & 0x40) != 0)
        for (Application app : state.applications)
          addRecord(app.aid, app.lifeCycle, app.privileges, aid, lcs);
      if ((p1 & 0x20) != 0)
        for (LoadFile lf : state.loadFiles)
          if (lf.aid != null)
            addRecord(lf.aid, lf.lifeCycle, 0, aid, lcs);
      if (statusRest.isEmpty())
        statusRest = null;
    } else if (p2 != 0x01) {
      return sw(SW_WRONG_P1P2);
    }
    if (statusRest == null)
      return sw(SW_REF_NOT_FOUND);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while (!statusRest.isEmpty() && (out.size() == 0 || out.size() + statusRest.get(0).length <= le)) {
      byte[] record = statusRest.remove(0);
      out.write(record, 0, record.length);
    }
    if (statusRest.isEmpty()) {
      statusRest = null;
      return response(out.toByteArray(), SW_OK);
    }
    return response(out.toByteArray(), SW_MORE_DATA);
  }

  private void addRecord(byte[] aid, int lifeCycle, int privileges, byte[] wantedAid, int wantedLcs)
  {
    if ((wantedAid == null || Arrays.equals(aid, wantedAid)) && (wantedLcs < 0 || wantedLcs == lifeCycle))
      statusRest.add(concat(new byte[] { (byte)aid.length }, aid,
                            new byte[] { (byte)lifeCycle, (byte)privileges }));
  }

  /**
   * <code>80 F0 P1 LCS AID[extra]</code>: P1 80 moves the card life cycle forward (01 07 0F 7F,
   * 7F back to 0F, any to FF); P1 40 sets the life cycle of a selectable application.
   */
  private byte[] setStatus(int p1, int p2, byte[] data)
  {
    if (p1 == 0x80) {
      if (!Arrays.equals(data, state.cardManagerAid))
        return sw(SW_REF_NOT_FOUND);
      int lc = state.cardLifeCycle;
      if (lc == 0xFF || !(p2 == 0xFF || lc == 0x01 && p2 == 0x07 || lc == 0x07 && p2 == 0x0F
                          || lc == 0x0F && p2 == 0x7F || lc == 0x7F && p2 == 0x0F))
        return sw(SW_CONDITIONS);
      state.cardLifeCycle = p2;
      return sw(SW_OK);
    }
    if (p1 != 0x40)
      return sw(SW_WRONG_P1P2);
    for (Application app : state.applications) {
      if (data.length >= app.aid.length && Arrays.equals(app.aid, Arrays.copyOf(data, app.aid.length))) {
        if (app.lifeCycle < LC_SELECTABLE || app.lifeCycle == 0xFF || (p2 & LC_SELECTABLE) != LC_SELECTABLE)
          return sw(SW_CONDITIONS);
        app.lifeCycle = p2;
        return sw(SW_OK);
      }
    }
    return sw(SW_REF_NOT_FOUND);
  }

  /**
   * <code>80 E6 P1 00</code>, every field one length byte and its value: P1 02 INSTALL [for load]
   * <code>[lf][sd][hash][params][token]</code>; P1 04 (0C: and make selectable) INSTALL [for
   * install] <code>[lf][module][instance][privileges][params][token]</code>; P1 08 make
   * selectable <code>[][][instance][privileges][][params]</code>.
   */
  private byte[] install(int p1, byte[] data)
  {
    List<byte[]> f = new ArrayList<byte[]>();
    for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) {
      if (i + 1 + (data[i] & 0xFF) > data.length)
        return sw(SW_WRONG_DATA);
      f.add(Arrays.copyOfRange(data, i + 1, i + 1 + (data[i] & 0xFF)));
    }
    if (p1 == 0x02) {
      if (f.size() < 2 || f.get(0).length < 5 || f.get(0).length > 16)
        return sw(SW_WRONG_DATA);
      if (aidInUse(f.get(0)))
        return sw(SW_CONDITIONS);
      if (f.get(1).length > 0 && !Arrays.equals(f.get(1), state.cardManagerAid)
          && (findApplication(f.get(1)) == null || (findApplication(f.get(1)).privileges & 0x80) == 0))
        return sw(SW_REF_NOT_FOUND);
      opLoad = new LoadFile();
      opLoad.aid = f.get(0);
      opLoadBuf = new ByteArrayOutputStream();
      opLoadNext = 0;
      return sw(SW_OK);
    }
    if (f.size() < 4)
      return sw(SW_WRONG_DATA);
    byte[] privileges = f.get(3);
    if (p1 == 0x08) {
      Application app = findApplication(f.get(2));
      if (app == null)
        return sw(SW_REF_NOT_FOUND);
      if (app.lifeCycle != LC_INSTALLED)
        return sw(SW_CONDITIONS);
      app.lifeCycle = LC_SELECTABLE;
      if (privileges.length > 0)
        app.privileges = privileges[0] & 0xFF;
      return sw(SW_OK);
    }
    if ((p1 & ~0x08) != 0x04 || f.size() < 5)
      return sw((p1 & ~0x08) != 0x04 ? SW_WRONG_P1P2 : SW_WRONG_DATA);
    byte[] instance = f.get(2);
    if (instance.length < 5 || instance.length > 16)
      return sw(SW_WRONG_DATA);
    if (aidInUse(instance))
      return sw(SW_CONDITIONS);
    if (f.get(0).length > 0 && findLoadFile(f.get(0)) == null)
      return sw(SW_REF_NOT_FOUND);
    if (state.eepromFree < APPLICATION_SIZE)
      return sw(SW_FILE_FULL);
    Application app = new Application();
    app.aid = instance;
    app.loadFileAid = f.get(0).length > 0 ? f.get(0) : null;
    app.lifeCycle = (p1 & 0x08) != 0 ? LC_SELECTABLE : LC_INSTALLED;
    app.privileges = privileges.length > 0 ? privileges[0] & 0xFF : 0;
    state.applications.add(app);
    state.eepromFree -= APPLICATION_SIZE;
    return sw(SW_OK);
  }

  /**
   * <code>80 E8 P1 n</code>: block n (0, 1, 2...) of the load file announced by INSTALL [for
   * load]; P1 80 marks the last one, which stores the load file (life cycle 01).
   */
  private byte[] load(int p1, int p2, byte[] data)
  {
    if (opLoad == null)
      return sw(SW_CONDITIONS);
    if (p2 != (opLoadNext & 0xFF)) {
      opLoad = null;
      return sw(SW_WRONG_P1P2);
    }
    opLoadBuf.write(data, 0, data.length);
    opLoadNext++;
    if ((p1 & 0x80) == 0)
      return sw(SW_OK);
    LoadFile lf = opLoad;
    opLoad = null;
    lf.data = loadFileBody(opLoadBuf.toByteArray());
    if (lf.data == null)
      return sw(SW_WRONG_DATA);
    if (lf.data.length > state.eepromFree)
      return sw(SW_FILE_FULL);
    state.loadFiles.add(lf);
    state.eepromFree -= lf.data.length;
    return sw(SW_OK);
  }

  /**
   * The load file after its <code>C4</code> header, whose length is BER coded; null unless that
   * length matches the bytes that follow.
   */
  private static byte[] loadFileBody(byte[] all)
  {
    if (all.length < 2 || all[0] != (byte)0xC4)
      return null;
    int b = all[1] & 0xFF, header = b < 0x80 ? 2 : 2 + (b & 0x7F), length = b < 0x80 ? b : 0;
    for (int i = 2; b >= 0x80 && b <= 0x83 && i < header && i < all.length; i++)
      length = (length << 8) | (all[i] & 0xFF);
    if (b <= 0x83 && header + length == all.length)
      return Arrays.copyOfRange(all, header, all.length);
    return null;
  }

  /**
   * <code>80 E4 P1 00 4F L AID</code>: deletes an application or a load file; a load file with
   * instances goes with them when P1 is 00, else it is refused.
   */
  private byte[] delete(int p1, byte[] data)
  {
    if (data.length < 2 || data[0] != 0x4F || data.length != 2 + (data[1] & 0xFF))
      return sw(SW_WRONG_DATA);
    byte[] aid = Arrays.copyOfRange(data, 2, data.length);
    if (Arrays.equals(aid, state.cardManagerAid) || Arrays.equals(aid, SYSTEM_AID))
      return sw(SW_CONDITIONS);
    Application app = findApplication(aid);
    LoadFile lf = findLoadFile(aid);
    if (app == null && lf == null)
      return sw(SW_REF_NOT_FOUND);
    List<Application> gone = new ArrayList<Application>();
    for (Application a : state.applications)
      if (a == app || lf != null && Arrays.equals(a.loadFileAid, aid))
        gone.add(a);
    if (lf != null && !gone.isEmpty() && p1 != 0x00)
      return sw(SW_CONDITIONS);
    state.applications.removeAll(gone);
    state.eepromFree += gone.size() * APPLICATION_SIZE;
    if (lf != null) {
      state.loadFiles.remove(lf);
      state.eepromFree += lf.data.length;
    }
    return sw(SW_OK);
  }

  /**
   * <code>80 D8 P1 P2</code>: P1 = current key set version (0: a new set) | 80 when more commands
   * follow, P2 = first key index. Data: the new version (first command only, when under 80), then
   * keys <code>81|82 10 E_KEK(key) 03 KCV</code> (deciphered under the static KEK, KCV checked)
   * or <code>A1 80 modulus eLen e</code>; trailing bytes are ignored. <code>newKSV FF</code>
   * renames set P1.
   */
  private byte[] putKey(int p1, int p2, byte[] data)
  {
    int current = p1 & 0x7F, index = p2 & 0x7F, pos = 0, version = putKeyVersion;
    putKeyVersion = -1;
    if (data.length == 0)
      return sw(SW_WRONG_LENGTH);
    if (version < 0) {
      version = current;
      if ((data[0] & 0x80) == 0)
        version = data[pos++] & 0xFF;
      if (current != 0 && !state.keySets.containsKey(current))
        return sw(SW_REF_NOT_FOUND);
      if (version == 0)
        return sw(SW_WRONG_DATA);
      if (current != 0 && current != version)
        state.keySets.put(version, state.keySets.remove(current));
      if (data.length >= 2 && pos == 1 && data[1] == (byte)0xFF)
        return sw(SW_OK);
      if (!state.keySets.containsKey(version))
        state.keySets.put(version, new TreeMap<Integer, byte[]>());
    }
    Map<Integer, byte[]> set = state.keySets.get(version);
    while (pos + 2 <= data.length) {
      int type = data[pos] & 0xFF, length = data[pos + 1] & 0xFF;
      if (type == 0x81 || type == 0x82) {
        if (length != 16 || pos + 22 > data.length || data[pos + 18] != 3)
          return sw(SW_WRONG_DATA);
        if (staticKek == null)
          return sw(SW_SECURITY);
        byte[] key = des3(staticKek, null, Arrays.copyOfRange(data, pos + 2, pos + 18), false);
        if (!Arrays.equals(Arrays.copyOf(des3(key, null, ZERO8, true), 3),
                           Arrays.copyOfRange(data, pos + 19, pos + 22)))
          return sw(SW_WRONG_DATA);
        set.put(index++, concat(new byte[] { (byte)type }, key));
        pos += 22;
      } else if (type == 0xA1) {
        int end = pos + 3 + length;
        if (end > data.length || (end += data[end - 1] & 0xFF) > data.length)
          return sw(SW_WRONG_DATA);
        set.put(index++, Arrays.copyOfRange(data, pos, end));
        pos = end;
      } else {
        break;
      }
    }
    if ((p1 & 0x80) != 0)
      putKeyVersion = version;
    return sw(SW_OK);
  }

  /**
   * <code>80 24 00 P2</code>: with an old PIN block (ISO 9564 format 2 under the static KEK) and
   * the new PIN, changes the PIN; with the new PIN alone, on an authenticated channel, unblocks it.
   * The new PIN is BCD digits (<code>12 34</code>) or a clear format-2 block.
   */
  private byte[] changePin(byte[] data)
  {
    byte[] kek = staticKek;
    Map<Integer, byte[]> set = state.keySets.get(1);
    if (kek == null && set != null && isDesKey(set.get(3)))
      kek = Arrays.copyOfRange(set.get(3), 1, 17);
    String old = data.length >= 9 && kek != null
                 ? pinFromBlock(des3(kek, null, Arrays.copyOf(data, 8), false)) : null;
    if (old == null && scLevel < 0)
      return sw(SW_SECURITY);
    String pin = newPin(old == null ? data : Arrays.copyOfRange(data, 8, data.length));
    if (old != null) {
      if (state.pinTries == 0)
        return sw(SW_PIN_BLOCKED);
      if (!old.equals(state.pin)) {
        state.pinTries--;
        return sw(state.pinTries == 0 ? SW_PIN_BLOCKED : 0x63C0 | state.pinTries);
      }
    }
    if (pin == null)
      return sw(SW_WRONG_DATA);
    state.pin = pin;
    state.pinTries = PIN_TRIES;
    return sw(SW_OK);
  }

  /** The PIN of a format-2 block <code>2 N digits F..F</code>, null if the bytes are none. */
  private static String pinFromBlock(byte[] block)
  {
    if (block.length != 8)
      return null;
    String hex = HexString.hexify(block).replace(" ", "");
    int n = Character.digit(hex.charAt(1), 16);
    if (hex.charAt(0) != '2' || n < 4 || n > 12
        || !hex.substring(2, 2 + n).matches("[0-9]*") || !hex.substring(2 + n).matches("F*"))
      return null;
    return hex.substring(2, 2 + n);
  }

  private static String newPin(byte[] bytes)
  {
    String pin = bytes.length == 8 ? pinFromBlock(bytes) : null;
    String bcd = HexString.hexify(bytes).replace(" ", "").replaceAll("F+$", "");
    return pin != null ? pin : bcd.matches("[0-9]{4,12}") ? bcd : null;
  }

  /** <code>80 E2 00 00 [4F L AID] 04</code>: EEPROM and RAM free, two bytes each. */
  private byte[] memorySpace(byte[] data)
  {
    if (data.length > 0) {
      byte[] aid = data.length >= 2 && data[0] == 0x4F ? Arrays.copyOfRange(data, 2, data.length) : null;
      if (aid == null || !Arrays.equals(aid, state.cardManagerAid) && findApplication(aid) == null
          && findLoadFile(aid) == null)
        return sw(SW_REF_NOT_FOUND);
    }
    return response(new byte[] { (byte)(state.eepromFree >> 8), (byte)state.eepromFree,
                                 (byte)(state.ramFree >> 8), (byte)state.ramFree }, SW_OK);
  }

  /** The FCI: <code>6F {84 AID, A5 {9F6E life-cycle data, 9F65 max block length}}</code>. */
  private byte[] fci(byte[] aid)
  {
    byte[] proprietary = concat(tlv(0x9F6E, Arrays.copyOfRange(state.diversificationData, 2, 10)),
                                tlv(0x9F65, new byte[] { (byte)0xFF }));
    return tlv(0x6F, concat(tlv(0x84, aid), tlv(0xA5, proprietary)));
  }

  private static byte[] tlv(int tag, byte[] value)
  {
    byte[] head = tag > 0xFF ? new byte[] { (byte)(tag >> 8), (byte)tag } : new byte[] { (byte)tag };
    return concat(head, new byte[] { (byte)value.length }, value);
  }

  private boolean aidInUse(byte[] aid)
  {
    return Arrays.equals(aid, SYSTEM_AID) || Arrays.equals(aid, state.cardManagerAid)
           || findApplication(aid) != null || findLoadFile(aid) != null;
  }

  private LoadFile findLoadFile(byte[] aid)
  {
    for (LoadFile lf : state.loadFiles)
      if (Arrays.equals(lf.aid, aid))
        return lf;
    return null;
  }

  /** Triple DES with a 16-byte (K1K2K1) or 24-byte key: ECB, or CBC from the IV; no padding. */
  private static byte[] des3(byte[] key, byte[] iv, byte[] data, boolean encrypt)
  {
    try {
      SecretKeySpec k = new SecretKeySpec(key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key, "DESede");
      Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
      int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      if (iv == null)
        cipher.init(mode, k);
      else
        cipher.init(mode, k, new IvParameterSpec(iv));
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /** Last block of the 3DES-CBC from the ICV over the data padded with 80 00.. (ISO 9797-1 M2). */
  private static byte[] mac(byte[] key, byte[] icv, byte[] data)
  {
    byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
    padded[data.length] = (byte)0x80;
    byte[] c = des3(key, icv, padded, true);
    return Arrays.copyOfRange(c, c.length - 8, c.length);
  }

  private static byte[] concat(byte[]... parts)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts)
      out.write(p, 0, p.length);
    return out.toByteArray();
  }

  private Application findApplication(byte[] aid)
  {
    for (Application app : state.applications)
      if (Arrays.equals(app.aid, aid))
        return app;
    return null;
  }

  /** The whole persistent state as bytes: a magic/version header, then the serialised state. */
  public synchronized byte[] saveState()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bytes.write(MAGIC);
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(state);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Replaces the whole persistent state by one saved with {@link #saveState}, then resets.
   * @throws IllegalArgumentException if the bytes are not such a state.
   */
  public synchronized void restoreState(byte[] saved)
  {
    if (saved == null || saved.length <= MAGIC.length
        || !Arrays.equals(Arrays.copyOf(saved, MAGIC.length), MAGIC))
      throw new IllegalArgumentException("not a saved card state");
    try {
      ObjectInputStream in = new ObjectInputStream(
          new ByteArrayInputStream(saved, MAGIC.length, saved.length - MAGIC.length));
      state = (State)in.readObject();
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      throw new IllegalArgumentException("bad saved card state: " + e);
    }
    reset();
  }

  private static byte[] response(byte[] data, int sw)
  {
    byte[] r = Arrays.copyOf(data, data.length + 2);
    r[data.length] = (byte)(sw >> 8);
    r[data.length + 1] = (byte)sw;
    return r;
  }

  private static byte[] sw(int sw)
  {
    return response(new byte[0], sw);
  }
}
