// Stand-in for the OpenCard Framework class opencard.opt.applet.AppletID, written from the project's callers.
package opencard.opt.applet;

/** The AID of an applet (any length). */
public class AppletID extends ID {

    public AppletID(byte[] aid) {
        super(aid);
    }
}
