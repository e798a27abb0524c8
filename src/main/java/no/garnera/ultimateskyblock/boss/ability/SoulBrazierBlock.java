/*
 * Registers each brazier in the shared BossState list on placement and adds wither skeletons after
 * a natural monster spawn. spawned checks the config and the world. It then gets a count from
 * wanted, which takes the first loaded, in-range result from EmberRules.extra, and requires the
 * vanilla fortress spawn bounds at the spawn position. Finally it spawns extras one by one through
 * the last spawn state exposed by the SpawnStateInvoker mixin interface. Each extra is reported
 * back to that state, so later cap checks include it. Comparator output is 15 when the brazier
 * itself stands inside a fortress structure.
 */
package no.garnera.ultimateskyblock.boss.ability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.mixin.SpawnStateInvoker;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Adds extra wither skeletons to natural monster spawns inside Nether fortresses near an unpaused brazier.
 */
public class SoulBrazierBlock extends Block implements MachineRedstone.Gauge {
    public static final int LIGHT = 10;

    /**
     * Passed to ExtraSpawns.beside as its distance argument for every extra skeleton.
     */
    private static final double PLAYER_DISTANCE = 24.0D;

    public SoulBrazierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            BossState.get(server.getServer()).addBrazier(new BossState.Spot(server.dimension().identifier().toString(), pos.immutable()));
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client-side effect: on about one call in six, a flame appears on top of the block,
        // offset up to a quarter block from centre in x and z, drifting slowly upward.
        if (random.nextInt(6) == 0) {
            level.addParticle(ParticleTypes.FLAME,
                    pos.getX() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D, pos.getY() + 1.0D,
                    pos.getZ() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D, 0.0D, 0.02D, 0.0D);
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return MachineRedstone.read(this, level, pos);
    }

    @Override
    public int signal(Level level, BlockPos pos) {
        // A client level always reads 0, since the structure lookup needs a ServerLevel.
        return level instanceof ServerLevel server && inFortressStructure(server, pos) ? 15 : 0;
    }

    /** True when pos lies within a fortress structure. */
    public static boolean inFortressStructure(ServerLevel level, BlockPos pos) {
        // Looks up the fortress structure in the registry; if the lookup yields null, the method
        // returns false.
        Structure fortress = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getValue(BuiltinStructures.FORTRESS);
        // isValid is true only when a fortress structure start actually covers pos.
        return fortress != null
                && level.structureManager().getStructureAt(pos, fortress).isValid();
    }

    /** Vanilla's fortress spawn bounds check for monsters. */
    private static boolean inFortress(ServerLevel level, BlockPos pos) {
        // This is the bounds test used for monster spawning, which differs from
        // inFortressStructure's structure-start lookup.
        return NaturalSpawner.isInNetherFortressBounds(
                pos, level, MobCategory.MONSTER, level.structureManager());
    }

    /**
     * Called after a natural monster spawns. Adds up to {@link SkyblockConfig#soulBrazierExtra} wither
     * skeletons beside it while the monster caps allow and an unpaused brazier is in range.
     *
     * @return skeletons spawned (0 when paused, out of range, outside a fortress, or capped)
     */
    public static int spawned(ServerLevel level, Mob first, ChunkAccess chunk) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.bossesEnabled || cfg.soulBrazierExtra <= 0 || cfg.soulBrazierRadius <= 0) return 0;
        if (!SkyblockState.isSkyblock(level.getServer())) return 0;
        BossState state = BossState.get(level.getServer());
        if (state.braziers().isEmpty()) return 0;

        try (Perf.Timer ignored = Perf.time("bosses.tick")) {
            // wanted is checked before the fortress test, so a spawn with no brazier in range
            // returns at once.
            int wanted = wanted(level, state, first.blockPosition(), cfg.soulBrazierRadius, cfg.soulBrazierExtra);
            if (wanted <= 0) return 0;
            if (!inFortress(level, first.blockPosition())) return 0;
            // A spawn state that is null or lacks the mixin methods yields no extras.
            if (!(level.getChunkSource().getLastSpawnState() instanceof SpawnStateInvoker cap)) {
                return 0;
            }
            ChunkPos at = chunk.getPos();
            int came = 0;
            // Stop as soon as the global or local monster cap is reached.
            for (int i = 0; i < wanted && cap.ultimateskyblock$global(MobCategory.MONSTER)
                    && cap.ultimateskyblock$local(MobCategory.MONSTER, at); i++) {
                // A null result from beside ends the loop, so came counts only skeletons actually
                // spawned.
                Mob extra = ExtraSpawns.beside(level, EntityTypes.WITHER_SKELETON, first,
                        EntitySpawnReason.NATURAL, PLAYER_DISTANCE);
                if (extra == null) break;
                // Reports the new skeleton to the spawn state so the next iteration's cap checks
                // count it. For example, with 3 wanted and the local cap reached after one, the
                // method returns 1.
                cap.ultimateskyblock$counted(extra, chunk);
                came++;
            }
            return came;
        }
    }

    /** Wither skeletons to add: from the first brazier in range that gives any. Stale entries are pruned. */
    static int wanted(ServerLevel level, BossState state, BlockPos spawn, int radius, int configured) {
        String dimension = level.dimension().identifier().toString();
        for (BossState.Spot spot : state.braziers()) {
            if (!spot.dimension().equals(dimension)) continue;
            BlockPos at = spot.pos();
            if (!level.isLoaded(at)) continue;
            if (!level.getBlockState(at).is(ModBlocks.SOUL_BRAZIER)) {
                state.removeBrazier(spot);
                continue;
            }
            double dx = at.getX() - spawn.getX();
            double dy = at.getY() - spawn.getY();
            double dz = at.getZ() - spawn.getZ();
            int wanted = EmberRules.extra(true, MachineRedstone.paused(level, at),
                    dx * dx + dy * dy + dz * dz, radius, configured);
            if (wanted > 0) return wanted;
        }
        return 0;
    }
}
