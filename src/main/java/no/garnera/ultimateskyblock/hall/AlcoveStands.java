package no.garnera.ultimateskyblock.hall;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.home.Rooms;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.VisitorsData;
import no.garnera.ultimateskyblock.trader.VisitorsState;

import org.jspecify.annotations.Nullable;

/**
 * Job-block stands in the hall's alcoves, and which persona lodges in each.
 */
public final class AlcoveStands {
    /** Alcove depth and height around a stand. */
    private static final int BACK = 2;
    private static final int HEIGHT = 3;

    private AlcoveStands() {
    }

    /** The block a trade is first set up with. */
    public static Block firstJob(Persona persona) {
        return switch (persona) {
            case TAMSIN -> Blocks.CARTOGRAPHY_TABLE;
            case NESS -> Blocks.BARREL;
            case MIRA -> Blocks.FLETCHING_TABLE;
            case PELL -> Blocks.SMITHING_TABLE;
        };
    }

    /**
     * The stand of the alcove containing {@code pos}, or null when it is in none or the hall is not placed.
     */
    public static @Nullable BlockPos standOf(ServerLevel level, BlockPos pos) {
        HallStateData data = HallState.peek(level.getServer()).data();
        if (!data.placed()) return null;

        // Unit steps along hall-local x and z, turned into world offsets, so rotated halls still
        // map back.
        BlockPos origin = HallLayout.world(data, 0, 0, 0);
        BlockPos ex = HallLayout.world(data, 1, 0, 0).subtract(origin);
        BlockPos ez = HallLayout.world(data, 0, 0, 1).subtract(origin);

        for (BlockPos stand : HallLayout.alcoveStands(data)) {
            BlockPos d = pos.subtract(stand);
            // u is the offset along hall x, w the height, d2 the offset along hall z.
            int u = d.getX() * ex.getX() + d.getZ() * ex.getZ();
            int w = d.getY();
            int d2 = d.getX() * ez.getX() + d.getZ() * ez.getZ();
            // The first stand whose box holds the point wins; with overlapping boxes, list order
            // decides.
            if (inAlcoveBox(u, w, d2)) return stand;
        }
        return null;
    }

    /**
     * Whether a point in hall-local offsets from a stand lies in that stand's alcove box.
     */
    public static boolean inAlcoveBox(int u, int w, int d) {
        // Example: the box spans three blocks back on each axis, from -2 to 0, and four high, from
        // 0 to 3.
        return u >= -BACK && u <= 0 && d >= -BACK && d <= 0 && w >= 0 && w <= HEIGHT;
    }

    /** Whether the block is part of any stall's alcove. */
    public static boolean inAlcove(ServerLevel level, BlockPos pos) {
        return standOf(level, pos) != null;
    }

    /** The persona claiming the stall whose alcove holds this bed, or null when it holds nobody's. */
    public static @Nullable Persona lodger(ServerLevel level, BlockPos bed) {
        BlockPos stand = standOf(level, bed);
        if (stand == null) return null;
        for (Map.Entry<String, VisitorsData.Home> entry : VisitorsState.peek(level.getServer()).data().homes().entrySet()) {
            Persona claimed = Persona.byId(entry.getKey());
            VisitorsData.Home home = entry.getValue();
            // Another persona's home counts only if it is claimed and its bed's alcove resolves to
            // the same stand.
            if (claimed != null && home.claimed() && stand.equals(standOf(level, Homes.pos(home.bed())))) return claimed;
        }
        return null;
    }

    /**
     * Puts the persona's first job block on the stand of the bed's alcove, if the stand is empty or holds another job block.
     */
    public static Optional<BlockPos> prepare(ServerLevel level, BlockPos bed, Persona persona) {
        BlockPos stand = standOf(level, bed);
        if (stand == null) return Optional.empty();

        BlockState there = level.getBlockState(stand);
        // Already holding one of the persona's own job blocks, so nothing is placed.
        if (there.is(Rooms.jobs(persona))) return Optional.empty();
        // Any other non-air, non-job block is left alone, so player builds are never replaced.
        if (!there.isAir() && !isAnyJobBlock(there)) return Optional.empty();

        level.setBlock(stand, firstJob(persona).defaultBlockState(), Block.UPDATE_ALL);
        return Optional.of(stand);
    }

    /** Marks the stand's current block as kept for the persona. */
    public static void settle(ServerLevel level, BlockPos stand, Persona persona) {
        Kept.keep(level, stand, level.getBlockState(stand), "alcove:" + persona.id());
    }

    /** Releases a stand and clears its job block. */
    public static void undo(ServerLevel level, BlockPos pos) {
        Kept.release(level, pos);
        // Only job blocks are cleared; anything else the player put there stays.
        if (isAnyJobBlock(level.getBlockState(pos))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static boolean isAnyJobBlock(BlockState state) {
        for (Persona persona : Persona.values()) {
            if (state.is(Rooms.jobs(persona))) return true;
        }
        return false;
    }
}
