/*
 * Blocks depend only on height, stone from -64 up to 63 and air elsewhere, and every spawn
 * succeeds and is reported to the host; the game's world has real terrain and can refuse a spawn.
 */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in for Minecraft's ServerWorld (host: plain stand-in): a flat world, solid below y = 64. */
public class class_3218 {
    public final List<class_1297> entities = new CopyOnWriteArrayList<>();
    private final Consumer<class_1297> onSpawn;

    public class_3218(Consumer<class_1297> onSpawn) { this.onSpawn = onSpawn; }

    public int method_31607() { return -64; }
    public int method_31605() { return 320; }

    public class_2680 method_8320(class_2338 pos) {
        return pos.method_10264() >= 64 || pos.method_10264() < method_31607() ? class_2680.AIR : class_2680.STONE;
    }

    public boolean method_8649(class_1297 entity) {
        entities.add(entity);
        onSpawn.accept(entity);
        return true;
    }
}
