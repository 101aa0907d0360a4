/*
 * Static conversions between bytes and hex or Base64 text, plus parsing of 14-digit timestamps,
 * built on the JDK HexFormat, Base64 and SimpleDateFormat.
 */
package com.evvibex.payment.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

/**
 * 数据格式转换（十六进制、Base64、日期时间）
 */
public final class Converter {
    private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";

    private Converter() {
    }

    /**
     * Bytes 0A FF give 0AFF in upper case and 0aff otherwise.
     */
    public static String binToHexString(byte[] data, boolean upperCase) {
        HexFormat format = upperCase ? HexFormat.of().withUpperCase() : HexFormat.of();
        return format.formatHex(data);
    }

    /**
     * Accepts either case; an odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] hexStringToBin(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public static String binToBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Uses the standard alphabet; invalid characters throw IllegalArgumentException.
     */
    public static byte[] base64StringToBin(String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * 解析 yyyyMMddHHmmss 格式的时间
     */
    public static Date stringToDateTime(String text) throws ParseException {
        // Makes a new formatter on each call because SimpleDateFormat is not thread-safe, and the
        // default time zone applies.
        return new SimpleDateFormat(DATE_TIME_FORMAT).parse(text);
    }
}
