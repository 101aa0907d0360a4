/*
 * Encodes to upper-case hex and decodes hex of either case through the common Converter.
 */
package com.evvibex.payment.common.utils;

public final class EncodeUtils {
    private EncodeUtils() {
    }

    public static String hexEncode(byte[] data) {
        return Converter.binToHexString(data, true);
    }

    public static byte[] hexDecode(String hex) {
        return Converter.hexStringToBin(hex);
    }
}
