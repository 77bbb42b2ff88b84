// Stand-in for the OpenCard Framework class opencard.opt.util.TLV, written from the project's callers.
package opencard.opt.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A BER-TLV: tag, length, value; a constructed one holds further TLVs in its value. */
public class TLV {

    private final Tag tag;
    private final byte[] value;
    private List<TLV> children;

    /** Parses the TLV at the start of encoded. */
    public TLV(byte[] encoded) {
        int[] pos = { 0 };
        this.tag = readTag(encoded, pos);
        int length = readLength(encoded, pos);
        if (length < 0 || pos[0] + length > encoded.length) {
            throw new IllegalArgumentException("TLV length " + length + " beyond the data");
        }
        this.value = new byte[length];
        System.arraycopy(encoded, pos[0], value, 0, length);
    }

    /** A TLV with the given value (null = empty). */
    public TLV(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value.clone();
    }

    public Tag tag() {
        return tag;
    }

    /** The value bytes. */
    public byte[] toBinaryContent() {
        return value.clone();
    }

    /** Tag, length and value. */
    public byte[] toBinary() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = tag.getBytes();
        out.write(t, 0, t.length);
        int n = value.length;
        if (n < 0x80) {
            out.write(n);
        } else {
            int count = n <= 0xFF ? 1 : n <= 0xFFFF ? 2 : n <= 0xFFFFFF ? 3 : 4;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write((n >> (8 * i)) & 0xFF);
            }
        }
        out.write(value, 0, n);
        return out.toByteArray();
    }

    /**
     * The first TLV with the given tag among the nested TLVs (depth first) that come after
     * cursor, or from the start when cursor is null; null when there is none.
     */
    public TLV findTag(Tag wanted, TLV cursor) {
        List<TLV> all = new ArrayList<TLV>();
        collect(all);
        int start = 0;
        if (cursor != null) {
            start = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) == cursor) {
                    start = i + 1;
                    break;
                }
            }
        }
        for (int i = start; i < all.size(); i++) {
            if (all.get(i).tag.equals(wanted)) {
                return all.get(i);
            }
        }
        return null;
    }

    private void collect(List<TLV> all) {
        for (TLV child : children()) {
            all.add(child);
            child.collect(all);
        }
    }

    /** The nested TLVs of a constructed TLV (none when the value does not parse). */
    private List<TLV> children() {
        if (children == null) {
            List<TLV> list = new ArrayList<TLV>();
            if (tag.isConstructed()) {
                try {
                    int[] pos = { 0 };
                    while (pos[0] < value.length) {
                        int start = pos[0];
                        readTag(value, pos);
                        int length = readLength(value, pos);
                        if (length < 0 || pos[0] + length > value.length) {
                            throw new IllegalArgumentException("bad length");
                        }
                        pos[0] += length;
                        byte[] encoded = new byte[pos[0] - start];
                        System.arraycopy(value, start, encoded, 0, encoded.length);
                        list.add(new TLV(encoded));
                    }
                } catch (RuntimeException e) {
                    // a value that is not a list of TLVs keeps the children found so far
                }
            }
            children = list;
        }
        return children;
    }

    private static Tag readTag(byte[] data, int[] pos) {
        int start = pos[0];
        int first = data[pos[0]++] & 0xFF;
        if ((first & 0x1F) == 0x1F) {
            while ((data[pos[0]++] & 0x80) != 0) {
                // subsequent tag bytes have bit 8 set, except the last one
            }
        }
        byte[] t = new byte[pos[0] - start];
        System.arraycopy(data, start, t, 0, t.length);
        return new Tag(t);
    }

    private static int readLength(byte[] data, int[] pos) {
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 3) {
            throw new IllegalArgumentException("unsupported BER length byte " + Integer.toHexString(first));
        }
        int n = 0;
        for (int i = 0; i < count; i++) {
            n = (n << 8) | (data[pos[0]++] & 0xFF);
        }
        return n;
    }
}
