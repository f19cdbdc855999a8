package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.class_3222;

/** Stand-in for Minecraft's integrated server (host: plain stand-in): a thread with a task queue. */
public class MinecraftServer implements Executor {
    public final List<class_3222> players = new CopyOnWriteArrayList<>();
    public final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public PlayerManager method_3760() { return () -> players; }

    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Stand-in for Minecraft's PlayerManager. */
    public interface PlayerManager {
        List<class_3222> method_14571();
    }
}
