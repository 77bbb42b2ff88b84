/*
 * Stand-in for javax.comm (Java Communications API): only the calls the project makes.
 */
package javax.comm;

/**
 * An RS-232 port.
 */
public abstract class SerialPort extends CommPort {

    public static final int DATABITS_8 = 8;
    public static final int PARITY_NONE = 0;

    public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException;

    public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;

    public abstract int getBaudRate();

    public abstract int getDataBits();

    public abstract int getParity();
}
