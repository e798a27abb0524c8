/*
 * Runs the ghost's haunts. Once a second, while ghosts are active, each living ghost gains unrest
 * if any teammate is alive. Clients that accept the ghost payload are also sent their unrest,
 * every haunt's cost and remaining cooldown, the host name and any refusal key. `use` runs its
 * checks in a fixed order: ghost, blocked, cooldown, unrest, per-host gust rest, targets. Only
 * when all pass does it apply the effect, spend unrest and start the cooldown. All state sits in
 * HauntState keyed by player UUID, and the host is re-read from the spectator camera on every
 * call.
 */
package no.garnera.ultimateskyblock.hardcore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.GhostPayload;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.network.Networking;
import no.garnera.ultimateskyblock.network.SessionPayload;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The ghost's powers: small, cooldown-gated and unrest-priced, aimed at the hostile mobs around
 * the living teammate the ghost is spectating.
 */
public final class Haunts {

    /** Glow colour of mobs marked by an omen. */
    public static final int OMEN_COLOUR = 0xB07CFF;

    private Haunts() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The modulo makes the body run every 20th server tick, which is why 20 is passed to
            // Unrest.gain below as the elapsed ticks.
            if (server.getTickCount() % 20 != 0 || !Ghosts.active(server)) return;
            tick(server);
        });
    }

    /** Raises unrest to at least the starting amount (never lowers it) and clears all haunt
     *  cooldowns, so a fresh ghost can act right away. */
    public static void onDied(ServerPlayer player) {
        HauntState state = HauntState.get(player.level().getServer());
        state.setUnrest(player.getUUID(), Math.max(state.unrest(player.getUUID()),
                SkyblockConfig.get().hauntUnrestStart));
        state.clearCooldowns(player.getUUID());
    }

    private static void tick(MinecraftServer server) {
        SkyblockConfig cfg = SkyblockConfig.get();
        HauntState state = HauntState.get(server);
        // Computed once per pass. Unrest grows only while someone is still living, so a wiped
        // team's ghosts stop gaining.
        boolean anyoneAlive = !Ghosts.living(server).isEmpty();
        long now = server.overworld().getGameTime();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only ghosts that are alive as entities take part; the others are skipped entirely.
            if (!Ghosts.isGhost(player) || !player.isAlive()) continue;
            if (anyoneAlive) {
                state.setUnrest(player.getUUID(), Unrest.gain(state.unrest(player.getUUID()),
                        20, cfg.hauntUnrestPerMinute));
            }
            // Unrest has already accrued at this point, so a client without the ghost channel
            // still gains it and merely gets no update.
            if (!ServerPlayNetworking.canSend(player, GhostPayload.TYPE)) continue;
            List<Integer> costs = new ArrayList<>();
            List<Integer> cooldowns = new ArrayList<>();
            // Both lists follow Haunt.values() order, so the receiver must index them the same
            // way.
            for (Haunt haunt : Haunt.values()) {
                costs.add(haunt.cost(cfg));
                // Cooldowns are stored as absolute game times. A readyAt of 1200 with now at 1150
                // sends 50 ticks, and an elapsed cooldown is clamped to 0 rather than going
                // negative.
                cooldowns.add((int) Math.max(0, state.readyAt(player.getUUID(), haunt) - now));
            }
            ServerPlayer host = host(player);
            ServerPlayNetworking.send(player, new GhostPayload(
                    (float) state.unrest(player.getUUID()), costs, cooldowns,
                    host == null ? "" : host.getName().getString(), blocked(server, host)));
        }
    }

    /** The living player a ghost is haunting — read off the spectator camera, which is the only
     *  place that answer actually exists. */
    @Nullable
    public static ServerPlayer host(ServerPlayer ghost) {
        Entity camera = ghost.getCamera();
        // The camera is the ghost itself when it is not spectating anyone, which yields null.
        return camera != ghost && Ghosts.isLivingTeammate(camera) ? (ServerPlayer) camera : null;
    }

    /** Why haunts are politely refusing, if they are; empty when they are allowed. */
    private static String blocked(MinecraftServer server, @Nullable ServerPlayer host) {
        // The pact check comes first, so a silenced run reports that rather than a missing or
        // opted-out host.
        if (!Pacts.hauntsAllowed(server)) return "message.ultimateskyblock.haunt_silent";
        if (host == null) return "message.ultimateskyblock.haunt_no_host";
        return HauntState.get(server).optedOut(host.getUUID()) ? "message.ultimateskyblock.haunt_opted_out" : "";
    }

    /** Living hostile mobs within range of the host; bosses are never targeted. */
    static List<Mob> targets(ServerPlayer host, int range) {
        // The box is a cube reaching range blocks out from the host's block. The squared-distance
        // test then cuts it to a sphere: range 8 keeps mobs with distanceToSqr of 64 or less.
        return host.level().getEntitiesOfClass(Mob.class, new AABB(host.blockPosition()).inflate(range),
                m -> m instanceof Enemy && m.isAlive() && !boss(m)
                        && m.distanceToSqr(host) <= (double) range * range);
    }

    private static boolean boss(Mob mob) {
        return mob instanceof EnderDragon || mob instanceof WitherBoss
                || mob instanceof ElderGuardian || mob instanceof Warden;
    }

    public static int use(ServerPlayer ghost, Haunt haunt) {
        MinecraftServer server = ghost.level().getServer();
        // Returns 1 on success and 0 on every refusal, the same value refuse returns.
        if (!Ghosts.isGhost(ghost)) return 0;
        SkyblockConfig cfg = SkyblockConfig.get();
        HauntState state = HauntState.get(server);
        ServerPlayer host = host(ghost);

        String blocked = blocked(server, host);
        if (!blocked.isEmpty()) {
            // With no host, an empty string fills the message's argument slot.
            return refuse(ghost, Component.translatable(blocked, host == null ? "" : host.getDisplayName()));
        }

        long now = server.overworld().getGameTime();
        long ready = state.readyAt(ghost.getUUID(), haunt);
        if (now < ready) {
            return refuse(ghost, Component.translatable("message.ultimateskyblock.haunt_cooldown",
                    name(haunt), (ready - now + 19) / 20));
        }
        int cost = haunt.cost(cfg);
        double unrest = state.unrest(ghost.getUUID());
        if (!Unrest.affords(unrest, cost)) {
            return refuse(ghost, Component.translatable("message.ultimateskyblock.haunt_unrest",
                    name(haunt), cost, (int) unrest));
        }
        // The host cannot be null here, because blocked already refused with haunt_no_host.
        if (haunt == Haunt.GUST
                && now - state.gustedAt(host.getUUID()) < cfg.hauntGustPerTeammateTicks) {
            return refuse(ghost, Component.translatable("message.ultimateskyblock.haunt_gust_host",
                    host.getDisplayName()));
        }
        List<Mob> targets = targets(host, haunt.range(cfg));
        if (targets.isEmpty()) {
            return refuse(ghost, Component.translatable("message.ultimateskyblock.haunt_nothing",
                    host.getDisplayName()));
        }

        switch (haunt) {
            case OMEN -> omen(host, targets, cfg);
            case CHILL -> targets.forEach(m -> m.addEffect(
                    new MobEffectInstance(MobEffects.SLOWNESS, cfg.hauntChillTicks, 1)));
            case GUST -> {
                for (Mob mob : targets) {
                    Vec3 away = mob.position().subtract(host.position()).multiply(1, 0, 1);
                    // A mob straight above or below the host has a near-zero horizontal offset
                    // that cannot be normalised, so it is pushed along +x instead.
                    Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
                    // The horizontal push scales with the configured strength while the lift stays
                    // fixed at 0.4.
                    mob.push(dir.x * cfg.hauntGustStrength, 0.4, dir.z * cfg.hauntGustStrength);
                    // Marks the velocity change to be sent to clients.
                    mob.needsSync = true;
                }
                state.setGustedAt(host.getUUID(), now);
            }
        }
        // Unrest, telemetry and the cooldown are only touched after the effect is applied, so
        // every refusal above leaves state unchanged.
        state.setUnrest(ghost.getUUID(), Unrest.spend(unrest, cost));
        Telemetry.note(server, "haunt", haunt.id(), ghost);
        // The cooldown is stored as an absolute game time that tick and the cooldown check compare
        // against now.
        state.setReadyAt(ghost.getUUID(), haunt, now + haunt.cooldownTicks(cfg));
        Hints.deed(ghost, "haunt_used");

        Overlay.send(ghost, Component.translatable(
                "message.ultimateskyblock.haunt_" + haunt.id() + "_done",
                targets.size(), host.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        // The host is told which ghost haunted them and with what.
        Overlay.send(host, Component.translatable("message.ultimateskyblock.haunt_host",
                ghost.getDisplayName(), name(haunt)).withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /** Makes the targets glow for the host and for every spectator whose camera follows the
     *  host. */
    private static void omen(ServerPlayer host, List<Mob> targets, SkyblockConfig cfg) {
        List<ServerPlayer> viewers = host.level().getServer().getPlayerList().getPlayers().stream()
                .filter(viewer -> viewer == host || viewer.getCamera() == host)
                .toList();
        Glow.send(viewers, targets, OMEN_COLOUR, cfg.hauntOmenTicks);
    }

    private static Component name(Haunt haunt) {
        return Component.translatable("haunt.ultimateskyblock." + haunt.id());
    }

    private static int refuse(ServerPlayer ghost, Component why) {
        // The component is copied before the grey style is applied, so the caller's component is
        // not restyled.
        Overlay.send(ghost, why.copy().withStyle(ChatFormatting.GRAY));
        return 0;
    }

    /** Lets a player refuse (or allow again) being the host that ghosts haunt through. */
    public static int optOut(ServerPlayer player, boolean out) {
        HauntState.get(player.level().getServer()).setOptedOut(player.getUUID(), out);
        // The session payload is re-sent so a capable client sees the new opt-out flag at once.
        if (ServerPlayNetworking.canSend(player, SessionPayload.TYPE)) {
            ServerPlayNetworking.send(player, Networking.session(player, player.level().getServer()));
        }
        Overlay.send(player, Component.translatable(out
                ? "message.ultimateskyblock.haunts_off" : "message.ultimateskyblock.haunts_on"));
        return 1;
    }

    /** The ghost's current unrest. */
    public static double unrest(MinecraftServer server, UUID ghost) {
        return HauntState.get(server).unrest(ghost);
    }

    /** Whether this host was gusted too recently to be gusted again. */
    public static boolean gustResting(MinecraftServer server, UUID host) {
        // Uses the same comparison as the gust check in use, so both agree on when a host may be
        // gusted again.
        return server.overworld().getGameTime() - HauntState.get(server).gustedAt(host)
                < SkyblockConfig.get().hauntGustPerTeammateTicks;
    }
}
