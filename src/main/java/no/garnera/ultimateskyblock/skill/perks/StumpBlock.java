package no.garnera.ultimateskyblock.skill.perks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jspecify.annotations.Nullable;

/**
 * The Coppice stump: what a felled natural trunk leaves behind. It keeps its wood, sprouts on a
 * random tick and then regrows its tree on later ones (see {@link Coppice#advance}).
 */
public class StumpBlock extends Block {

    /**
     * The stump's wood: the log it grows, the sapling (or fungus) it grows from, and how its tree
     * grows.
     */
    public enum Wood implements StringRepresentable {
        /**
         * Arguments are log, sapling, mayBeBig, onlyBig and pollard. Only dark oak and pale oak
         * set onlyBig and pollard.
         */
        OAK(Blocks.OAK_LOG, Blocks.OAK_SAPLING, false, false, false),
        SPRUCE(Blocks.SPRUCE_LOG, Blocks.SPRUCE_SAPLING, true, false, false),
        BIRCH(Blocks.BIRCH_LOG, Blocks.BIRCH_SAPLING, false, false, false),
        JUNGLE(Blocks.JUNGLE_LOG, Blocks.JUNGLE_SAPLING, true, false, false),
        ACACIA(Blocks.ACACIA_LOG, Blocks.ACACIA_SAPLING, false, false, false),
        CHERRY(Blocks.CHERRY_LOG, Blocks.CHERRY_SAPLING, false, false, false),
        /** Dark oak and pale oak only grow as a 2 by 2, so their stumps come only with Pollard. */
        DARK_OAK(Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_SAPLING, true, true, true),
        PALE_OAK(Blocks.PALE_OAK_LOG, Blocks.PALE_OAK_SAPLING, true, true, true),
        MANGROVE(Blocks.MANGROVE_LOG, Blocks.MANGROVE_PROPAGULE, false, false, false),
        /** The nether woods regrow from their fungus, bonemealed in place. */
        CRIMSON(Blocks.CRIMSON_STEM, Blocks.CRIMSON_FUNGUS, false, false, false),
        WARPED(Blocks.WARPED_STEM, Blocks.WARPED_FUNGUS, false, false, false);

        private final Block log;
        private final Block sapling;
        /**
         * True for woods that may grow one big tree from four matching stumps in a 2 by 2.
         */
        private final boolean big;
        private final boolean onlyBig;
        private final boolean pollard;
        /**
         * Lower-case enum name, the serialized value of the wood property and the wood recorded
         * with a stump, so renaming a constant changes saved states.
         */
        private final String id = name().toLowerCase(Locale.ROOT);

        Wood(Block log, Block sapling, boolean big, boolean onlyBig, boolean pollard) {
            this.log = log;
            this.sapling = sapling;
            this.big = big;
            this.onlyBig = onlyBig;
            this.pollard = pollard;
        }

        /** The natural log the tree grows. */
        public Block log() {
            return log;
        }

        /** The sapling, propagule or fungus the tree grows from. */
        public Block sapling() {
            return sapling;
        }

        /** Whether four matching stumps in a 2 by 2 may grow one big tree. */
        public boolean mayBeBig() {
            return big;
        }

        /** Whether the wood grows only as a big tree, never from a lone stump. */
        public boolean onlyBig() {
            return onlyBig;
        }

        /** Whether a stump of this wood is left only for a honed Coppice (Pollard). */
        public boolean pollard() {
            return pollard;
        }

        /** Whether the tree is a nether fungus: stems and wart instead of logs and leaves. */
        public boolean fungus() {
            // Identified by comparing the sapling to the two fungi, so a new nether wood has to be
            // added here too.
            return sapling == Blocks.CRIMSON_FUNGUS || sapling == Blocks.WARPED_FUNGUS;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /** The wood whose natural log is {@code log}, or null if no stump grows it. */
        public static @Nullable Wood of(Block log) {
            // Compares by identity against each natural log. Any other block, stripped logs
            // included, gets null. Every log appears once in the table, so at most one wood
            // matches.
            for (Wood wood : values()) {
                if (wood.log == log) return wood;
            }
            return null;
        }
    }

    /**
     * The property's values are the wood ids. Adding a constant adds block states, and removing
     * one leaves saved stumps of that wood without a matching state.
     */
    public static final EnumProperty<Wood> WOOD = EnumProperty.create("wood", Wood.class);
    /** 0 for a fresh stump, 1 once it has sprouted and may grow its tree. */
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    public StumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A stump defaults to oak, not yet sprouted.
        registerDefaultState(stateDefinition.any().setValue(WOOD, Wood.OAK).setValue(STAGE, 0));
    }

    /** Sprouts, then regrows its tree. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // There is no isRandomlyTicking override, so random ticks come only if the block's
        // properties enable them.
        Coppice.advance(level, pos, state, random);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WOOD, STAGE);
    }
}
