/*
 * Turns a hanging fishing hook into an eater summoning, then fires that summoning after a quiet
 * delay. onHang runs a cheap rule check, scans the arena under the angler (asking the hook to try
 * again while the scan is unfinished), applies the full rules and takes the shared threat hold.
 * summon spends the egg, rolling the egg state back if that fails, and stores a single server-wide
 * pending record. The end-of-tick handler calls fire once its time comes; fire clears that record,
 * plays the cues and starts a fight, or calls the summoning off. Stopping the server also calls
 * off anything still pending.
 */
package no.garnera.ultimateskyblock.eater;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.bestiary.RedMoon;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.CrewScale;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

public final class Summoning {
    /**
     * Players within this range are hushed when the summoning begins, and get the milestone signal
     * and call cue when it fires.
     */
    public static final int HUSH_RANGE = 96;
    public static final int SHAKE_RANGE = 32;
    /** Radius within which the crew is counted. */
    public static final int CREW_RADIUS = 64;

    private static final int SHAKE_TICKS = 30;
    private static final int CALL_TICKS = 40;
    private static final int CALL_CLOSEST = 3;

    /** Answer to a hanging fishing hook. */
    public enum Ask { SUMMONED, AGAIN, NO }

    /**
     * Everything fire needs, captured at summon time; fireAt is a game tick compared against the
     * overworld clock.
     */
    private record Pending(ServerLevel level, ArenaCheck.Result arena, int crew, long fireAt, UUID angler) {}

    /** Crew count kept from a scan that has to be retried. */
    private record Scan(int crew, long tick) {}
    /**
     * Keyed by angler UUID; entries are removed on a refusal, once a scan completes, when the
     * player leaves, and all at once on server stop.
     */
    private static final Map<UUID, Scan> SCANNING = new HashMap<>();

    /**
     * At most one summoning waits at a time across the whole server; hang refuses while this is
     * set.
     */
    private static @Nullable Pending pending;

    private Summoning() {
    }

    public static void register() {
        // Checked every tick but cheap until a summoning exists and its tick is reached.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Pending waiting = pending;
            if (waiting == null || server.overworld().getGameTime() < waiting.fireAt()) {
                return;
            }
            try (Perf.Timer timed = Perf.time("eater.fight")) {
                Features.guard("eater", () -> fire(server, waiting));
            }
        });
        // Drops a leaving player's kept scan so a stale crew count cannot be reused later.
        Leaving.register("eater.summoning", player -> SCANNING.remove(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPING.register(Summoning::cancel);
        // Clears in-memory state without calling off, since SERVER_STOPPING has already handled
        // any pending summoning.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            pending = null;
            SCANNING.clear();
        });
    }

    /** True while a summoning waits to fire. */
    public static boolean waiting() {
        return pending != null;
    }

    /** Called when a fishing hook hangs; decides whether it summons. */
    public static Ask onHang(ServerPlayer angler, FishingHook hook) {
        // A one-slot array lets the lambda set the answer; if the lambda never assigns, the caller
        // gets NO.
        Ask[] answer = {Ask.NO};
        Features.guard("eater", () -> answer[0] = hang(angler, hook));
        return answer[0];
    }

    private static Ask hang(ServerPlayer angler, FishingHook hook) {
        ServerLevel level = angler.level();
        MinecraftServer server = level.getServer();
        if (pending != null) {
            return Ask.NO; // a summoning is already under way
        }

        SummonRules.Checks cheap = new SummonRules.Checks(
                Eater.active(server), Eater.stage(server),
                level.dimension().equals(Level.OVERWORLD), Horrors.night(server),
                RedMoon.festivalDay.test(server), Egg.held(angler),
                true, true);
        // Only world and time conditions plus the held egg are checked here, before any arena scan
        // is paid for.
        SummonRules.Refusal refusal = SummonRules.check(cheap);
        if (refusal != SummonRules.Refusal.NONE) {
            // A refused attempt discards any kept crew count, so a later cast starts a fresh scan.
            SCANNING.remove(angler.getUUID());
            refuse(angler, refusal, null);
            return Ask.NO;
        }

        BlockPos on = angler.blockPosition().below();

        // Reuse the crew count from a scan that asked to be retried.
        Scan kept = SCANNING.get(angler.getUUID());
        // A kept count is reused only if saved at most two ticks ago: saved at tick 100, it is
        // reused at 102 but recounted at 103.
        Integer fixed = kept != null && level.getGameTime() - kept.tick() <= 2 ? kept.crew() : null;
        int crew = fixed != null ? fixed : crewAround(level, angler.blockPosition());
        ArenaCheck.Result arena = ArenaCheck.scan(level, on, crew);
        // The scan may span several hook hangs; the crew count is stored so each retry scans with
        // the same size.
        if (ArenaCheck.pending(arena)) {
            SCANNING.put(angler.getUUID(), new Scan(crew, level.getGameTime()));
            return Ask.AGAIN; // scan not finished: ask again
        }
        // Skipped when the count was reused, so a retried scan is not recounted and restarted
        // again.
        if (fixed == null && arena.deck() > 0) {
            // Recount the crew around the deck's centre and rescan if it differs.
            int counted = crewAround(level, centre(arena.deckBounds()));
            if (counted != crew) {
                crew = counted;
                arena = ArenaCheck.scan(level, on, crew);
                if (ArenaCheck.pending(arena)) {
                    SCANNING.put(angler.getUUID(), new Scan(crew, level.getGameTime()));
                    return Ask.AGAIN;
                }
            }
        }
        SCANNING.remove(angler.getUUID());

        // The first six fields are fixed constants here, so the result varies only with arena
        // validity and the bobber test, which is false whenever the arena is invalid.
        SummonRules.Refusal full = SummonRules.check(new SummonRules.Checks(
                true, Eater.Stage.ANSWERED, true, true,
                false, true,
                arena.valid(), arena.valid() && bobberIn(arena, hook)));
        if (full != SummonRules.Refusal.NONE) {
            refuse(angler, full, arena);
            return Ask.NO;
        }
        // The hold is shared with other threats; when another owner has it, its name (or "?") is
        // recorded and the summoning is refused.
        if (!Threat.hold(server, EaterFight.HOLD)) {
            String holder = Threat.holder(server).orElse("?");
            Threat.refused(server, EaterFight.HOLD, holder, angler);
            Telemetry.note(server, "eater_refused", "hold:" + holder, angler);
            return Ask.NO;
        }
        // On success the hold stays taken; callOff releases it if no fight begins.
        try {
            summon(server, level, angler, hook, arena, crew);
        } catch (RuntimeException rite) {
            Threat.release(server, EaterFight.HOLD); // release the hold if summoning throws
            throw rite;
        }
        return Ask.SUMMONED;
    }

    public static int crewAround(ServerLevel level, BlockPos near) {
        return SummonRules.crew(CrewScale.size(level.getServer(), level, near, CREW_RADIUS));
    }

    /** Centre of the deck, at its lowest level. */
    public static BlockPos centre(BoundingBox deck) {
        // Integer division rounds toward zero: minX 10 and maxX 15 give x 12, while -15 and -10
        // give -12.
        return new BlockPos((deck.minX() + deck.maxX()) / 2, deck.minY(), (deck.minZ() + deck.maxZ()) / 2);
    }

    /** Whether the bobber lies horizontally inside the arena box. */
    private static boolean bobberIn(ArenaCheck.Result arena, FishingHook hook) {
        BoundingBox box = arena.box();
        // Box maxima are inclusive block coordinates, so adding one covers that whole block: with
        // maxX 20, a hook at x 20.9 is inside.
        return hook.getX() >= box.minX() && hook.getX() < box.maxX() + 1
                && hook.getZ() >= box.minZ() && hook.getZ() < box.maxZ() + 1;
    }

    private static void refuse(ServerPlayer angler, SummonRules.Refusal refusal,
                               ArenaCheck.@Nullable Result arena) {
        // Refusals that do not speak also skip telemetry.
        if (!SummonRules.speaks(refusal)) {
            return; // silent refusals send no message
        }
        Component line;
        String what;
        switch (refusal) {
            case DAY -> {
                line = Component.translatable("eater.ultimateskyblock.refuse.night");
                what = "night";
            }
            case FESTIVAL -> {
                line = Component.translatable("eater.ultimateskyblock.refuse.festival");
                what = "festival";
            }
            case BOBBER -> {
                line = Component.translatable("eater.ultimateskyblock.refuse.bobber");
                what = "bobber";
            }
            case ARENA -> {
                // The first line of the arena explanation is shown; telemetry uses the first
                // reason's lowercased name, or "arena" when there are none.
                line = ArenaCheck.explain(arena).get(0);
                what = arena.reasons().isEmpty() ? "arena"
                        : arena.reasons().get(0).name().toLowerCase(Locale.ROOT);
            }
            // Any other speaking refusal is reported as not being in the overworld.
            default -> {
                line = Component.translatable("eater.ultimateskyblock.arena.not_overworld");
                what = ArenaCheck.Reason.NOT_OVERWORLD.name().toLowerCase(Locale.ROOT);
            }
        }
        Overlay.sendQueued(angler, line);
        Telemetry.note(angler.level().getServer(), "eater_refused", what, angler);
    }

    private static void summon(MinecraftServer server, ServerLevel level, ServerPlayer angler,
                               FishingHook hook, ArenaCheck.Result arena, int crew) {
        BlockPos centre = centre(arena.deckBounds());
        // If any of these steps throws, the egg state is rolled back.
        EaterData.Egg before = EaterState.peek(server).data().egg();
        try {
            Egg.returnNow(server);
            // Read after returnNow so the count builds on whatever returnNow left in the egg
            // record.
            int attempts = EaterState.peek(server).data().egg().attempts() + 1;
            EaterState.get(server).update(b -> b.egg(new EaterData.Egg("HELD", attempts)));
            Eater.event(server, Eater.Event.SUMMONED);
            // Spend one egg from the offhand.
            ItemStack egg = angler.getItemInHand(InteractionHand.OFF_HAND);
            // Shrinking a stack of one would leave an empty stack in hand, so the slot is set to
            // EMPTY instead.
            if (egg.getCount() > 1) {
                egg.shrink(1);
            } else {
                angler.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            }
        } catch (RuntimeException rite) {
            // If the SUMMONED event already moved the stage to FIGHT, the stage is pushed out
            // again before the egg is restored.
            if (Eater.stage(server) == Eater.Stage.FIGHT) {
                Eater.event(server, Eater.Event.FIGHT_LOST);
            }
            EaterState.get(server).update(b -> b.egg(before));
            throw rite;
        }

        // Set only after the egg step succeeded; with the game time at 1000 and 100 quiet ticks,
        // fire runs at the end of tick 1100.
        pending = new Pending(level, arena, crew,
                level.getGameTime() + SkyblockConfig.get().eaterSummonQuietTicks, angler.getUUID());

        try {
            hook.discard();
            // Detaches the removed hook from the player's fishing field.
            angler.fishing = null;
            for (ServerPlayer near : near(level, centre, HUSH_RANGE)) {
                Eater.hush(near, near.blockPosition());
            }
            Telemetry.note(server, "eater_summon", crew + ":" + arena.deck(), angler);
            for (ServerPlayer guest : counted(level, centre)) {
                Hints.deed(guest, "eater_summoned");
            }
        } catch (RuntimeException signs) {
            // The summoning stays pending even if these effects fail.
            UltimateSkyblock.LOGGER.warn("The summoning's first signs failed; the quiet runs on", signs);
        }
    }

    private static void fire(MinecraftServer server, Pending waiting) {
        // Cleared first so the tick handler cannot fire the same summoning twice, even if the
        // steps below throw.
        pending = null;
        ServerLevel level = waiting.level();
        EaterFight fight = null;
        try {
            BoundingBox deck = waiting.arena().deckBounds();
            BlockPos centre = centre(deck);
            level.sendParticles(ParticleTypes.POOF, centre.getX() + 0.5, deck.minY() + 1.0,
                    centre.getZ() + 0.5, 40, deck.getXSpan() / 2.5, 0.2, deck.getZSpan() / 2.5, 0.02);

            for (ServerPlayer near : near(level, centre, SHAKE_RANGE)) {
                Eater.cue(near, "shake", centre, SHAKE_TICKS, 0);
            }
            // The same player list gets the signal and then the call cue, so all signals go out
            // before any call cue.
            List<ServerPlayer> crew = near(level, centre, HUSH_RANGE);
            for (ServerPlayer player : crew) {
                Signals.emitTo(player, player.blockPosition(), Signals.Tier.MILESTONE, Signals.cue("eater.answer"));
            }
            for (ServerPlayer player : crew) {
                Eater.cue(player, "call", centre, CALL_TICKS, CALL_CLOSEST);
            }

            // A fight starts only when the stage has reached FIGHT; otherwise fight stays null and
            // the summoning is called off below.
            fight = Eater.stage(server) == Eater.Stage.FIGHT
                    ? EaterFight.start(level, waiting.arena(), waiting.crew()) : null;
            if (fight != null) {
                // Count every started fight.
                EaterState.get(server).update(b -> b.fights(EaterState.peek(server).data().fights() + 1));
                for (ServerPlayer guest : counted(level, centre)) {
                    Hints.on(guest, "eater_fight_begun");
                }
            }
        } catch (RuntimeException rite) {
            UltimateSkyblock.LOGGER.warn("The summoning's fight could not begin", rite);
            // An exception after a fight started leaves that fight running and skips the call-off.
            if (EaterFight.current() != null) {
                // A fight is already running; leave it be.
                return;
            }
        }
        // No fight began: call the summoning off.
        if (fight == null && EaterFight.current() == null) {
            callOff(server);
        }
    }

    /** Calls off a summoning that is still waiting to fire. */
    private static void cancel(MinecraftServer server) {
        // The field is cleared before callOff so a later tick cannot fire the summoning that was
        // just called off.
        Pending waiting = pending;
        pending = null;
        if (waiting != null) {
            callOff(server);
        }
    }

    /**
     * Undoes a summoning: stage event FIGHT_LOST, hold released, egg marked lost, and a stopped
     * fight logged with a zero.
     */
    private static void callOff(MinecraftServer server) {
        Eater.event(server, Eater.Event.FIGHT_LOST);
        Threat.release(server, EaterFight.HOLD);
        Egg.lost(server);
        Telemetry.note(server, "eater_fight", "stopped:0", null);
    }

    private static List<ServerPlayer> near(ServerLevel level, BlockPos at, int range) {
        Vec3 centre = Vec3.atCenterOf(at);
        // Spectators are left out; the squared distance is compared in double arithmetic, so a
        // range of 96 tests against 9216.0.
        return level.players().stream()
                .filter(player -> !player.isSpectator())
                .filter(player -> player.position().distanceToSqr(centre) <= (double) range * range)
                .toList();
    }

    /** Players within the crew radius of the centre. */
    private static List<ServerPlayer> counted(ServerLevel level, BlockPos centre) {
        return near(level, centre, CREW_RADIUS);
    }
}
