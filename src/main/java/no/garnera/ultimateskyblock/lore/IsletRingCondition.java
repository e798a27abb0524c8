/*
 * A loot condition that decodes a ring threshold from a min field and passes when the ring of the
 * loot's origin, as computed by IsletSites.ringAt, is at least that threshold. register makes it
 * available to loot data under its id.
 */
package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.callback.IsletSites;

/// Loot condition that holds when the loot's origin lies at ring {@code min} or beyond; loot without an origin counts as ring 1.
public record IsletRingCondition(int min) implements LootItemCondition {

    /**
     * Codec.intRange makes decoding fail for any min outside 1 to 9, so a loot table with min 0 or
     * 10 gives a decode error instead of a clamped value.
     */
    public static final MapCodec<IsletRingCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 9).fieldOf("min").forGetter(IsletRingCondition::min)
    ).apply(i, IsletRingCondition::new));

    public static void register() {
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "islet_ring"),
                MAP_CODEC);
    }

    @Override
    public MapCodec<IsletRingCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        return ring(context) >= min;
    }

    public static int ring(LootContext context) {
        Vec3 origin = context.getOptional(LootContextParams.ORIGIN);
        // Coordinates are floored rather than cast, so an origin at x -0.5 maps to block -1. With
        // no origin the ring is 1, so only a condition with min 1 passes; min 2 fails.
        return origin == null ? 1
                : IsletSites.ringAt(context.getLevel().getServer(),
                (int) Math.floor(origin.x), (int) Math.floor(origin.z));
    }
}
