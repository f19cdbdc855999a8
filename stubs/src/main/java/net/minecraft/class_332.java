package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's DrawContext (host: plain stand-in): records what is drawn, one line each. */
public class class_332 {
    public final List<String> drawn = new ArrayList<>();

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        drawn.add(String.format("text \"%s\" at %d,%d colour %08X", text.getString(), x, y, color));
        return x + renderer.method_27525(text);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("bar %d,%d to %d,%d colour %08X", x1, y1, x2, y2, color));
    }
}
