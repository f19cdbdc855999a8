package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's Version (host: plain stand-in). */
public final class Version {
    private final String friendlyString;

    public Version(String friendlyString) { this.friendlyString = friendlyString; }

    public String getFriendlyString() { return friendlyString; }
}
