/*
 * Stand-in for javax.comm (Java Communications API): only the calls the project makes. Every
 * port name (COM1, /dev/ttyS0, ...) is served by a simulated GemCore/OROS reader in the same
 * JVM (simulator.SimulatedReader); there is no real serial port behind it.
 */
package javax.comm;

import simulator.SimulatedReader;

/**
 * Names a communication port and opens it.
 */
public class CommPortIdentifier {

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * @return the identifier of the named port; the stand-in serves every name.
     */
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
        if (portName == null) {
            throw new NoSuchPortException();
        }
        return new CommPortIdentifier(portName);
    }

    /**
     * Opens the port for an owner, waiting up to timeout ms while another owner holds it.
     */
    public CommPort open(String appName, int timeout) throws PortInUseException {
        return SimulatedReader.forPort(name).connect(appName, timeout);
    }
}
