/*
 * A block that, when used on the server, lights itself for a fixed time, plays a bell sound and
 * makes nearby hostile mobs glow. While it is lit, further rings are refused. The scheduled tick
 * clears the lit state, and both changes are reported to MachineRedstone so that comparators see
 * the new level. Its gauge signal is 15 while lit and 0 otherwise.
 */
package no.garnera.ultimateskyblock.boss.ability;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Struck once, it glows every hostile within range for a while. While ringing it is lit and
 *  gives a full comparator signal. */
public class WardingBellBlock extends Block implements MachineRedstone.Gauge {
    /**
     * LIT also works as the ring lock: while it is true, ring returns 0, so the bell cannot be
     * struck again until the scheduled tick clears it.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * The bell stays lit this many ticks; at 20 ticks per second, 40 is two seconds.
     */
    public static final int RING_TICKS = 40;

    public WardingBellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Clients skip the ring but still return SUCCESS.
        if (level instanceof ServerLevel server) ring(server, pos);
        return InteractionResult.SUCCESS;
    }

    /** Fires the warding glow if it is not already ringing. Every hostile within the configured
     *  radius is painted. Returns how many mobs were made to glow. */
    public static int ring(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        SkyblockConfig cfg = SkyblockConfig.get();
        // Any failed check returns 0 before the state, sound or mobs are touched.
        if (!(state.getBlock() instanceof WardingBellBlock bell)
                || state.getValue(LIT) || !cfg.bossesEnabled
                || !SkyblockState.isSkyblock(level.getServer()) || MachineRedstone.paused(level, pos)) return 0;

        level.setBlockAndUpdate(pos, state.setValue(LIT, true));
        // This scheduled tick is the only path that turns LIT back off.
        level.scheduleTick(pos, bell, RING_TICKS);
        level.playSound(null, pos, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2.0F, 1.0F);

        double radius = cfg.wardingBellRadius;
        int glowed = 0;
        // The inflated box is a cube, and it is only a cheap first filter.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(radius),
                m -> m instanceof Enemy && m.isAlive())) {
            // This trims the cube down to a sphere around the block centre. With radius 8, a mob 6
            // blocks off on two axes has a squared distance of 72, which is more than 64, so it is
            // skipped.
            if (mob.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > radius * radius) continue;
            // Amplifier 0, not ambient, and no particles shown.
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, cfg.wardingBellGlowTicks, 0, false, false));
            glowed++;
        }
        // The comparator level is updated only after LIT has been set.
        MachineRedstone.changed(level, pos);
        return glowed;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This skips the update if LIT was already cleared.
        if (state.getValue(LIT)) {
            level.setBlockAndUpdate(pos, state.setValue(LIT, false));
            MachineRedstone.changed(level, pos);
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction dir) {
        return MachineRedstone.read(this, level, pos);
    }

    @Override
    public int signal(Level level, BlockPos pos) {
        return level.getBlockState(pos).getValue(LIT) ? 15 : 0;
    }
}
