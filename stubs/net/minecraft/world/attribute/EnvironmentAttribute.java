// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute: a named environment value with a default.
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<Value> {
    private final String name;
    private final Value defaultValue;

    public EnvironmentAttribute(String name, Value defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public Value defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
