// Stand-in for the maker's base library (com.base), which no registry serves.
package com.base.util;

public class StringUtil {
    /**
     * True for null, empty and whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
