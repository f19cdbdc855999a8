package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for Fabric Loader's ModContainer (host: plain stand-in). */
public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(ModMetadata metadata) { this.metadata = metadata; }

    public ModMetadata getMetadata() { return metadata; }
}
