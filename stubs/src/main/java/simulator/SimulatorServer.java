/*
 * Stand-in: the Java Card simulator server that the socket terminals of 004_terminal
 * (GSECardTerminal, GEECardTerminal) connect to. It listens on loopback only and answers their
 * frame protocol with a SimulatedCard. Stopping it simulates a card removal, starting it again an
 * insertion of the same card.
 */
package simulator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one client at a time; a new connection closes the previous one. A frame is
 * <code>cmd host lenHi lenLo data</code>, and every request gets exactly one reply frame with the
 * same command byte and host id 0x12:
 * <ul>
 * <li>0 ATR: resets the card, replies the ATR (request data ignored);</li>
 * <li>1 APDU: replies the R-APDU; a frame that is no short APDU (under 4 or over 261 bytes) gets
 *     an empty reply;</li>
 * <li>2 STATUS: one byte, 01 = card ready;</li>
 * <li>3 ERROR_MESSAGE: the text of the last failure (2 and 3 keep it);</li>
 * <li>4 TERMINAL_INFO: a text naming the server;</li>
 * <li>5 INIT_DATA: a new ATR for the card, taken at its next reset. Empty reply = accepted;
 *     anything that is not a well-formed ISO 7816-3 ATR is rejected with a text;</li>
 * <li>7 SAVE_CONTEXT: the card's saved state; 8 RESTORE_CONTEXT: replaces it (empty reply);</li>
 * <li>9 GET_CARD_TYPE: the ASCII card type;</li>
 * <li>6 DOWNLOAD_PACKAGE and any other command: empty reply.</li>
 * </ul>
 * A failing request replies no data and sets the text that ERROR_MESSAGE returns.
 */
public class SimulatorServer
{
  public static final String CARD_TYPE = "JC21-SIM";

  private final SimulatedCard card;
  private int port;
  private ServerSocket serverSocket;
  private Socket client;
  private Thread acceptThread;
  private String lastError = "";

  /**
   * @param card the card behind the server; it stays the same across stop and start.
   * @param port the loopback port, 0 for a free one (kept for later starts).
   */
  public SimulatorServer(SimulatedCard card, int port)
  {
    this.card = card;
    this.port = port;
  }

  /** The port given, or after the first start the port in use. */
  public synchronized int getPort()
  {
    return port;
  }

  /** Starts listening and accepting (a card insertion). Does nothing if already started. */
  public synchronized void start() throws IOException
  {
    if (serverSocket != null)
      return;
    final ServerSocket ss = new ServerSocket();
    ss.setReuseAddress(true);
    ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    port = ss.getLocalPort();
    serverSocket = ss;
    acceptThread = new Thread("SimulatorServer:" + port) {
      public void run()
      {
        acceptLoop(ss);
      }
    };
    acceptThread.setDaemon(true);
    acceptThread.start();
  }

  /** Closes the connection and stops accepting (a card removal). */
  public void stop()
  {
    Thread t;
    synchronized (this) {
      if (serverSocket == null)
        return;
      closeQuietly(serverSocket);
      serverSocket = null;
      if (client != null)
        closeQuietly(client);
      client = null;
      t = acceptThread;
    }
    try {
      t.join(5000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void acceptLoop(ServerSocket ss)
  {
    while (true) {
      final Socket s;
      try {
        s = ss.accept();
      } catch (IOException e) {
        return;   // closed by stop()
      }
      synchronized (this) {
        if (serverSocket != ss) {
          closeQuietly(s);
          return;
        }
        if (client != null)
          closeQuietly(client);
        client = s;
      }
      Thread serve = new Thread("SimulatorServer client") {
        public void run()
        {
          serve(s);
        }
      };
      serve.setDaemon(true);
      serve.start();
    }
  }

  private void serve(Socket s)
  {
    try {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      byte[] header = new byte[4];
      while (true) {
        in.readFully(header);
        byte[] data = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
        in.readFully(data);
        byte[] reply = handle(header[0] & 0xFF, data);
        byte[] frame = new byte[4 + reply.length];   // one write: no Nagle delay between parts
        frame[0] = header[0];
        frame[1] = 0x12;
        frame[2] = (byte)(reply.length >> 8);
        frame[3] = (byte)reply.length;
        System.arraycopy(reply, 0, frame, 4, reply.length);
        out.write(frame);
        out.flush();
      }
    } catch (IOException e) {
      // the client went away or stop() closed the socket
    } finally {
      closeQuietly(s);
    }
  }

  /** Handles one request, returns the reply data (empty on failure, with lastError set). */
  private synchronized byte[] handle(int cmd, byte[] data)
  {
    switch (cmd) {
    case 0:
      return ok(card.reset());
    case 1:
      if (data.length < 4 || data.length > 261)
        return fail("APDU of " + data.length + " bytes: a short APDU has 4 to 261 bytes");
      return ok(card.transmit(data));
    case 2:
      return new byte[] { 0x01 };
    case 3:
      return lastError.getBytes(StandardCharsets.US_ASCII);
    case 4:
      return ok(("Java Card simulator stand-in (simulator.SimulatorServer) on port " + port)
                .getBytes(StandardCharsets.US_ASCII));
    case 5:
      if (!isWellFormedATR(data))
        return ok("init data rejected: not a well-formed ATR".getBytes(StandardCharsets.US_ASCII));
      card.setATR(data);
      return ok(new byte[0]);
    case 7:
      byte[] context = card.saveState();
      if (context.length > 0xFFFF)
        return fail("context too large: " + context.length + " bytes");
      return ok(context);
    case 8:
      try {
        card.restoreState(data);
        return ok(new byte[0]);
      } catch (IllegalArgumentException e) {
        return fail("context not restored: " + e.getMessage());
      }
    case 9:
      return ok(CARD_TYPE.getBytes(StandardCharsets.US_ASCII));
    default:
      return fail("command " + cmd + " not supported");
    }
  }

  private synchronized byte[] ok(byte[] reply)
  {
    lastError = "";
    return reply;
  }

  private synchronized byte[] fail(String why)
  {
    lastError = why;
    return new byte[0];
  }

  /**
   * True if the bytes are exactly one ISO 7816-3 ATR: TS 3B or 3F, the interface bytes that T0 and
   * the TDi announce, the historical bytes that T0 counts, and TCK when a protocol other than T=0
   * is indicated.
   */
  static boolean isWellFormedATR(byte[] atr)
  {
    if (atr.length < 2 || atr.length > 33 || (atr[0] != 0x3B && atr[0] != 0x3F))
      return false;
    int i = 1, y = atr[1] & 0xF0, historicals = atr[1] & 0x0F;
    boolean tck = false;
    while (true) {
      int td = i + Integer.bitCount(y);   // index of TDi, if bit 8 of Y is set
      if ((y & 0x80) == 0) {
        i = td;
        break;
      }
      if (td >= atr.length)
        return false;
      tck |= (atr[td] & 0x0F) != 0;
      y = atr[td] & 0xF0;
      i = td;
    }
    return atr.length == i + 1 + historicals + (tck ? 1 : 0);
  }

  private static void closeQuietly(java.io.Closeable c)
  {
    try {
      c.close();
    } catch (IOException e) {
    }
  }

  /**
   * Runs a server on the given loopback port with a fresh card. Each line typed on the console
   * removes or inserts the card again (same card state).
   */
  public static void main(String[] args) throws Exception
  {
    SimulatorServer server = new SimulatorServer(new SimulatedCard(),
        args.length > 0 ? Integer.parseInt(args[0]) : 8050);
    server.start();
    System.out.println("simulator listening on 127.0.0.1:" + server.getPort()
                       + " (Enter removes/inserts the card)");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    while (console.readLine() != null) {
      if (server.serverSocket != null) {
        server.stop();
        System.out.println("card removed");
      } else {
        server.start();
        System.out.println("card inserted");
      }
    }
    Thread.currentThread().join();   // no console: run until killed
  }
}
