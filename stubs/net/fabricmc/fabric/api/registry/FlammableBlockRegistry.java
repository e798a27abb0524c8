// Stand-in for Fabric API's net.fabricmc.fabric.api.registry.FlammableBlockRegistry: how readily blocks catch fire (burn) and spread it.
package net.fabricmc.fabric.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

public final class FlammableBlockRegistry {
    private static final FlammableBlockRegistry DEFAULT = new FlammableBlockRegistry();

    /** Burn odds and spread odds of one block. */
    public record Entry(int burn, int spread) {}

    private final Map<Block, Entry> entries = new ConcurrentHashMap<>();

    private FlammableBlockRegistry() {}

    public static FlammableBlockRegistry getDefaultInstance() {
        return DEFAULT;
    }

    public void add(Block block, int burn, int spread) {
        entries.put(block, new Entry(burn, spread));
    }

    public @Nullable Entry get(Block block) {
        return entries.get(block);
    }
}
