/*
 * Builds the single look-at line for a buoy, or none when the target has no block position, perks
 * are off, or the block is not a buoy. It gathers three facts: whether a container sits beside the
 * buoy, whether the buoy is marked full, and whether the player's own bobber hangs from it.
 * `BuoyRules.lookKey` turns these into a message key, where full outranks missing container, and
 * fishing shows only when neither applies.
 */
package no.garnera.ultimateskyblock.fishing;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/** Look-at line for a buoy: its container is full, it has no container, or the player's line hangs from it. */
public final class BuoyLook implements LookAt.Provider {

    private static final String KEY = "angling.ultimateskyblock.buoy.full";

    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        if (target.pos() == null || !SkyblockConfig.get().perksEnabled
                || !level.getBlockState(target.pos()).is(ModBlocks.BUOY)) return List.of();

        Block container = Buoys.containerBlock(level, target.pos());
        boolean chested = container != null;
        // Reading this can clear a full mark in the shared set when the container has room again
        // or is gone.
        boolean full = Buoys.full(level, target.pos());
        // A bobber counts as hanging when it is below one of the player's buoys in a column
        // directly beside it.
        Buoys.Stand hanging = player.fishing == null ? null
                : Buoys.hanging(level, player.getUUID(), player.fishing.blockPosition());
        // The bobber may hang from a different buoy of this player, so only a matching position
        // counts as fishing here.
        boolean fishing = hanging != null && hanging.pos().equals(target.pos());

        String state = BuoyRules.lookKey(full, chested, fishing);
        // Null means a chested, not-full buoy that the player is not fishing from, so no line is
        // shown.
        if (state == null) return List.of();

        // The full message names the container, or a generic one when none is found.
        Component where = container == null
                ? Component.translatable("angling.ultimateskyblock.buoy.full.container")
                : container.getName();
        // Only the full message takes the container name as an argument.
        Component value = full ? Component.translatable(state, where) : Component.translatable(state);

        // The line's state text uses the same key with `.state` appended.
        return List.of(new LookLine(new ItemStack(ModBlocks.BUOY.asItem()), value, Component.translatable(state + ".state")));
    }
}
