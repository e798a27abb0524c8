package no.garnera.ultimateskyblock.mechanic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CreakingHeartBlock;
import net.minecraft.world.level.block.state.properties.CreakingHeartState;
import net.minecraft.world.level.material.FluidState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.lore.Cues;
import no.garnera.ultimateskyblock.lore.Links;
import no.garnera.ultimateskyblock.skill.perks.Coppice;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** mechanic:void_alchemy — the transformations the void performs, and the single place that records
 *  each finished one. */
public final class VoidAlchemy {
    private VoidAlchemy() {}

    /** Notified after a process the void committed; every registered listener sees the same result. */
    public interface Listener {
        void onAlchemy(ServerLevel level, BlockPos pos, String what);
    }

    /**
     * Listeners are only added, never removed, and are called in the order they registered.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /** A process the void performed at {@code pos}: emits the cue, writes the journal, records the process
     *  once per team, links the discovery, tells nearby players and notifies the listeners. */
    public static void made(ServerLevel level, BlockPos pos, String what) {
        // With rule checking on, an unknown process stops the call before it reaches any cue,
        // journal, team record or listener.
        if (SkyblockConfig.get().alchemyRulesEnabled && !AlchemyRules.accepts(what)) {
            UltimateSkyblock.LOGGER.error("VoidAlchemy.made({}): not a row of alchemy_rules.json; add the process to tools/alchemy_rules.py", what);
            return;
        }
        Cues.emit(level, pos, "NOTABLE", "alchemy.done");
        AlchemyJournal.made(level, pos, what);
        // addDistinct keeps each process name once per team, however often it happens.
        TeamState.get(level.getServer()).addDistinct("alchemy_processes", what);
        Links.atom(level.getServer(), "alchemy:" + what);
        for (ServerPlayer nearby : level.players()) {
            // Players whose block position lies within 16 blocks of the process are told about it.
            if (nearby.blockPosition().closerThan(pos, 16.0)) {
                Overlay.send(nearby,
                        Component.translatable("alchemy.ultimateskyblock.msg.done",
                                Component.translatable("alchemy.ultimateskyblock." + what)));
            }
        }
        for (Listener l : LISTENERS) l.onAlchemy(level, pos, what);
    }

    private static boolean rite(ServerLevel level) {
        return SkyblockConfig.get().alchemyEnabled && SkyblockState.isSkyblock(level.getServer());
    }

    // ─── lightning atom ───────────────────────────────────────────────────────

    /** Lightning touched an entity. true when a guardian was converted into an Elder Guardian. */
    public static boolean struckByLightning(Entity victim, ServerLevel level) {
        if (victim instanceof Guardian guardian && !(victim instanceof ElderGuardian)
                && rite(level) && SkyblockConfig.get().elderGuardianFromLightning
                && level.getDifficulty() != Difficulty.PEACEFUL) {
            // Converts a single entity; the result is made persistent so the new Elder Guardian
            // does not despawn.
            var both = ConversionParams.single(guardian, false, true);
            var elder = guardian.convertTo(EntityTypes.ELDER_GUARDIAN, both,
                    converted -> converted.setPersistenceRequired());
            // A null result means the conversion did not happen, so nothing is recorded.
            if (elder == null) return false;
            made(level, elder.blockPosition(), "elder_guardian");
            return true;
        }
        return false;
    }

    // ─── frost atoms ──────────────────────────────────────────────────────────

    /** One tick of frost on a blaze. With a negative countdown, returns the conversion time once the blaze
     *  has been frozen long enough, else -1. Otherwise returns the decremented countdown, or -1 once the
     *  blaze has been converted into a breeze. */
    public static int freezeBlaze(Blaze blaze, ServerLevel level, int frozen, int countdown) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // A negative countdown means idle; once frozen reaches blazeFreezeTicks, the caller's next
        // countdown is blazeConversionTicks.
        if (countdown < 0) {
            // not converting yet: start the countdown once frozen long enough
            return frozen >= cfg.blazeFreezeTicks ? cfg.blazeConversionTicks : -1;
        }
        // Particles every 10 ticks and a message every 40. Example: countdown 200 shows 10 seconds
        // at 20 ticks per second.
        if (countdown % 10 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, blaze.getX(), blaze.getY(0.5),
                    blaze.getZ(), 6, 0.3, 0.5, 0.3, 0.02);
        }
        if (countdown % 40 == 0) {
            for (ServerPlayer p : level.players()) {
                // 144.0 is a squared distance, so players within 12 blocks see the message.
                if (p.distanceToSqr(blaze) < 144.0) {
                    Overlay.send(p,
                            Component.translatable("alchemy.ultimateskyblock.msg.frost",
                                    Integer.valueOf(Math.max(0, countdown) / 20)));
                }
            }
        }
        // Conversion happens on the tick the countdown reaches exactly 0.
        if (countdown > 0) return countdown - 1;

        // The process is recorded only after the conversion has finished.
        Breeze breeze = blaze.convertTo(EntityTypes.BREEZE, ConversionParams.single(blaze, true, true), converted -> {
            if (!converted.isSilent()) {
                level.levelEvent(null, 1048, converted.blockPosition(), 0);
            }
            level.sendParticles(ParticleTypes.GUST, converted.getX(), converted.getY(0.5),
                    converted.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        });
        if (breeze != null) made(level, breeze.blockPosition(), "breeze");
        // Always -1 after an attempt, whether or not it worked, so the caller resets to idle.
        return -1;
    }

    /** True while the blaze is freezing in a skyblock world. */
    public static boolean shieldedFromFrost(Blaze blaze, boolean freezing) {
        return freezing && blaze.level() instanceof ServerLevel sl && rite(sl);
    }

    // ─── wind atom ────────────────────────────────────────────────────────────

    /** A wind charge met an anvil: by chance the anvil becomes a heavy core, otherwise nearby players are told
     *  nothing happened. */
    public static void windChargeHit(ServerLevel level, BlockPos pos) {
        if (!rite(level) || !level.getBlockState(pos).is(Blocks.ANVIL)) return;
        // Chance is a percentage: heavyCoreChance 5 succeeds when the roll falls below 5 out of
        // 100.
        if (level.getRandom().nextDouble() * 100.0 >= SkyblockConfig.get().heavyCoreChance) {
            for (ServerPlayer p : level.players()) {
                if (p.blockPosition().closerThan(pos, 12.0)) {
                    Overlay.send(p,
                            Component.translatable("alchemy.ultimateskyblock.msg.wind_noop"));
                }
            }
            return;
        }
        // Block event 2001 plays the break effect for the anvil's state before it is replaced.
        level.levelEvent(2001, pos, Block.getId(level.getBlockState(pos)));
        level.setBlockAndUpdate(pos, Blocks.HEAVY_CORE.defaultBlockState());
        level.playSound(null, pos, SoundEvents.HEAVY_CORE_PLACE, SoundSource.BLOCKS, 1.0f, 0.7f);
        made(level, pos, "heavy_core");
    }

    // ─── pale oak atom ────────────────────────────────────────────────────────

    /** A pale oak grew: by chance, a log with pale oak logs above and below becomes a dormant, natural
     *  creaking heart. Skipped while coppice is regrowing a tree. */
    public static void paleOakGrown(ServerLevel level, BlockPos trunk, RandomSource random) {
        // Checks the cheap chance roll before scanning up to 108 blocks above the trunk.
        if (!rite(level) || random.nextDouble() * 100.0 >= SkyblockConfig.get().creakingHeartChance
                || Coppice.regrowing()) return;
        List<BlockPos> heartwood = new ArrayList<>();
        // A 3x3 column from 1 to 12 blocks above the trunk; only a log with pale oak logs both
        // above and below counts.
        for (BlockPos pos : BlockPos.betweenClosed(trunk.offset(-1, 1, -1), trunk.offset(1, 12, 1))) {
            if (level.getBlockState(pos).is(BlockTags.PALE_OAK_LOGS)
                    && level.getBlockState(pos.above()).is(BlockTags.PALE_OAK_LOGS)
                    && level.getBlockState(pos.below()).is(BlockTags.PALE_OAK_LOGS)) {
                // betweenClosed reuses one mutable position, so each hit is copied before it is
                // stored.
                heartwood.add(pos.immutable());
            }
        }
        if (heartwood.isEmpty()) return;
        // One qualifying log is picked uniformly; the heart is set upright, dormant and natural.
        BlockPos choice = heartwood.get(random.nextInt(heartwood.size()));
        level.setBlockAndUpdate(choice,
                Blocks.CREAKING_HEART.defaultBlockState()
                        .setValue(CreakingHeartBlock.AXIS, Direction.Axis.Y)
                        .setValue(CreakingHeartBlock.STATE, CreakingHeartState.DORMANT)
                        .setValue(CreakingHeartBlock.NATURAL, Boolean.valueOf(true)));
        made(level, choice, "creaking_heart");
    }

    // ─── lava atom ────────────────────────────────────────────────────────────

    /** A lava source inside a geode may become budding amethyst. true when it did. */
    public static boolean lavaRandomTick(ServerLevel level, BlockPos pos, FluidState fluid, RandomSource random) {
        // Only lava sources roll the chance, and the geode check runs only after the roll
        // succeeds.
        if (!fluid.isSource() || !rite(level)
                || random.nextDouble() * 100.0 >= SkyblockConfig.get().buddingAmethystChance
                || !isGeode(level, pos)) return false;
        level.setBlockAndUpdate(pos, Blocks.BUDDING_AMETHYST.defaultBlockState());
        level.levelEvent(1501, pos, 0);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0f, 1.0f);
        made(level, pos, "budding_amethyst");
        return true;
    }

    /** The cell is enclosed by calcite on all six faces, and each calcite block is backed by smooth basalt
     *  on its other five faces. */
    public static boolean isGeode(ServerLevel level, BlockPos cavity) {
        // A set, because the outer faces of neighbouring calcite blocks overlap; duplicates are
        // checked once.
        Set<BlockPos> openings = new HashSet<>();
        for (var direction : Direction.values()) {
            BlockPos calcite = cavity.relative(direction);
            if (!level.getBlockState(calcite).is(Blocks.CALCITE)) return false;
            for (var neighbor : Direction.values()) {
                // The face toward the cavity is skipped; the other five faces of each calcite
                // block must be smooth basalt, including those shared between calcite blocks.
                if (neighbor != direction.getOpposite()) openings.add(calcite.relative(neighbor));
            }
        }
        for (BlockPos backing : openings) {
            if (!level.getBlockState(backing).is(Blocks.SMOOTH_BASALT)) return false;
        }
        return true;
    }

}
