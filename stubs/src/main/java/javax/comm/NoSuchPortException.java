/*
 * Stand-in for javax.comm (Java Communications API): only the calls the project makes.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

    public NoSuchPortException() {
        super();
    }
}
