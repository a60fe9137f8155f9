package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A message the client sends on the MPS connection, built field by field: strings and byte arrays
 * carry a length in the form BinMessageParser reads, numbers are big-endian. Parcelable so it can
 * ride in a Command's extra; it is only passed inside the process.
 */
public class BaseMessage implements Parcelable {
    private final int type;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public BaseMessage(int type) {
        this.type = type;
    }

    public BaseMessage str(String value) {
        return bytes(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    public BaseMessage bytes(byte[] value) {
        byte[] data = value == null ? new byte[0] : value;
        writeLength(body, data.length);
        body.write(data, 0, data.length);
        return this;
    }

    public BaseMessage num(long value, int byteCount) {
        for (int i = byteCount - 1; i >= 0; i--) {
            body.write((int) (value >>> (8 * i)));
        }
        return this;
    }

    /**
     * The whole frame: type byte, body length, body.
     */
    public byte[] toFrame() {
        byte[] data = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 5);
        out.write(type);
        writeLength(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    static void writeLength(ByteArrayOutputStream out, int length) {
        int extra = length < 0x40 ? 0 : length < 0x4000 ? 1 : length < 0x400000 ? 2 : 3;
        out.write((extra << 6) | ((length >>> (8 * extra)) & 0x3F));
        for (int i = extra - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", length=" + body.size() + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(toFrame());
    }
}
