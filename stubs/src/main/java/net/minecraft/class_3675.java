package net.minecraft;

/** Stand-in for Minecraft's InputUtil (host: plain stand-in). */
public class class_3675 {
    /** The input type. */
    public enum class_307 { field_1668 }
}
