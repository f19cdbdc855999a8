package net.minecraft;

/** Stand-in for Minecraft's BlockState (host: plain stand-in): air or solid. */
public record class_2680(boolean air) {
    public static final class_2680 AIR = new class_2680(true);
    public static final class_2680 STONE = new class_2680(false);

    public boolean method_26215() { return air; }
}
