/*
 * Null-tolerant left, right and mask helpers on commons-lang StringUtils.
 */
package com.evvibex.payment.common.utils;

import org.apache.commons.lang.StringUtils;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Null stays null, and a length past the end returns the whole string.
     */
    public static String left(String text, int length) {
        return StringUtils.left(text, length);
    }

    public static String right(String text, int length) {
        return StringUtils.right(text, length);
    }

    /**
     * 从 start 起的 count 个字符以 maskChar 替代
     */
    public static String mask(String text, int start, int count, char maskChar) {
        // mask("6222000012345678", 4, 8, '*') gives 6222********5678; a range running past the end
        // still inserts count characters.
        return StringUtils.overlay(text, StringUtils.repeat(String.valueOf(maskChar), count), start, start + count);
    }
}
