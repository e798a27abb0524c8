/*
 * A container block slowly fills with sand, gravel or clay balls, but only while nothing but air
 * lies in the 64 blocks beneath it. Placing it starts a self-rescheduling tick at the configured
 * interval. Each tick passes a fresh random roll to gain, which checks the config, the world and
 * the redstone pause before counting blocks below with solidBelow. If that count is zero, it adds
 * one SiltRules pick to the barrel's block entity. Comparator output comes from the block entity's
 * container fill, read through MachineRedstone.
 */
package no.garnera.ultimateskyblock.boss.ability;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

public class SiltBarrelBlock extends BaseEntityBlock implements MachineRedstone.Gauge {
    /**
     * simpleCodec rebuilds the block from its properties alone, since the block has no extra
     * fields.
     */
    public static final MapCodec<SiltBarrelBlock> CODEC = simpleCodec(SiltBarrelBlock::new);

    public SiltBarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SiltBarrelBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SiltBarrelBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof SiltBarrelBlockEntity barrel) {
            player.openMenu(barrel);
        }
        // SUCCESS is returned on both sides; the menu itself is opened only on the server.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The first placement starts the tick chain; a state change of the same block starts no
        // second chain.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            server.scheduleTick(pos, this, interval());
        }
    }

    private static int interval() {
        // Clamped to at least 1, so a zero or negative setting ticks every game tick.
        return Math.max(1, SkyblockConfig.get().siltBarrelTicks);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Rescheduling comes before gain, so the chain continues even when gain returns early.
        level.scheduleTick(pos, this, interval());
        gain(level, pos, random.nextDouble());
    }

    /** Adds one random silt item to the barrel and returns it, or null when not over the void, full, or paused. */
    public static @Nullable Item gain(ServerLevel level, BlockPos pos, double roll) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!cfg.bossesEnabled || !SkyblockState.isSkyblock(level.getServer())) return null;
        if (!(level.getBlockEntity(pos) instanceof SiltBarrelBlockEntity barrel)) return null;
        if (MachineRedstone.paused(level, pos)) return null;

        try (Perf.Timer ignored = Perf.time("bosses.tick")) {
            if (!SiltRules.overVoid(solidBelow(level, pos))) return null;
            // SiltRules.pick returns a namespaced id string, which is parsed and looked up in the
            // item registry.
            Item silt = BuiltInRegistries.ITEM.getValue(Identifier.parse(SiltRules.pick(roll)));
            return barrel.addOne(new ItemStack(silt)) ? silt : null;
        }
    }

    /** Non-air blocks in the 64 below, stopping at the bottom of the world. */
    public static int solidBelow(ServerLevel level, BlockPos pos) {
        int solid = 0;
        for (int i = 1; i <= SiltRules.DEPTH; i++) {
            if (pos.getY() - i < level.getMinY()) break;
            if (!level.getBlockState(pos.below(i)).isAir()) solid++;
        }
        return solid;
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
        // Uses the vanilla comparator value computed from the block entity's container contents.
        return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
    }
}
