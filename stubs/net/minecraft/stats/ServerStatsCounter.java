// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: a player's stat values, kept in the world's
// stats/<uuid>.json as the game keeps them ({"stats": {stat type id: {value id: count}}}): read as it is made, written
// on each save.
package net.minecraft.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/**
 * Holds stat counts in a map that is read from the file when the object is made and rewritten in
 * full by save. The server argument goes unused and no data fixing is applied to old files. The
 * player arguments are ignored.
 */
public class ServerStatsCounter {
    private final Object2IntMap<Stat<?>> values = new Object2IntOpenHashMap<>();
    private final Path file;

    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            parseLocal(Files.readString(file));
        } catch (IOException | RuntimeException e) {
            System.err.println("[stand-in] could not read stats " + file + ": " + e);
        }
    }

    /** Reads the stats of the file's text; a stat of an unknown type or value is left out. */
    public void parseLocal(String json) {
        Stats.bootstrap();
        JsonObject stats = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("stats");
        if (stats == null) return;
        for (Map.Entry<String, JsonElement> type : stats.entrySet()) {
            StatType<?> statType = BuiltInRegistries.STAT_TYPE.getValue(Identifier.tryParse(type.getKey()));
            if (statType == null) continue;
            for (Map.Entry<String, JsonElement> e : type.getValue().getAsJsonObject().entrySet()) {
                Stat<?> stat = stat(statType, Identifier.tryParse(e.getKey()));
                if (stat != null) values.put(stat, e.getValue().getAsInt());
            }
        }
    }

    private static <T> Stat<T> stat(StatType<T> type, Identifier id) {
        return id == null ? null : type.getRegistry().getOptional(id).map(type::get).orElse(null);
    }

    /** Writes every stat to the file. */
    public synchronized void save() {
        JsonObject stats = new JsonObject();
        for (Object2IntMap.Entry<Stat<?>> e : values.object2IntEntrySet()) {
            Identifier type = BuiltInRegistries.STAT_TYPE.getKey(e.getKey().getType());
            Identifier value = valueKey(e.getKey());
            if (type == null || value == null) continue;
            if (!stats.has(type.toString())) stats.add(type.toString(), new JsonObject());
            stats.getAsJsonObject(type.toString()).addProperty(value.toString(), e.getIntValue());
        }
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString());
        } catch (IOException e) {
            System.err.println("[stand-in] could not save stats " + file + ": " + e);
        }
    }

    private static <T> Identifier valueKey(Stat<T> stat) {
        return stat.getType().getRegistry().getKey(stat.getValue());
    }

    public synchronized int getValue(Stat<?> stat) {
        return values.getInt(stat);
    }

    /**
     * This only stores the value; no set of changed stats is kept for sending to the client, as
     * the game's counter does.
     */
    public synchronized void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public synchronized void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }
}
