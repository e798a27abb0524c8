package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Potted Plot — a pot holding one crop. It grows on random ticks and its harvest goes into the
 * container below it; right-click it with an empty hand to read its status.
 */
public class PlotPotBlock extends Block {

    /**
     * The pot's one crop. {@link #stalk} crops have no ripe age and yield one seed item on a
     * successful roll; every other crop ages until ripe and yields its harvest minus one seed.
     */
    public enum Crop implements StringRepresentable {
        /**
         * The item here is the one a player uses on a flower pot to pick this crop and the one
         * kept back from each harvest; for carrots and potatoes that is the crop itself.
         */
        WHEAT(Blocks.WHEAT, Items.WHEAT_SEEDS, 7),
        CARROTS(Blocks.CARROTS, Items.CARROT, 7),
        POTATOES(Blocks.POTATOES, Items.POTATO, 7),
        BEETROOTS(Blocks.BEETROOTS, Items.BEETROOT_SEEDS, 3),
        NETHER_WART(Blocks.NETHER_WART, Items.NETHER_WART, 3),
        /**
         * A ripe of zero marks a stalk crop: it never ages and yields its item straight from a
         * roll.
         */
        SUGAR_CANE(Blocks.SUGAR_CANE, Items.SUGAR_CANE, 0),
        CACTUS(Blocks.CACTUS, Items.CACTUS, 0),
        BAMBOO(Blocks.BAMBOO, Items.BAMBOO, 0);

        private final Block plant;
        private final Item seed;
        private final int ripe;
        /**
         * Lower-case enum name, used as the serialized value of the crop block-state property, so
         * renaming a constant changes saved states.
         */
        private final String id = name().toLowerCase(Locale.ROOT);

        Crop(final Block plant, final Item seed, final int ripe) {
            this.plant = plant;
            this.seed = seed;
            this.ripe = ripe;
        }

        public Block plant() {
            return plant;
        }

        public Item seed() {
            return seed;
        }

        public int ripe() {
            return ripe;
        }

        public boolean stalk() {
            return ripe == 0;
        }

        /** Chance per random tick to grow a stage, or for a stalk crop to yield one item. */
        public double chance() {
            return switch (this) {
                case WHEAT, CARROTS, POTATOES -> FarmingRules.cropChance(FarmingRules.FIELD_GROWTH_SPEED);
                // Beetroot grows at two thirds of wheat's configured chance.
                case BEETROOTS -> FarmingRules.cropChance(FarmingRules.FIELD_GROWTH_SPEED) * FarmingRules.BEETROOT_SHARE; // two thirds of wheat's chance
                case NETHER_WART -> FarmingRules.WART_CHANCE;
                case SUGAR_CANE, CACTUS -> 1.0 / FarmingRules.STALK_TICKS;                                      // one in 16
                // Bamboo rolls one in three per random tick.
                case BAMBOO -> FarmingRules.BAMBOO_CHANCE;
            };
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /** The crop whose seed is {@code seed}, or null if it grows no crop here. */
        public static @Nullable Crop of(final Item seed) {
            // Linear scan; each crop's item is distinct, so the first match is the only one.
            for (final Crop crop : values()) {
                if (crop.seed == seed) {
                    return crop;
                }
            }
            return null;
        }
    }

    public static final EnumProperty<Crop> CROP = EnumProperty.create("crop", Crop.class);
    /**
     * AGE_7 spans 0 to 7, covering every ripe value above; stalk crops leave it at 0.
     */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 6, 11);

    public PlotPotBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh block is wheat at age 0 until planting sets the real crop.
        registerDefaultState(stateDefinition.any().setValue(CROP, Crop.WHEAT).setValue(AGE, 0));
    }

    @Override
    protected void randomTick(final BlockState state, final ServerLevel level, final BlockPos pos, final RandomSource random) {
        PottedPlot.grow(state, level, pos, random);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hitResult) {
        if (level instanceof ServerLevel server && player instanceof ServerPlayer viewer) {
            Overlay.send(viewer, PottedPlot.status(server, pos, state));
        }
        // Success is returned on client and server alike so the client shows the use; only the
        // server sends the status.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CROP, AGE);
    }
}
