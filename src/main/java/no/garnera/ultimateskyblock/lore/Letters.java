package no.garnera.ultimateskyblock.lore;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.minecraft.world.level.storage.loot.providers.number.ints.ConstantValue;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.loot.SkyblockWorldCondition;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** Story-letter helpers: identity, NBT and grace. */
public final class Letters {

    /** The loot table of the extra page added to nether fortress chests. */
    private static final ResourceKey<LootTable> FORTRESS_PAGE = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "chests/letter/log_warden"));

    private Letters() {}

    /** The whole feature needs the mod on and the opt-in on. */
    public static boolean on() {
        SkyblockConfig config = SkyblockConfig.get();
        // Both flags must be set; turning off either one stops scanning and grace posting.
        return config.loreEnabled && config.storyLetters;
    }

    /** The letter id on a stack, or null when it is not one of ours. */
    public static @Nullable String id(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null;
        // Reads the "letter" string under the "ultimateskyblock" compound; a missing compound or
        // key gives null.
        String id = custom.copyTag().getCompound("ultimateskyblock")
                .flatMap(t -> t.getString("letter")).orElse(null);
        // Ids that Chronicle does not know are treated as "not ours", so stale or forged tags are
        // ignored.
        return id != null && Chronicle.known(id) ? id : null;
    }

    /** The second letter a double-bound item reads, or null when it is only one page. */
    public static @Nullable String also(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null;
        // Same layout as id(), but reads the "also" key for the second page.
        String id = custom.copyTag().getCompound("ultimateskyblock")
                .flatMap(t -> t.getString("also")).orElse(null);
        return id != null && Chronicle.known(id) ? id : null;
    }

    /** Novice grace: posts the letters that are due at this tier and not yet found or graced. */
    public static void grace(MinecraftServer server, int tier) {
        if (!on() || !SkyblockState.isSkyblock(server)) return;
        LoreState state = LoreState.get(server);
        // Posts in LogGrace order, skipping letters already found or graced.
        for (String id : LogGrace.due(tier, SkyblockConfig.get().logFoundGraceTiers,
                state.found(), state.data().grace())) {
            Chronicle.postGrace(server, id);
            // Each post is recorded as graced straight away, so a later call for the same tier
            // posts nothing twice.
            state.update(b -> b.grace(id));
            Telemetry.note(server, "letter_grace", id, null);
        }
    }

    /** Register the fortress-chest page. */
    public static void register() {
        LootTableEvents.MODIFY.register((key, builder, source, registries) -> {
            // Only the nether fortress chest table gets the extra pool; every other table is left
            // as is.
            if (key.equals(BuiltInLootTables.NETHER_BRIDGE)) {
                // One roll, and only when SkyblockWorldCondition holds, so normal worlds keep
                // vanilla fortress loot.
                builder.withPool(LootPool.lootPool()
                        .setRolls(Holder.direct(new ConstantValue(1)))
                        .when(Holder.direct(SkyblockWorldCondition.INSTANCE))
                        .add(NestedLootTable.lootTableReference(
                                registries.lookupOrThrow(Registries.LOOT_TABLE).getOrThrow(FORTRESS_PAGE))));
            }
        });
    }
}
