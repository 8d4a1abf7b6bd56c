package dac.util;

public class Util {

    /**
     * Pads the text with spaces up to width, or cuts it past width.
     */
    public static String pad(String text, int width) {
        if (text.length() >= width) {
            return text.substring(0, width);
        }
        StringBuilder sb = new StringBuilder(width).append(text);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Returns the trimmed tag value, or "" for null.
     */
    public static String normalizeLogTagValue(String value) {
        return value == null ? "" : value.trim();
    }
}
