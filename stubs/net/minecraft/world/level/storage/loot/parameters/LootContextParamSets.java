// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: what each kind of
// loot roll needs (required) and may be given (allowed).
package net.minecraft.world.level.storage.loot.parameters;

import static net.minecraft.world.level.storage.loot.parameters.LootContextParams.*;

import java.util.Set;

public final class LootContextParamSets {
    public static final LootContextParamSet EMPTY = new LootContextParamSet(Set.of(), Set.of());
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(ORIGIN), Set.of(THIS_ENTITY, ATTACKING_ENTITY));
    public static final LootContextParamSet COMMAND = new LootContextParamSet(Set.of(ORIGIN), Set.of(THIS_ENTITY));
    public static final LootContextParamSet ARCHAEOLOGY = new LootContextParamSet(Set.of(ORIGIN, THIS_ENTITY, TOOL), Set.of());
    public static final LootContextParamSet FISHING = new LootContextParamSet(Set.of(ORIGIN, TOOL), Set.of(THIS_ENTITY, ATTACKING_ENTITY, BLOCK_STATE));
    public static final LootContextParamSet ENTITY = new LootContextParamSet(Set.of(THIS_ENTITY, ORIGIN, DAMAGE_SOURCE),
            Set.of(ATTACKING_ENTITY, DIRECT_ATTACKING_ENTITY, LAST_DAMAGE_PLAYER));
    public static final LootContextParamSet ADVANCEMENT_REWARD = new LootContextParamSet(Set.of(THIS_ENTITY, ORIGIN), Set.of());
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(BLOCK_STATE, ORIGIN, TOOL),
            Set.of(THIS_ENTITY, BLOCK_ENTITY, EXPLOSION_RADIUS));
    public static final LootContextParamSet VILLAGER_TRADE = new LootContextParamSet(Set.of(ORIGIN, THIS_ENTITY),
            Set.of(ADDITIONAL_COST_COMPONENT_ALLOWED));

    private LootContextParamSets() {}
}
