package net.minecraft;

/** Stand-in for Minecraft's Style (host: plain stand-in). */
public record class_2583(Integer color, Boolean bold, class_2558 clickEvent) {
    /**
     * Unlike Minecraft's Style, this keeps only colour, bold and click.
     */
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold, clickEvent); }
    public class_2583 method_10977(class_124 formatting) { return new class_2583(formatting.color, bold, clickEvent); }
    public class_2583 method_10982(Boolean isBold) { return new class_2583(color, isBold, clickEvent); }
    public class_2583 method_10958(class_2558 event) { return new class_2583(color, bold, event); }
}
