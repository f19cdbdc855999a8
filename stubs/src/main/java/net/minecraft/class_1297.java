package net.minecraft;

/** Stand-in for Minecraft's Entity (host: plain stand-in): a type and a position. */
public class class_1297 {
    public final class_1299<?> type;
    protected double x, y, z;

    public class_1297(class_1299<?> type, double x, double y, double z) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
