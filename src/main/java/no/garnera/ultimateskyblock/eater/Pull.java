package no.garnera.ultimateskyblock.eater;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FishingHook;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.fishing.Bait;
import no.garnera.ultimateskyblock.fishing.DepthBands;
import no.garnera.ultimateskyblock.fishing.Dread;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Accessibility;

import org.jspecify.annotations.Nullable;

/**
 * The fishing pull: at most once per angler per day, when the sign
 * rules qualify and the configured chance hits, the cast becomes a pull.
 */
public final class Pull {

    /** Prefix of the per-angler day stamp. */
    private static final String KEY = "pull:";
    /** Length of the eye cue. */
    static final int EYE_TICKS = 20;

    /**
     * Held in memory only, keyed by player; not persisted.
     */
    private static final Map<UUID, Integer> EYES = new ConcurrentHashMap<>();

    private Pull() {}

    /** Rolls the pull for one cast; null when there is none. */
    public static VoidFishing.@Nullable Outcome maybe(VoidFishing.Line line) {
        ServerPlayer angler = line.angler();
        ServerLevel level = line.level();
        MinecraftServer server = level.getServer();
        // Fake anglers, an inactive eater, an inactive sign stage or newer stored data never pull.
        if (angler instanceof FakePlayer
                || !Eater.active(server)
                || !SignRules.active(Eater.stage(server))
                || EaterState.peek(server).data().newer()) {
            return null;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        if (cfg.eaterPullChance <= 0.0) {
            return null;
        }
        long day = EaterClock.day(server.overworld().getOverworldClockTime());
        // -1 when this angler has never been stamped.
        long last = EaterState.peek(server).data().nights()
                .getOrDefault(KEY + angler.getUUID(), -1L);
        if (!SignRules.pullQualifies(TeamState.get(server).openTier(),
                DepthBands.of(line),
                Dread.stage(angler).ordinal(),
                Horrors.night(server),
                SignRules.pulledOn(last, day))) {
            return null;
        }
        // Same as the cast succeeding with probability eaterPullChance; a chance of 1.0 or above
        // always pulls.
        if (level.getRandom().nextDouble() >= cfg.eaterPullChance) {
            return null;
        }
        // Stamp the day before returning the outcome.
        EaterState.get(server).update(b -> {
            // Re-reads the nights inside the update so other keys written since the earlier read
            // are kept.
            Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
            nights.put(KEY + angler.getUUID(), day);
            b.nights(nights);
        });
        // The pull uses up the angler's bait.
        Bait.of(angler).use(angler);
        return new VoidFishing.Outcome(VoidFishing.Category.PULL, List.of(), null, null, false);
    }

    /** Signals the pull at the hook and, on the first pull, plays the eye cue. */
    public static void part(ServerPlayer angler, net.minecraft.world.entity.projectile.FishingHook hook) {
        ServerLevel level = angler.level();
        MinecraftServer server = level.getServer();
        BlockPos at = hook.blockPosition();
        Signals.emitTo(angler, at, Signals.Tier.NOTABLE, Signals.cue("eater.pull"));
        Telemetry.count(server, angler, "eater.pulls", 1L);
        boolean first = EaterSigns.occur(level, EaterSigns.Sign.PULL, angler, at);
        // Only the first pull shows the eye.
        if (first && Eater.cue(angler, "eye", angler.blockPosition(), EYE_TICKS,
                Accessibility.reduceFlashes(angler) ? 1 : 0)) {
            // Counts only when the cue was actually shown.
            EYES.merge(angler.getUUID(), 1, Integer::sum);
        }
    }

    /** How many eye cues the angler has been shown. */
    static int eyes(UUID angler) {
        return EYES.getOrDefault(angler, 0);
    }

    /** Forget all eye counts. */
    static void clear() {
        EYES.clear();
    }
}
