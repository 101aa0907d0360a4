/*
 * Collects static helpers for hashing, byte-array arithmetic, password key derivation, scattering
 * secrets into random padding, random tokens and symmetric encryption through the Bouncy Castle
 * provider. Key derivation runs through digestKey: the password plus salt is UTF-8 encoded and
 * hashed with SHA-256. expandStream then chains the digest's 8-byte blocks through XOR, starting
 * from initialVector, until the requested length is reached. packSeed and unpackSeed are a matched
 * pair that hide each byte inside a 9-byte random group, and wipe zeroes buffers afterwards. All
 * randomness comes from the one SecureRandom set up in the static initializer, which also
 * registers the provider that the cipher lookups name.
 */
package com.evvibex.hsm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 对称加密工具类
 */
public final class CryptoUtil {
    /**
     * Appended to every password in deriveKey and packKey before hashing, so changing it changes
     * every derived key.
     */
    private static final String defaultSalt = "REPLACE_WITH_SALT";

    /**
     * Charset used to turn password plus salt into bytes in digestKey.
     */
    private static String DEFAULT_ENCODING = "UTF-8";

    /**
     * Starting value of the XOR chain in expandStream; its length must stay 8 to match
     * SeedCursor's block size, or xor rejects the first block.
     */
    private static byte[] initialVector = {0x4B, 0x43, (byte) 0xAF, (byte) 0xB3, (byte) 0xDB, (byte) 0x3E, 0x21,
            (byte) 0x97};

    /**
     * Thirty-two zero bytes that wipe copies over a buffer in chunks.
     */
    private static byte[] zeroBlock = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Shared SecureRandom behind getRandomBytes and randomBelow.
     */
    private static Random random;

    /**
     * Thirty-six characters: ten digits, then a to z.
     */
    private static String lowerAlphabet;

    private static String mixedAlphabet;

    private static byte[] scratch;

    static {
        try {
            // The provider must be registered before any Cipher.getInstance call that names
            // BouncyCastleProvider.PROVIDER_NAME; otherwise those lookups throw
            // NoSuchProviderException.
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception e) {
        }

        random = new SecureRandom();

        lowerAlphabet = "0123456789abcdefghijklmnopqrstuvwxyz";
        // Digits, then lowercase, then uppercase: 36 + 26 = 62 characters for randomToken.
        mixedAlphabet = new StringBuilder(lowerAlphabet).append("abcdefghijklmnopqrstuvwxyz".toUpperCase())
                .toString();

    }

    /**
     * 计算数据的MD5摘要，输出16字节
     *
     * @param input 输入数据
     * @return MD5结果
     * @throws NoSuchAlgorithmException
     */
    public static byte[] md5(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(input);

        return md.digest();

    }

    /**
     * 计算SHA-1摘要，输出20字节
     *
     * @param input 输入数据
     * @return SHA-1结果
     * @throws NoSuchAlgorithmException
     */
    private static byte[] sha1(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.reset();
        md.update(input);

        return md.digest();
    }

    /**
     * * 计算SHA-256摘要，输出32字节
     *
     * @param input 输入数据
     * @return SHA-256结果
     * @throws NoSuchAlgorithmException
     */
    private static byte[] sha256(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        md.update(input);

        return md.digest();
    }

    /**
     * * 逻辑异或（XOR）运算
     *
     * @return XOR的结果
     * @throws GeneralSecurityException
     */
    public static byte[] xor(byte[] data1, byte[] data2) throws GeneralSecurityException {
        // Lengths must match exactly; an 8-byte and a 7-byte array throw rather than XOR only the
        // common prefix.
        if (data1.length != data2.length) {
            throw new GeneralSecurityException("XOR operaction failed with invalid data length.");
        }

        byte[] output = new byte[data1.length];
        for (int i = 0; i < data1.length; i++) {
            output[i] = (byte) (data1[i] ^ data2[i]);
        }

        return output;
    }

    /**
     * * 逻辑非（NOT）运算
     *
     * @return NOT的结果
     */
    private static byte[] not(byte[] data1) {
        byte[] output = new byte[data1.length];
        for (int i = 0; i < data1.length; i++) {
            // Bitwise complement of each byte, so 0x0F becomes 0xF0.
            output[i] = (byte) (~data1[i]);
        }

        return output;
    }

    /**
     * * 判断两个byte数组是否一致
     */
    private static boolean equals(byte[] data1, byte[] data2) {
        // Two nulls count as equal and a single null as unequal; otherwise the lengths and then
        // every byte must match.
        if (data1 == null && data2 == null) {
            return true;
        } else if (data1 == null) {
            return false;
        } else if (data2 == null) {
            return false;
        }

        if (data1.length != data2.length) {
            return false;
        }

        for (int i = 0; i < data1.length; i++) {
            if (data1[i] != data2[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * * Derive the key from password.
     *
     * @throws GeneralSecurityException
     */
    public static byte[] deriveKey(String password) throws GeneralSecurityException {
        // Twenty-four bytes is the three-key length that DESede accepts, which fits encryptDesEde
        // and decryptDesEde.
        return digestKey(password, defaultSalt, 24);
    }

    /**
     * 对input+salt进行摘要计算，然后扩展为需要的长度.
     *
     * @throws GeneralSecurityException
     */
    private static byte[] digestKey(String input, String salt, int length)
            throws GeneralSecurityException {
        // Length must be a positive multiple of 8 because expandStream emits whole 8-byte blocks:
        // 24 passes, while 20 and 0 throw.
        if (length % 8 != 0 || length < 8) {
            throw new GeneralSecurityException("Invalid key length.");
        }

        input += salt;

        byte[] inBytes = null;

        try {
            inBytes = input.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If encoding failed, the stack trace has been printed and null is returned, so callers
        // must handle a null key.
        if (inBytes == null) {
            return null;
        }
      
    	// SHA-256 gives 32 bytes, which is four full 8-byte blocks for expandStream to cycle
    	// through.
    	byte[] digest = sha256(inBytes);
    	return expandStream(digest, length);
    }

    /**
     * 将key流进行扩展，使其达到requiredLength要求的长度.
     *
     * @param requiredLength Expanding the key to the desired length.
     * @throws GeneralSecurityException
     */
    private static byte[] expandStream(byte[] key, int requiredLength)
            throws GeneralSecurityException {
        // Each pass takes the next 8-byte seed block, XORs it into the previous output block and
        // appends the result, wrapping to block 0 after the last full block. For a 32-byte digest
        // and length 24 the output is IV^b0, IV^b0^b1, IV^b0^b1^b2; for length 40 a fifth block
        // reuses b0. A seed shorter than 8 bytes yields a short block that makes xor throw.
        SeedCursor cursor = new SeedCursor(key);
        byte[] previousBlock = initialVector;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Output grows in 8-byte steps until it is at least requiredLength; the check in digestKey
        // makes the result exact.
        while (bos.size() < requiredLength) {
            int from = cursor.index * cursor.blockSize;
            int cnt = Math.min(cursor.blockSize, cursor.seed.length - from);
            byte[] block = new byte[cnt];
            System.arraycopy(cursor.seed, from, block, 0, cnt);
            cursor.index++;
            if (cursor.index >= cursor.maxIndex) {
                cursor.index = 0;
            }
            previousBlock = xor(previousBlock, block);
            try {
                bos.write(previousBlock);
                bos.flush();
            } catch (IOException e) {
                throw new GeneralSecurityException(e.getMessage());
            }

        }

        return bos.toByteArray();
    }

    /**
     * Builds the same random 9-byte groups as packSeed, where each group's first byte has a low
     * nibble of 0 to 7, but puts no data into them.
     */
    private static byte[] randomSeed(int length) {
        byte[] seeds = getRandomBytes(length * 9);

        for (int i = 0; i < seeds.length; i++) {
            if (i % 9 == 0) {
                seeds[i] = (byte) ((randomBelow(0x08)) | (randomBelow(0x10) << 4));
            }
        }

        return seeds;
    }

    /**
     * Delegates unchanged to unpackSeed.
     */
    private static byte[] decodeSeed(byte[] seed) {
        return unpackSeed(seed);
    }

    /**
     * 从packed的seed中解密出来
     */
    public static byte[] unpackSeed(byte[] seed) {
        // Packed data comes in 9-byte groups, so any other length cannot have come from packSeed.
        if (seed.length % 9 != 0) {
            throw new InvalidParameterException("Seed length error");
        }

        byte[] original = new byte[seed.length / 9];
        for (int i = 0; i < original.length; i++) {
            // A header low nibble h (0 to 7) puts the data byte at group offset h+1, so it never
            // overlaps the header: group 2 with header 0x35 gives 18 + 5 + 1 and reads seed[24].
            int pos = i * 9 + (seed[i * 9] & 0x0F);
            original[i] = seed[pos + 1];
        }
        return original;
    }

    /**
     * 由password派生指定长度的密钥，并打散存放
     *
     * @throws IOException
     * @throws GeneralSecurityException
     */
    private static byte[] packKey(String password, int length) throws GeneralSecurityException,
            IOException {
        // keyHolder is zeroed once it has been packed, so only the scattered form is returned.
        byte[] keyHolder = digestKey(password, defaultSalt, length);

        byte[] output = packSeed(keyHolder);
        wipe(keyHolder);
        return output;
    }

    /**
     * 对数据进行打散。打散开销会变成原来的9倍。
     */
    public static byte[] packSeed(byte[] seed) {
        // Output is 9 bytes per input byte, so a 24-byte key becomes 216; the eight filler bytes
        // of each group stay random.
        byte[] seeds = getRandomBytes(seed.length * 9);
        for (int i = 0; i < seeds.length; i++) {
            if (i % 9 == 0) {
                // The low nibble from randomBelow(8) picks the slot; the random high nibble is
                // ignored because unpackSeed masks with 0x0F.
                seeds[i] = (byte) ((randomBelow(0x08)) | (randomBelow(0x10) << 4));
            }
        }

        // output refers to the same array as seeds, so data bytes are written into the random
        // buffer in place.
        byte[] output = seeds;
        for (int i = 0; i < output.length / 9; i++) {
            int pos = i * 9 + (output[i * 9] & 0x0F);
            output[pos + 1] = seed[i];
        }
        return output;
    }

    /**
     * 内存数据清洗函数
     */
    public static void wipe(byte[] buffer) {
        // Null is ignored; any other buffer is overwritten in place in chunks of up to 32 bytes,
        // so 70 bytes go as 32, 32 and 6.
        if (buffer == null) {
            return;
        }
        for (int i = 0; i < buffer.length; ) {
            int len = Math.min(zeroBlock.length, buffer.length - i);
            System.arraycopy(zeroBlock, 0, buffer, i, len);
            i += len;
        }
    }

    /**
     * 获得一个随机数byte流
     */
    public static byte[] getRandomBytes(int size) {
        // A size of 0 gives an empty array; a negative size throws NegativeArraySizeException.
        byte[] buffer = new byte[size];
        random.nextBytes(buffer);
        return buffer;
    }

    /**
     * 生成[0, upperBound)范围内的随机整数。
     */
    private static int randomBelow(int upperBound) {
        // nextDouble lies in [0, 1), so truncating the product gives 0 to upperBound-1; for 8 that
        // is 0 to 7.
        return (int) (random.nextDouble() * upperBound);
    }

    /**
     * 获取一个由小写字母和数字构成的字符串
     */
    private static String getRandomString(int length) {
        // Zero or a negative length returns an empty string without looping.
        if (length <= 0) {
            return "";
        }

        StringBuffer output = new StringBuffer();
        for (int i = 0; i < length; i++) {
            output.append(lowerAlphabet.charAt(randomBelow(lowerAlphabet.length())));
        }

        return output.toString();
    }

    /**
     * 生成一个16位的由数字和大小写字母组成的随机字符串.
     */
    public static String randomToken() {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            output.append(mixedAlphabet.charAt(randomBelow(mixedAlphabet.length())));
        }

        return output.toString();
    }

    /**
     * String object validator.
     */
    public static boolean isEmpty(String s) {
        // True for null or an empty string; a string of only spaces counts as non-empty.
        return !(s != null && s.length() > 0);
    }

    /**
     * 参数校验函数
     */
    private static boolean isEmpty(Object s) {
        // Non-null objects are judged through String.valueOf, so one whose toString is empty
        // counts as empty.
        return !(s != null && String.valueOf(s).length() > 0);
    }

    private static Cipher desCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        // NoPadding means input length must be a multiple of the 8-byte DESede block, or doFinal
        // throws IllegalBlockSizeException; ECB takes no IV.
        return Cipher.getInstance("DESede/ECB/NoPadding", BouncyCastleProvider.PROVIDER_NAME);
    }

    /**
     * 使用3DES加密数据
     *
     * @param deskey 密钥
     * @param input  被加密的数据
     * @return 加密的结果
     * @throws NoSuchAlgorithmException
     * @throws GeneralSecurityException
     */
    public static byte[] encryptDesEde(byte[] deskey, byte[] input) throws NoSuchAlgorithmException,
            GeneralSecurityException {
        Cipher cipher = desCipher();
        // deskey must be a length DESede accepts, such as the 24 bytes from deriveKey.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deskey, "DESede"));
        return cipher.doFinal(input);
    }

    /**
     * 使用3DES解密数据
     *
     * @param deskey 密钥
     * @param input  要解密的数据
     * @return 解密的结果
     * @throws NoSuchAlgorithmException
     * @throws GeneralSecurityException
     */
    public static byte[] decryptDesEde(byte[] deskey, byte[] input) throws NoSuchAlgorithmException,
            GeneralSecurityException {
        Cipher cipher = desCipher();
        // Uses the same cipher and key rules as encryptDesEde, so its output decrypts back to the
        // original block-aligned input.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deskey, "DESede"));
        return cipher.doFinal(input);
    }

    private static Cipher getCipher(String cipherAlgorithm)
            throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        return Cipher.getInstance(cipherAlgorithm, BouncyCastleProvider.PROVIDER_NAME);
    }

    /**
     * 使用对称加密算法加密数据
     *
     * @param key             密钥字节
     * @param input           要加密的数据
     * @param algorithm       加密算法（如DESede）
     * @param cipherAlgorithm 带padding的加密算法（如DESede/ECB/NoPadding）
     * @return 加密的结果
     * @throws NoSuchAlgorithmException
     * @throws GeneralSecurityException
     */
    private static byte[] encrypt(byte[] key, byte[] input, String algorithm,
                                  String cipherAlgorithm) throws NoSuchAlgorithmException, GeneralSecurityException {
      // Passing a null IV selects the init call without parameters.
      return encrypt(key, input, algorithm, cipherAlgorithm, null);
    }

    public static byte[] encrypt(byte[] key, byte[] input, String algorithm,
            String cipherAlgorithm, byte[] initVector) throws NoSuchAlgorithmException, GeneralSecurityException {
      // cipherAlgorithm is the full transformation and algorithm is the key type; the two must
      // agree, for example DESede with a DESede transformation.
      Cipher cipher = Cipher
                .getInstance(cipherAlgorithm, BouncyCastleProvider.PROVIDER_NAME);
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
        
        // An IV is passed only when one is given; for block modes that use it, its length must
        // equal the cipher's block size.
        if (initVector != null) {
          cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(initVector));
        } else {
          cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        }
        
        return cipher.doFinal(input);
    }

    /**
     * 使用对称加密算法解密数据
     *
     * @param key             密钥字节
     * @param input           要解密的数据
     * @param algorithm       加密算法（如DESede）
     * @param cipherAlgorithm 带padding的加密算法（如DESede/ECB/NoPadding）
     * @return 解密的结果
     * @throws NoSuchAlgorithmException
     * @throws GeneralSecurityException
     */
    private static byte[] decrypt(byte[] key, byte[] input, String algorithm,
                                  String cipherAlgorithm) throws NoSuchAlgorithmException, GeneralSecurityException {
      // Passing a null IV selects the init call without parameters.
      return decrypt(key, input, algorithm, cipherAlgorithm, null);
    }
  
    public static byte[] decrypt(byte[] key, byte[] input, String algorithm,
        String cipherAlgorithm, byte[] initVector) throws NoSuchAlgorithmException, GeneralSecurityException {
        Cipher cipher = Cipher
                .getInstance(cipherAlgorithm, BouncyCastleProvider.PROVIDER_NAME);
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
        
        // Decryption needs the same transformation, key and IV that were used for encryption.
        if (initVector != null) {
          cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(initVector));
        } else {
          cipher.init(Cipher.DECRYPT_MODE, keySpec);
        }
        
        return cipher.doFinal(input);
    }


}
