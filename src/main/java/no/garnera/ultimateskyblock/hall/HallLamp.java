package no.garnera.ultimateskyblock.hall;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.world.SkyblockState;

// The Hall's lamp reward. A player who has been farther than FAR from the lamp and then comes
// within NEAR of it has reached it; the gap between the two keeps the deed from repeating at
// a single boundary.
public final class HallLamp {

    /**
     * FAR must stay above NEAR. Distances between 24 and 96 keep the player's current state.
     */
    public static final double FAR = 96.0;  // beyond this a player counts as far away
    public static final double NEAR = 24.0; // within this a far player has reached the lamp

    private HallLamp() {}

    public enum Reach { UNSEEN, FAR }

    public record Step(Reach next, boolean raise) {}

    /** The next reach state for one player at the given distance; {@code raise} is set when a
     *  far player comes within NEAR. */
    public static Step step(Reach before, double distance) {
        // Any distance beyond FAR marks the player far, whatever state came before.
        if (distance > FAR) return new Step(Reach.FAR, false);
        // Reaching the lamp resets the player to UNSEEN, so they must go beyond FAR again before
        // it can fire again.
        if (distance <= NEAR && before == Reach.FAR) return new Step(Reach.UNSEEN, true);
        return new Step(before, false);
    }

    // Players currently marked far; unseen players are not stored.
    private static final Map<UUID, Reach> MEMORY = new HashMap<>();

    /** The lamp's cell, or empty when the Hall is not placed or has no lamp cell. */
    public static Optional<BlockPos> at(MinecraftServer server) {
        HallStateData data = HallState.peek(server).data();
        return data.placed() ? HallLayout.rewardCell(data, HallRewards.Effect.LAMP) : Optional.empty();
    }

    // Announces the mended lamp to everyone online and notes it, when there is a lamp, the world
    // is a skyblock world and the Hall is enabled.
    static void mended(MinecraftServer server) {
        Optional<BlockPos> lamp = at(server);
        // Nothing is announced unless all three hold: there is a lamp, the world is a skyblock
        // world, and the Hall is enabled.
        if (lamp.isEmpty() || !SkyblockState.isSkyblock(server) || !SkyblockConfig.get().hallEnabled) return;
        Signals.emit(server.overworld(), lamp.get(), Signals.Tier.MAJOR, Signals.cue("hall.lamp"));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) HallLamp.tell(player);
        HallRewards.note(server, HallRewards.Effect.LAMP, "shown", null);
    }

    /** Owes the player the lamp reward hint. */
    static void tell(ServerPlayer player) {
        Hints.onOwed(player, "hall_reward_lamp");
    }

    /** Steps every online player's reach and awards the deed to those who reached the lamp.
     *  Does nothing without a lamp or before the landing is mended. */
    public static void sweep(MinecraftServer server) {
        Optional<BlockPos> lamp = at(server);
        if (lamp.isEmpty() || !Hall.mended(server, "landing")) return;
        // Players who have logged off are dropped, so the map only holds online players.
        MEMORY.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players outside the overworld lose their far mark.
            if (!player.level().dimension().equals(server.overworld().dimension())) {
                MEMORY.remove(player.getUUID());
                continue;
            }
            Step step = step(MEMORY.getOrDefault(player.getUUID(), Reach.UNSEEN),
                    Math.sqrt(player.blockPosition().distSqr(lamp.get())));
            // Only FAR is stored; UNSEEN is shown by the player being absent from the map.
            if (step.next() == Reach.UNSEEN) MEMORY.remove(player.getUUID());
            else MEMORY.put(player.getUUID(), step.next());
            if (step.raise()) Hints.deed(player, "hall_lamp_reached");
        }
    }
}
