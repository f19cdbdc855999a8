package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/** Stand-in for Fabric API's FabricClientCommandSource (host: plain stand-in). */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);
}
