// Stand-in for the OpenCard Framework class opencard.core.util.HexString, written from the project's callers.
package opencard.core.util;

/** Hexadecimal text of bytes and back. */
public class HexString {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Two upper-case hex digits per byte, separated by spaces. */
    public static String hexify(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** Two upper-case hex digits of the low byte of value. */
    public static String hexify(int value) {
        return new String(new char[] { DIGITS[(value >> 4) & 0x0F], DIGITS[value & 0x0F] });
    }

    /** The bytes written as hex digits in text; white space is ignored. */
    public static byte[] parseHexString(String text) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                if (Character.digit(c, 16) < 0) {
                    throw new IllegalArgumentException("not a hex digit: '" + c + "' in " + text);
                }
                digits.append(c);
            }
        }
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + text);
        }
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
