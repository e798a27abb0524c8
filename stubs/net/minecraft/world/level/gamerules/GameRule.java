// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: a named game rule with a default value.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    private static final java.util.Map<String, GameRule<?>> BY_ID = new java.util.concurrent.ConcurrentHashMap<>();

    public GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
        BY_ID.putIfAbsent(id, this);
    }

    /** The rule with that id, for reading saved rules back. */
    static GameRule<?> byId(String id) {
        return BY_ID.get(id);
    }

    public String id() {
        return id;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return "GameRule{" + id + "}";
    }
}
