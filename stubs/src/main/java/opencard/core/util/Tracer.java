// Stand-in for the OpenCard Framework class opencard.core.util.Tracer, written from the project's callers.
package opencard.core.util;

/**
 * Trace output. Silent unless the system property OpenCard.trace is set (to anything but
 * "false"); then each call prints one line to System.out: [LEVEL] Name.method: message
 */
public class Tracer {

    /** The system property that turns tracing on. */
    private static final String TRACE_PROPERTY = "OpenCard.trace";

    private final String name;

    public Tracer(Class aClass) {
        this(null, aClass);
    }

    public Tracer(Object owner, Class aClass) {
        this(owner, shortName(aClass.getName()));
    }

    public Tracer(Object owner, String name) {
        this.name = name;
    }

    private static String shortName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private void out(String level, String method, Object message) {
        String on = System.getProperty(TRACE_PROPERTY);
        if (on != null && !"false".equalsIgnoreCase(on)) {
            System.out.println("[" + level + "] " + name + "." + method + ": " + message);
        }
    }

    public void debug(String method, String message) {
        out("DEBUG", method, message);
    }

    public void debug(String method, Throwable t) {
        out("DEBUG", method, t);
    }

    public void info(String method, String message) {
        out("INFO", method, message);
    }

    public void notice(String method, String message) {
        out("NOTICE", method, message);
    }

    public void error(String method, String message) {
        out("ERROR", method, message);
    }

    public void critical(String method, String message) {
        out("CRITICAL", method, message);
    }
}
