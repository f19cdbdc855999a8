package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader's ModMetadata (host: plain stand-in). */
public final class ModMetadata {
    private final Version version;

    public ModMetadata(Version version) { this.version = version; }

    public Version getVersion() { return version; }
}
