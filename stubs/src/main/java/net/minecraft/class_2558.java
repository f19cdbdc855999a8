package net.minecraft;

import java.net.URI;

/** Stand-in for Minecraft's ClickEvent (host: plain stand-in). */
public interface class_2558 {
    /** Opens a URL. */
    record class_10608(URI uri) implements class_2558 {}
}
