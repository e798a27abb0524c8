// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeehiveBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BeehiveBlockEntity extends BlockEntity {
    public BeehiveBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEEHIVE, pos, state);
    }

    private final java.util.List<net.minecraft.world.entity.Entity> occupants = new java.util.ArrayList<>();

    public int getOccupantCount() {
        return occupants.size();
    }

    public boolean isFull() {
        return occupants.size() >= 3;
    }

    public void addOccupant(net.minecraft.world.entity.Entity bee) {
        // The bee stays in the world here, where the game's hive removes it on entry.
        if (!isFull()) occupants.add(bee);
    }
}
