/*
 * Holds the room id of a ledger. The id is saved under the "room" key and read back as empty when
 * missing, and setRoom marks the entity changed so the new id is saved.
 */
package no.garnera.ultimateskyblock.hall;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

/** Holds which room a ledger belongs to. */
public class HallLedgerBlockEntity extends BlockEntity {
    /**
     * Stays empty until setRoom is called. HallLines gives no lines for ids outside
     * HallCatalog.ROOM_IDS.
     */
    private String room = "";

    public HallLedgerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HALL_LEDGER, pos, state);
    }

    public String room() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("room", room);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A save without the key loads as the empty id.
        room = input.getStringOr("room", "");
    }
}
