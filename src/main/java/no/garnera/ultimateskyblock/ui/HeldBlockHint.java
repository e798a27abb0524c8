package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.mechanic.AlchemyNotes;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Holding a build block throws its ghost over the empty cells it is missing in nearby lava
 * enclosures. Checked every {@link #EVERY} ticks for each online player.
 */
public final class HeldBlockHint {
    /** Enclosure search radius around the player. */
    public static final int RADIUS = 12;
    /** Re-check cadence. */
    static final int EVERY = 10;
    static final String LABEL = "ghost.held";

    private record Seen(Block held, long until) {}

    /** Rate-limit so holding still doesn't rebuild on every check. */
    private static final Map<UUID, Seen> SEEN = new HashMap<>();

    private HeldBlockHint() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on every tenth server tick only; players are checked together on the same tick.
            if (server.getTickCount() % EVERY != 0) return;
            // Skips the scan when nobody is online or the world is not a skyblock world.
            if (server.getPlayerList().getPlayers().isEmpty() || !SkyblockState.isSkyblock(server)) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) check(player);
        });
        // Cooldowns are keyed by game time of one server, so they are dropped when it stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SEEN.clear());
    }

    /** The block held, if the item is a block; null otherwise. */
    static Block heldBlock(ItemStack stack) {
        return stack.getItem() instanceof BlockItem item ? item.getBlock() : null;
    }

    /** A block that goes into an enclosure build. */
    public static boolean belongsInABuild(Block block) {
        return block == Blocks.CALCITE || block == Blocks.SMOOTH_BASALT;
    }

    /** Show the held block's ghost if a nearby enclosure is short of it. */
    public static boolean check(ServerPlayer player) {
        Block held = heldBlock(player.getMainHandItem());
        if (held == null || !belongsInABuild(held)) {
            // Not holding a build block: forget the cooldown so the next pick-up shows at once.
            SEEN.remove(player.getUUID());
            return false;
        }
        long now = player.level().getGameTime();
        Seen last = SEEN.get(player.getUUID());
        // Same block still on cooldown: nothing is scanned. Switching to the other build block
        // bypasses the cooldown at once.
        if (last != null && last.held() == held && now < last.until()) return false;
        List<GhostPreview.Cell> cells;
        try (Perf.Timer timer = Perf.time(LABEL)) {
            cells = missingCells(player.level(), player.blockPosition(), held);
        }
        if (cells.isEmpty()) {
            // A fruitless scan waits a sixth of the preview time before trying again, e.g. 60
            // ticks for a 360-tick preview, so a player keeps seeing ghosts soon after a gap
            // opens.
            SEEN.put(player.getUUID(), new Seen(held, now + SkyblockConfig.get().ghostPreviewTicks / 6));
            return false;
        }
        GhostPreview.show(List.of(player), cells, 0);
        // After a shown preview the cooldown equals its lifetime, so the ghost is not resent while
        // still visible.
        SEEN.put(player.getUUID(), new Seen(held, now + SkyblockConfig.get().ghostPreviewTicks));
        return true;
    }

    /**
     * The empty cells of every lava enclosure within {@link #RADIUS} of the player that the held
     * block would fill. Capped at the ghost preview cell limit.
     */
    public static List<GhostPreview.Cell> missingCells(ServerLevel level, BlockPos near, Block held) {
        List<GhostPreview.Cell> cells = new ArrayList<>();
        int max = SkyblockConfig.get().ghostPreviewMaxCells;
        // Scans a 25x25x25 cube, 15,625 positions, centred on the player; the timer above records
        // its cost.
        for (BlockPos pos : BlockPos.betweenClosed(near.offset(-RADIUS, -RADIUS, -RADIUS),
                near.offset(RADIUS, RADIUS, RADIUS))) {
            // Unloaded chunks are skipped so the scan never forces a chunk to load.
            if (!level.hasChunkAt(pos)) continue;
            FluidState fluid = level.getFluidState(pos);
            // Only lava source blocks anchor an enclosure; flowing lava is ignored.
            if (!fluid.is(FluidTags.LAVA) || !fluid.isSource()) continue;
            AlchemyNotes.enclosure(pos.immutable()).forEach((cell, block) -> {
                // Only cells wanting the held block, in loaded chunks and not already holding it,
                // become ghosts; overlapping enclosures can add the same cell twice.
                if (block == held && level.hasChunkAt(cell)
                        && !level.getBlockState(cell).is(block) && cells.size() < max) {
                    cells.add(new GhostPreview.Cell(cell, block));
                }
            });
            // Stops the scan once the cap is reached, since later cells would be cut anyway.
            if (cells.size() >= max) break;
        }
        return cells;
    }
}
