package no.garnera.ultimateskyblock.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import no.garnera.ultimateskyblock.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The single-player host draws a frame each client tick: the HUD's look-at readout of a tally reaches the screen,
 * and a slaying level-up toast is drawn and plays its chime through the sound engine, while the welcome toast (no
 * sound) stays silent.
 */
class ClientFrameTest {
    @TempDir
    Path dir;

    @Test
    void theFrameDrawsTheReadoutAndAToastChimes() throws Exception {
        StringBuilder input = new StringBuilder("/setblock 8 64 10 ultimateskyblock:tally\n@look 8 64 10\n");
        // Ten zombie kills carry slaying past level 1 (500 xp); the toast gate then lets the level-up toast show.
        for (int i = 0; i < 10; i++) input.append("/summon minecraft:zombie\n@attack zombie kill\n");
        for (int i = 0; i < 10; i++) input.append("@slot 0\n");
        String out = Launch.run(dir, input.toString());

        assertTrue(out.contains("[hud] 0 counted, 0 an hour"), out);
        int toast = out.indexOf("[toast] Level up");
        int chime = out.indexOf("[sound] ultimateskyblock:toast.level (ui, volume 0.70)");
        assertTrue(toast >= 0 && chime > toast, out);
        // The welcome toast has no sound: the level-up's chime is the only toast sound.
        assertTrue(out.contains("[toast] Discovery"), out);
        assertEquals(1, out.split("\\[sound\\] ultimateskyblock:toast\\.", -1).length - 1, out);
    }
}
