/*
 * Encrypts and decrypts with DES or triple DES in ECB mode without padding, choosing the cipher
 * from the key length and handing the work to CryptoUtil.
 */
package co.icpay.pboc.crypto;

import com.evvibex.hsm.utils.CryptoUtil;

import java.security.GeneralSecurityException;

/**
 * DES/3DES ECB 无填充加解密：8 字节密钥为单 DES，16 或 24 字节密钥为 3DES
 */
public final class CryptoUtils {
    private CryptoUtils() {
    }

    /**
     * Data length must be a multiple of 8 bytes, since NoPadding adds none.
     */
    public static byte[] desEncrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        String algorithm = algorithm(key);
        return CryptoUtil.encrypt(key, data, algorithm, algorithm + "/ECB/NoPadding", null);
    }

    public static byte[] desDecrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        String algorithm = algorithm(key);
        return CryptoUtil.decrypt(key, data, algorithm, algorithm + "/ECB/NoPadding", null);
    }

    /**
     * Only an 8-byte key selects DES; every other length, 16 and 24 included, selects DESede, so a
     * 16-byte key builds DESede/ECB/NoPadding.
     */
    private static String algorithm(byte[] key) {
        return key.length == 8 ? "DES" : "DESede";
    }
}
