// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: data kept at one block position in a level.
package net.minecraft.world.level.block.entity;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BlockEntity implements AttachmentTarget {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Does nothing here, where the game marks the chunk as needing a save and updates comparators
     * next to the block.
     */
    public void setChanged() {
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Called by the level before this block entity's block is replaced. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    public final void loadWithComponents(ValueInput input) {
        // Only the subclass data is read here, where the game also reads the saved data components
        // under "components".
        loadAdditional(input);
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        // No "components" entry is written here, unlike the game's save.
        saveAdditional(out);
        return out.buildResult();
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** Makes the block entity named by the tag's "id" (or the state's own) and loads the tag into it. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        BlockEntityType<?> type = tag.getString("id").map(Identifier::tryParse)
                .map(BuiltInRegistries.BLOCK_ENTITY_TYPE::getValue).orElse(null);
        // With no "id" or an unknown one, this stub falls back to the state's block, where the
        // game gives null.
        BlockEntity made = type != null ? type.create(pos, state)
                : state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock e ? e.newBlockEntity(pos, state) : null;
        if (made == null) return null;
        made.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        return made;
    }

    private net.minecraft.core.component.DataComponentMap components = net.minecraft.core.component.DataComponentMap.EMPTY;

    /** The item data components this block entity keeps (as given by the item it was placed from). */
    public net.minecraft.core.component.DataComponentMap components() {
        return components;
    }

    public net.minecraft.core.component.DataComponentMap collectComponents() {
        return components;
    }

    public final void applyComponents(net.minecraft.core.component.DataComponentMap map, net.minecraft.core.component.DataComponentPatch patch) {
        // The patch is ignored here and the map replaces the old one outright, where the game
        // applies the patch.
        this.components = map;
        setChanged();
    }

    public final void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        applyComponents(stack.getComponents(), net.minecraft.core.component.DataComponentPatch.EMPTY);
    }

    /** The data a client is sent about this block entity. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The game sends an empty tag by default, where this stub sends all the saved data.
        return saveWithoutMetadata(registries);
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    /** The packet that sends this block entity to clients; none by default. */
    public net.minecraft.network.protocol.Packet<?> getUpdatePacket() {
        return null;
    }
}
