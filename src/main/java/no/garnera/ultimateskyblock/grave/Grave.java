/*
 * On a skyblock death, moves the player's droppable items and part of their XP into a grave block.
 * capture() copies the pack and picks a dimension and site through GraveSite. It then places and
 * fills a GraveBlockEntity, adds it to GraveIndex, and only then empties the player's inventory.
 * If any of those three steps throws, the finished ones are undone in reverse order and false is
 * returned, so the items stay with the player for vanilla drops. Two static tables keyed by player
 * UUID carry the result to later calls. XP_TAKEN is read once by takesXp() and COMPASS once by
 * pointCompass(); clear() empties both.
 */
package no.garnera.ultimateskyblock.grave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Timeline;
import no.garnera.ultimateskyblock.world.SkyblockState;

public final class Grave {
    /**
     * Signal emitted at the site once a grave has been made.
     */
    private static final Signals.Cue MADE = Signals.cue("grave.keepsake");

    /**
     * Players whose XP went into the grave at their latest capture. takesXp() removes the entry,
     * so each answer is given only once.
     */
    private static final Set<UUID> XP_TAKEN = new HashSet<>();
    /**
     * Grave position waiting for pointCompass(). A newer capture for the same player overwrites
     * it.
     */
    private static final Map<UUID, GlobalPos> COMPASS = new HashMap<>();

    // Test hook: names a capture() step at which to throw.
    public static volatile String failAt;

    private Grave() {
    }

    /**
     * Throws only when step equals failAt. While failAt is null, equals is false, so nothing
     * throws.
     */
    private static void hit(String step) {
        if (step.equals(failAt)) {
            throw new IllegalStateException("test failure at " + step);
        }
    }

    /**
     * Returns true only when the grave stands and the player's pack has been cleared.
     */
    public static boolean capture(ServerPlayer player) {
        // Cleared first, so an entry left from an earlier death cannot outlive a false return.
        XP_TAKEN.remove(player.getUUID());
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        // With graves off, a world that is not skyblock, or keepInventory on, the death is left to
        // vanilla.
        if (!cfg.gravesEnabled || !SkyblockState.isSkyblock(server)
                || level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
            return false;
        }
        List<ItemStack> pack = snapshotPack(player);
        // Seven XP per level, capped at 100. Example: level 10 gives 70, while level 20 would give
        // 140 and so gives 100.
        int xp = Math.min(7 * player.experienceLevel, 100);
        // Nothing to keep. clearPack still runs and also empties the slots snapshotPack left out,
        // then false is returned.
        if (pack.isEmpty() && xp == 0) {
            clearPack(player);
            return false;
        }
        BlockPos island = SkyblockState.get(server).island();
        ServerLevel home = server.overworld();
        // Firm ground is used only if it was recorded in the dimension of the death.
        GraveTracker.Firm firm = GraveTracker.firm(player.getUUID());
        BlockPos firmPos = firm != null && firm.dimension().equals(level.dimension()) ? firm.pos() : null;
        // Stay in the death's dimension when it has firm ground or a free site
        // near the death; otherwise the grave goes to the overworld.
        ServerLevel placeIn = firmPos != null || GraveSite.find(player.blockPosition(), lookup(level)) != null
                ? level : home;
        // The fallback anchor is the island, or the death position when the state has no island.
        // Sites are tested against placeIn's blocks.
        BlockPos site = GraveSite.choose(player.blockPosition(), firmPos,
                island == null ? player.blockPosition() : island, lookup(placeIn));
        if (site == null) {
            // No site anywhere: the pack is left to drop as vanilla.
            UltimateSkyblock.LOGGER.warn("No free ground for {}'s grave within 3 blocks of the death, "
                    + "the last firm ground or the island: the pack drops as vanilla",
                    player.getName().getString());
            return false;
        }
        // Each step that succeeded is undone if a later one throws.
        boolean placed = false;
        boolean filled = false;
        boolean indexed = false;
        try {
            // The block is placed first, because the block entity that fill() needs only exists
            // once the block is there.
            placeIn.setBlock(site, ModBlocks.GRAVE.defaultBlockState(), Block.UPDATE_ALL);
            placed = true;
            hit("placed");
            if (!(placeIn.getBlockEntity(site) instanceof GraveBlockEntity grave)) {
                throw new IllegalStateException("the grave at " + site + " has no block entity");
            }
            // fill() throws when the pack has more than 54 stacks. The catch below treats that
            // like any other failed step.
            grave.fill(pack, player.getName().getString(), xp, placeIn.getGameTime());
            filled = true;
            hit("filled");
            GraveIndex.get(server).add(placeIn, site, player.getUUID());
            indexed = true;
            hit("indexed");
        } catch (RuntimeException failure) {
            UltimateSkyblock.LOGGER.error("The grave for {} could not be made: the pack drops as vanilla",
                    player.getName().getString(), failure);
            // Undone in the reverse order of doing: the index entry, then the contents, then the
            // block.
            if (indexed) {
                try {
                    GraveIndex.get(server).remove(placeIn, site);
                } catch (RuntimeException undo) {
                    UltimateSkyblock.LOGGER.error("Rollback: the grave at {} could not leave the index", site, undo);
                }
            }
            // Empty the grave so removing it drops nothing; the player still
            // holds the pack.
            try {
                // Emptied before the block is set to air. Otherwise removing it would drop the
                // items while the player still holds them, doubling them.
                if (filled && placeIn.getBlockEntity(site) instanceof GraveBlockEntity grave) {
                    grave.abandon();
                }
            } catch (RuntimeException undo) {
                UltimateSkyblock.LOGGER.error("Rollback: the grave at {} could not be emptied", site, undo);
            }
            if (placed) {
                try {
                    placeIn.setBlock(site, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                } catch (RuntimeException undo) {
                    UltimateSkyblock.LOGGER.error("Rollback: the grave block at {} could not be removed", site, undo);
                }
            }
            return false;
        }
        // The inventory is cleared only after the place, fill and index steps all succeeded.
        clearPack(player);
        try {
            // These steps are in their own try, so a failure here leaves the finished grave and
            // the cleared pack as they are.
            COMPASS.put(player.getUUID(), GlobalPos.of(placeIn.dimension(), site));
            XP_TAKEN.add(player.getUUID());
            Signals.emit(placeIn, site, Signals.Tier.NOTABLE, MADE);
            // The note's detail is the dimension path, a colon and the stack count, for example
            // "overworld:12".
            Timeline.note(server, "graves_made",
                    placeIn.dimension().identifier().getPath() + ":" + pack.size(), player);
        } catch (RuntimeException failure) {
            // The pack is already in the grave: only the cue failed.
            UltimateSkyblock.LOGGER.error("The grave for {} stands, but its cue failed",
                    player.getName().getString(), failure);
        }
        return true;
    }

    // Points the player's last death location at the grave made for this death, if any.
    public static void pointCompass(ServerPlayer player) {
        // remove() makes the redirect happen once per capture.
        GlobalPos grave = COMPASS.remove(player.getUUID());
        if (grave != null) {
            player.setLastDeathLocation(Optional.of(grave));
        }
    }

    static void clear() {
        XP_TAKEN.clear();
        COMPASS.clear();
    }

    /**
     * Returns whether the latest capture stored this player's XP, and forgets it at the same time.
     */
    public static boolean takesXp(ServerPlayer player) {
        return XP_TAKEN.remove(player.getUUID());
    }

    /**
     * Copies the main inventory, then every equipment slot except the main hand.
     */
    private static List<ItemStack> snapshotPack(ServerPlayer player) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            // Copies, since the slots are cleared afterwards; items enchanted
            // not to drop are left out.
            if (!stack.isEmpty() && !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) {
                out.add(stack.copy());
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // The main hand is skipped because its item already sits in the selected hotbar slot
            // of the main inventory.
            if (slot != EquipmentSlot.MAINHAND) {
                ItemStack stack = player.getItemBySlot(slot);
                if (!stack.isEmpty() && !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) {
                    out.add(stack.copy());
                }
            }
        }
        return out;
    }

    /**
     * Empties every main slot and every equipment slot, including items snapshotPack left out.
     */
    private static void clearPack(ServerPlayer player) {
        List<ItemStack> main = player.getInventory().getNonEquipmentItems();
        for (int slot = 0; slot < main.size(); slot++) {
            main.set(slot, ItemStack.EMPTY);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
    }

    /**
     * Adapts a level to GraveSite's two queries. It is built per call, so it always reads the
     * level it was given.
     */
    private static GraveSite.Lookup lookup(ServerLevel level) {
        return new GraveSite.Lookup() {
            @Override
            public boolean sturdy(BlockPos pos) {
                BlockState state = level.getBlockState(pos);
                // Sturdy means the block's top face can hold something up.
                return state.isFaceSturdy(level, pos, Direction.UP);
            }

            @Override
            public boolean free(BlockPos pos) {
                // Free means air and inside the build height.
                return level.getBlockState(pos).isAir() && !level.isOutsideBuildHeight(pos);
            }
        };
    }
}
