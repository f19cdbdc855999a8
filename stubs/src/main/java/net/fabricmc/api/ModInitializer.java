package net.fabricmc.api;

/** Stand-in for Fabric Loader's main entrypoint (host: plain stand-in). */
public interface ModInitializer {
    void onInitialize();
}
