package no.garnera.ultimateskyblock.hall;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.HuntState;
import no.garnera.ultimateskyblock.bestiary.RedMoon;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The bell refuses or rings from a pure verdict, so the rules can be tested without a running
 * server.
 */
public final class MoonBell {
    public enum Verdict {
        /** The bell may ring. */
        RING,
        /** Refused while {@code dark} is set. */
        DAYLIGHT,
        /** Refused on a festival day. */
        FESTIVAL,
        /** Refused: the Hall rang within the cooldown. */
        AGO,
        /** Refused: the next Red Moon is already tonight. */
        COMING,
        /** Refused: the Hall still has pending entries. */
        PENDING,
        /** Refused: someone holds the moon. */
        HELD
    }

    private MoonBell() {}

    /** @return the bell's cell once the Hall is placed. */
    public static Optional<BlockPos> at(final MinecraftServer server) {
        final HallStateData data = HallState.peek(server).data();
        return data.placed() ? HallLayout.rewardCell(data, HallRewards.Effect.BELL) : Optional.empty();
    }

    /**
     * Decides how the bell answers a ring. Pure.
     *
     * @param cooldownNights rings must be at least this many nights apart
     */
    public static Verdict decide(final boolean dark, final boolean festival, final long tonight, final long lastBell,
            final int cooldownNights, final long coming, final boolean bellOwed, final boolean held) {
        // The checks run in a fixed order and the first match wins; a dark night reports DAYLIGHT
        // even when the cooldown or a hold would also refuse.
        if (dark) return Verdict.DAYLIGHT;
        if (festival) return Verdict.FESTIVAL;
        // With cooldownNights 3 and lastBell 10, nights 11 and 12 are refused and 13 may ring. A
        // lastBell of 0 lets every night from cooldownNights on pass.
        if (tonight - lastBell < cooldownNights) return Verdict.AGO;
        if (coming == tonight) return Verdict.COMING;
        if (bellOwed) return Verdict.PENDING;
        // HELD is checked last, so a held moon is reported only when nothing else refuses.
        return held ? Verdict.HELD : Verdict.RING;
    }

    /**
     * The line for a ring that went silent: names the holder when there is one,
     * otherwise the plain silent line.
     */
    static Component failedRing(final Optional<String> lines) {
        // An empty holder falls back to the plain silent line instead of naming anyone.
        return lines.isPresent()
                ? Holds.line(lines.get())
                : Component.translatable("hall.ultimateskyblock.bell.silent");
    }

    /** Nights since the Hall last rang. */
    public static long nightsAgo(final long tonight, final long lastBell) {
        return tonight - lastBell;
    }

    /** The translation key for a refusing verdict; RING and HELD have none. */
    public static String key(final Verdict verdict, final long nightsAgo) {
        return switch (verdict) {
            case DAYLIGHT -> "hall.ultimateskyblock.bell.day";
            case FESTIVAL -> "hall.ultimateskyblock.bell.festival";
            // Only exactly one night picks the singular key; zero and every other count use the
            // plural key.
            case AGO -> nightsAgo == 1L ? "hall.ultimateskyblock.bell.ago.one"
                    : "hall.ultimateskyblock.bell.ago";
            case COMING -> "hall.ultimateskyblock.bell.coming";
            case PENDING -> "hall.ultimateskyblock.bell.pending";
            // RING and HELD build their own lines in use, so asking for a key here throws.
            case RING, HELD -> throw new IllegalArgumentException(verdict + " has no key of its own");
        };
    }

    /** Tells every online player that the bell hint is owed. */
    static void mended(final MinecraftServer server) {
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) tell(player);
    }

    static void tell(final ServerPlayer player) {
        Hints.onOwed(player, "hall_reward_bell");
    }

    /** Handles a player using the bell at {@code cell}. */
    public static void use(final ServerPlayer player, final BlockPos cell) {
        // The bell answers only on a skyblock server with the Hall enabled, and only once the
        // trophy room is mended.
        final MinecraftServer server = player.level().getServer();
        if (!SkyblockState.isSkyblock(server) || !SkyblockConfig.get().hallEnabled) return;
        if (!Hall.mended(server, "trophy") || !(player.level() instanceof final ServerLevel level)) return;
        final boolean dark = RedMoon.dark(server);
        // Outside the dark the bell counts toward the coming night, so a daytime ring on night 5
        // is judged as night 6.
        final long tonight = RedMoon.night(level) + (dark ? 0 : 1);
        final long coming = RedMoon.nextNight(server);
        final HuntState.Moon clock = HuntState.get(server).moon();
        // With no moon clock yet, the last ring counts as night 0.
        final long lastBell = clock == null ? 0 : clock.bellNight();
        final var held = Holds.holder(server);
        // Any pending Hall entry blocks the ring, whatever it is.
        final var bellOwed = !HallState.peek(server).data().pending().isEmpty();
        final var verdict = decide(dark, RedMoon.festivalDay.test(server), tonight, lastBell,
                SkyblockConfig.get().redMoonBellNights, coming, bellOwed, held.isPresent());
        switch (verdict) {
            case RING -> {
                final var rang = RedMoon.tryRing(server);
                if (rang == RedMoon.Ring.RANG) {
                    Signals.emit(level, cell, Signals.Tier.MAJOR, Signals.cue("hall.bell"));
                    Hints.deed(player, "hall_bell_rung");
                    HallRewards.note(server, HallRewards.Effect.BELL, "rung", player);
                } else if (rang == RedMoon.Ring.SILENT) {
                    // The holder is looked up again: the ring itself may have changed it.
                    Overlay.send(player, failedRing(Holds.holder(server)));
                    HallRewards.note(server, HallRewards.Effect.BELL, "refused", player);
                } else {
                    HallRewards.note(server, HallRewards.Effect.BELL, "refused", player);
                }
            }
            case HELD -> {
                // The holder was present when decide returned HELD, so the empty fallback is not
                // used.
                Overlay.send(player, Holds.line(held.orElse("")));
                HallRewards.note(server, HallRewards.Effect.BELL, "refused", player);
            }
            default -> {
                final long nightsAgo = nightsAgo(tonight, lastBell);
                // Only AGO passes the night count as an argument for its translation.
                final Component line = verdict == Verdict.AGO
                        ? Component.translatable(key(verdict, nightsAgo), nightsAgo)
                        : Component.translatable(key(verdict, nightsAgo));
                Overlay.send(player, line);
                HallRewards.note(server, HallRewards.Effect.BELL, "refused", player);
            }
        }
    }
}
