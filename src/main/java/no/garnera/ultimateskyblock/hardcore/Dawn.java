package no.garnera.ultimateskyblock.hardcore;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.pact.Pact;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;

import org.jspecify.annotations.Nullable;

/**
 * No Second Dawn and the global {@code wakesMode} switch, decided in {@link Rules}:
 * <ul>
 *   <li><b>0</b> — the default;</li>
 *   <li><b>1</b> — the kept wake is off for every crew;</li>
 *   <li><b>2</b> — no one wakes, as if No Second Dawn were sealed for every crew.</li>
 * </ul>
 */
public final class Dawn {
    /**
     * Only static members; never constructed.
     */
    private Dawn() {}

    /** Logs and records a non-default wakesMode when the server starts. */
    public static void register() {
        // The mode is read once at start-up; a change later in the run is not logged here.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            final int mode = SkyblockConfig.get().wakesMode;
            // Mode 0 is the default and is neither logged nor recorded.
            if (mode == 0) return;
            UltimateSkyblock.LOGGER.info("wakesMode {}: {}", mode, mode == 1
                    ? "the kept wake is off for every crew"
                    : "no one wakes; No Second Dawn is sealed for every crew when its window closes");
            Telemetry.note(server, "dawn_mode", String.valueOf(mode), null);
        });
    }

    /** Records that No Second Dawn blocked something. */
    public static void blocked(final MinecraftServer server, final @Nullable ServerPlayer player, final String what) {
        Telemetry.note(server, "dawn_blocked", what, player);
    }

    /**
     * The wake rules as pure functions of the config and pact state.
     */
    public static final class Rules {
        private Rules() {}

        /** The rule binds when the pact is sealed or wakesMode is 2. */
        public static boolean binds(final int wakesMode, final boolean pact) {
            // wakesMode 2 makes the rule bind even when the pact is not sealed.
            return pact || wakesMode == 2;
        }

        /** Whether the kept wake is on: wakes enabled, wakesMode not 1, and a positive self-wake mode. */
        public static boolean keptWakeOn(final int wakesMode, final int curse, final boolean enabled) {
            return enabled && wakesMode != 1 && curse > 0;
        }

        /**
         * Whether a wake is allowed: never while the rule binds; otherwise for crews
         * of more than one, or when the kept wake is on.
         */
        public static boolean wakeAllowed(final int wakesMode, final boolean pact,
                final int size, final int curse, final boolean enabled) {
            if (binds(wakesMode, pact)) {
                return false;
            }
            // A crew of more than one may wake whether or not the kept wake is on; a solo player
            // needs it.
            return size > 1 || keptWakeOn(wakesMode, curse, enabled);
        }
    }

    public static boolean binds(final MinecraftServer server) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        // The pact counts only when dawn is enabled in the config.
        return Rules.binds(cfg.wakesMode, cfg.dawnEnabled && Pacts.active(server).has(Pact.NO_SECOND_DAWN));
    }

    /** {@link Rules#keptWakeOn} over the config. */
    public static boolean keptWakeOn() {
        final SkyblockConfig cfg = SkyblockConfig.get();
        return Rules.keptWakeOn(cfg.wakesMode, cfg.selfWakeMode, cfg.wakesEnabled);
    }

    /** The one line shown wherever no wake is possible. */
    public static Component line() {
        return Component.translatable("dawn.ultimateskyblock.no_wake");
    }

    /**
     * The refund for a laid wake, by rung: iron ingots for a first wake when
     * configured, otherwise the offering of the rung clamped to 0..3.
     */
    static Wake.Offering refundOf(final int rung, final int firstInCrew) {
        // The iron refund covers only rung 0 or below, and only when selfWakeFirstIngots is above
        // 0. It keeps the levels of offering 0 but pays iron ingots instead.
        if (rung <= 0 && firstInCrew > 0) {
            return new Wake.Offering(Items.IRON_INGOT,
                    Wake.offeringFor(0).levels(), firstInCrew);
        }
        // A rung of 7 refunds the rung 3 offering, and -2 refunds the rung 0 offering.
        return Wake.offeringFor(Math.max(0, Math.min(3, rung)));
    }

    /**
     * Seal the dawn: drop the kept wakes and refund every laid self-wake, to the
     * owner's inventory when online, otherwise dropped at the bed.
     */
    public static void onSealed(final MinecraftServer server) {
        TeamState.get(server).dropKeptWakes();
        final SelfWakes wakes = SelfWakes.get(server);
        // The entries are copied first because remove changes the map during the loop.
        for (final Map.Entry<String, SelfWakes.Laid> entry : List.copyOf(wakes.all().entrySet())) {
            final UUID id = UUID.fromString(entry.getKey());
            final SelfWakes.Laid laid = entry.getValue();
            final Wake.Offering refund = refundOf(laid.rung(),
                    SkyblockConfig.get().selfWakeFirstIngots);
            final ItemStack stack =
                    new ItemStack(refund.item(), refund.count());
            final ServerPlayer owner = server.getPlayerList().getPlayer(id);
            if (owner != null) {
                // Whatever does not fit in the inventory is dropped at the player.
                if (!owner.getInventory().add(stack) && !stack.isEmpty()) {
                    owner.drop(stack, false, Prediction.SERVER_ONLY);
                }
            } else {
                final ServerLevel level = server.getLevel(laid.dimension());
                if (level != null) {
                    // The stack lands half a block in and one block above the bed's corner.
                    level.addFreshEntity(new ItemEntity(level,
                            laid.bed().getX() + 0.5, laid.bed().getY() + 1.0, laid.bed().getZ() + 0.5, stack));
                } else {
                    // When the dimension is not loaded the offering is lost, but the wake is still
                    // removed below.
                    UltimateSkyblock.LOGGER.warn("No Second Dawn: the offering of {}'s wake could not be returned ({} is not loaded)",
                            id, laid.dimension());
                }
            }
            // Each wake is removed once its refund has been given, dropped or logged.
            wakes.remove(id);
        }
    }
}
