package no.garnera.ultimateskyblock.fishing;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** Items falling into the void are briefly held in mid-air and glow, so a fishing hook can reel them back. */
public final class Eddy {
    /** The held glow's colour. */
    private static final int COLOUR = 0xB478FF;
    /** How far away players are shown the glow. */
    private static final double SEEN_FROM = 64.0;
    /**
     * How far the hook's bounding box is inflated, in blocks, when looking for held items.
     */
    private static final double HOOK_REACH = 1.25;

    private Eddy() {}

    /** Per-tick eddy logic for an item entity. */
    public static void tick(ItemEntity item) {
        // A void-proof item is never held, even over the void.
        if (!(item.level() instanceof ServerLevel level) || TideBell.voidProof(level, item)) {
            return;
        }
        EddyItem state = (EddyItem) item;
        int held = state.ultimateskyblock$eddy();
        if (held > 0) {
            item.setDeltaMovement(Vec3.ZERO);
            // Release happens on the last held tick, so a hold of n ticks freezes the item for n
            // ticks and then leaves eddy at -1.
            if (held == 1) {
                release(item);
            } else {
                state.ultimateskyblock$setEddy(held - 1);
                // a swirl signal every fourth tick while held
                if (held % 4 == 0) {
                    Signals.emit(level, BlockPos.containing(item.getX(), item.getY() + 0.2, item.getZ()),
                            Signals.Tier.MINOR, Signals.cue("eddy.swirl"));
                }
            }
            // Held items skip the fall checks entirely.
            return;
        }
        // Resting on the ground or in a fluid resets the fall reference and the eddy state.
        if (item.onGround() || item.isInWater() || item.isInLava()) {
            state.ultimateskyblock$setRestY(item.getY());
            state.ultimateskyblock$setEddy(0);
            return;
        }
        // The first airborne tick with no reference only records one, so the fall depth is
        // measured from there.
        if (Double.isNaN(state.ultimateskyblock$restY())) {
            state.ultimateskyblock$setRestY(item.getY());
            return;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        // held != 0 also rules out a negative eddy, so a released item is not caught again until
        // it rests; it must be falling by at least eddyDepth below its rest height.
        if (!cfg.eddyEnabled || held != 0 || item.getDeltaMovement().y >= 0.0
                || state.ultimateskyblock$restY() - item.getY() < cfg.eddyDepth
                || !SkyblockState.isSkyblock(level.getServer())) {
            return;
        }
        if (!VoidFishing.overVoid(level, item.blockPosition())) {
            return; // only items over the void are held
        }
        hold(level, item, cfg.eddyTicks);
    }

    /** Freezes an item in mid-air and makes it glow for nearby players. */
    static void hold(ServerLevel level, ItemEntity item, int ticks) {
        ((EddyItem) item).ultimateskyblock$setEddy(Math.max(2, ticks));
        item.setNoGravity(true);
        item.setDeltaMovement(Vec3.ZERO);
        List<ServerPlayer> near = level.players().stream()
                .filter(p -> p.distanceToSqr(item) <= SEEN_FROM * SEEN_FROM)
                .toList();
        Glow.send(near, List.of(item), COLOUR, ticks);
        level.playSound(null, item.getX(), item.getY(), item.getZ(),
                FishingSounds.EDDY, SoundSource.NEUTRAL, 0.8f, 0.6f);
        Signals.emit(level, BlockPos.containing(item.getX(), item.getY() + 0.2, item.getZ()),
                Signals.Tier.NOTABLE, Signals.cue("eddy.pull"));
    }

    private static void release(ItemEntity item) {
        ((EddyItem) item).ultimateskyblock$setEddy(-1);
        item.setNoGravity(false);
    }

    /** True while this item is held by an eddy. */
    public static boolean held(@Nullable Entity entity) {
        return entity instanceof ItemEntity item && ((EddyItem) item).ultimateskyblock$eddy() > 0;
    }

    /** The held item a hook is close enough to catch, if any. */
    public static @Nullable ItemEntity near(ServerLevel level, Entity hook) {
        List<ItemEntity> found = level.getEntitiesOfClass(ItemEntity.class,
                hook.getBoundingBox().inflate(HOOK_REACH), Eddy::held);
        return found.isEmpty() ? null : found.getFirst();
    }

    /**
     * Releases a held item and throws it to the angler, making it pickable at once, and removes it from the
     * void ledger since it was recovered.
     */
    public static void reelBack(ItemEntity item, Player angler) {
        if (!(item.level() instanceof ServerLevel level)) {
            return;
        }
        // Release first, so gravity returns before the throw sets the item's motion.
        release(item);
        VoidFishing.throwTo(item, angler);
        item.setNoPickUpDelay();
        level.playSound(null, angler.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                SoundSource.NEUTRAL, 1.0f, 1.2f);
        forget(level, item);
    }

    /** Removes the newest recent ledger entry matching this item and its owner. */
    private static void forget(ServerLevel level, ItemEntity item) {
        VoidLedger ledger = VoidLedger.get(level.getServer());
        ItemStack stack = item.getItem();
        UUID owner = VoidLedger.owner(item);
        // The ledger window is the hold length plus 200 ticks of slack before now.
        long recent = level.getGameTime() - SkyblockConfig.get().eddyTicks - 200L;
        List<VoidLedger.Entry> entries = ledger.entries();
        // Scans newest first and removes just one match, so duplicate stacks leave the older
        // entries in place.
        for (int i = entries.size() - 1; i >= 0; i--) {
            VoidLedger.Entry entry = entries.get(i);
            // Without a known owner, any owner's entry with the same item and components is taken.
            if (entry.time() >= recent && (owner == null || owner.equals(entry.owner()))
                    && ItemStack.isSameItemSameComponents(entry.stack(), stack)) {
                ledger.take(entry);
                return;
            }
        }
    }
}
