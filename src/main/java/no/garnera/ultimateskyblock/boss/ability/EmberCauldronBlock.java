package no.garnera.ultimateskyblock.boss.ability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * Player-built Ember Cauldron that holds lava: click it with a lava bucket to light it,
 * click again with an empty bucket to pull the lava back out. While lit it shows lava
 * particles, gives light, and adds {@code emberCauldronExtra} Blazes to Blaze spawner
 * spawns within {@code emberCauldronRadius} blocks unless redstone pauses it.
 */
public class EmberCauldronBlock extends Block implements MachineRedstone.Gauge {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public EmberCauldronBlock(Properties properties) {
        super(properties);
        // Placed unlit; lava has to come from a bucket.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    /** Track the cauldron for the spawner hook. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only a fresh placement is registered; a state change such as toggling LIT calls onPlace
        // with the old state being this block and must not add a duplicate spot.
        if (level instanceof ServerLevel sl && !oldState.is(this)) {
            BossState.get(sl.getServer()).addCauldron(
                new BossState.Spot(sl.dimension().identifier().toString(), pos.immutable()));
        }
    }

    /** Lava bucket lights it, an empty bucket pulls the lava back. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                Player player, InteractionHand hand, BlockHitResult hit) {
        boolean lit = state.getValue(LIT);
        // Lighting needs an unlit cauldron and lava bucket; the bucket is swapped for an empty one
        // through createFilledResult.
        if (stack.is(Items.LAVA_BUCKET) && !lit) {
            if (!level.isClientSide()) {
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.BUCKET)));
                level.setBlockAndUpdate(pos, state.setValue(LIT, true));
                level.playSound(null, pos, SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS, 1f, 1f);
                // Tells the redstone helper that the comparator signal changed.
                MachineRedstone.changed((ServerLevel) level, pos);
            }
            return InteractionResult.SUCCESS;
        }
        // Emptying needs a lit cauldron; the empty bucket comes back as a lava bucket.
        if (stack.is(Items.BUCKET) && lit) {
            if (!level.isClientSide()) {
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.LAVA_BUCKET)));
                level.setBlockAndUpdate(pos, state.setValue(LIT, false));
                level.playSound(null, pos, SoundEvents.BUCKET_FILL_LAVA, SoundSource.BLOCKS, 1f, 1f);
                MachineRedstone.changed((ServerLevel) level, pos);
            }
            return InteractionResult.SUCCESS;
        }
        // Any other item, or a bucket that fits the wrong state, falls through to default
        // handling.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Sparse lava particles when lit. */
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one tick in eight shows a particle, spread within 0.3 blocks of the centre on the
        // top face.
        if (state.getValue(LIT) && random.nextInt(8) == 0) {
            level.addParticle(ParticleTypes.LAVA,
                pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.6,
                pos.getY() + 1.0,
                pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.6,
                0, 0, 0);
        }
    }

    /** Comparators read the lit flag through {@link MachineRedstone}. */
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return MachineRedstone.read(this, level, pos);
    }

    @Override
    public int signal(Level level, BlockPos pos) {
        // The comparator output is all or nothing: 15 when lit, 0 when out.
        return level.getBlockState(pos).getValue(LIT) ? 15 : 0;
    }

    /** Light level: full brightness when lit, none otherwise. */
    public static int light(BlockState state) {
        return state.getValue(LIT) ? 15 : 0;
    }

    /**
     * Spawner hook. After {@code spawner} spawned the Blaze {@code first}, spawns the extra
     * Blazes of the first lit, unpaused Ember Cauldron in range beside it, capped so the
     * Blazes within {@code range} of the spawner stay under {@code maxNearby}.
     * @return Blazes actually spawned (0 outside a skyblock, with bosses off, or with no lit cauldron in range)
     */
    public static int spawned(ServerLevel level, BlockPos spawner, Blaze first, int maxNearby, int range) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // A non-positive extra or radius disables the feature before any entity lookup.
        if (!cfg.bossesEnabled || cfg.emberCauldronExtra <= 0 || cfg.emberCauldronRadius <= 0) return 0;
        if (!SkyblockState.isSkyblock(level.getServer())) return 0;
        try (Perf.Timer t = Perf.time("bosses.tick")) {
            int wanted = wanted(level, spawner, cfg.emberCauldronRadius, cfg.emberCauldronExtra);
            if (wanted <= 0) return 0;
            // count the Blazes already around the spawner
            AABB around = new AABB(spawner.getX(), spawner.getY(), spawner.getZ(),
                spawner.getX() + 1, spawner.getY() + 1, spawner.getZ() + 1).inflate(range);
            // Every Blaze of that exact class counts, not just ones from this spawner.
            int nearby = level.getEntities(EntityTypeTest.forExactClass(Blaze.class), around, e -> true).size();
            // Caps the extras so nearby plus new stays at or under maxNearby; with 4 nearby, max 6
            // and 3 wanted, 2 spawn.
            int spawn = EmberRules.room(nearby, maxNearby, wanted);
            int spawned = 0;
            for (int i = 0; i < spawn; i++) {
                // A failed placement is skipped, so the returned count can be below the planned
                // number.
                if (ExtraSpawns.beside(level, EntityTypes.BLAZE, first,
                        EntitySpawnReason.SPAWNER, 0) != null) spawned++;
            }
            return spawned;
        }
    }

    /** Extra of the first tracked cauldron that counts for {@code spawner}; drops tracked spots that are no longer cauldrons. */
    static int wanted(ServerLevel level, BlockPos spawner, int radius, int extra) {
        BossState state = BossState.get(level.getServer());
        String dimension = level.dimension().identifier().toString();
        for (BossState.Spot spot : state.cauldrons()) {
            if (!spot.dimension().equals(dimension)) continue;
            BlockPos at = spot.pos();
            // Unloaded spots are skipped but kept, since their block cannot be checked.
            if (!level.isLoaded(at)) continue;
            BlockState block = level.getBlockState(at);
            if (!block.is(ModBlocks.EMBER_CAULDRON)) {
                // The spot is dropped while the loop iterates over cauldrons(), which relies on
                // that returning a collection safe to change during iteration.
                state.removeCauldron(spot);
                continue;
            }
            // Distance is taken between block corners, so it is compared in squared whole blocks.
            double dx = at.getX() - spawner.getX();
            double dy = at.getY() - spawner.getY();
            double dz = at.getZ() - spawner.getZ();
            int gain = EmberRules.extra(block.getValue(LIT), MachineRedstone.paused(level, at),
                dx * dx + dy * dy + dz * dz, radius, extra);
            if (gain > 0) return gain;
        }
        return 0;
    }
}
