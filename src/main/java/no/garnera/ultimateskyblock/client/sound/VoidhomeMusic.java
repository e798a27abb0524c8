package no.garnera.ultimateskyblock.client.sound;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.mixin.BossHealthOverlayAccessor;
import no.garnera.ultimateskyblock.client.mixin.MusicManagerAccessor;
import no.garnera.ultimateskyblock.client.skill.ClientRedMoon;
import no.garnera.ultimateskyblock.network.AmbiencePayload;
import no.garnera.ultimateskyblock.network.MusicMomentPayload;
import no.garnera.ultimateskyblock.sound.HushFade;
import no.garnera.ultimateskyblock.sound.MomentQueue;
import no.garnera.ultimateskyblock.sound.MusicMemory;
import no.garnera.ultimateskyblock.sound.MusicRules;
import no.garnera.ultimateskyblock.sound.MusicTracks;
import no.garnera.ultimateskyblock.ui.BossBars;

import org.jspecify.annotations.Nullable;

/**
 * Voidhome's music, client side.
 *
 * <p>Picks our tracks for vanilla's music slot, plays queued moments and the finale, and holds volume with one
 * fader that ducks under echo voices.
 */
public final class VoidhomeMusic {

    private static final RandomSource RANDOM = RandomSource.create();
    /** Echo voices playing now; music ducks under them. */
    private static final Set<SoundInstance> VOICES = Collections.newSetFromMap(new WeakHashMap<>());
    private static final MusicMemory MEMORY = new MusicMemory();
    private static final HushFade HUSH = new HushFade();
    /**
     * duck, fade and the hush multiply together in factor; any one at 0 silences the music.
     */
    private static float duck = 1;
    private static float fade = 1;
    private static boolean redMoonWas;
    private static final MomentQueue QUEUE = new MomentQueue();
    /** The moment about to start, or empty. */
    private static String starting = "";
    private static long startingUntil;
    private static boolean momentFading;
    /** The moment that is audible now; cleared once the engine no longer plays it. */
    private static String playingMoment = "";
    private static boolean finaleReady;
    private static boolean finaleFading;
    /** Roll fixed by tests; NaN rolls at random. */
    private static double fixedRoll = Double.NaN;

    private VoidhomeMusic() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(VoidhomeMusic::tick);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(VoidhomeMusic::reset));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(VoidhomeMusic::reset));
        // Drop the payload if the player changed before it was handled.
        ClientPlayNetworking.registerGlobalReceiver(MusicMomentPayload.TYPE, (payload, ctx) -> {
            LocalPlayer to = ctx.player();
            ctx.client().execute(() -> {
                if (ctx.client().player == to) {
                    moment(payload.moment());
                }
            });
        });
    }

    /** Queue a moment, if it is a known one and music is on. */
    public static void moment(String id) {
        if (MusicRules.MOMENTS.contains(id) && ClientConfig.get().music && ClientSession.skyblock()) {
            // While anything is pending or playing, new moments queue without the memory's
            // allowance check, so a burst of moments is not lost.
            boolean busy = !playingMoment.isEmpty() || !starting.isEmpty() || !QUEUE.isEmpty();
            if (busy || MEMORY.momentAllowed()) {
                QUEUE.offer(id, MEMORY.now());
            }
        }
    }

    /** The moment about to start, else the first one waiting, else empty. */
    public static String pendingMoment() {
        // starting takes precedence because it has already left the queue.
        return !starting.isEmpty() ? starting : QUEUE.isEmpty() ? "" : QUEUE.waiting().get(0);
    }

    /** The moments waiting to play. */
    public static List<String> queuedMoments() {
        return QUEUE.waiting();
    }

    /** The moment playing now, or empty. */
    public static String playingMoment() {
        return playingMoment;
    }

    /** Whether an Eater boss bar with boss music is showing. */
    public static boolean eaterBar(Minecraft minecraft) {
        for (LerpingBossEvent bar
                : ((BossHealthOverlayAccessor) minecraft.gui.hud.getBossOverlay()).ultimateskyblock$events().values()) {
            // All three must match: boss music alone, or the Eater colour alone, does not count.
            if (bar.shouldPlayBossMusic()
                    && bar.getColor() == BossBars.Style.EATER.colour()
                    && bar.getOverlay() == BossBars.Style.EATER.overlay()) {
                return true;
            }
        }
        return false;
    }

    /** The finale, while it is ready and no open screen brings its own music; otherwise null. */
    public static @Nullable Music situational() {
        if (!finaleReady) {
            return null;
        }
        Screen screen = Minecraft.getInstance().gui.screen();
        // A screen with its own background music wins; the finale waits until it closes.
        return screen == null || screen.getBackgroundMusic() == null ? MusicRules.finaleMusic() : null;
    }

    public static boolean finaleReady() {
        return finaleReady;
    }

    /** Fixes the roll used to pick a track. */
    public static void fixRoll(double roll) {
        fixedRoll = roll;
    }

    /**
     * Returns our track to play in place of vanilla's; the original is returned untouched whenever the rules say
     * not to intervene.
     */
    public static Music slot(Music vanilla) {
        // Returns our own tracks untouched, so a track we chose is never replaced again on the
        // next call.
        if (MusicTracks.isTrack(vanilla.sound().value().location())) {
            return vanilla;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return vanilla;
        }

        // Creative means both instant building and flight; flight alone does not count.
        boolean creative = player.getAbilities().instabuild && player.getAbilities().mayfly;
        if (!MusicRules.eligible(ClientConfig.get().music, ClientSession.skyblock(),
                minecraft.level.dimension() == Level.OVERWORLD, vanilla.replaceCurrentMusic(),
                player.isUnderWater(), creative)) {
            return vanilla;
        }

        // Roll only after the rules are clear.
        String pick = MEMORY.slot(facts(minecraft, player), MusicRules.SHIPPED,
                Double.isNaN(fixedRoll) ? RANDOM.nextDouble() : fixedRoll);
        if (pick.isEmpty()) {
            return vanilla;
        }
        // Keeps vanilla's delays; false means our pick never cuts off music already playing.
        return new Music(MusicTracks.holder(pick), vanilla.minDelay(), vanilla.maxDelay(), false);
    }

    /** Whether an echo voice is playing, which holds music back. */
    public static boolean holdStart() {
        return !VOICES.isEmpty();
    }

    /** Holds any music but the finale while a voice plays. */
    public static boolean holdStart(Music music) {
        // The finale is let through so a voice during the fight cannot hold it back.
        return holdStart() && !MusicRules.finaleMusic().sound().value().location()
                .equals(music.sound().value().location());
    }

    /** The volume multiplier for a sound instance; only music is changed. */
    public static float factor(SoundInstance instance) {
        if (instance.getSource() != SoundSource.MUSIC) {
            return 1;
        }
        // fade applies only to a fading moment or finale, or to our own tracks; other music in the
        // slot hears only the duck.
        float base = fade < 1 && (momentFading || finaleFading
                || MusicTracks.isTrack(instance.getIdentifier())) ? duck * fade : duck;
        // The hush touches our tracks only, never other music.
        return MusicTracks.isTrack(instance.getIdentifier()) ? base * HUSH.factor() : base;
    }

    /** Tracks our echo voices (bed echoes excepted) as they start. */
    public static void started(SoundInstance instance) {
        Identifier id = instance.getIdentifier();
        if (instance.getSource() == SoundSource.VOICE
                && "ultimateskyblock".equals(id.getNamespace())
                && id.getPath().startsWith("echo.")
                && !id.getPath().startsWith("echo.bed.")) {
            VOICES.add(instance);
        }
    }

    /** Hushes our tracks for a while, then lets them creep back. */
    public static void hush(int ticks) {
        HUSH.begin(ticks);
    }

    /** Test hook: the volume our music is playing at this instant, or -1 when we are silent. */
    public static float volumeForTests() {
        SoundInstance current = ((MusicManagerAccessor) Minecraft.getInstance().getMusicManager()).ultimateskyblock$currentMusic();
        if (current != null && MusicTracks.isTrack(current.getIdentifier())
                && Minecraft.getInstance().getSoundManager().isActive(current)) {
            return factor(current);
        }
        return -1;
    }

    public static float duck() {
        return duck;
    }

    public static void clearWindow() {
        MEMORY.forget();
    }

    static MusicRules.Facts facts(Minecraft minecraft, LocalPlayer player) {
        AmbiencePayload where = Ambience.choice();
        boolean hall = where.place().startsWith("ambience.hall_");
        boolean post = where.place().equals("ambience.post")
                && !minecraft.level.getEntitiesOfClass(WanderingTrader.class, player.getBoundingBox().inflate(16)).isEmpty();
        boolean deep = where.layer().startsWith("ambience.depth.");
        return new MusicRules.Facts(ClientRedMoon.active(), hall, post, deep, minecraft.level.isDarkOutside());
    }

    private static void tick(Minecraft client) {
        // The memory ticks even with no level so its clock keeps running on loading and title
        // screens.
        MEMORY.tick();
        if (client.level == null) {
            return;
        }

        SoundManager sounds = client.getSoundManager();
        VOICES.removeIf(voice -> !sounds.isActive(voice));
        // Taken before the hush and duck steps so the change check below sees this tick's
        // movement.
        float before = duck * fade * HUSH.factor();
        HUSH.tick();
        duck = MusicRules.duckStep(duck, !VOICES.isEmpty());

        MusicManagerAccessor manager = (MusicManagerAccessor) client.getMusicManager();
        SoundInstance current = manager.ultimateskyblock$currentMusic();
        boolean ours = current != null && MusicTracks.isTrack(current.getIdentifier());
        boolean active = current != null && sounds.isActive(current);

        // Forget the moment once its track is no longer the active one.
        if (!playingMoment.isEmpty() && (!active || !current.getIdentifier().getPath().equals(playingMoment))) {
            playingMoment = "";
        }
        boolean option = ClientConfig.get().music;
        boolean overworld = client.level.dimension() == Level.OVERWORLD;
        boolean eligible = ClientSession.skyblock() && overworld && option;
        // The finale never overrides a moment that is playing or about to start.
        boolean finaleOn = playingMoment.isEmpty() && starting.isEmpty() && MusicRules.finale(
                eligible && eaterBar(client), ClientSession.skyblock(), overworld, option);
        // Our fight track still playing counts as the fight too.
        boolean fightMusic = active && ours && playingMoment.isEmpty()
                && current.getIdentifier().getPath().equals(MusicRules.BELOW);
        boolean fight = finaleOn || fightMusic;

        // Moments outrank the fight and clear the finale flags, so only one of them owns fade at a
        // time.
        if (!starting.isEmpty() || QUEUE.ready(fight)) {
            finaleReady = false;
            finaleFading = false;
            momentTick(client, active, fight);
        } else if (fight) {
            finaleTick(client, finaleOn, active, fightMusic);
        } else if (ours && !option) {
            // Music was switched off: fade our track out, then stop it.
            finaleReady = false;
            fade = MusicRules.fadeStep(fade);
            if (fade <= 0) {
                client.getMusicManager().stopPlaying();
                // fade goes back to 1 once stopped, so the next track starts at full level.
                fade = 1;
            }
        } else {
            finaleReady = false;
            finaleFading = false;
            fade = 1;
        }

        // The category volume is refreshed only when the product changes, not every tick.
        if (duck * fade * HUSH.factor() != before) {
            sounds.refreshCategoryVolume(SoundSource.MUSIC);
        }

        boolean redMoon = ClientRedMoon.active() && ClientSession.skyblock()
                && ClientConfig.get().music && client.level.dimension() == Level.OVERWORLD;
        // Acts on the rising edge only; redMoonWas stops a reschedule on every tick of the same
        // red moon.
        if (redMoon && !redMoonWas) {
            // As the red moon rises, reschedule the next song.
            boolean playing = current != null && sounds.isActive(current);
            int gap = MusicRules.redMoonGap(true, playing,
                    manager.ultimateskyblock$nextSongDelay(), MEMORY.now(), MEMORY.lastStart(),
                    MusicRules.SHIPPED, RANDOM.nextDouble());
            // A negative gap means leave the current delay alone.
            if (gap >= 0) {
                manager.ultimateskyblock$setNextSongDelay(gap);
            }
        }
        redMoonWas = redMoon;
    }

    /** Fades other music out so the finale can start, or fades the fight track out once the fight is over. */
    private static void finaleTick(Minecraft client, boolean finaleOn, boolean active, boolean fightMusic) {
        if (finaleOn) {
            if (fightMusic) {
                // The fight track is already playing.
                finaleFading = false;
                fade = 1;
                finaleReady = true;
            } else if (active) {
                finaleReady = false;
                finaleFading = true;
                // Other music fades out before the finale is ready; the finale slot then opens
                // through situational().
                fade = MusicRules.finaleFadeStep(fade);
                if (fade <= 0) {
                    client.getMusicManager().stopPlaying();
                    fade = 1;
                    finaleFading = false;
                    finaleReady = true;
                }
            } else {
                finaleFading = false;
                fade = 1;
                finaleReady = true;
            }
        } else {
            // The fight is over: fade the fight track out.
            finaleReady = false;
            finaleFading = false;
            fade = MusicRules.finaleFadeStep(fade);
            if (fade <= 0) {
                client.getMusicManager().stopPlaying();
                fade = 1;
            }
        }
    }

    private static void momentTick(Minecraft client, boolean playing, boolean fight) {
        if (!ClientConfig.get().music || !ClientSession.skyblock()) {
            // Music is off: drop the moment and the queue.
            endMoment();
            QUEUE.clear();
            return;
        }
        // Give up on a moment that waited too long to start.
        if (!starting.isEmpty() && MEMORY.now() > startingUntil) {
            endMoment();
            return;
        }
        // Wait while a voice plays, the level loads, or outside the overworld.
        boolean blocked = !VOICES.isEmpty() || client.gui.screen() instanceof LevelLoadingScreen
                || client.level.dimension() != Level.OVERWORLD;
        if (starting.isEmpty()) {
            starting = QUEUE.poll(MEMORY.now(), !playingMoment.isEmpty(), blocked, fight);
            if (starting.isEmpty()) {
                return;
            }
            // The deadline is set once, when the moment leaves the queue, and not pushed back
            // while blocked.
            startingUntil = MEMORY.now() + 600;
        }
        if (blocked) {
            return;
        }
        // Fade the current track out first.
        if (playing && fade > 0) {
            momentFading = true;
            fade = MusicRules.fadeStep(fade);
            if (fade > 0) {
                return;
            }
        }
        String id = starting;
        // Cleared before the memory check, so a refused moment is dropped rather than tried again.
        endMoment();
        if (MEMORY.queuedMoment(id)) {
            client.getMusicManager().stopPlaying();
            // Stops the current track first so the moment starts at once instead of waiting for a
            // song gap.
            client.getMusicManager().startPlaying(new Music(MusicTracks.holder(id), 12000, 24000, false));
            playingMoment = id;
        }
    }

    private static void endMoment() {
        starting = "";
        momentFading = false;
        fade = 1;
    }

    private static void reset() {
        VOICES.clear();
        HUSH.reset();
        duck = 1;
        redMoonWas = false;
        QUEUE.clear();
        playingMoment = "";
        finaleReady = false;
        finaleFading = false;
        // Also resets fade and momentFading through endMoment.
        endMoment();
    }
}
