// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: the current value of each game rule.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class GameRules {
    public static final GameRule<Boolean> BLOCK_DROPS = new GameRule<>("block_drops", true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> LOCATOR_BAR = new GameRule<>("locator_bar", true);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("players_sleeping_percentage", 100);
    public static final GameRule<Boolean> RAIDS = new GameRule<>("raids", true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3);
    public static final GameRule<Integer> RESPAWN_RADIUS = new GameRule<>("respawn_radius", 10);
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs", true);
    public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>("spawn_monsters", true);
    public static final GameRule<Boolean> SPAWN_WANDERING_TRADERS = new GameRule<>("spawn_wandering_traders", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value != null ? (T) value : rule.defaultValue();
    }

    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        // The server is ignored here. The game's rules use it to run the rule's change callback;
        // this stub runs none.
        values.put(rule, value);
    }

    /** The values set, as the game keeps them in level.dat: each rule's id and its value as text. */
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        values.forEach((rule, value) -> tag.putString(rule.id(), String.valueOf(value)));
        return tag;
    }

    /** Reads back what save wrote, for the rules known by id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(net.minecraft.nbt.CompoundTag tag) {
        for (String id : tag.keySet()) {
            GameRule rule = GameRule.byId(id);
            String text = tag.getStringOr(id, "");
            if (rule == null || text.isEmpty()) continue;
            Object fallback = rule.defaultValue();
            try {
                if (fallback instanceof Boolean) values.put(rule, Boolean.parseBoolean(text));
                else if (fallback instanceof Integer) values.put(rule, Integer.parseInt(text));
            } catch (NumberFormatException ignored) {
                // a value that does not read keeps the default
            }
        }
    }

    /** The /gamerule command: sets the server's rule with that id from text; false for an unknown rule or value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean setByText(MinecraftServer server, String id, String text) {
        GameRule rule = GameRule.byId(id);
        if (rule == null) return false;
        Object value;
        if (rule.defaultValue() instanceof Integer) {
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (text.equals("true") || text.equals("false")) {
            value = Boolean.parseBoolean(text);
        } else {
            return false;
        }
        server.getGameRules().set(rule, value, server);
        return true;
    }

    /** A copy of these rules, for a world with the given feature flags on. */
    public GameRules copy(java.util.Set<net.minecraft.resources.Identifier> enabledFeatures) {
        GameRules copy = new GameRules();
        copy.values.putAll(values);
        return copy;
    }

    /** Copies every value set in the other rules. */
    public void setAll(GameRules other, MinecraftServer server) {
        // The server is ignored, so no change callbacks run, unlike the game's rules.
        values.putAll(other.values);
    }
}
