package net.fabricmc.fabric.api.client.networking.v1;

import java.util.function.Consumer;
import net.minecraft.class_8710;

/** Stand-in for Fabric API's ClientPlayNetworking (host: plain stand-in): send hands the payload to the host's connection. */
public final class ClientPlayNetworking {
    public static volatile Consumer<class_8710> connection = payload -> { throw new IllegalStateException("Not connected"); };

    public static void send(class_8710 payload) { connection.accept(payload); }
}
