package net.minecraft;

/** Stand-in for Minecraft's ClientPlayNetworkHandler (host: plain stand-in). */
public class class_634 {}
