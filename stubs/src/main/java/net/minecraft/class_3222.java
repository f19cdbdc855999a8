package net.minecraft;

import java.util.UUID;
import java.util.function.BiConsumer;

/** Stand-in for Minecraft's ServerPlayerEntity (host: plain stand-in). Messages go to the host's output. */
public class class_3222 extends class_1297 {
    private final String name;
    private final String uuid = UUID.randomUUID().toString();
    private final class_3218 world;
    private final BiConsumer<class_2561, Boolean> inbox;
    public boolean spectator;

    public class_3222(String name, class_3218 world, double x, double y, double z, BiConsumer<class_2561, Boolean> inbox) {
        super(null, x, y, z);
        this.name = name;
        this.world = world;
        this.inbox = inbox;
    }

    public class_2561 method_5477() { return class_2561.method_43470(name); }
    public String method_5845() { return uuid; }
    public boolean method_7325() { return spectator; }
    public class_3218 method_51469() { return world; }

    /** Chat when overlay is false, the action bar when true. */
    public void method_7353(class_2561 message, boolean overlay) { inbox.accept(message, overlay); }
}
