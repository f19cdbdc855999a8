package net.minecraft;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/** Stand-in for Minecraft's client (host: plain stand-in): a thread with a task queue, the player, the open screen. */
public class class_310 {
    private static class_310 instance;

    public final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    public volatile class_746 field_1724;
    public volatile class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041(427, 240);
    private final Consumer<class_437> onScreen;

    public class_310(Consumer<class_437> onScreen) {
        this.onScreen = onScreen;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25426();
        onScreen.accept(screen);
    }

    public class_1041 method_22683() { return window; }

    public void execute(Runnable task) { tasks.add(task); }

    /** ThreadExecutor's send: the task always waits for a later turn of the client's queue. */
    public void method_18858(Runnable task) { tasks.add(task); }

    /** Stand-in for Minecraft's Window: the scaled size. */
    public record class_1041(int method_4486, int method_4502) {}
}
