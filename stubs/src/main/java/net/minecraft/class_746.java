/*
 * Messages only reach a host callback, not a chat or HUD.
 */
package net.minecraft;

import java.util.function.BiConsumer;

/** Stand-in for Minecraft's ClientPlayerEntity (host: plain stand-in). */
public class class_746 {
    private final BiConsumer<class_2561, Boolean> inbox;

    public class_746(BiConsumer<class_2561, Boolean> inbox) { this.inbox = inbox; }

    public void method_7353(class_2561 message, boolean overlay) { inbox.accept(message, overlay); }
}
