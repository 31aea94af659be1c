// Stand-in for the host's string helpers.
package org.jkiss.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Cuts the text to at most maxLength characters, at the last space within that length when
     * there is one.
     */
    public static String truncateToSpace(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        int end = text.lastIndexOf(' ', maxLength);
        return text.substring(0, end > 0 ? end : maxLength);
    }
}
