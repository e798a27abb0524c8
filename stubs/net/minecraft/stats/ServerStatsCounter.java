// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: a player's stat values.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Object2IntMap<Stat<?>> values = new Object2IntOpenHashMap<>();

    public ServerStatsCounter() {
    }

    public synchronized int getValue(Stat<?> stat) {
        return values.getInt(stat);
    }

    public synchronized void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public synchronized void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }
}
