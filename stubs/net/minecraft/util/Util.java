// Stand-in for Minecraft's net.minecraft.util.Util: clock and executors.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private Util() {}

    /**
     * Unlike the game's worker pool, which is sized by processor count, this is an unbounded
     * cached pool whose threads are all named "Worker".
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(daemon("IO-Worker"));

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public static long getMillis() { return getNanos() / 1_000_000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static ExecutorService ioPool() { return IO; }
    public static <T> T make(T value, java.util.function.Consumer<? super T> init) {
        init.accept(value);
        return value;
    }
}
