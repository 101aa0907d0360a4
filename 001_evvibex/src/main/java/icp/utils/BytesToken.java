/*
 * Reads consecutive slices from one byte array, and each call moves past the bytes it returned.
 */
package icp.utils;

import java.nio.ByteBuffer;

/**
 * 按长度依次切分字节串
 */
public class BytesToken {
    private final ByteBuffer buffer;

    public BytesToken(byte[] data) {
        this.buffer = ByteBuffer.wrap(data);
    }

    /**
     * 取下 n 个字节；剩余不足时抛出 BufferUnderflowException
     */
    public byte[] token(int n) {
        // A negative n fails when the array is allocated.
        byte[] token = new byte[n];
        // On underflow no bytes are consumed, so the position stays where it was.
        buffer.get(token);
        return token;
    }
}
