package no.garnera.ultimateskyblock.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.content.ModBlocks;

import org.jspecify.annotations.Nullable;

/**
 * The Skyforge. HOT follows {@link Skyforge#hot}: lava beside or below it. A block or tool the
 * forge takes is starforged or tempered ({@link Skyforge#forge}); an empty hand opens the forge
 * page with the island core trades ({@link IsletCores#page}).
 */
public class SkyforgeBlock extends Block {
    /**
     * Kept in the block state so a forge's heat can be read without checking the lava around it.
     */
    public static final BooleanProperty HOT = BooleanProperty.create("hot");

    public SkyforgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Cold is only the state before placement checks for lava.
        registerDefaultState(stateDefinition.any().setValue(HOT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HOT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // HOT is right from the moment of placement, so a new forge needs no tick.
        return defaultBlockState().setValue(HOT, Skyforge.hot(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            @Nullable Orientation orientation, boolean movedByPiston) {
        // Lava flowing in or drying up beside the forge updates its neighbours, so HOT is recast here.
        if (level instanceof ServerLevel server) recast(server, pos, state);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // These are the one-tick recasts that chunkLoaded schedules.
        recast(level, pos, state);
    }

    /** Sets HOT to whether the forge has lava now; no update when it already agrees. */
    private static void recast(ServerLevel level, BlockPos pos, BlockState state) {
        boolean hot = Skyforge.hot(level, pos);
        // UPDATE_ALL notifies neighbours and clients. Skipping it when HOT already agrees avoids a
        // block update on every neighbour change.
        if (hot != state.getValue(HOT)) level.setBlock(pos, state.setValue(HOT, hot), Block.UPDATE_ALL);
    }

    /**
     * A chunk was loaded: each forge in it gets a tick to recast HOT, so it matches the lava around
     * it. The tick keeps block changes out of the load itself.
     */
    public static void chunkLoaded(LevelChunk chunk) {
        Level level = chunk.getLevel();
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // The palette check skips sections that cannot hold a forge without reading their blocks.
            if (section.hasOnlyAir() || !section.maybeHas(state -> state.is(ModBlocks.SKYFORGE))) continue;
            // The section's lowest block y. Section -4 starts at y -64.
            int y0 = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
            // A full scan of the section's 4096 blocks, run only for sections whose palette may
            // hold a forge.
            for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                if (section.getBlockState(x, y, z).is(ModBlocks.SKYFORGE)) {
                    // The block's world position is the chunk's minimum x and z plus the offsets
                    // within the section.
                    level.scheduleTick(new BlockPos(chunk.getPos().getMinBlockX() + x, y0 + y,
                            chunk.getPos().getMinBlockZ() + z), ModBlocks.SKYFORGE, 1);
                }
            }
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything the forge does not take falls through to the empty-hand use.
        if (!Skyforge.takes(stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // Only a server player who is not a spectator forges. The client still gets SUCCESS, so
        // the hand swings.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer who && !who.isSpectator()) {
            Skyforge.forge(who, server, pos, stack);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server opens the page; the client still gets SUCCESS so the hand swings.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer who && !who.isSpectator()) {
            IsletCores.page(who, server, pos);
        }
        return InteractionResult.SUCCESS;
    }
}
