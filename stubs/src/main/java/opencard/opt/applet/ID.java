// Stand-in for the OpenCard Framework class opencard.opt.applet.ID, written from the project's callers.
package opencard.opt.applet;

/** An identifier made of bytes. */
public class ID {

    private final byte[] bytes;

    public ID(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
