// Stand-in for Minecraft's loot context parameter key: names one value a loot roll may be given.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;

public record LootContextParam<T>(Identifier name) {
    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
