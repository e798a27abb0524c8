package no.garnera.ultimateskyblock.skill.perks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

import org.jspecify.annotations.Nullable;

/**
 * One soul jar: its owner and the experience points banked in it (see {@link SoulJars}). The
 * points are sent to clients too, so the crosshair line can show them.
 */
public class SoulJarBlockEntity extends BlockEntity {
    /** Null until placed by a player. */
    private @Nullable UUID owner;
    /**
     * Kept as a long and saved with putLong. A save without it loads as 0.
     */
    private long points;

    public SoulJarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOUL_JAR, pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    /**
     * setChanged makes sure the new owner is written with the chunk.
     */
    void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** Experience points banked in the jar. */
    public long points() {
        return points;
    }

    /** Banks {@code delta} points, or draws them when negative; watching clients are told. */
    void add(long delta) {
        points += delta;
        setChanged();
        // Only the server sends the new total; a client copy just holds what it was sent.
        if (level != null && !level.isClientSide()) {
            // The old and new block states are the same, since only the block entity data changed.
            // UPDATE_CLIENTS sends the change to the clients watching the jar.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the data from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends only this entity's own fields, owner and points.
        return saveCustomOnly(registries);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing owner loads as null, so an unplaced jar stays ownerless across saves.
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        points = input.getLongOr("points", 0L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An owner is written only when one is set, which matches the null default on load.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
        output.putLong("points", points);
    }
}
