/*
 * Runs ScanCard.main against a simulator server with System.out captured, and checks that the
 * printed scan lists the card manager. The finally block restores System.out and stops the server
 * even when main throws.
 */
package com.velnetia.opencard.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import simulator.SimulatedCard;
import simulator.SimulatorServer;

public class ScanCardTest {

  @Test
  public void mainPrintsWhatScanCardFinds() throws Exception {
    SimulatorServer server = new SimulatorServer(new SimulatedCard(), 0);
    server.start();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer.
    System.setOut(new PrintStream(printed, true));
    try {
      ScanCard.main(new String[] { "localhost:" + server.getPort() });
    } finally {
      System.setOut(out);
      server.stop();
    }
    String text = printed.toString();
    assertTrue(text, text.contains("card manager A0 00 00 00 18 43 4D"));
  }
}
