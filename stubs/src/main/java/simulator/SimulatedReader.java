/*
 * Stand-in: a simulated GemCore / OROS serial smart card reader (GCR410, GCR400, GCR500, ...)
 * holding a SimulatedCard. It stands for the reader hardware on a serial line, which cannot be
 * had here; the javax.comm stand-in serves every port name with one of these. It answers, from
 * the bytes it receives, the TLP baud requests and the block protocol (NAD PCB LEN INF LRC) with
 * the GemCore commands that 003_terminal sends. Like a real reader it hears only bytes sent at its
 * line speed, 9600 baud until a TLP request switches it. Settings (system properties):
 *   simulator.reader.firmware  firmware text, default GemCore-R1.21-GM (e.g. OROS-R2.24-RM)
 *   simulator.reader.protocol  T=0 (default) or T=1: the ATR given at power up
 *   simulator.reader.keys      keys typed on the keypad, e.g. 1234E (read when the port opens)
 * Display text is printed to standard output.
 */
package simulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.PortInUseException;
import javax.comm.SerialPort;

public class SimulatedReader
{
  public static final String FIRMWARE_PROPERTY = "simulator.reader.firmware";
  public static final String PROTOCOL_PROPERTY = "simulator.reader.protocol";
  public static final String KEYS_PROPERTY = "simulator.reader.keys";
  public static final String DEFAULT_FIRMWARE = "GemCore-R1.21-GM";

  /** ATR of a T=0 card (no TD1). */
  public static final byte[] ATR_T0 = { 0x3B, 0x16, (byte) 0x94, 0x71, 0x01, 0x01, 0x05, 0x02, 0x00 };
  /** ATR of a T=1 card: TD1 = 81, TD2 = 31, IFSC FE, five historical bytes, TCK. */
  public static final byte[] ATR_T1 = withTck(new byte[] { 0x3B, (byte) 0x95, (byte) 0x94, (byte) 0x81, 0x31,
      (byte) 0xFE, 0x45, 0x56, 0x4C, 0x4E, 0x54, 0x31, 0 });

  private static final int READER_NAD = 0x24;
  private static final byte[] TLP_OK = ascii("60010061");
  /** Keypad layout: the key at index i has code (column i/4 + 1) << 4 | (row i%4 + 1). */
  private static final String KEYPAD = "147E2580369FABCD";
  private static final byte OK = 0x00, MORE = 0x1B, CARD_ERROR = (byte) 0xE7, UNKNOWN = 0x04,
      ISO_FORMAT = 0x1A, POWERED_DOWN = 0x15, NO_CARD = (byte) 0xFB, KEY_TIMEOUT = 0x04;

  private static final Map<String, SimulatedReader> READERS = new HashMap<String, SimulatedReader>();

  /** The reader on a port, made on first use with a card in slot 0. */
  public static synchronized SimulatedReader forPort(String port)
  {
    SimulatedReader reader = READERS.get(port);
    if (reader == null) {
      reader = new SimulatedReader(port);
      READERS.put(port, reader);
    }
    return reader;
  }

  private final String port;
  private Line line;
  // Slot 0 is the main slot, 1..4 the auxiliary slots (second slot or SAMs), chosen by 1F 02 n.
  private final SimulatedCard[] cards = new SimulatedCard[5];
  private final boolean[] powered = new boolean[5];
  private int auxSlot = 1;

  // Block protocol.
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private int hostSeq, readerSeq;
  private byte[] lastBlock, heldReply;
  private int corruptNext, baud = 9600;
  private boolean wtxNext;

  // Card transport: tail of a long command, rest of a long reply, T=0 data for GET RESPONSE.
  private byte[] tail, rest, t0Data, t0Sw;

  private ArrayDeque<Character> keys = new ArrayDeque<Character>();
  private final String[] display = { "", "" };

  private SimulatedReader(String port)
  {
    this.port = port;
    cards[0] = new SimulatedCard();
  }

  /** Puts a fresh card in a slot. */
  public synchronized void insertCard(int slot)
  {
    cards[slot] = new SimulatedCard();
    powered[slot] = false;
  }

  /** Takes the card out of a slot. */
  public synchronized void removeCard(int slot)
  {
    cards[slot] = null;
    powered[slot] = false;
  }

  /** The card in a slot, or null. */
  /** Line noise: the next block the reader sends arrives with a wrong LRC; each call spoils one more. */
  public synchronized void corruptNextBlock()
  {
    corruptNext++;
  }

  /** The next command takes long: the reader first asks for a waiting time extension. */
  public synchronized void requestWaitTimeExtension()
  {
    wtxNext = true;
  }

  /** The two display lines. */
  public synchronized String[] getDisplay()
  {
    return display.clone();
  }

  /** Opens the line for an owner, waiting up to timeout ms while another owner holds it. */
  public synchronized SerialPort connect(String owner, int timeout) throws PortInUseException
  {
    long end = System.currentTimeMillis() + timeout;
    while (line != null) {
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        throw new PortInUseException(port + " is owned by " + line.owner);
      try {
        wait(left);
      } catch (InterruptedException e) {
        throw new PortInUseException(e.toString());
      }
    }
    line = new Line(owner);
    received.reset();
    keys = new ArrayDeque<Character>();
    for (char c : System.getProperty(KEYS_PROPERTY, "").toCharArray())
      keys.add(c);
    return line;
  }

  private synchronized void disconnect(Line closing)
  {
    if (line == closing) {
      line = null;
      notifyAll();
    }
  }

  /** Takes bytes from the host, sent at a baud rate, and returns the bytes the reader sends back. */
  synchronized byte[] receive(byte[] bytes, int rate)
  {
    if (rate != baud) // not heard at another speed
      return new byte[0];
    received.write(bytes, 0, bytes.length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while (true) {
      byte[] in = received.toByteArray();
      int end;
      if (in.length > 0 && in[0] == '6') { // TLP frame, ASCII hex up to ETX
        end = indexOf(in, (byte) 0x03) + 1;
        if (end == 0)
          break;
      } else {
        if (in.length < 3 || in.length < (in[2] & 0xFF) + 4)
          break;
        end = (in[2] & 0xFF) + 4;
      }
      received.reset();
      received.write(in, end, in.length - end);
      byte[] frame = Arrays.copyOf(in, end);
      byte[] reply = frame[0] == '6' ? tlp(frame) : block(frame);
      out.write(reply, 0, reply.length);
    }
    return out.toByteArray();
  }

  /** A TLP request (e.g. 60 02 0A 03 6B, set 19200 baud): a right checksum gets the OK and the rate. */
  private byte[] tlp(byte[] frame)
  {
    int sum = 0, n = (frame.length - 1) / 2;
    try {
      for (int i = 0; i < n; i++)
        sum ^= Integer.parseInt(new String(frame, 2 * i, 2, "US-ASCII"), 16);
    } catch (Exception e) {
      return new byte[0];
    }
    if (n == 5 && sum == 0 && frame[4] == '0' && frame[5] == 'A') // rate 04 9600, 03 19200, 02 38400
      baud = 38400 >> (frame[7] - '2');
    return (n > 1 && sum == 0) ? TLP_OK.clone() : new byte[0];
  }

  private byte[] block(byte[] b)
  {
    if (lrc(b, b.length - 1) != b[b.length - 1]) // EDC error: ask for the host's block again
      return send(makeBlock(0x80 | hostSeq << 4 | 0x01, new byte[0]));
    int pcb = b[1] & 0xFF;
    byte[] inf = Arrays.copyOfRange(b, 3, b.length - 1);
    if ((pcb & 0x80) == 0) { // I-block
      if (((pcb >> 6) & 1) != hostSeq) // a repeat of the block already answered
        return lastBlock == null ? new byte[0] : send(lastBlock);
      hostSeq ^= 1;
      byte[] reply = makeBlock(readerSeq << 6, command(inf));
      readerSeq ^= 1;
      if (wtxNext) {
        wtxNext = false;
        heldReply = reply;
        return send(makeBlock(0xC3, new byte[] { 1 }));
      }
      return send(reply);
    }
    if ((pcb & 0xC0) == 0x80) // R-block: the host did not get the last block right
      return lastBlock == null ? new byte[0] : send(lastBlock);
    switch (pcb) {
    case 0xC0: // RESYNCH
      hostSeq = 0;
      readerSeq = 0;
      return send(makeBlock(0xE0, new byte[0]));
    case 0xC1: // IFS
      return send(makeBlock(0xE1, inf));
    case 0xE3: // WTX response: now the answer
      byte[] reply = heldReply;
      heldReply = null;
      return reply == null ? new byte[0] : send(reply);
    default:
      return new byte[0];
    }
  }

  private byte[] send(byte[] block)
  {
    lastBlock = block;
    if (corruptNext == 0)
      return block;
    corruptNext--;
    byte[] noisy = block.clone();
    noisy[noisy.length - 1] ^= 0x5A;
    return noisy;
  }

  /** A GemCore command (the INF of an I-block); the answer starts with the reader status. */
  private byte[] command(byte[] c)
  {
    switch (c[0] & 0xFF) {
    case 0x01: // disable TLP
    case 0x33: // keyboard reset
      return new byte[] { OK };
    case 0x22: // read memory 05 at 3FF0 or 3FE0: the firmware text
      byte[] fw = System.getProperty(FIRMWARE_PROPERTY, DEFAULT_FIRMWARE).getBytes();
      return c.length < 5 || c[1] != 0x05 || c[2] != 0x3F || (c[3] & 0xEF) != 0xE0 ? new byte[] { UNKNOWN } : concat(new byte[] { OK }, Arrays.copyOf(fw, c[4] & 0xFF));
    case 0x17: // 17: slot 0 status; 17 02: select the ISO card type
      return c.length == 1 ? status(0) : new byte[] { OK };
    case 0x24: // OROS slot 0 status
      return status(0);
    case 0x1F: // 1F 02 n: select an auxiliary slot; 1F: its status
      if (c.length == 1)
        return status(auxSlot);
      if (c.length < 3 || (c[2] & 0xFF) < 1 || (c[2] & 0xFF) >= cards.length)
        return new byte[] { UNKNOWN };
      auxSlot = c[2] & 0xFF;
      return new byte[] { OK };
    case 0x11:
      return powerDown(0);
    case 0x19:
      return powerDown(auxSlot);
    case 0x12:
      return powerUp(0);
    case 0x1A:
      return powerUp(auxSlot);
    case 0x13:
      return isoOut(0, c);
    case 0x1B:
      return isoOut(auxSlot, c);
    case 0x14:
      return isoIn(0, c);
    case 0x1C:
      return isoIn(auxSlot, c);
    case 0x15:
      return exchangeT1(0, c);
    case 0x1D:
      return exchangeT1(auxSlot, c);
    case 0x2A: // clear the display
      display[0] = display[1] = "";
      return new byte[] { OK };
    case 0x2B: // 2B 80 text: line 1, 2B C0 text: line 2
      String text = new String(c, 2, Math.max(0, c.length - 2));
      display[(c.length > 1 && c[1] == (byte) 0xC0) ? 1 : 0] = text;
      System.out.println("[" + port + " display] " + text);
      return new byte[] { OK };
    case 0x32: // wait for a key; no more keys will be typed, so the wait times out at once
      Character key = keys.poll();
      if (key == null || KEYPAD.indexOf(key) < 0)
        return new byte[] { KEY_TIMEOUT };
      int i = KEYPAD.indexOf(key);
      return new byte[] { OK, (byte) (((i / 4 + 1) << 4) | (i % 4 + 1)) };
    default:
      return new byte[] { UNKNOWN };
    }
  }

  private byte[] status(int slot)
  {
    return new byte[] { OK, (byte) (cards[slot] != null ? 0x04 : 0x00) };
  }

  private byte[] powerUp(int slot)
  {
    if (cards[slot] == null)
      return new byte[] { NO_CARD };
    cards[slot].setATR("T=1".equals(System.getProperty(PROTOCOL_PROPERTY)) ? ATR_T1 : ATR_T0);
    powered[slot] = true;
    tail = rest = t0Data = null;
    return concat(new byte[] { OK }, cards[slot].reset());
  }

  private byte[] powerDown(int slot)
  {
    powered[slot] = false;
    return new byte[] { OK };
  }

  /** The status of a card command: no card, card not powered, or null when it can go on. */
  private byte[] cardState(int slot)
  {
    if (cards[slot] == null)
      return new byte[] { NO_CARD };
    return powered[slot] ? null : new byte[] { POWERED_DOWN };
  }

  /** xx FF FF FF FF n [tail]: the tail of a long command, or (no tail) the fetch of a long reply. */
  private byte[] longTransfer(byte[] c)
  {
    if (c.length == 6)
      return reply(rest);
    tail = Arrays.copyOfRange(c, 6, c.length);
    return new byte[] { OK };
  }

  private static boolean isLongTransfer(byte[] c)
  {
    return c.length >= 6 && c[1] == -1 && c[2] == -1 && c[3] == -1 && c[4] == -1;
  }

  /** T=0 ISO IN: 14 CLA INS P1 P2 P3 data. Response data is kept for GET RESPONSE (61 xx). */
  private byte[] isoIn(int slot, byte[] c)
  {
    byte[] error = cardState(slot);
    if (error != null)
      return error;
    if (isLongTransfer(c))
      return longTransfer(c);
    byte[] tpdu = concat(Arrays.copyOfRange(c, 1, c.length), tail);
    tail = null;
    if (tpdu.length < 5 || tpdu.length != 5 + (tpdu[4] & 0xFF))
      return new byte[] { ISO_FORMAT };
    // With data the card is asked for all it has (Le 00); T=0 tells its length with 61 xx.
    byte[] r = cards[slot].transmit(tpdu.length == 5 ? Arrays.copyOf(tpdu, 4) : concat(tpdu, new byte[1]));
    if (r.length > 2) {
      t0Data = Arrays.copyOf(r, r.length - 2);
      t0Sw = Arrays.copyOfRange(r, r.length - 2, r.length);
      r = new byte[] { 0x61, (byte) t0Data.length };
    }
    return reply(r);
  }

  /** T=0 ISO OUT: 13 CLA INS P1 P2 Le, GET RESPONSE included. A wrong Le gets 6C xx. */
  private byte[] isoOut(int slot, byte[] c)
  {
    byte[] error = cardState(slot);
    if (error != null)
      return error;
    if (c.length != 6)
      return new byte[] { ISO_FORMAT };
    if (isLongTransfer(c))
      return longTransfer(c);
    int le = (c[5] & 0xFF) == 0 ? 256 : c[5] & 0xFF;
    byte[] r;
    if (c[2] == (byte) 0xC0) { // GET RESPONSE
      if (t0Data == null)
        r = new byte[] { 0x69, (byte) 0x85 };
      else if (le > t0Data.length)
        r = new byte[] { 0x6C, (byte) t0Data.length };
      else {
        r = concat(Arrays.copyOf(t0Data, le), t0Sw);
        t0Data = null;
      }
    } else {
      r = cards[slot].transmit(Arrays.copyOfRange(c, 1, 6));
      if (r.length > 2 && r.length - 2 < le)
        r = new byte[] { 0x6C, (byte) (r.length - 2) };
    }
    return reply(r);
  }

  /** T=1: 15 APDU, the card's whole answer back. */
  private byte[] exchangeT1(int slot, byte[] c)
  {
    byte[] error = cardState(slot);
    if (error != null)
      return error;
    if (isLongTransfer(c))
      return longTransfer(c);
    byte[] apdu = concat(Arrays.copyOfRange(c, 1, c.length), tail);
    tail = null;
    return reply(cards[slot].transmit(apdu));
  }

  /** Status and card answer; more than 254 bytes go in two parts (1B first part, then the fetch). */
  private byte[] reply(byte[] r)
  {
    if (r == null)
      return new byte[] { OK };
    rest = null;
    if (r.length > 254) {
      rest = Arrays.copyOfRange(r, 254, r.length);
      return concat(new byte[] { MORE }, Arrays.copyOf(r, 254));
    }
    boolean ok = r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0;
    return concat(new byte[] { ok ? OK : CARD_ERROR }, r);
  }

  private static byte[] makeBlock(int pcb, byte[] inf)
  {
    byte[] b = new byte[inf.length + 4];
    b[0] = (byte) READER_NAD;
    b[1] = (byte) pcb;
    b[2] = (byte) inf.length;
    System.arraycopy(inf, 0, b, 3, inf.length);
    b[b.length - 1] = lrc(b, b.length - 1);
    return b;
  }

  private static byte lrc(byte[] b, int n)
  {
    byte x = 0;
    for (int i = 0; i < n; i++)
      x ^= b[i];
    return x;
  }

  private static byte[] withTck(byte[] atr)
  {
    atr[atr.length - 1] = lrc(Arrays.copyOfRange(atr, 1, atr.length), atr.length - 2);
    return atr;
  }

  private static byte[] concat(byte[] a, byte[] b)
  {
    if (b == null)
      return a;
    byte[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  private static int indexOf(byte[] b, byte value)
  {
    for (int i = 0; i < b.length; i++)
      if (b[i] == value)
        return i;
    return -1;
  }

  private static byte[] ascii(String s)
  {
    byte[] b = Arrays.copyOf(s.getBytes(), s.length() + 1);
    b[s.length()] = 0x03; // ETX
    return b;
  }

  /** The serial line to the reader: what the host writes reaches the reader at once. */
  private class Line extends SerialPort
  {
    private final String owner;
    private final LinkedBlockingQueue<Integer> toHost = new LinkedBlockingQueue<Integer>();
    private int timeout, baudRate = 9600;

    Line(String owner)
    {
      this.owner = owner;
    }

    public InputStream getInputStream()
    {
      return new InputStream() {
        public int read() throws IOException
        {
          try {
            Integer b = timeout > 0 ? toHost.poll(timeout, TimeUnit.MILLISECONDS) : toHost.take();
            return b == null ? -1 : b;
          } catch (InterruptedException e) {
            throw new IOException(e.toString());
          }
        }
      };
    }

    public OutputStream getOutputStream()
    {
      return new OutputStream() {
        public void write(int b)
        {
          write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len)
        {
          for (byte r : receive(Arrays.copyOfRange(b, off, off + len), baudRate))
            toHost.add(r & 0xFF);
        }
      };
    }

    public void enableReceiveThreshold(int threshold)
    {
    }

    public void enableReceiveTimeout(int ms)
    {
      timeout = ms;
    }

    public void close()
    {
      disconnect(this);
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
    {
      baudRate = baud;
    }

    public void setFlowControlMode(int mode)
    {
    }

    public int getBaudRate()
    {
      return baudRate;
    }

    public int getDataBits()
    {
      return DATABITS_8;
    }

    public int getParity()
    {
      return PARITY_NONE;
    }
  }
}
