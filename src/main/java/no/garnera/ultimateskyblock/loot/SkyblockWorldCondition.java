/*
 * A loot condition with no fields that passes only when the loot context's server is in skyblock
 * state, as SkyblockState.isSkyblock reports it.
 */
package no.garnera.ultimateskyblock.loot;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import no.garnera.ultimateskyblock.world.SkyblockState;

/** True on the skyblock world. Registered as ultimateskyblock:skyblock_world. */
public record SkyblockWorldCondition() implements LootItemCondition {
    public static final SkyblockWorldCondition INSTANCE = new SkyblockWorldCondition();

    /**
     * With no fields to read, the unit codec decodes every use to the shared INSTANCE.
     */
    public static final MapCodec<SkyblockWorldCondition> MAP_CODEC = MapCodec.unit(INSTANCE);

    public static void register() {
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "skyblock_world"), MAP_CODEC);
    }

    @Override
    public MapCodec<SkyblockWorldCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(final LootContext context) {
        return SkyblockState.isSkyblock(context.getLevel().getServer());
    }
}
