package no.garnera.ultimateskyblock.skill.perks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.world.Catalyst;

/**
 * Dug generator faces waiting to re-form ahead of the generator's own pace: the rank's quicker
 * pace (see {@link MiningPerks#bringForward}) or an Overdrive in range. When a face falls due and
 * is still open beside its lava, it forms its block at once; a block set into it first cancels the
 * wait.
 */
final class MiningDig {

    /** Per dimension, each waiting face and the game time it re-forms at. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> DUE = new HashMap<>();

    private MiningDig() {}

    /**
     * The map is static, so it outlives any one server unless cleared.
     */
    static void clear() {
        DUE.clear();
    }

    /** The face re-forms {@code ticks} from now, or sooner if it already waits for less. */
    static void due(ServerLevel level, BlockPos face, int ticks) {
        // At least one tick ahead. At game time 100, ticks 0 gives 101, so the face forms on a
        // later tick's pass, never during this call.
        long at = level.getGameTime() + Math.max(1, ticks);
        // Immutable, since the key outlives the caller's position.
        DUE.computeIfAbsent(level.dimension(), d -> new HashMap<>()).merge(face.immutable(), at, Math::min);
    }

    /** A block went down: a face it fills no longer waits to re-form. */
    static void placed(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Long> due = DUE.get(level.dimension());
        // A dimension with nothing waiting has no map, so there is nothing to cancel.
        if (due != null) due.remove(pos);
    }

    /** Forms every face that has fallen due. */
    static void tick(MinecraftServer server) {
        // Skips the walk entirely on the usual tick with nothing waiting.
        if (DUE.isEmpty()) return;
        for (var entry : DUE.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            // A dimension the server no longer has counts everything as due, so its faces are
            // dropped without forming.
            long now = level == null ? Long.MAX_VALUE : level.getGameTime();
            // A face is spent once due, formed or not, so it never fires late.
            for (var it = entry.getValue().entrySet().iterator(); it.hasNext(); ) {
                var face = it.next();
                // Due once the stored time is at or before now.
                if (face.getValue() > now) continue;
                it.remove();
                if (level != null) form(level, face.getKey());
            }
        }
        // Emptied dimensions are dropped so that the isEmpty check can skip whole ticks.
        DUE.values().removeIf(Map::isEmpty);
    }

    /** Sets the face's generator block, if the face is loaded, still open and still beside lava. */
    private static void form(ServerLevel level, BlockPos face) {
        // Open means air or fluid, as the generator itself would fill it; anything solid set there
        // since stays.
        if (!level.isLoaded(face)
                || !level.getBlockState(face).isAir() && level.getFluidState(face).isEmpty()
                || !Catalyst.isGeneratorFace(level, face)) return;
        // Overdrive.form picks which block the face becomes.
        level.setBlockAndUpdate(face, Overdrive.form(level, face));
        // The fizz lava makes when it forms a block.
        level.levelEvent(1501, face, 0);
    }
}
