/*
 * Each test loads the signal table with Signals.load before any lookup. The first test feeds it
 * cue ids built by other packages' rule helpers: toast kinds, depth-band calls, letters and
 * visitor personas. The second starts a server on the temporary world, places a hitching post,
 * emits a cue at it, then ticks the level to watch its light fall back.
 */
package no.garnera.ultimateskyblock.place;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.client.toast.ToastKind;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.eater.CallRules;
import no.garnera.ultimateskyblock.fishing.DepthBand;
import no.garnera.ultimateskyblock.lore.LetterRules;
import no.garnera.ultimateskyblock.network.ToastPayload;
import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.trader.HitchingPostBlock;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.VisitorSounds;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Guards the shipped cues: the ids the rules build resolve, the sounds the code plays itself are there, and a cue
 * at the hitching post lights it until its tick.
 */
class CuesTest {

    /**
     * JUnit gives each test a fresh temporary directory, used as the world folder by the server
     * the second test starts.
     */
    @TempDir
    Path world;

    @Test
    void everyCueTheRulesBuildResolvesAndAToastChimes() {
        Signals.load();
        for (ToastKind kind : ToastKind.values()) {
            for (ToastPayload.Sound sound : List.of(ToastPayload.Sound.CLASS, ToastPayload.Sound.CHALLENGE)) {
                // Every toast kind is paired with both the CLASS and CHALLENGE sound variants, and
                // the resolved cue must carry a non-null sound; the message names the kind and
                // variant that failed.
                assertNotNull(Signals.cue(sound.cue(kind.soundCue)).sound(), kind + " " + sound);
            }
        }
        assertNotNull(Signals.sound("legend.landed"));                  // sent as a packet by Legends
        for (DepthBand band : DepthBand.values()) {
            // Boosts 0 through 3 are tried for each depth band; the returned cue is only looked up
            // here, not asserted on.
            for (int boost = 0; boost < 4; boost++) Signals.cue(CallRules.call(band, boost).cue());
        }
        Signals.cue(LetterRules.cue("wick_page_1"));
        Signals.cue(LetterRules.cue("log_warden"));
        for (Persona persona : Persona.values()) {
            // Seven event names are tried for every persona, so a new persona must ship a cue for
            // each of them.
            for (String event : List.of("arrive", "idle", "yes", "no", "thanks", "depart", "motif")) {
                Signals.cue(VisitorSounds.cueId(persona, event));
            }
        }
    }

    @Test
    void aPostCueLightsTheHitchingPostUntilItsTick() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // The server is started before the table is loaded here, so the emit below runs against a
        // live overworld.
        Signals.load();
        ServerLevel level = server.overworld();
        BlockPos post = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(post, ModBlocks.HITCHING_POST.defaultBlockState());
        Cues.emit(level, post, "NOTABLE", "post.summons");                // as the post's summons appears
        // Right after the emit the post reads light level 7.
        assertEquals(7, HitchingPostBlock.light(level.getBlockState(post)));
        // The loop runs lightTicks(NOTABLE) + 1 times, since i goes from 0 through that value
        // inclusive, so the light must be out one tick past the tier's light span; with a span of
        // 20 that is 21 ticks.
        for (int i = 0; i <= SignalBlock.lightTicks(Signals.Tier.NOTABLE); i++) level.tick();
        assertEquals(0, HitchingPostBlock.light(level.getBlockState(post)));
    }
}
