package no.garnera.ultimateskyblock.client.echo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.lore.EchoRules;
import no.garnera.ultimateskyblock.lore.Echoes;

/**
 * Plays a letter's voice locally when the player uses a written letter, and starts
 * its bed if the letter belongs to a group.
 */
public final class EchoLocal {
    /** Ticks given to a new voice to reach the sound manager before its end is watched for. */
    private static final int LATENCY_TICKS = 10;

    private static SoundInstance current;
    private static int age;
    private static int starts;
    private static ClientLevel startLevel;
    private static boolean keep = true;

    private EchoLocal() {}

    public static void register() {
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Only the local player's own use on the client side counts, and never a spectator's;
            // the callback always passes so the book still opens.
            if (level.isClientSide() && player == Minecraft.getInstance().player
                    && !player.isSpectator()) {
                String id = Echoes.id(player.getItemInHand(hand));
                if (id != null && player.getItemInHand(hand).has(DataComponents.WRITTEN_BOOK_CONTENT)
                        && ClientSession.loreOn() && ClientConfig.get().autoPlayLetterVoices) {
                    start(id);
                }
            }
            return InteractionResult.PASS;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (current == null) return;
            // Death, a change of level, or lore being switched off ends the voice and its bed at
            // once.
            if (client.player != null && client.player.isAlive()
                    && client.level == startLevel && ClientSession.loreOn()) {
                // Give the voice a few ticks to reach the manager, then watch it end.
                if (++age > LATENCY_TICKS && !client.getSoundManager().isActive(current)) {
                    finish();
                }
            } else {
                stopLocal();
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> stopLocal());
    }

    /** Play the voice for the given echo id. */
    public static void start(String id) {
        Minecraft minecraft = Minecraft.getInstance();
        // One voice at a time: a fresh letter hushes the one already speaking.
        minecraft.getSoundManager().stop(null, SoundSource.VOICE);
        // Forget rather than finish, so the bed of the previous letter is left for the set call
        // below to keep or switch.
        forget();

        SimpleSoundInstance sound = new SimpleSoundInstance(
                Identifier.fromNamespaceAndPath("ultimateskyblock", EchoRules.eventId(id)),
                SoundSource.VOICE, 1.0F, 1.0F, RandomSource.create(),
                false, 0, SoundInstance.Attenuation.NONE, 0d, 0d, 0d, true);
        minecraft.getSoundManager().play(sound);
        current = sound;
        startLevel = minecraft.level;
        age = 0;
        // Counts every start over the session; it is never reset here.
        starts++;

        // A letter with a group also starts its bed.
        String group = Groups.of(id);
        // A letter with no group leaves any bed already playing untouched.
        if (!group.isEmpty()) EchoBed.set(group);
    }

    public static SoundInstance current() {
        return current;
    }

    public static int starts() {
        return starts;
    }

    /** Whether the voice should keep playing: it is allowed, one is playing, and a book is open. */
    public static boolean keepsPlaying() {
        // Needs a voice playing, the keep flag on, and a book screen open all at once.
        return keep && current != null
                && Minecraft.getInstance().gui.screen() instanceof BookViewScreen;
    }

    /** Whether a sound is the letter's voice or its bed. */
    public static boolean isLetterSound(SoundInstance instance) {
        return instance == current || EchoBed.isBed(instance);
    }

    public static void keepPlaying(boolean on) {
        keep = on;
    }

    public static void stopLocal() {
        if (current != null) {
            Minecraft.getInstance().getSoundManager().stop(current);
        }
        // Finish runs even with no voice, so a bed left playing is still stopped.
        finish();
    }

    /** Forget the voice and stop its bed. */
    private static void finish() {
        forget();
        EchoBed.stop();
    }

    private static void forget() {
        current = null;
        startLevel = null;
        age = 0;
    }

    /** Reads each echo's processing group from echoes.json, once. */
    private static final class Groups {
        private static JsonObject echoes;

        static String of(String id) {
            // Loaded on first use only; a missing file or a read error leaves an empty object, so
            // every id then has no group.
            if (echoes == null) {
                echoes = new JsonObject();
                try (InputStream in = EchoLocal.class.getResourceAsStream(
                        "/data/ultimateskyblock/echoes.json")) {
                    if (in != null) {
                        echoes = JsonParser.parseReader(
                                        new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject().getAsJsonObject("echoes");
                    }
                } catch (IOException | RuntimeException e) {
                    UltimateSkyblock.LOGGER.warn(
                            "Could not read echoes.json for the local voice: {}", e.toString());
                }
            }
            // An id listed without a processing entry throws here rather than giving an empty
            // group.
            return echoes.has(id)
                    ? echoes.getAsJsonObject(id).get("processing").getAsString() : "";
        }
    }
}
