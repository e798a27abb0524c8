package no.garnera.ultimateskyblock.client.echo;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import no.garnera.ultimateskyblock.client.ClientConfig;
import no.garnera.ultimateskyblock.lore.EchoRules;
import no.garnera.ultimateskyblock.network.EchoBedPayload;

/**
 * The ambient bed a letter's voice can carry: one looping sound event per group,
 * started and ended here. While it plays, the mod's other ambient sounds are ducked.
 */
public final class EchoBed {
    private static String group = "";
    private static BedSound sound;
    private static boolean ducking;

    private EchoBed() {}

    public static void register() {
        // Packets arrive off the client thread; the change is handed to the client thread because
        // it touches the sound manager.
        ClientPlayNetworking.registerGlobalReceiver(EchoBedPayload.TYPE, (payload, context) ->
                context.client().execute(() -> set(payload.group())));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> stop());
    }

    /** Start a bed, switch to another, or stop with an empty group. */
    public static void set(String wanted) {
        // A repeat of the group already playing keeps the bed running instead of restarting its
        // loop; an empty group always falls through to stop.
        if (!wanted.isEmpty() && wanted.equals(group) && sound != null) return;
        // Stopping first clears the old bed and its ducking, so a refused or empty group leaves
        // everything silent at full ambient volume.
        stop();
        if (!EchoRules.bedPlays(ClientConfig.get().echoBedEnabled, !wanted.isEmpty(), wanted)) return;

        group = wanted;
        sound = new BedSound(wanted);
        // Ducking must be set before the refresh below, so the ambient category is recomputed with
        // the duck factor applied.
        ducking = true;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getSoundManager().play(sound);
        minecraft.getSoundManager().refreshCategoryVolume(SoundSource.AMBIENT);
    }

    /** Silence the bed and restore the ambient volume it ducked. */
    public static void stop() {
        // Captured before the reset, so the ambient volume is refreshed only when a duck was
        // actually in force.
        boolean wasDucking = ducking;
        if (sound != null) sound.end();
        sound = null;
        group = "";
        ducking = false;
        if (wasDucking) Minecraft.getInstance().getSoundManager().refreshCategoryVolume(SoundSource.AMBIENT);
    }

    /** A looping, non-positional bed sound. */
    private static final class BedSound extends AbstractTickableSoundInstance {
        private BedSound(String group) {
            super(
                    SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(
                            "ultimateskyblock", EchoRules.bedEventId(group))),
                    SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            // Relative and unattenuated, the bed plays at the listener at full volume wherever the
            // player moves.
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.volume = 1.0F;
        }

        @Override
        public void tick() {
            // Nothing to update; the loop ends only when told to.
        }

        private void end() {
            stop();
        }
    }

    /** Whether the sound is the bed currently playing. */
    public static boolean isBed(SoundInstance instance) {
        // The null check keeps a null instance from matching when no bed is playing.
        return sound != null && sound == instance;
    }

    /** The group playing. Empty when silent. */
    public static String group() {
        return group;
    }

    public static boolean ducking() {
        return ducking;
    }

    /**
     * Volume factor for the mod's own ambient sounds, other than echoes, while the
     * bed plays; 1 for everything else.
     */
    public static float duck(SoundInstance instance) {
        // Echo sounds and anything outside this mod's namespace keep full volume, so only the
        // mod's other ambient sounds are ducked.
        if (!ducking || instance.getSource() != SoundSource.AMBIENT) return 1.0F;
        Identifier id = instance.getIdentifier();
        if (!"ultimateskyblock".equals(id.getNamespace())
                || id.getPath().startsWith("echo.")) return 1.0F;
        return (float) EchoRules.duckFactor(ClientConfig.get().echoBedDuckDb);
    }
}
