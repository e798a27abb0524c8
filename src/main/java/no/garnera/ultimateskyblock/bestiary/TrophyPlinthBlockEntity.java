package no.garnera.ultimateskyblock.bestiary;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Holds the trophy mounted on a plinth (see {@link Plinths}); empty while nothing is mounted.
 * The trophy is sent to clients too, so {@code PlinthRenderer} can draw it.
 */
public class TrophyPlinthBlockEntity extends BlockEntity {
    /**
     * Never null. EMPTY marks a bare plinth, and a mounted stack always has a count of 1.
     */
    private ItemStack trophy = ItemStack.EMPTY;

    /** Game time of the last sentry cue; Long.MIN_VALUE until the plinth first cues. Not saved. */
    long lastCue = Long.MIN_VALUE;

    public TrophyPlinthBlockEntity(BlockPos pos, BlockState state) {
        super(Plinths.TYPE, pos, state);
    }

    public ItemStack trophy() {
        return trophy;
    }

    /** The mob kind the mounted trophy wears, or null while the plinth is empty. */
    public @Nullable String kind() {
        return trophy.isEmpty() ? null : Trophy.kindOf(trophy);
    }

    /** Mounts one of the stack; the caller consumes it from the player. */
    void mount(ItemStack stack) {
        set(stack.copyWithCount(1));
    }

    /** Empties the plinth and returns what was mounted. */
    ItemStack take() {
        // The held stack object itself is returned, not a copy. set only replaces the field, so
        // the returned stack keeps its count.
        ItemStack taken = trophy;
        set(ItemStack.EMPTY);
        return taken;
    }

    private void set(ItemStack stack) {
        this.trophy = stack;
        // Marks the chunk dirty so the trophy is saved.
        setChanged();
        // Only the server sends the change; a client copy just holds what it was sent.
        if (level != null && !level.isClientSide()) {
            // The old and new states are the same because only the block entity's data changed.
            // Clients get it through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The plinth's watch is freed while the kind can still be read, then the trophy drops and
        // is cleared so it cannot drop twice.
        if (level instanceof ServerLevel server) {
            Plinths.removed(server, this);
            if (!trophy.isEmpty()) {
                // Dropped at the centre of the block's top face, so x + 0.5, y + 1.0, z + 0.5.
                Containers.dropItemStack(server, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, trophy);
                trophy = ItemStack.EMPTY;
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only this entity's own saved data, the trophy, goes to clients.
        return saveCustomOnly(registries);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty plinth writes no key, which loadAdditional reads back as EMPTY.
        if (!trophy.isEmpty()) output.store("trophy", ItemStack.CODEC, trophy);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A plinth saved without a trophy loads empty.
        trophy = input.read("trophy", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
