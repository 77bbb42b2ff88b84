// Stand-in for the OpenCard Framework class opencard.core.terminal.ResponseAPDU, written from the project's callers.
package opencard.core.terminal;

/** A card's response: data followed by the status bytes SW1 SW2. */
public class ResponseAPDU extends APDU {

    public ResponseAPDU(byte[] response) {
        super(response, response.length);
    }

    /** The data before the status word (empty when there is none). */
    public byte[] data() {
        int n = Math.max(0, apdu_length - 2);
        byte[] data = new byte[n];
        System.arraycopy(apdu_buffer, 0, data, 0, n);
        return data;
    }

    /** The status word as an unsigned 16-bit value, -1 when the response is shorter than 2 bytes. */
    public int sw() {
        if (apdu_length < 2) {
            return -1;
        }
        return ((sw1() & 0xFF) << 8) | (sw2() & 0xFF);
    }

    public byte sw1() {
        return apdu_length < 2 ? 0 : apdu_buffer[apdu_length - 2];
    }

    public byte sw2() {
        return apdu_length < 2 ? 0 : apdu_buffer[apdu_length - 1];
    }
}
