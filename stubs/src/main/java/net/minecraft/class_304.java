package net.minecraft;

/** Stand-in for Minecraft's KeyBinding (host: plain stand-in): the host sets it pressed. */
public class class_304 {
    public final String translationKey;
    public final int code;
    public final class_11900 category;
    public volatile boolean pressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    public boolean method_1434() { return pressed; }

    /** A key category, shown under the text key key.category.NAMESPACE.PATH. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
