package no.garnera.ultimateskyblock.boss.encounter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.callback.IsletProximity;
import no.garnera.ultimateskyblock.callback.IsletRef;
import no.garnera.ultimateskyblock.team.TeamState;

import org.jspecify.annotations.Nullable;

/**
 * Helpers the boss encounters share: whether a boss is {@link #alive alive}, telling a blocked boss's
 * wait once, finding an islet near the crew ({@link #isletNear}) and a place for a mob to stand.
 */
final class EncounterKit {
    private EncounterKit() {}

    /** The last holder each waiting boss was told about, so each is told once, not every tick. */
    private static final java.util.Map<String, String> WAITED = new java.util.HashMap<>();

    static void register() {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> WAITED.clear());
    }

    /**
     * True for a living boss tracked in memory, or a recent risen record, so a boss in unloaded
     * chunks still blocks a second one.
     */
    static boolean alive(MinecraftServer server, String bossId) {
        for (Mob risen : BossRise.live()) {
            if (risen.isAlive() && !risen.isRemoved()
                    && Bosses.of(risen).filter(bossId::equals).isPresent()) {
                return true;
            }
        }
        BossState state = BossState.get(server);
        BossState.Risen recorded = state.risen(bossId).orElse(null);
        if (recorded == null) return false;
        // No living boss and the record is old: clear it rather than block the boss forever.
        if (server.overworld().getGameTime() - recorded.since() > STALE_TICKS) {
            state.clearRisen(bossId, recorded.boss());
            return false;
        }
        return true;
    }

    /** Game ticks after which a risen record with no living boss counts as stale. */
    static final long STALE_TICKS = 72_000L;

    /**
     * Tells that a named holder blocks a boss's rise, once per (boss, holder), so a new blocker is
     * told again. {@link #notWaiting} resets it.
     */
    static void waited(MinecraftServer server, String bossId, String holder) {
        // put returns the previous holder; reporting happens only when it differs, so the same
        // holder is reported once until notWaiting.
        if (!holder.equals(WAITED.put(bossId, holder))) {
            no.garnera.ultimateskyblock.bestiary.Threat.waited(server, bossId, holder);
        }
    }

    /** A rise landed: the next deferral is news again. */
    static void notWaiting(String bossId) {
        WAITED.remove(bossId);
    }

    /**
     * The nearest islet of {@code kind} to a crew player in {@code level} whose box lies within
     * {@code range} blocks horizontally of that player and whose top is loaded; null when none.
     */
    static @Nullable IsletRef isletNear(MinecraftServer server, ServerLevel level, String kind, int range) {
        for (ServerPlayer player : crew(server, level)) {
            IsletRef ref = IsletProximity.nearest(level, player.blockPosition(), kind).orElse(null);
            if (ref != null && level.isLoaded(top(ref))) {
                BoundingBox b = ref.box();
                // Distance from the player to the nearest edge of the box, zero inside it; a
                // player 3 blocks west and 4 north of the corner is 5 away.
                double dx = Math.max(Math.max(b.minX() - player.getX(), player.getX() - b.maxX()), 0);
                double dz = Math.max(Math.max(b.minZ() - player.getZ(), player.getZ() - b.maxZ()), 0);
                // Squared compare avoids a square root; the cast to double keeps range*range from
                // overflowing int.
                if (dx * dx + dz * dz <= (double) range * range) return ref;
            }
        }
        return null;
    }

    /** The centre of an islet box's top layer. */
    static BlockPos top(no.garnera.ultimateskyblock.callback.IsletRef ref) {
        BoundingBox b = ref.box();
        return new BlockPos(b.getCenter().getX(), b.maxY(), b.getCenter().getZ());
    }

    /**
     * Where a mob may stand in the box: searching rings outward from the centre column (up to 8), each
     * column from the top down, the first sturdy floor whose space above is dry and clear for the mob.
     * Null when no such floor exists.
     */
    static @Nullable BlockPos standing(ServerLevel level, Mob busy, BoundingBox box) {
        BlockPos c = new BlockPos(box.getCenter().getX(), box.maxY(), box.getCenter().getZ());
        // Search radius stays inside the box and at most 8; a 10-wide box gives 4, and a box 2
        // wide or less gives 0, just the centre column.
        int reach = Math.max(0, Math.min(8, Math.min(box.getXSpan(), box.getZSpan()) / 2 - 1));
        var dims = busy.getDimensions(busy.getPose());
        for (int r = 0; r <= reach; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only the square ring at distance r is tried, so each column is visited once
                    // across all rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int y = box.maxY(); y >= box.minY(); y--) {
                        BlockPos floor = new BlockPos(c.getX() + dx, y, c.getZ() + dz);
                        BlockPos crown = floor.above();
                        if (level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                                && level.getFluidState(crown).isEmpty()
                                && level.noCollision(busy, dims.makeBoundingBox(
                                crown.getX() + 0.5, crown.getY(), crown.getZ() + 0.5))) {
                            // Returns the block above the floor, where the mob's feet go.
                            return crown;
                        }
                    }
                }
        return null;
    }


    /**
     * The players in {@code level} a boss may answer to: real, alive, not spectating and not ghosts.
     */
    static java.util.List<ServerPlayer> crew(MinecraftServer server, ServerLevel level) {
        TeamState team = TeamState.get(server);
        java.util.List<ServerPlayer> out = new java.util.ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!(player instanceof net.fabricmc.fabric.api.entity.FakePlayer)
                    && !player.isSpectator() && player.isAlive()
                    && !team.isGhost(player.getUUID())) {
                out.add(player);
            }
        }
        return out;
    }
}
