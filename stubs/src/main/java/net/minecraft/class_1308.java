package net.minecraft;

/** Stand-in for Minecraft's MobEntity (host: plain stand-in). */
public class class_1308 extends class_1297 {
    public boolean persistent;

    public class_1308(class_1299<?> type, double x, double y, double z) { super(type, x, y, z); }

    public void method_5971() { persistent = true; }
}
