// Stand-in for the OpenCard Framework class opencard.opt.util.Tag, written from the project's callers.
package opencard.opt.util;

import java.util.Arrays;

/** A BER tag (one or more bytes). */
public class Tag {

    private final byte[] bytes;

    public Tag(byte[] tagBytes) {
        this.bytes = tagBytes.clone();
    }

    byte[] getBytes() {
        return bytes.clone();
    }

    /** True when bit 6 of the first byte is set. */
    boolean isConstructed() {
        return bytes.length > 0 && (bytes[0] & 0x20) != 0;
    }

    public boolean equals(Object o) {
        return o instanceof Tag && Arrays.equals(bytes, ((Tag) o).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
