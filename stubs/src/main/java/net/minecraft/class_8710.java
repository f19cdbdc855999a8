package net.minecraft;

/** Stand-in for Minecraft's CustomPayload (host: plain stand-in). */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** The payload's id. */
    record class_9154<T extends class_8710>(class_2960 id) {}
}
