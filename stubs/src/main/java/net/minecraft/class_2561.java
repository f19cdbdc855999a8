package net.minecraft;

/** Stand-in for Minecraft's Text (host: plain stand-in). */
public interface class_2561 {
    String getString();

    static class_5250 method_43473() { return new class_5250(null, "", new Object[0]); }
    static class_5250 method_43470(String text) { return new class_5250(null, text, new Object[0]); }
    static class_5250 method_43471(String key) { return new class_5250(key, null, new Object[0]); }
    static class_5250 method_43469(String key, Object... args) { return new class_5250(key, null, args); }
}
