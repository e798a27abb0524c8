/*
 * Gives each spawner block entity a cage string through CageMarker, saved to and loaded from its
 * data. A spawner's server tick is skipped whenever that string is non-empty and its position
 * receives redstone power. An empty string means no cage.
 */
package no.garnera.ultimateskyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.mechanic.CageMarker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores a cage tag on the spawner; a caged spawner pauses while it receives a redstone signal.
 */
@Mixin(SpawnerBlockEntity.class)
public abstract class CageSpawnerMixin implements CageMarker {
    /**
     * Empty by default, which means uncaged.
     */
    @Unique
    private String skyblock$cage = "";

    @Override
    public String skyblock$cage() {
        return skyblock$cage;
    }

    /**
     * Setting an empty string clears the cage, and the next save then writes no key.
     */
    @Override
    public void skyblock$cage(String cage) {
        this.skyblock$cage = cage;
        // Mark the block entity dirty so the new cage gets saved.
        ((SpawnerBlockEntity) (Object) this).setChanged();
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void load(ValueInput nbt, CallbackInfo ci) {
        // Data without the key, such as a spawner never caged, reads back as empty.
        skyblock$cage = nbt.getStringOr("ultimateskyblock_cage", "");
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void save(ValueOutput nbt, CallbackInfo ci) {
        // Writing the key only when set leaves an uncaged spawner's saved data as vanilla would
        // write it.
        if (!skyblock$cage.isEmpty()) nbt.putString("ultimateskyblock_cage", skyblock$cage);
    }

    /**
     * Cancelling at HEAD skips the whole tick, so the spawner's countdown and spawning both stop
     * until the signal ends.
     */
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void pause(
            Level level, BlockPos pos, BlockState state, SpawnerBlockEntity spawner, CallbackInfo ci) {
        // Static hook, so the spawner is reached through the parameter and the interface, not
        // through this.
        if (spawner instanceof CageMarker mark
                && !mark.skyblock$cage().isEmpty()
                && level.hasNeighborSignal(pos)) {
            ci.cancel();
        }
    }
}
