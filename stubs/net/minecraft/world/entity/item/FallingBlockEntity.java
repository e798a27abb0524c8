// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity: a block falling as an entity (sand,
// gravel, an anvil). It falls 0.04 a tick faster and moves through Entity.move; on the ground it sets its block there
// (if the spot can take it) and tells its FallingBlock it landed (onLand), else it drops as an item; it is then gone.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    /** The falling block's type, registered as minecraft:falling_block. */
    private static final EntityType<FallingBlockEntity> TYPE = register();

    private static EntityType<FallingBlockEntity> register() {
        net.minecraft.resources.ResourceKey<EntityType<?>> key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.ENTITY_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("falling_block"));
        if (net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(key.identifier())) {
            @SuppressWarnings("unchecked")
            EntityType<FallingBlockEntity> known = (EntityType<FallingBlockEntity>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(key.identifier());
            return known;
        }
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<FallingBlockEntity>of(FallingBlockEntity::new, net.minecraft.world.entity.MobCategory.MISC).sized(0.98F, 0.98F).build(key));
    }

    private BlockState blockState = Blocks.SAND.defaultBlockState();
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** The block at the position starts to fall: it leaves its place (its fluid stays) and falls from there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity falling = new FallingBlockEntity(TYPE, level);
        falling.blockState = state;
        // Keeps the state as given; Minecraft clears waterlogged on the falling copy.
        falling.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(falling);
        return falling;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        // Client copies stay still here; Minecraft moves falling blocks on both sides.
        if (!(level() instanceof ServerLevel level)) return;
        time++;
        setDeltaMovement(getDeltaMovement().add(0.0, -getGravity(), 0.0));
        move(MoverType.SELF, getDeltaMovement());
        BlockPos pos = blockPosition();
        if (onGround()) {
            BlockState replaced = level.getBlockState(pos);
            discard();
            // Only isFree on the spot is tested; Minecraft also needs the block to survive there
            // and the block below to be not free.
            if (FallingBlock.isFree(replaced) && level.setBlock(pos, blockState, Block.UPDATE_ALL)) {
                if (blockState.getBlock() instanceof FallingBlock block) block.onLand(level, pos, blockState, replaced, this);
            } else {
                spawnAtLocation(level, new net.minecraft.world.item.ItemStack(blockState.getBlock()));
            }
        } else if (time > 600 || getY() < level.getMinY()) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(0.98));
        }
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        output.store("BlockState", BlockState.CODEC, blockState);
        output.putInt("Time", time);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        blockState = input.read("BlockState", BlockState.CODEC).orElse(Blocks.SAND.defaultBlockState());
        time = input.getIntOr("Time", 0);
    }
}
