/*
 * Checks that key length picks the cipher: an 8-byte key matches a 24-byte key that repeats it, a
 * 16-byte key matches its 24-byte K1 K2 K1 form, and single DES decrypts its own output.
 */
package co.icpay.pboc.crypto;

import static org.junit.Assert.assertArrayEquals;

import com.evvibex.hsm.utils.CryptoUtil;

import org.apache.commons.lang.ArrayUtils;
import org.junit.Test;

public class CryptoUtilsTest {
    @Test
    public void keyLengthChoosesSingleOrTripleDes() throws Exception {
        // Sixteen bytes make two blocks, since NoPadding needs a multiple of 8.
        byte[] data = CryptoUtil.getRandomBytes(16);
        byte[] k1 = CryptoUtil.getRandomBytes(8);
        byte[] k2 = CryptoUtil.getRandomBytes(8);
        // triple DES with one key three times is single DES; a 16-byte key is K1 K2 K1
        assertArrayEquals(CryptoUtils.desEncrypt(data, ArrayUtils.addAll(ArrayUtils.addAll(k1, k1), k1)),
                CryptoUtils.desEncrypt(data, k1));
        byte[] k1k2 = ArrayUtils.addAll(k1, k2);
        assertArrayEquals(CryptoUtils.desEncrypt(data, ArrayUtils.addAll(k1k2, k1)), CryptoUtils.desEncrypt(data, k1k2));
        assertArrayEquals(data, CryptoUtils.desDecrypt(CryptoUtils.desEncrypt(data, k1), k1));
    }
}
