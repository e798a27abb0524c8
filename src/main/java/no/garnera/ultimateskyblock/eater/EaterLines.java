/*
 * Runs the line mini-game on the eater's mouth. hooked starts a Line when the current fight
 * accepts one, press passes an angler's press through the static live instance to strike, and tick
 * advances the LegendDuel on the game clock with cue and miss effects. Each instance holds at most
 * one line, and live points at the instance whose line is running. A line ends through settle,
 * part or abort; each clears line and live first, discards the hook and sends a final DuelPayload
 * to the angler if they are still online.
 */
package no.garnera.ultimateskyblock.eater;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.FishingHook;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.fishing.FishingSounds;
import no.garnera.ultimateskyblock.fishing.LegendDuel;
import no.garnera.ultimateskyblock.fishing.Legends;
import no.garnera.ultimateskyblock.network.DuelPayload;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.place.Signals;

import org.jspecify.annotations.Nullable;

/**
 * The line mini-game on the eater's mouth: a strike counter driven by a {@link LegendDuel}.
 * HUD feedback reuses {@link DuelPayload}/{@link Glow}; the cue colour is gold.
 */
public final class EaterLines {

    /**
     * The angler is kept as a UUID, so tick looks the player up again each tick and notices when
     * they have left.
     */
    private record Line(UUID angler, FishingHook hook, EaterPart mouth, LegendDuel duel) {}

    /** The live line anywhere, so the registered press handler can find it. */
    private static @Nullable EaterLines live;

    private static final int GOLD = 0xFFC83A;

    private final EaterFight fight;
    private @Nullable Line line;

    EaterLines(EaterFight fight) {
        this.fight = fight;
    }

    /**
     * A line is caught on a claimed mouth: start the counter, or cut the hook when the fight
     * refuses a new line.
     */
    public static void hooked(ServerPlayer angler, FishingHook hook, EaterPart part) {
        EaterFight fight = EaterFight.current();
        // Hooks on other parts, or on a mouth the current fight does not claim, are left alone
        // rather than cut.
        if (fight == null || part.kind() != FightRules.Part.MOUTH || !EaterFight.claims(part)) return;
        // A refused line discards the hook, so a second hook cannot stay on the mouth.
        if (!fight.lines().start(angler, hook, part)) hook.discard();
    }

    /** True when the press belonged to the live line. */
    public static boolean press(ServerPlayer angler, FishingHook hook) {
        EaterLines lines = live;
        // The static field is read once into a local; without a live line the press is reported as
        // not handled.
        return lines != null && lines.strike(angler, hook);
    }

    public boolean running() { return line != null; }

    public @Nullable LegendDuel duel() { return line == null ? null : line.duel; }

    public @Nullable FishingHook hook() { return line == null ? null : line.hook; }

    private boolean start(ServerPlayer angler, FishingHook hook, EaterPart mouth) {
        // Only one line per instance: while a line runs, every further hook is refused.
        if (line != null || !fight.canLine(angler, mouth)) return false;
        SkyblockConfig cfg = SkyblockConfig.get();
        RandomSource random = angler.getRandom();
        // At least one strike is always scheduled, so a legendStrikes of 0 or less still gives one
        // gap.
        int[] gaps = new int[Math.max(1, cfg.legendStrikes)];
        for (int i = 0; i < gaps.length; i++) {
            // Each gap is drawn on its own from the configured min and max with a fresh random
            // double.
            gaps[i] = LegendDuel.gap(cfg.legendStrikeGapMin, cfg.legendStrikeGapMax, random.nextDouble());
        }
        long now = angler.level().getGameTime();
        line = new Line(angler.getUUID(), hook, mouth,
                new LegendDuel(now, gaps, cfg.legendStrikesNeeded, cfg.legendLockTicks));
        // Set once the line exists, so the static press handler reaches this instance from now on.
        live = this;
        fight.lineStarted();
        send(angler, hook, line.duel, now);
        return true;
    }

    private boolean strike(ServerPlayer angler, FishingHook hook) {
        Line held = line;
        // The press counts only for the same hook object and the same angler; anything else
        // returns false and falls through.
        if (held == null || held.hook != hook || !held.angler.equals(angler.getUUID())) return false;
        long now = angler.level().getGameTime();
        LegendDuel.Press press = held.duel.press(now);
        if (press == LegendDuel.Press.HIT && hook.level() instanceof ServerLevel level) {
            // Pitch rises with each hit: 1.0 + 0.2 × hits, so after the third hit it is 1.6.
            level.playSound(null, angler.blockPosition(), Legends.HIT,
                    SoundSource.PLAYERS, 0.9f, 1.0f + 0.2f * held.duel.hits());
            Signals.emit(level, hook.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("legend.hit_burst"));
        }
        // An ended duel is settled at once; a press answered with OVER sends no HUD refresh.
        if (held.duel.state().over()) {
            settle(angler, held);
        } else if (press != LegendDuel.Press.OVER) {
            send(angler, hook, held.duel, now);
        }
        return true;
    }

    /** Drive the counter off the game clock; the line parts once the angler no longer holds the mouth. */
    void tick() {
        Line held = line;
        if (held == null) return;
        long now = fight.level().getGameTime();
        ServerPlayer angler = fight.level().getServer().getPlayerList().getPlayer(held.angler);
        // The line holds only while the angler is online in the fight's level, owns the live hook,
        // and that hook is still hooked into the live mouth; any failure cuts it.
        boolean holding = angler != null && angler.level() == fight.level() && !held.hook.isRemoved()
                && held.hook.getPlayerOwner() == angler && !held.mouth.isRemoved()
                && held.hook.getHookedIn() == held.mouth;
        if (!holding) {
            part(held, angler);
            return;
        }
        // The window length is given as a supplier, so the duel reads Legends.windowTicks only
        // when it needs it.
        LegendDuel.Event event = held.duel.tick(now, () -> Legends.windowTicks(angler));
        ServerLevel level = fight.level();
        if (event == LegendDuel.Event.CUE) {
            level.playSound(null, angler.blockPosition(), Legends.STRIKE, SoundSource.PLAYERS, 1f, 1f);
            Legends.flash(level, held.hook.getX(), held.hook.getY() + 0.3, held.hook.getZ());
            // The hook glows gold for the angler for the length of the duel's window.
            Glow.send(java.util.List.of(angler), java.util.List.of(held.hook), GOLD, held.duel.window());
            send(angler, held.hook, held.duel, now);
        } else if (event == LegendDuel.Event.MISS) {
            level.sendParticles(ParticleTypes.SPLASH, held.hook.getX(), held.hook.getY() + 0.2,
                    held.hook.getZ(), 8, 0.3, 0.1, 0.3, 0.1);
            send(angler, held.hook, held.duel, now);
        }
        // Checked after the event, so a cue or miss that ends the duel settles on the same tick.
        if (held.duel.state().over()) settle(angler, held);
    }

    private void settle(@Nullable ServerPlayer angler, Line held) {
        boolean landed = held.duel.state() == LegendDuel.State.LANDED;
        // Cleared before fight.lineWon, so running() is already false when the fight is told.
        clear(held);
        if (landed) {
            // The win is sent with the duel's own state, carrying its window and lock, before the
            // hook is discarded.
            if (angler != null) send(angler, held.hook, held.duel, angler.level().getGameTime());
            held.hook.discard();
            fight.lineWon();
        } else {
            part(held, angler);
        }
    }

    private void part(Line held, @Nullable ServerPlayer angler) {
        clear(held);
        ServerLevel level = fight.level();
        if (!held.hook.isRemoved()) {
            level.playSound(null, held.hook.getX(), held.hook.getY(), held.hook.getZ(),
                    FishingSounds.LINE_CUT, SoundSource.NEUTRAL, 1f, 0.6f);
            level.sendParticles(ParticleTypes.POOF, held.hook.getX(), held.hook.getY() + 0.2,
                    held.hook.getZ(), 8, 0.2, 0.2, 0.2, 0.02);
            held.hook.discard();
        }
        // Passing SLIPPED, which differs from the duel's state, makes send zero the window and
        // lock fields.
        if (angler != null) send(angler, held.hook, held.duel, 0L, LegendDuel.State.SLIPPED);
    }

    private void clear(Line held) {
        // Only references that still point at this line or instance are dropped, so a stale call
        // leaves a newer line untouched.
        if (line == held) line = null;
        if (live == this) live = null;
    }

    /** Drop the line: the hook is discarded and the angler told it slipped. */
    void abort() {
        Line held = line;
        if (held == null) {
            // No line is held, but live may still name this instance; that pointer is dropped too.
            if (live == this) live = null;
            return;
        }
        ServerPlayer angler = fight.level().getServer().getPlayerList().getPlayer(held.angler);
        clear(held);
        held.hook.discard();
        if (angler != null) send(angler, held.hook, held.duel, 0L, LegendDuel.State.SLIPPED);
    }

    private static void send(ServerPlayer angler, FishingHook hook, LegendDuel duel, long now) {
        send(angler, hook, duel, now, duel.state());
    }

    /**
     * The second payload field is always 0; window and lock are sent only when the given state
     * matches the duel's own, otherwise 0.
     */
    private static void send(ServerPlayer angler, FishingHook hook, LegendDuel duel, long now, LegendDuel.State state) {
        // An angler whose client cannot receive DuelPayload gets no HUD update.
        if (!ServerPlayNetworking.canSend(angler, DuelPayload.TYPE)) return;
        ServerPlayNetworking.send(angler, new DuelPayload(
                hook.getId(), 0, state.ordinal(), duel.strike(),
                duel.strikes(), duel.needed(),
                state == duel.state() ? duel.window() : 0,
                duel.hits(), duel.misses(),
                state == duel.state() ? duel.locked(now) : 0));
    }
}
