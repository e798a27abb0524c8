package no.garnera.ultimateskyblock.client.sound;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.network.AmbiencePayload;
import no.garnera.ultimateskyblock.sound.AmbienceRules;
import no.garnera.ultimateskyblock.sound.HushFade;
import no.garnera.ultimateskyblock.sound.Sfx;

/** The client's soundscape: crossfading place and layer loops, a positional hum, and rare spot sounds. */
public final class Ambience {

    /** Ticks for a source to travel silence to its level. */
    public static final int FADE_TICKS = 40;

    /**
     * Shared by every spot-sound schedule, so gaps cannot be fixed in a run except through the
     * rules that bound them.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Retired loops stay here until the sound engine reports them stopped, so their fade-out keeps
     * running after a replacement starts.
     */
    private static final List<Loop> FADING = new ArrayList<>();

    private static final HushFade HUSH = new HushFade();

    /** What the server put in front of us. */
    private static AmbiencePayload wanted = AmbiencePayload.NONE;
    /** What is actually playing, after the option is consulted. */
    private static AmbiencePayload current = AmbiencePayload.NONE;

    /**
     * Each slot is null when its payload id is empty; all() skips nulls, so a silent slot costs
     * nothing per tick.
     */
    private static Loop place, layer, hum;

    /**
     * Negative means no spot is scheduled; the next tick rolls a fresh time rather than playing.
     */
    private static long nextSpot = -1;
    private static long ticks;

    private Ambience() {}

    public static void register() {
        // The receiver runs off the client thread, so all handling is queued onto it with execute.
        ClientPlayNetworking.registerGlobalReceiver(AmbiencePayload.TYPE, (payload, ctx) -> {
            // Drop the payload if the player changed before it was handled.
            LocalPlayer to = ctx.player();
            ctx.client().execute(() -> {
                // Compares identity: a respawned or reconnected player is a new object, and a
                // payload meant for the old one is dropped.
                if (ctx.client().player == to) {
                    receive(payload);
                }
            });
        });
        // Start and end each connection silent.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(Ambience::stopAll));
        // Runs on both join and disconnect so nothing from the last server lingers into the next
        // one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(Ambience::stopAll));
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    /** Hushes every loop for a while, then lets it creep back. */
    public static void hush(int ticks) {
        HUSH.begin(ticks);
    }

    /** Test hook: the loudest our loops would play at right now. */
    public static float volumeForTests() {
        float loudest = 0;
        for (Loop loop : all()) {
            // heard() already includes the hush, so this reports what a listener hears, not the
            // loop's own level.
            loudest = Math.max(loudest, loop.heard());
        }
        return loudest;
    }

    public static void receive(AmbiencePayload payload) {
        wanted = payload;
        // wanted is kept even while disabled, so turning the option back on restores the server's
        // choice without a new payload.
        apply(enabled() ? payload : AmbiencePayload.NONE);
    }

    private static boolean enabled() {
        return ClientConfig.get().ambience;
    }

    private static void apply(AmbiencePayload payload) {
        // Non-positional loops are replaced only when their sound changes.
        place = swap(place, payload.place(), false, BlockPos.ZERO);
        // The position is ignored for non-positional loops, so passing BlockPos.ZERO never forces
        // a swap.
        layer = swap(layer, payload.layer(), false, BlockPos.ZERO);
        // The hum is also replaced when its position moves.
        hum = swap(hum, payload.hum(), true, payload.humPos());
        // Compares against current before it is overwritten; the order matters, since after the
        // assignment both sides would match.
        if (!spotOf(payload).equals(spotOf(current))) {
            nextSpot = -1; // reschedule when the spot sound changes
        }
        current = payload;
    }

    /** Drops every loop and all state at once. */
    public static void stopAll() {
        for (Loop loop : all()) {
            // end stops at once with no fade, unlike swap, which retires a loop through fadeOut.
            loop.end();
        }
        // Cleared after ending each loop: all() includes FADING, so clearing first would leave
        // those fades playing.
        FADING.clear();
        HUSH.reset();
        place = layer = hum = null;
        wanted = AmbiencePayload.NONE;
        current = AmbiencePayload.NONE;
        nextSpot = -1;
    }

    // Readable state.

    public static AmbiencePayload current() {
        return current;
    }

    public static AmbiencePayload choice() {
        return wanted;
    }

    public static boolean playing(String id) {
        Minecraft minecraft = Minecraft.getInstance();
        for (Loop loop : all()) {
            if (loop.id.equals(id) && minecraft.getSoundManager().isActive(loop)) {
                return true;
            }
        }
        return false;
    }

    private static List<Loop> all() {
        // A fresh list, so callers may iterate while swap or tick change FADING.
        List<Loop> out = new ArrayList<>(FADING);
        for (Loop loop : new Loop[] {place, layer, hum}) {
            if (loop != null) {
                out.add(loop);
            }
        }
        return out;
    }

    private static Loop swap(Loop now, String id, boolean positional, BlockPos pos) {
        // Keeps the running instance when nothing audible changes, so a repeated payload does not
        // restart a loop from silence.
        if (now != null && now.id.equals(id) && (!positional || now.pos.equals(pos))) {
            return now;
        }
        if (now != null) {
            now.fadeOut();
            FADING.add(now);
        }
        // An empty id means this slot goes silent; the old loop, if any, still fades out.
        if (id.isEmpty()) {
            return null;
        }
        Loop loop = new Loop(id, positional, pos);
        // The loop starts at near-zero volume and climbs over FADE_TICKS, so a new sound
        // crossfades with the retiring one.
        Minecraft.getInstance().getSoundManager().play(loop);
        return loop;
    }

    private static String spotOf(AmbiencePayload payload) {
        return AmbienceRules.spot(new AmbienceRules.Choice(
                payload.place(), payload.layer(), payload.hum(), payload.groanless()));
    }

    private static void tick() {
        ticks++;
        HUSH.tick();
        // Drop fades that have finished.
        FADING.removeIf(Loop::isStopped);

        // The option is settled every tick, not only on a payload, so flipping it takes effect at once.
        AmbiencePayload shouldPlay = enabled() ? wanted : AmbiencePayload.NONE;
        // Also catches the option being switched off, which maps to NONE and fades every loop out.
        if (!shouldPlay.equals(current)) {
            apply(shouldPlay);
        }

        String spot = spotOf(current);
        // While hushed no spot plays and none is scheduled; a pending time is kept and may fire
        // straight after the hush.
        if (spot.isEmpty() || HUSH.active()) {
            return;
        }
        int[] gap = AmbienceRules.spotGap(spot);
        if (nextSpot < 0) {
            // gap is [min, max] inclusive; with gap {200, 600} the next spot lands 200 to 600
            // ticks from now. gap[1] below gap[0] makes nextInt throw.
            nextSpot = ticks + gap[0] + RANDOM.nextInt(gap[1] - gap[0] + 1);
        } else if (ticks >= nextSpot) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forAmbientAddition(Sfx.event(spot)));
            nextSpot = ticks + gap[0] + RANDOM.nextInt(gap[1] - gap[0] + 1);
        }
    }

    /** A looping ambient/block source that fades in, and out once retired. */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final String id;
        private final BlockPos pos;
        private float level;
        private boolean ending;

        private Loop(String id, boolean positional, BlockPos pos) {
            // Each loop gets its own RandomSource so picking a sound variant does not draw from
            // the shared RANDOM.
            super(Sfx.event(id), SoundSource.AMBIENT, RandomSource.create());
            this.id = id;
            // Held immutable, since swap compares it with a later payload's position.
            this.pos = pos.immutable();
            this.looping = true;
            this.delay = 0;
            // A volume of exactly zero would let the engine skip the sound; canStartSilent allows
            // the near-silent start.
            this.volume = 0.001F; // start just above silence and climb from it
            if (positional) {
                this.x = pos.getX() + 0.5;
                this.y = pos.getY() + 0.5;
                this.z = pos.getZ() + 0.5;
                this.attenuation = Attenuation.LINEAR;
            } else {
                // Relative with no attenuation makes it play at full level wherever the listener
                // stands.
                this.relative = true; // centred on the listener
                this.attenuation = Attenuation.NONE;
            }
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Moves one FADE_TICKS step per tick, clamped to 0..1; at 40 ticks a full fade takes
            // two seconds.
            level = Math.max(0, Math.min(1, level + (ending ? -1 : 1) / (float) FADE_TICKS));
            // Keep the volume just above zero.
            this.volume = Math.max(0.001F, heard());
            if (ending && level <= 0) {
                // Stops only once fully faded, so FADING drops it on the next tick through
                // isStopped.
                stop();
            }
        }

        /** The loudest this is reaching a listener right now: its level, cut by the hush. */
        private float heard() {
            // The hush is read from the outer class, so one hush dims every loop at once.
            return level * Ambience.HUSH.factor();
        }

        private void fadeOut() {
            this.ending = true;
        }

        private void end() {
            stop();
        }
    }
}
