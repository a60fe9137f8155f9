package com.sina.push.connection.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One frame of the MPS connection: a type byte, the body length, then the body. The length takes
 * one to four bytes: the top two bits of the first byte count the bytes that follow, its low six
 * bits and those bytes form a big-endian number (the same length form BinMessageParser reads
 * inside bodies).
 */
public class RawMessage {
    private static final int MAX_BODY = 1024 * 1024;
    private final int type;
    private final byte[] body;
    private final int size;

    public RawMessage(int type, byte[] body, int size) {
        this.type = type;
        this.body = body;
        this.size = size;
    }

    /**
     * Blocks until a whole frame is read; throws EOFException when the connection ends.
     */
    public static RawMessage read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        int type = in.readUnsignedByte();
        int first = in.readUnsignedByte();
        int extra = first >> 6;
        int length = first & 0x3F;
        for (int i = 0; i < extra; i++) {
            length = (length << 8) | in.readUnsignedByte();
        }
        if (length > MAX_BODY) {
            throw new IOException("frame too large: " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return new RawMessage(type, body, 2 + extra + length);
    }

    public int getType() {
        return type;
    }

    public byte[] getBody() {
        return body;
    }

    public int getSize() {
        return size;
    }
}
