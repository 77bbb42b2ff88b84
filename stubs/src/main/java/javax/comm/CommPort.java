/*
 * Stand-in for javax.comm (Java Communications API): only the calls the project makes.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communication port. The input stream's read() waits at most the receive timeout
 * and then returns -1 ("no byte yet"); it keeps working after that.
 */
public abstract class CommPort {

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException;

    public abstract void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException;

    public abstract void close();
}
