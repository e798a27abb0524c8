package no.garnera.ultimateskyblock.skill;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.Ghosts;

/**
 * The chords: party activation of the group powers.
 *
 * <p>Pure party math ({@link #skills}): the union of skills across the party on one lane —
 * fakes, spectators, ghosts and the dead don't count — and {@link #LIT} distinct skills light
 * the chord. The full chord covers every skill.
 *
 * <p>Also tracked here: paired invocations — invoking near another online player's recent
 * invocation, while the HAND lane is lit, pairs both and grants {@link #crewBoost}.
 */
public final class Chords {
    /**
     * Three distinct skills light a lane, whether one player holds all three or three players hold
     * one each.
     */
    public static final int LIT = 3;

    /** An invocation: where, when — and whether it was paired with another. */
    private record Invoke(ResourceKey<Level> dimension, Vec3 at, long tick, boolean paired) {
        Invoke pair() {
            return new Invoke(dimension, at, tick, true);
        }
    }

    /**
     * Keyed by player UUID, so each player keeps only the latest invocation. Entries are dropped
     * only when the server stops, so they outlive logouts.
     */
    private static final Map<UUID, Invoke> INVOKES = new HashMap<>();

    private Chords() {}

    public static void register() {
        // Clearing on stop keeps invocations from one server run from pairing with the next.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> INVOKES.clear());
    }

    /** The party's skills on one lane: every non-oath perk of that lane any eligible player holds. */
    public static Set<Skill> skills(MinecraftServer server, Perk.Lane lane) {
        Set<Skill> skills = EnumSet.noneOf(Skill.class);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Ineligible players add no skills. Being online is not enough to widen the party.
            if (player instanceof FakePlayer || !player.isAlive() || player.isSpectator()
                    || Ghosts.isGhost(player)) {
                continue;
            }
            for (Perk perk : Perk.values()) {
                // Oath-tier perks never count toward a chord, even when held.
                if (perk.lane() == lane && perk.tier() != Perk.Tier.OATH && perk.has(player)) {
                    skills.add(perk.skill());
                }
            }
        }
        return skills;
    }

    public static boolean lit(MinecraftServer server, Perk.Lane lane) {
        // The chord needs skills to be active on the server. A party holding every skill still
        // stays dark while they are off.
        return Skills.active(server) && skills(server, lane).size() >= LIT;
    }

    /** Every skill covered on the lane between the party. */
    public static boolean full(MinecraftServer server, Perk.Lane lane) {
        // Equality with the whole skill count means every Skill constant must come from some
        // non-oath perk on this lane, or the full chord can never light.
        return Skills.active(server) && skills(server, lane).size() == Skill.values().length;
    }

    /** Records an invocation, pairing it with recent nearby invocations of online players. */
    public static void invoked(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        SkyblockConfig cfg = SkyblockConfig.get();
        long now = player.level().getGameTime();
        boolean paired = false;
        if (lit(server, Perk.Lane.HAND)) {
            // Compared against squared distances, so the range is squared once here. A range of 8
            // gives 64.
            double range = (double) cfg.chordInvokeRange * cfg.chordInvokeRange;
            for (Map.Entry<UUID, Invoke> entry : INVOKES.entrySet()) {
                Invoke other = entry.getValue();
                // The caller's own earlier invocation is skipped so a player cannot pair with
                // itself. Offline holders are skipped, though their entries stay in the map.
                if (entry.getKey().equals(player.getUUID())
                        || other.dimension() != player.level().dimension()
                        || now - other.tick() > cfg.chordInvokeTicks
                        || other.at().distanceToSqr(player.position()) > range
                        || server.getPlayerList().getPlayer(entry.getKey()) == null) {
                    continue;
                }
                // Marks the earlier invocation as paired as well, so both players get the boost.
                // One invocation can pair with several others at once.
                entry.setValue(other.pair());
                paired = true;
            }
        }
        // Replaces this player's previous invocation outright. A new unpaired invocation clears an
        // earlier pairing, and its boost goes with it.
        INVOKES.put(player.getUUID(), new Invoke(player.level().dimension(), player.position(), now, paired));
    }

    /** The configured boost when the player's last invocation was paired, otherwise 1. */
    public static double crewBoost(ServerPlayer player) {
        // Only the latest invocation counts, with no time check here. A paired invocation keeps
        // boosting until the player invokes again.
        Invoke mine = INVOKES.get(player.getUUID());
        return mine != null && mine.paired() ? SkyblockConfig.get().chordInvokeBoost : 1.0;
    }
}
