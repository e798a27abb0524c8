/*
 * speeds up furnaces claimed by a player with honed smelting touch while that player stays near
 * them. once a second, tick rebuilds the shared FURNACES map from each living, non-fake, honed
 * player's claimed furnaces found by furnaces(). on every tick it then runs extra furnace ticks
 * for each listed position that is still loaded, in range and a furnace. placed writes the claim,
 * boosting reads the map, and clear empties it.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.perks.farming.Hearth;

/**
 * bellows: furnaces claimed by a player with honed Smelting Touch get
 * extra ticks while that player stays within range of them.
 *
 * furnaces are claimed through Hearth.PLACER and the list of owned
 * furnaces near each player is rebuilt once a second.
 */
public final class Bellows {

    private Bellows() {}

    /**
     * player UUID to the positions found at the last rebuild; players with no nearby claimed
     * furnace get no entry.
     */
    private static final Map<UUID, List<BlockPos>> FURNACES = new HashMap<>();
    /** upkeep of the furnace list, and the particle interval: one second. */
    private static final int LOOK_TICKS = 20;

    static void clear() {
        FURNACES.clear();
    }

    /** placement claim for blast furnaces. */
    static void placed(ServerLevel world, BlockPos pos, ServerPlayer player) {
        // other blocks get no attachment here, while furnaces() accepts any furnace block entity
        // carrying the player's UUID under Hearth.PLACER.
        if (!world.getBlockState(pos).is(Blocks.BLAST_FURNACE)) return;
        BlockEntity entity = world.getBlockEntity(pos);
        if (entity != null) {
            entity.setAttached(Hearth.PLACER, player.getUUID());
            // marks the block entity changed so the new attachment is saved with its chunk.
            entity.setChanged();
        }
    }

    static void tick(MinecraftServer server) {
        // true on one server tick in twenty, e.g. tick counts 0, 20 and 40.
        boolean look = server.getTickCount() % LOOK_TICKS == 0;
        if (look) {
            // rebuilt from scratch, so players who left, lost the honed perk or moved away drop
            // out.
            FURNACES.clear();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player instanceof FakePlayer || !player.isAlive()) continue;
                if (!Honed.has(player, Perk.SMELTING_TOUCH)) continue;
                List<BlockPos> near = furnaces(player);
                if (!near.isEmpty()) FURNACES.put(player.getUUID(), near);
            }
        }
        if (FURNACES.isEmpty()) return;
        SkyblockConfig cfg = SkyblockConfig.get();
        double range = cfg.bellowsRange;
        for (var entry : FURNACES.entrySet()) {
            // the list can be up to a second old, so its player may have left; getPlayer then
            // gives null.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) continue;
            ServerLevel world = player.level();
            for (BlockPos pos : entry.getValue()) {
                if (!world.isLoaded(pos)) continue;
                // rechecked each tick against where the player is now, comparing squares: range 8
                // allows a squared distance up to 64.
                if (pos.distToCenterSqr(player.position()) > range * range) continue;
                // the block may have been broken or replaced since the rebuild.
                if (!(world.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity furnace)) continue;
                // runs bellowsSpeed - 1 times on top of the furnace's own tick, so a speed of 3
                // makes two extra calls per game tick, and 1 or less makes none.
                for (int extra = 1; extra < cfg.bellowsSpeed; extra++) {
                    // the state is read fresh for each call because a tick can change it.
                    AbstractFurnaceBlockEntity.serverTick(world, pos, world.getBlockState(pos), furnace);
                }
                // read after the extra ticks, so the smoke, sent once a second, follows whether
                // the furnace is lit now.
                BlockState state = world.getBlockState(pos);
                if (look && state.hasProperty(AbstractFurnaceBlock.LIT)
                        && state.getValue(AbstractFurnaceBlock.LIT)) {
                    world.sendParticles(ParticleTypes.SMOKE,
                            pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5, 2, 0.15, 0.05, 0.15, 0.01);
                }
            }
        }
    }

    /** owned furnaces within range, from the chunks already loaded. */
    static List<BlockPos> furnaces(ServerPlayer player) {
        ServerLevel world = player.level();
        int range = SkyblockConfig.get().bellowsRange;
        BlockPos at = player.blockPosition();
        List<BlockPos> out = new ArrayList<>();
        // >> 4 turns block coordinates into chunk coordinates and floors negatives too: x = -3
        // with range 8 scans cx from -11 >> 4 = -1 to 5 >> 4 = 0.
        for (int cx = (at.getX() - range) >> 4; cx <= (at.getX() + range) >> 4; cx++) {
            for (int cz = (at.getZ() - range) >> 4; cz <= (at.getZ() + range) >> 4; cz++) {
                // getChunkNow gives null for chunks not already loaded, so the scan loads nothing.
                LevelChunk chunk = world.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof AbstractFurnaceBlockEntity)) continue;
                    // equals is called on the player's UUID, so a furnace with no claim simply
                    // fails the test.
                    if (!player.getUUID().equals(entity.getAttached(Hearth.PLACER))) continue;
                    // the chunk square reaches beyond range; this trims it to a sphere around the
                    // player, measured to the block's centre.
                    if (entity.getBlockPos().distToCenterSqr(player.position()) > (double) range * range) continue;
                    // an immutable copy, since the position is kept across ticks.
                    out.add(entity.getBlockPos().immutable());
                }
            }
        }
        return out;
    }

    /** how many furnaces the player's bellows currently work. */
    public static int boosting(ServerPlayer player) {
        // the count from the last rebuild, up to a second old, before the per-tick loaded and
        // range checks.
        List<BlockPos> furnaces = FURNACES.get(player.getUUID());
        return furnaces == null ? 0 : furnaces.size();
    }
}
