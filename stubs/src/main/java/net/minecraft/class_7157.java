package net.minecraft;

/** Stand-in for Minecraft's CommandRegistryAccess (host: plain stand-in). */
public interface class_7157 {}
