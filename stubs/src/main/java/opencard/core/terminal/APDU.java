// Stand-in for the OpenCard Framework class opencard.core.terminal.APDU, written from the project's callers.
package opencard.core.terminal;

import opencard.core.util.HexString;

/** An APDU: a byte buffer of which the first getLength() bytes are valid. */
public abstract class APDU {

    protected byte[] apdu_buffer;
    protected int apdu_length;

    protected APDU(int capacity) {
        apdu_buffer = new byte[capacity];
        apdu_length = 0;
    }

    protected APDU(byte[] buffer, int length) {
        if (length < 0 || length > buffer.length) {
            throw new IndexOutOfBoundsException("length " + length + " for buffer of " + buffer.length);
        }
        apdu_buffer = buffer.clone();
        apdu_length = length;
    }

    /** A copy of the valid bytes. */
    public byte[] getBytes() {
        byte[] bytes = new byte[apdu_length];
        System.arraycopy(apdu_buffer, 0, bytes, 0, apdu_length);
        return bytes;
    }

    /** The underlying buffer (may be longer than getLength()). */
    public byte[] getBuffer() {
        return apdu_buffer;
    }

    public int getLength() {
        return apdu_length;
    }

    public void setLength(int length) {
        if (length < 0 || length > apdu_buffer.length) {
            throw new IndexOutOfBoundsException("length " + length + " for buffer of " + apdu_buffer.length);
        }
        apdu_length = length;
    }

    public void append(byte b) {
        ensureCapacity(apdu_length + 1);
        apdu_buffer[apdu_length++] = b;
    }

    public void append(byte[] bytes) {
        ensureCapacity(apdu_length + bytes.length);
        System.arraycopy(bytes, 0, apdu_buffer, apdu_length, bytes.length);
        apdu_length += bytes.length;
    }

    private void ensureCapacity(int needed) {
        if (needed > apdu_buffer.length) {
            byte[] bigger = new byte[Math.max(needed, 2 * apdu_buffer.length)];
            System.arraycopy(apdu_buffer, 0, bigger, 0, apdu_length);
            apdu_buffer = bigger;
        }
    }

    public String toString() {
        return HexString.hexify(getBytes());
    }
}
