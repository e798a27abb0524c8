// Stand-in for Minecraft's loot context parameter set: the parameters a kind of loot roll needs and may have.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public record LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> allowed) {
    public boolean isAllowed(LootContextParam<?> param) {
        return allowed.contains(param) || required.contains(param);
    }
}
