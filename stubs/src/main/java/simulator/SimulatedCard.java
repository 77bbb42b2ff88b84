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
    byte[] sdAid;
    byte[] loadParams;
    byte[] data;
    List<byte[]> modules = new ArrayList<byte[]>();
  }

  /** An application or security domain instance. */
  static final class Application implements Serializable
  {
    private static final long serialVersionUID = 1L;
    byte[] aid;
    byte[] loadFileAid;
    byte[] moduleAid;
    int lifeCycle;
    int privileges;
    byte[] params;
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
    byte[] pin;
    int pinTries;
    /** GET/PUT DATA objects: 2-byte tag -> value. */
    Map<Integer, byte[]> dataObjects = new TreeMap<Integer, byte[]>();
  }

  private State state = new State();

  // Session state, cleared by every reset.
  private byte[] selectedAid;
  private boolean efSelected;
  private byte[] pendingLoadAid;
  private ByteArrayOutputStream blockBuf;
  private int blockTotal, blockNext;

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
      break;
    // The Open Platform card manager commands (INITIALIZE UPDATE, EXTERNAL AUTHENTICATE,
    // GET STATUS, SET STATUS with P1 != 00, INSTALL, LOAD, DELETE, PUT KEY, GET/PUT DATA,
    // PIN, GET MEMORY SPACE, clean card) plug in here.
    default:
      break;
    }
    return sw(SW_INS_NOT_SUPPORTED);
  }

  private byte[] select(int p1, int p2, byte[] data)
  {
    if (p1 == 0x04) {
      if (!Arrays.equals(data, SYSTEM_AID) && !Arrays.equals(data, state.cardManagerAid)) {
        Application app = findApplication(data);
        if (app == null || app.lifeCycle < LC_SELECTABLE)
          return sw(SW_NOT_FOUND);
      }
      selectedAid = data;
      efSelected = false;
      return sw(SW_OK);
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
      app.params = data;
      state.applications.add(app);
      pendingLoadAid = null;
      return sw(SW_OK);
    }
    return sw(SW_WRONG_P1P2);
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
