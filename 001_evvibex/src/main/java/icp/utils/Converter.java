/*
 * Fixed-form shortcuts over the common Converter: hex is always upper case, and Base64 uses the
 * standard alphabet with padding.
 */
package icp.utils;

/**
 * 数据格式转换，转交 {@link com.evvibex.payment.common.utils.Converter}
 */
public final class Converter {
    private Converter() {
    }

    public static String binToHexString(byte[] data) {
        return com.evvibex.payment.common.utils.Converter.binToHexString(data, true);
    }

    public static String binToBase64String(byte[] data) {
        return com.evvibex.payment.common.utils.Converter.binToBase64String(data);
    }

    public static byte[] base64StringToBin(String text) {
        return com.evvibex.payment.common.utils.Converter.base64StringToBin(text);
    }
}
