package no.garnera.ultimateskyblock.sound;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.Objects;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.hall.Capstone;
import no.garnera.ultimateskyblock.hall.HallState;
import no.garnera.ultimateskyblock.network.MusicMomentPayload;
import no.garnera.ultimateskyblock.run.Runs;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.gen.SkyblockWorldgen;

/**
 * One-off music moments sent to players: the restored room, the homecoming
 * after the dragon, and the finale.
 *
 * Each moment remembers the run it was heard in, so a new run plays it again.
 * Only players whose client can receive the payload are sent anything.
 */
public final class MusicMoments {
    /** How close to the hall a player must be to hear the room restored. */
    public static final double NEAR_HALL = 48.0;

    /**
     * The dragon advancement id; the homecoming waits until the team's shared advancements include
     * it.
     */
    static final String DRAGON = "ultimateskyblock:challenges/t5/dragon_slayer";

    /**
     * Legacy flag from before run keys were stored; still read by heardHomecoming when no run key
     * is present, never written here.
     */
    private static final AttachmentType<Boolean> HOMECOMING = AttachmentRegistry.create(
            id("music_homecoming"), builder -> builder.persistent(Codec.BOOL).copyOnDeath());
    /**
     * Run key in which the homecoming was heard; copied on death so a respawn does not replay it.
     */
    private static final AttachmentType<String> HOMECOMING_RUN = AttachmentRegistry.create(
            id("music_homecoming_run"), builder -> builder.persistent(Codec.STRING).copyOnDeath());
    /**
     * Run key in which the finale was heard; an absent value reads as empty and so counts as not
     * yet heard.
     */
    private static final AttachmentType<String> FINALE_RUN = AttachmentRegistry.create(
            id("music_finale_run"), builder -> builder.persistent(Codec.STRING).copyOnDeath());

    /**
     * Count of payloads actually sent since the server started; not persisted and not reset.
     */
    private static int sent;

    private MusicMoments() {
    }

    public static void register() {
        // Respawning out of the End after the exit portal counts as coming home.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (oldPlayer.level().dimension() == Level.END) {
                returnedHome(newPlayer);
            }
        });
        // Changing level out of the End also counts; returnedHome itself checks that the
        // destination is the overworld.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            if (origin.dimension() == Level.END) {
                returnedHome(player);
            }
        });
    }

    /** Plays the room-restored moment to players near the hall. */
    public static void roomRestored(MinecraftServer server, AABB hall) {
        ServerLevel level = server.overworld();
        if (!SkyblockWorldgen.isSkyblockOverworld(level)) {
            return;
        }
        // No room moment while the capstone is on tonight.
        if (Capstone.tonight(server)) {
            return;
        }
        // The hall box grown by NEAR_HALL on every side, so a player up to 48 blocks outside it on
        // each axis hears the moment.
        AABB near = hall.inflate(NEAR_HALL);
        for (ServerPlayer player : level.players()) {
            if (near.contains(player.position())) {
                send(player, MusicRules.ROOM_RESTORED);
            }
        }
    }

    /** Plays the homecoming to a player arriving in the overworld from the End,
     * once per run, after the team has slain the dragon. */
    static void returnedHome(ServerPlayer player) {
        // The player's level at call time; any destination other than the overworld stops here.
        MinecraftServer server = player.level().getServer();
        if (player.level() != server.overworld() || !SkyblockWorldgen.isSkyblockOverworld(server.overworld())
                || heardHomecoming(player)) {
            return;
        }
        // The dragon check comes after the cheap checks because it reads team state.
        if (!TeamState.get(server).distinct("advancements").contains(DRAGON)) {
            return;
        }
        // The run key is stored before sending and even when the client cannot receive it, so a
        // player is offered the homecoming only once per run.
        player.setAttached(HOMECOMING_RUN, runKey(server));
        send(player, MusicRules.HOMECOMING);
    }

    /** Plays the finale to each given player who has not heard it this run. */
    public static void finale(MinecraftServer server, Collection<ServerPlayer> players) {
        if (!SkyblockWorldgen.isSkyblockOverworld(server.overworld())) {
            return;
        }
        String run = runKey(server);
        for (ServerPlayer player : players) {
            // Unlike the homecoming, the finale run key is stored only when the send succeeds, so
            // a client unable to receive it is tried again next time.
            if (MusicRules.firstInRun(
                    Objects.requireNonNullElse(player.getAttached(FINALE_RUN), ""), run)
                    && send(player, MusicRules.BELOW)) {
                player.setAttached(FINALE_RUN, run);
            }
        }
    }

    /** Marks the run's capstone and plays the homecoming to the given players,
     * unless the capstone was already set. Returns how many were sent it. */
    public static int homecoming(MinecraftServer server, Collection<ServerPlayer> players) {
        // The capstone flag gates this once per run; peek reads the state without the update path.
        if (!SkyblockWorldgen.isSkyblockOverworld(server.overworld())
                || HallState.peek(server).data().run().capstone()) {
            return 0;
        }
        // The flag is set before sending, so a second call in the same run returns 0 even if
        // nobody could receive it.
        HallState.get(server).update(d -> d.withRun(r -> r.withCapstone(true)));
        int told = 0;
        for (ServerPlayer player : players) {
            if (send(player, MusicRules.HOMECOMING)) {
                told++;
            }
        }
        return told;
    }

    /**
     * True when the stored run key equals the current run, or, with no key stored, when the legacy
     * flag is set.
     */
    public static boolean heardHomecoming(ServerPlayer player) {
        return MusicRules.heardInRun(
                Objects.requireNonNullElse(player.getAttached(HOMECOMING_RUN), ""),
                Boolean.TRUE.equals(player.getAttached(HOMECOMING)),
                runKey(player.level().getServer()));
    }

    public static boolean heardFinale(ServerPlayer player) {
        return !MusicRules.firstInRun(
                Objects.requireNonNullElse(player.getAttached(FINALE_RUN), ""),
                runKey(player.level().getServer()));
    }

    /**
     * For example series "main" and run 3 give "main#3"; a new run changes the key, so every
     * moment can play again.
     */
    static String runKey(MinecraftServer server) {
        return MusicRules.runKey(
                Runs.series(server), SkyblockState.get(server).run());
    }

    public static int sent() {
        return sent;
    }

    /**
     * Sends only to clients that registered the payload type; returns whether it was sent and
     * counts it.
     */
    private static boolean send(ServerPlayer player, String moment) {
        if (ServerPlayNetworking.canSend(player, MusicMomentPayload.TYPE)) {
            ServerPlayNetworking.send(player, new MusicMomentPayload(moment));
            sent++;
            return true;
        }
        return false;
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("ultimateskyblock", name);
    }
}
