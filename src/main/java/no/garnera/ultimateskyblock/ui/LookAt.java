package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.network.LookAtPayload;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * The look-at answer: on a cadence the server answers what the player points at, and the client
 * draws up to four icon lines from the answer.
 */
public final class LookAt {
    /** Priority for providers that should run before the default ones. */
    public static final int FIRST = -100;

    /**
     * A source of look-at lines. A non-empty answer ends the search; an empty one lets the next
     * provider look.
     */
    public interface Provider {
        List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target);
    }

    /** What ended the ray: a block, an entity, or both. Equality ignores the entity object. */
    private record Aim(@Nullable BlockPos pos, @Nullable UUID entity, @Nullable Entity hit) {
        /**
         * Entity objects differ across ticks for the same trader; compares by UUID, so a steady
         * aim counts as the same target.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Aim aim && Objects.equals(pos, aim.pos) && Objects.equals(entity, aim.entity);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pos, entity);
        }
    }

    /** A provider with its priority; lower runs first. */
    private record Entry(int priority, Provider provider) {}

    /** Providers in priority order, registration order as the tie-break. */
    private static final List<Entry> PROVIDERS = new CopyOnWriteArrayList<>();

    /** What each player was last answered: the tick, the aim and the payload. */
    private record Sent(long tick, @Nullable Object target, LookAtPayload payload) {}

    private static final Map<UUID, Sent> SENT = new ConcurrentHashMap<>();

    private LookAt() {}

    /** Adds a provider at default priority. */
    public static void register(Provider provider) {
        register(provider, 0);
    }

    /** Lower priorities run first; ties keep registration order. */
    public static void register(Provider provider, int priority) {
        int at = 0;
        while (at < PROVIDERS.size() && PROVIDERS.get(at).priority() <= priority) at++;
        PROVIDERS.add(at, new Entry(priority, provider));
    }

    /**
     * Every fifth tick answers each real player whose client can receive the payload; also clears
     * a player's record on leave and all records on server stop.
     */
    public static void registerTick() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Every fifth server tick, Skyblock worlds only; the configured interval then limits
            // each player further.
            if (server.getTickCount() % 5 != 0 || !SkyblockState.isSkyblock(server)) return;
            try (var t = Perf.time("look.answer")) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Fake players and clients without the payload channel are never answered, and
                    // never get a record.
                    if (player instanceof FakePlayer || !ServerPlayNetworking.canSend(player, LookAtPayload.TYPE)) continue;
                    answer(server, player);
                }
            }
        });
        Leaving.register("look_at", player -> forget(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SENT.clear());
    }

    /** Forgets a leaving player's last answer. */
    public static void forget(UUID player) {
        SENT.remove(player);
    }

    /** The payload for what {@code player} looks at right now, without the cadence check. */
    public static LookAtPayload read(ServerPlayer player) {
        return payload(player, target(player));
    }

    /** The block and/or wandering trader under the crosshair within range, or none. */
    private static @Nullable Aim target(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        // the configured range, capped at the player's block reach
        double range = Math.min(SkyblockConfig.get().lookAtRange, player.blockInteractionRange());
        Vec3 view = player.getViewVector(1.0F);
        Vec3 end = eye.add(view.scale(range));
        BlockHitResult hit = level.clip(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        BlockPos pos = hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos().immutable() : null;
        // only entities closer than the hit block count
        double until = pos == null ? range * range : eye.distanceToSqr(hit.getLocation());
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(view.scale(range)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable() && e instanceof WanderingTrader, until);
        if (entity == null) return pos == null ? null : new Aim(pos, null, null);
        return new Aim(pos, entity.getEntity().getUUID(), entity.getEntity());
    }

    private static LookAtPayload payload(ServerPlayer player, @Nullable Aim aim) {
        if (aim == null) return LookAtPayload.NONE;
        ServerLevel level = player.level();
        List<LookLine> lines = new ArrayList<>();
        // The entity is asked first; the block is asked only if no provider answered for the
        // entity.
        if (aim.hit() != null) ask(player, level, new Notes.Target(null, aim.hit()), lines);
        if (lines.isEmpty() && aim.pos() != null) ask(player, level, new Notes.Target(aim.pos(), null), lines);
        return lines.isEmpty() ? LookAtPayload.NONE
                : new LookAtPayload(aim.pos() == null ? BlockPos.ZERO : aim.pos(),
                        List.copyOf(lines.subList(0, Math.min(4, lines.size()))));
    }

    /** Providers answer in priority order; the first non-empty answer ends the search. */
    private static void ask(ServerPlayer player, ServerLevel level, Notes.Target target, List<LookLine> lines) {
        for (Entry entry : PROVIDERS) {
            try {
                lines.addAll(entry.provider().lines(player, level, target));
            } catch (RuntimeException e) {
                UltimateSkyblock.LOGGER.warn("Look-at provider {} failed", entry.provider().getClass().getName(), e);
            }
            if (!lines.isEmpty()) return;
        }
    }

    /**
     * One cadence step: when the rules allow, sends the answer if it changed, or as a refresh
     * while the aim stays on the same thing.
     */
    private static void answer(MinecraftServer server, ServerPlayer player) {
        int interval = SkyblockConfig.get().lookAtIntervalTicks;
        Aim key = target(player);
        Sent before = SENT.get(player.getUUID());
        long now = server.getTickCount();
        // The first answer for a player skips the rules and always goes ahead.
        if (before != null && !LookAtRules.shouldSend(now, before.tick(), before.target(), key, interval)) return;

        LookAtPayload payload = payload(player, key);
        // A first answer that is empty is not sent; the client shows nothing anyway.
        boolean changed = before == null ? !payload.lines().isEmpty() : !before.payload().equals(payload);
        // A steady aim that passed the rules is resent as a refresh even when unchanged.
        boolean clock = before != null && key != null && Objects.equals(before.target(), key);
        if (changed || clock) ServerPlayNetworking.send(player, payload);
        // Recorded even when nothing was sent, so the interval counts from this check.
        SENT.put(player.getUUID(), new Sent(now, key, payload));
    }
}
