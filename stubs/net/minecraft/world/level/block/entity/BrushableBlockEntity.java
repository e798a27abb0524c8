// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrushableBlockEntity: the block entity of suspicious
// sand and gravel. Brushed ten times (a stroke at most every ten ticks), it rolls its loot table (once, with the brush
// and the brusher), drops the item on the brushed side and turns into its plain block.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrushableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holds a loot table and seed until the first counted stroke rolls them into one item; the tenth
 * stroke drops part of that item beside the brushed face and swaps the block for its plain form.
 */
public class BrushableBlockEntity extends BlockEntity {
    private static final Codec<ResourceKey<LootTable>> LOOT_TABLE_CODEC = ResourceKey.codec(Registries.LOOT_TABLE);
    private static final int BRUSHES_TO_FINISH = 10;
    private static final int BRUSH_COOLDOWN_TICKS = 10;

    private int brushCount;
    private long coolDownEndsAtTick;
    private ItemStack item = ItemStack.EMPTY;
    private @Nullable Direction hitDirection;
    private @Nullable ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public BrushableBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BRUSHABLE_BLOCK, pos, state);
    }

    /** One stroke of the brush from the side; true once the block is brushed clean. */
    public boolean brush(long gameTime, ServerLevel level, LivingEntity user, Direction direction, ItemStack brush) {
        if (hitDirection == null) hitDirection = direction;
        if (gameTime < coolDownEndsAtTick) return false;
        coolDownEndsAtTick = gameTime + BRUSH_COOLDOWN_TICKS;
        unpackLootTable(level, user, brush);
        // The count never falls back when brushing pauses and the block's dusted state is not
        // updated per stroke, unlike Minecraft, which does both.
        if (++brushCount < BRUSHES_TO_FINISH) return false;
        brushingCompleted(level);
        return true;
    }

    /** Rolls the loot table, once, into the item the brushing uncovers. */
    public void unpackLootTable(ServerLevel level, LivingEntity user, ItemStack brush) {
        if (lootTable == null) return;
        LootTable table = level.getServer().reloadableRegistries().getLootTable(lootTable);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                .withParameter(LootContextParams.THIS_ENTITY, user)
                .withParameter(LootContextParams.TOOL, brush)
                .create(LootContextParamSets.ARCHAEOLOGY);
        List<ItemStack> rolled = table.getRandomItems(params, lootTableSeed);
        item = rolled.isEmpty() ? ItemStack.EMPTY : rolled.getFirst();
        lootTable = null;
        setChanged();
    }

    private void brushingCompleted(ServerLevel level) {
        dropContent(level);
        BlockState state = getBlockState();
        level.levelEvent(3008, worldPosition, Block.getId(state));
        Block turnsInto = state.getBlock() instanceof BrushableBlock brushable ? brushable.getTurnsInto() : Blocks.AIR;
        level.setBlock(worldPosition, turnsInto.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The uncovered item appears, still, in the middle of the block on the brushed side. */
    private void dropContent(ServerLevel level) {
        if (item.isEmpty()) return;
        BlockPos at = worldPosition.relative(hitDirection == null ? Direction.UP : hitDirection);
        ItemEntity drop = new ItemEntity(level, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, item.split(level.getRandom().nextInt(21) + 10));
        drop.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(drop);
        item = ItemStack.EMPTY;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        lootTable = input.read("LootTable", LOOT_TABLE_CODEC).orElse(null);
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
        item = lootTable != null ? ItemStack.EMPTY : input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        int hit = input.getIntOr("hit_direction", -1);
        hitDirection = hit < 0 ? null : Direction.values()[hit];
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (lootTable != null) {
            output.store("LootTable", LOOT_TABLE_CODEC, lootTable);
            if (lootTableSeed != 0L) output.putLong("LootTableSeed", lootTableSeed);
        } else if (!item.isEmpty()) {
            output.store("item", ItemStack.CODEC, item);
        }
        if (hitDirection != null) output.putInt("hit_direction", hitDirection.ordinal());
    }
}
