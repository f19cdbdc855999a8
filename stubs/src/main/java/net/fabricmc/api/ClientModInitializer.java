package net.fabricmc.api;

/** Stand-in for Fabric Loader's client entrypoint (host: plain stand-in). */
public interface ClientModInitializer {
    void onInitializeClient();
}
