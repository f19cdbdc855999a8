package net.minecraft;

/** Stand-in for Minecraft's Screen (host: plain stand-in). */
public class class_437 {
    public final class_2561 title;

    protected class_437(class_2561 title) { this.title = title; }

    /** Called when the screen opens. */
    protected void method_25426() {}
}
