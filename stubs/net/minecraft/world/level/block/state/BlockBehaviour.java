// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: block settings and the overridable block behaviour.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
    public static class Properties {
        ResourceKey<Block> id;
        MapColor mapColor = MapColor.NONE;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isRandomlyTicking;
        boolean requiresCorrectToolForDrops;
        boolean ignitedByLava;
        boolean forceSolidOn;
        boolean replaceable;
        boolean noLootTable;

        public ResourceKey<Block> id() {
            return id;
        }

        public MapColor mapColor() { return mapColor; }
        public NoteBlockInstrument instrument() { return instrument; }
        public SoundType soundType() { return soundType; }
        public int lightEmission(BlockState state) { return lightEmission.applyAsInt(state); }
        public PushReaction pushReaction() { return pushReaction; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public boolean hasCollision() { return hasCollision; }
        public boolean canOcclude() { return canOcclude; }
        public boolean isRandomlyTicking() { return isRandomlyTicking; }
        public boolean requiresTool() { return requiresCorrectToolForDrops; }
        public boolean isIgnitedByLava() { return ignitedByLava; }
        public boolean isReplaceable() { return replaceable; }
        public boolean hasNoLootTable() { return noLootTable; }

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> light) {
            this.lightEmission = light;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }
    }

    protected final Properties properties;
    /** The direction property rotate and mirror turn; null, as for a plain block, leaves the state as it is. */
    private net.minecraft.world.level.block.state.properties.EnumProperty<Direction> turnedFacing;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /**
     * Stand-in only (no such member in Minecraft): has rotate and mirror turn this direction property, as the
     * vanilla blocks that face a way do; their constructors call it once.
     */
    protected final void turnsFacing(net.minecraft.world.level.block.state.properties.EnumProperty<Direction> facing) {
        this.turnedFacing = facing;
    }

    public Properties properties() {
        return properties;
    }

    /** The codec of the block's type (each block type gives its own). */
    protected abstract MapCodec<? extends Block> codec();

    // The overridable behaviour. BlockState calls these; the defaults are those of a plain full block.

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return turnedFacing == null ? state : state.setValue(turnedFacing, rotation.rotate(state.getValue(turnedFacing)));
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return turnedFacing == null ? state : state.setValue(turnedFacing, mirror.mirror(state.getValue(turnedFacing)));
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.entity.InsideBlockEffectApplier effects, boolean pastEdges) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        tick(state, level, pos, random);
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return properties.isRandomlyTicking;
    }

    /**
     * Gives the replaceable flag alone and ignores the placement context. Minecraft also checks
     * the item in hand there: a replaceable block is not replaced when that item is the block's
     * own item, unless the stack is empty.
     */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable;
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }
}
