package no.garnera.ultimateskyblock.callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.lore.LoreState;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Islets pay out in crates: an earth cast near an islet with a band may come
 * back with a void crate instead of its catch, named after the band and filled
 * at catch time from that band's loot table.
 */
public final class Crates {

    /** Item-stack marker that turns a plain barrel into a crate. */
    private static final String MARK = "crate";

    private Crates() {
    }

    /** True for an item that should unpack as a crate (void crate or marked barrel). */
    public static boolean isCrate(ItemStack stack) {
        return stack.is(ModItems.VOID_CRATE)
                || (stack.is(Items.BARREL) && stack.get(DataComponents.CUSTOM_DATA) != null
                && stack.get(DataComponents.CUSTOM_DATA).copyTag()
                        .getCompound("ultimateskyblock")
                        .flatMap(t -> t.getBoolean(MARK))
                        .orElse(false));
    }

    /**
     * Possibly replace a cast's catch with a band crate. On a hit the catch is
     * replaced by the single crate; otherwise it passes through untouched.
     */
    public static List<ItemStack> maybe(VoidFishing.Line line, VoidFishing.Category category, List<ItemStack> items) {
        // Only earth casts in a skyblock world with callbacks on can turn into crates; everything
        // else returns the same list.
        if (category != VoidFishing.Category.EARTH || !Features.flag("callbacks")
                || !SkyblockState.isSkyblock(line.level().getServer())) {
            return items;
        }
        var cfg = SkyblockConfig.get();
        // A one-slot holder so the guarded lambda can swap the result; if the guard swallows a
        // failure, the original catch is returned.
        var result = new ArrayList<List<ItemStack>>();
        result.add(items);
        Features.guard("callbacks", () -> {
            Optional<IsletRef> near = IsletProximity.near(line.level(), line.bobber(), cfg.crateRadius);
            if (near.isEmpty() || near.get().band().isEmpty()) {
                return;
            }
            var server = line.level().getServer();
            var state = LoreState.get(server);
            String id = line.angler().getUUID().toString();
            // Pity is counted per angler UUID; an unknown angler starts at 0.
            int since = state.data().crates().getOrDefault(id, 0);
            boolean crate = CrateRules.isCrate(line.level().getRandom().nextDouble(),
                    cfg.crateChance, since, cfg.cratePity);
            // The counter is written on every qualifying cast, hit or miss, so pity counts casts
            // near banded islets only.
            state.update(b -> b.crate(id, CrateRules.next(since, crate)));
            if (crate) {
                result.set(0, List.of(crate(line, near.get().band())));
                Telemetry.note(server, "crate", near.get().band(), line.angler());
                Telemetry.marker(server, "explore", line.angler());
                Cues.emit(line.level(), line.bobber(), "NOTABLE", "islet.crate");
            }
        });
        return result.get(0);
    }

    /**
     * The loot table path is crate/<band>, so each band in the table needs a matching loot table
     * and translation key.
     */
    private static ItemStack crate(VoidFishing.Line line, String band) {
        var table = ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "crate/" + band));
        var params = new LootParams.Builder(line.level())
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(line.bobber()))
                .create(LootContextParamSets.CHEST);
        var contents = new ArrayList<>(
                line.level().getServer().reloadableRegistries()
                        .getLootTable(table)
                        .getRandomItems(params));
        var item = new ItemStack(ModItems.VOID_CRATE);
        item.set(DataComponents.CUSTOM_NAME,
                Component.translatable("crate.ultimateskyblock." + band));
        item.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        return item;
    }
}
