package net.minecraft;

/** Stand-in for Minecraft's BlockPos (host: plain stand-in). */
public record class_2338(int x, int y, int z) {
    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }
    public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }

    /**
     * Prints "1 2 3"; Minecraft prints BlockPos{x=1, y=2, z=3}.
     */
    @Override
    public String toString() { return x + " " + y + " " + z; }
}
