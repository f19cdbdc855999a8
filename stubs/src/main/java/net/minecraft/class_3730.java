package net.minecraft;

/** Stand-in for Minecraft's SpawnReason (host: plain stand-in). */
public enum class_3730 { field_16462 }
