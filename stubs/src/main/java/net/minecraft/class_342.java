package net.minecraft;

import java.util.function.BiFunction;

/** Stand-in for Minecraft's TextFieldWidget (host: plain stand-in): its text and the formatter that shows it. */
public class class_342 {
    public String text;
    private BiFunction<String, Integer, class_5481> formatter = (text, start) -> class_5481.method_30747(text, class_2583.field_24360);

    public class_342(String text) { this.text = text; }

    public void method_73210(BiFunction<String, Integer, class_5481> formatter) { this.formatter = formatter; }

    /** What the field shows. */
    public String shown() { return formatter.apply(text, 0).text(); }
}
