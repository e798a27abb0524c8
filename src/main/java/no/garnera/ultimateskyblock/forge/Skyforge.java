/*
 * Runs the skyforge's actions on the stack a player holds. A diamond, emerald or netherite block
 * is turned into its starforged block. Any damageable tool is marked with a persistent tempered
 * component. forge() checks in this order: the tool is not already tempered, there is lava beside
 * the forge, and the player can pay the cost. Only then does it take the cost, hand over the
 * result, and play the sound, signal and timeline note. The emerald price for tempering grows with
 * a team-wide counter stored in TeamState under TEMPERED_COUNT. forge() reads that counter before
 * paying and raises it afterwards.
 */
package no.garnera.ultimateskyblock.forge;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.item.v1.ItemComponentTooltipProviderRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Prediction;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

// The skyforge's two recipes, starforging and tempering; both need lava next
// to the forge.
public final class Skyforge {
    // Marks a tool as void-tempered.
    public static final DataComponentType<Unit> TEMPERED = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "void_tempered"),
            DataComponentType.<Unit>builder().persistent(Unit.CODEC)
                    .networkSynchronized(Unit.STREAM_CODEC).build());

    // The team's count of temperings; each one raises the emerald price.
    public static final String TEMPERED_COUNT = "ultimateskyblock:skyforge_tempered";

    private Skyforge() {
    }

    /**
     * Adds two hooks. One passes each newly loaded chunk to SkyforgeBlock. The other adds a dark
     * aqua tooltip line to any stack that carries TEMPERED.
     */
    public static void register() {
        // Forges in freshly loaded chunks are handed to SkyforgeBlock.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, required) -> SkyforgeBlock.chunkLoaded(chunk));
        // The Unit value is ignored, so having the component is enough to add the line.
        ItemComponentTooltipProviderRegistry.addLast(TEMPERED, unit ->
                (context, lines, flag, components) -> lines.accept(Component
                        .translatable("item.ultimateskyblock.void_tempered")
                        .withStyle(ChatFormatting.DARK_AQUA)));
    }

    // The vanilla block a starforged block is made from, or null.
    public static @Nullable Block base(Block block) {
        if (block == ModBlocks.STARFORGED_DIAMOND_BLOCK) return Blocks.DIAMOND_BLOCK;
        if (block == ModBlocks.STARFORGED_EMERALD_BLOCK) return Blocks.EMERALD_BLOCK;
        if (block == ModBlocks.STARFORGED_NETHERITE_BLOCK) return Blocks.NETHERITE_BLOCK;
        return null;
    }

    /**
     * Works the other way from base(), keyed by item instead of block. Only the three vanilla
     * blocks map to a result. Any other item gives null, which forge() takes to mean the tempering
     * path.
     */
    public static @Nullable Block starforged(Item item) {
        if (item == Items.DIAMOND_BLOCK) return ModBlocks.STARFORGED_DIAMOND_BLOCK;
        if (item == Items.EMERALD_BLOCK) return ModBlocks.STARFORGED_EMERALD_BLOCK;
        if (item == Items.NETHERITE_BLOCK) return ModBlocks.STARFORGED_NETHERITE_BLOCK;
        return null;
    }

    /**
     * Netherite has its own count in the config; diamond and emerald blocks share
     * skyforgeGemBlocks. Any other item also gets the gem count.
     */
    public static int blocksFor(Item item) {
        SkyblockConfig cfg = SkyblockConfig.get();
        return item == Items.NETHERITE_BLOCK ? cfg.skyforgeNetheriteBlocks : cfg.skyforgeGemBlocks;
    }

    /**
     * Every damageable item qualifies, tempered or not; forge() turns away the tempered ones on
     * its own.
     */
    public static boolean temperable(ItemStack stack) {
        return stack.isDamageableItem();
    }

    public static boolean tempered(ItemStack stack) {
        return stack.has(TEMPERED);
    }

    // Whether the forge accepts this stack: a block it can starforge or a
    // damageable tool.
    public static boolean takes(ItemStack stack) {
        return starforged(stack.getItem()) != null || temperable(stack);
    }

    /**
     * The price is the base plus one step per past tempering, capped. Example: base 8, step 4, cap
     * 32. After 3 temperings the price is 8 + 12 = 20. After 10 it would be 48, so the cap gives
     * 32. The counter is a long, so the sum is done in long and cast to int only after capping.
     */
    public static int temperEmeralds(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        long done = TeamState.get(server).counter(TEMPERED_COUNT);
        return (int) Math.min(cfg.temperEmeraldCap,
                cfg.temperEmeralds + cfg.temperEmeraldStep * done);
    }

    // Lava on any side of the block except above it.
    public static boolean hot(Level level, BlockPos pos) {
        // Checks down and the four horizontal sides, five neighbours in all. Any fluid state in
        // the lava tag counts.
        for (Direction direction : Direction.values()) {
            if (direction != Direction.UP
                    && level.getFluidState(pos.relative(direction)).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The held stack decides the recipe. For tempering it is also the stack that gets changed. A
     * failed check returns before anything is taken, so the player loses nothing when refused.
     */
    public static void forge(ServerPlayer player, ServerLevel level, BlockPos pos, ItemStack held) {
        Block starforged = starforged(held.getItem());
        // A starforgeable block is never refused here, even if it carries TEMPERED; only the
        // tempering path uses this check.
        if (starforged == null && tempered(held)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.skyforge.already")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (!hot(level, pos)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.skyforge.cold")
                    .withStyle(ChatFormatting.GRAY));
            // A cold forge plays the quench sound and returns without touching the inventory.
            level.playSound(null, pos, Sfx.FORGE_QUENCH, SoundSource.BLOCKS, 1.0f, 1.0f);
            return;
        }
        Inventory inventory = player.getInventory();
        if (starforged != null) {
            Item item = held.getItem();
            int blocks = blocksFor(item);
            // countItem counts the whole inventory, held stack included. Example: holding 5 blocks
            // with 4 more in another slot meets a requirement of 9.
            if (inventory.countItem(item) < blocks || inventory.countItem(Items.NETHER_STAR) < 1) {
                Overlay.send(player, Component.translatable(
                                "message.ultimateskyblock.skyforge.starforge_needs", blocks, held.getItemName())
                        .withStyle(ChatFormatting.GRAY));
                return;
            }
            // Costs are taken only after both counts passed, so take() finds enough here.
            take(inventory, item, blocks);
            take(inventory, Items.NETHER_STAR, 1);

            ItemStack made = new ItemStack(starforged);
            // When the inventory cannot take the product, it is dropped at the player instead.
            if (!inventory.add(made)) {
                player.drop(made, false, Prediction.SERVER_ONLY);
            }
            level.playSound(null, pos, Sfx.FORGE_CAST, SoundSource.BLOCKS, 0.6f, 1.0f);
            Signals.emit(level, pos, Signals.Tier.NOTABLE, Signals.cue("forge.cast"));
            Overlay.send(player, Component.translatable(
                    "message.ultimateskyblock.skyforge.starforged", starforged.getName()));
            Timeline.note(level.getServer(), "starforge", Timeline.id(starforged.asItem()), player);
            return;
        }
        // The price is read before the counter is raised, so the player pays the current price.
        int emeralds = temperEmeralds(level.getServer());
        int diamonds = SkyblockConfig.get().temperDiamonds;
        if (inventory.countItem(Items.EMERALD) < emeralds
                || inventory.countItem(Items.DIAMOND) < diamonds) {
            Overlay.send(player, Component.translatable(
                            "message.ultimateskyblock.skyforge.temper_needs", emeralds, diamonds)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        take(inventory, Items.EMERALD, emeralds);
        take(inventory, Items.DIAMOND, diamonds);
        // The component goes on the held stack itself, so the tool in hand becomes tempered and
        // keeps its other data.
        held.set(TEMPERED, Unit.INSTANCE);
        // Counted after paying, so the reply below shows the next tempering's price.
        TeamState.get(level.getServer()).add(TEMPERED_COUNT, 1);
        level.playSound(null, pos, Sfx.FORGE_DONE, SoundSource.BLOCKS, 1.0f, 1.0f);
        Signals.emit(level, pos, Signals.Tier.NOTABLE, Signals.cue("forge.hot"));
        Overlay.send(player, Component.translatable(
                "message.ultimateskyblock.skyforge.tempered", temperEmeralds(level.getServer())));
        Timeline.note(level.getServer(), "temper", Timeline.id(held.getItem()), player);
    }

    /**
     * Shrinks matching stacks slot by slot from slot 0 until count items are gone. If the
     * inventory holds fewer, it removes what it finds and stops without error, so callers check
     * counts first. setChanged runs once at the end, even when nothing matched.
     */
    static void take(Inventory inventory, Item item, int count) {
        int left = count;
        for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                int n = Math.min(left, stack.getCount());
                stack.shrink(n);
                left -= n;
            }
        }
        inventory.setChanged();
    }
}
