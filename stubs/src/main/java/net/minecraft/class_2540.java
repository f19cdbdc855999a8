package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Stand-in for Minecraft's PacketByteBuf (host: plain stand-in): VarInts, UTF-8 strings and floats in a byte buffer. */
public class class_2540 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer readable;

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
        return this;
    }

    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        written.writeBytes(bytes);
        return this;
    }

    public class_2540 method_52941(float value) {
        written.writeBytes(ByteBuffer.allocate(4).putFloat(value).array());
        return this;
    }

    private ByteBuffer in() {
        // Bytes are copied once here, so writes made after the first read are never seen;
        // Minecraft's buffer reads and writes one shared buffer.
        if (readable == null) readable = ByteBuffer.wrap(written.toByteArray());
        return readable;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = in().get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public String method_19772() {
        byte[] bytes = new byte[method_10816()];
        in().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int readableBytes() { return in().remaining(); }

    public float readFloat() { return in().getFloat(); }
}
