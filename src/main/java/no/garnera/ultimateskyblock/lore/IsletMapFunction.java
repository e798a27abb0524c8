package no.garnera.ultimateskyblock.lore;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

// Loot function that swaps the rolled item for an islet map around the loot origin (or the
// respawn point when there is none), keeping the original item if no map could be made.
public record IsletMapFunction() implements LootItemFunction {
    public static final MapCodec<IsletMapFunction> MAP_CODEC = MapCodec.unit(new IsletMapFunction());

    public static void register() {
        Registry.register(BuiltInRegistries.LOOT_FUNCTION_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "islet_map"), MAP_CODEC);
    }

    public MapCodec<IsletMapFunction> codec() {
        return MAP_CODEC;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        Vec3 at = context.getOptional(LootContextParams.ORIGIN);
        // Without an origin in the loot context, the level's respawn point is used instead.
        BlockPos origin = at == null ? context.getLevel().getRespawnData().pos() : BlockPos.containing(at);
        ItemStack made = IsletMaps.make(context.getLevel(), origin, null, 1, "reward");
        // An empty result means no map was made, so the original roll is kept.
        return made.isEmpty() ? stack : made;
    }
}
