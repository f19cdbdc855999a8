package net.minecraft;

/** Stand-in for Minecraft's RenderTickCounter (host: plain stand-in). */
public class class_9779 {}
