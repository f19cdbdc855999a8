/*
 * Pairs a value-first encoder with a decoder as one codec.
 */
package net.minecraft;

/** Stand-in for Minecraft's PacketCodec (host: plain stand-in). */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, V> class_9139<B, V> method_56438(ValueFirstEncoder<B, V> encoder, Decoder<B, V> decoder) {
        return new class_9139<>() {
            public V decode(B buf) { return decoder.decode(buf); }
            public void encode(B buf, V value) { encoder.encode(value, buf); }
        };
    }

    interface ValueFirstEncoder<B, V> { void encode(V value, B buf); }

    interface Decoder<B, V> { V decode(B buf); }
}
