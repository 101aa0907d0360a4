/*
 * String emptiness and byte-array equality; bytesEquals relies on MessageDigest.isEqual, which
 * returns true for two nulls and false for one.
 */
package icp.utils;

import java.security.MessageDigest;

public final class Utils {
    private Utils() {
    }

    public static boolean isEmpty(String text) {
        return com.evvibex.payment.common.utils.Utils.isEmpty(text);
    }

    public static boolean bytesEquals(byte[] data1, byte[] data2) {
        return MessageDigest.isEqual(data1, data2);
    }
}
