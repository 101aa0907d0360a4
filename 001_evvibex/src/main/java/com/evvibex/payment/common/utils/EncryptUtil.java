/*
 * Thin helpers over CryptoUtil for random bytes, XOR and MD5, with an added hex form of a text
 * digest.
 */
package com.evvibex.payment.common.utils;

import com.evvibex.hsm.utils.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * 加密辅助函数
 */
public final class EncryptUtil {
    private EncryptUtil() {
    }

    public static byte[] getRandomBytes(int size) {
        return CryptoUtil.getRandomBytes(size);
    }

    /**
     * 逐字节异或，两者长度不同时失败
     */
    public static byte[] xor(byte[] data1, byte[] data2) throws GeneralSecurityException {
        return CryptoUtil.xor(data1, data2);
    }

    /**
     * Turns the checked missing-algorithm exception into IllegalStateException, so callers need no
     * throws clause.
     */
    public static byte[] md5(byte[] input) {
        try {
            return CryptoUtil.md5(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * UTF-8 文本的 MD5 摘要，小写十六进制
     */
    public static String md5(String text) {
        // Always 32 lower-case hex characters, because an MD5 digest is 16 bytes.
        return Converter.binToHexString(md5(text.getBytes(StandardCharsets.UTF_8)), false);
    }
}
