/*
 * Hex helpers over the common Converter: decoding takes either case, and encoding always emits
 * upper case.
 */
package co.icpay.secure;

import com.evvibex.payment.common.utils.Converter;

import java.util.Arrays;

public final class HexCodec {
    private HexCodec() {
    }

    public static byte[] hexDecode(String hex) {
        return Converter.hexStringToBin(hex);
    }

    /**
     * Encodes only data[offset, offset+length); an end past the array pads zero bytes, so length
     * 10 on 8 bytes ends in 0000.
     */
    public static String hexEncode(byte[] data, int offset, int length) {
        return Converter.binToHexString(Arrays.copyOfRange(data, offset, offset + length), true);
    }
}
