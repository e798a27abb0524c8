package no.garnera.ultimateskyblock.skill.perks.delver;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.VeinClock;

/**
 * A lamp that, while awake, checks every few ticks for vein faces readied within its range since its last
 * check, marks each of them with a signal and chimes.
 */
public class DelversLampBlockEntity extends BlockEntity {

    // Ticks between two checks for readied faces.
    private static final int LISTEN_TICKS = 10;
    private static final int CHIME_TICKS = 20;

    /**
     * Long.MIN_VALUE marks "never heard": the first tick only records the time, so nothing readied
     * before the lamp was loaded is reported.
     */
    private long heard = Long.MIN_VALUE;
    /**
     * Half of Long.MIN_VALUE, so now - chimed cannot overflow and the very first chime is never
     * held back by CHIME_TICKS.
     */
    private long chimed = Long.MIN_VALUE / 2;
    private int chimes;

    public DelversLampBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DELVERS_LAMP, pos, state);
    }

    public int chimes() {
        return chimes;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DelversLampBlockEntity lamp) {
        if (!(level instanceof ServerLevel server)) return;
        long now = level.getGameTime();
        // A clock that went backwards (now earlier than the last check) restarts the window rather
        // than asking for a negative span.
        if (lamp.heard == Long.MIN_VALUE || now < lamp.heard) {
            lamp.heard = now;
            return;
        }
        if (now - lamp.heard < LISTEN_TICKS) return;  // not yet time for the next check
        // The window runs from the previous check to now; the previous check time is advanced even
        // when the lamp is asleep, so faces readied while asleep are never reported later.
        long after = lamp.heard;
        lamp.heard = now;
        if (!DelverTier.lampAwake(server.getServer())) return;

        List<BlockPos> ready = VeinClock.readied(server, pos, SkyblockConfig.get().lampRange, after, now);
        if (ready.isEmpty()) return;
        for (BlockPos face : ready) Signals.emit(server, face, Signals.Tier.NOTABLE, Signals.cue("lamp.face"));
        if (now - lamp.chimed >= CHIME_TICKS) {
            lamp.chimed = now;
            lamp.chimes++;
            // At most one chime per CHIME_TICKS, however many faces opened; no player is left out of the sound.
            server.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.8f, 1.4f);
        }
    }
}
