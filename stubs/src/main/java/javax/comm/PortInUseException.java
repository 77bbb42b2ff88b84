/*
 * Stand-in for javax.comm (Java Communications API): only the calls the project makes.
 */
package javax.comm;

public class PortInUseException extends Exception {

    public PortInUseException(String message) {
        super(message);
    }
}
