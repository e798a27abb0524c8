package no.garnera.ultimateskyblock.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import no.garnera.ultimateskyblock.Launch;
import no.garnera.ultimateskyblock.SkyblockConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The single-player host draws a frame each client tick: the HUD's look-at readout of a tally reaches the screen,
 * and a slaying level-up toast is drawn and plays its chime through the sound engine, while the welcome toast (no
 * sound) stays silent. A letter's voice holds the music back until it ends; a middle click in a chest screen draws a
 * favourite's star; a boss's bar reaches the client's HUD, and the client's own copy of the boss is drawn lit in the
 * colour the glow payload gives it.
 */
class ClientFrameTest {
    @TempDir
    Path dir;

    @Test
    void theFrameDrawsTheReadoutAndAToastChimes() throws Exception {
        // Tamsin docks at once; the lantern thief rises on the first islet, 40 blocks off, the first night it may.
        Files.createDirectories(dir.resolve("run/config"));
        // The file is stamped with the current config version. The [40, 40] range has no width, so
        // the islet's distance is fixed.
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"), "{\"configVersion\": " + SkyblockConfig.VERSION
                + ", \"traderFirstVisitTick\": 1, \"lanternThiefNightChance\": 1.0, \"firstIsletDistance\": [40, 40]}");
        // Her letter, used, speaks before the first music is due (100 ticks in); 100 ticks later it still speaks.
        StringBuilder input = new StringBuilder("/give ultimateskyblock:hitching_post\n@use 9 63 8 up\n/tick sprint 30\n"
                + "/skyblock parcel chronicle/tamsin\n@slot 0\n@use\n/tick sprint 100\n");
        // The middle click on menu slot 54 is what draws the favourite star checked below.
        input.append("/setblock 10 64 9 minecraft:chest\n@use 10 64 9\n@menu 54 middle\n@key escape\n");
        input.append("/setblock 8 64 10 ultimateskyblock:tally\n@look 8 64 10\n");
        // Ten zombie kills carry slaying past level 1 (500 xp); the toast gate (4 s between toasts) then lets the
        // level-up toast show after the letter's.
        for (int i = 0; i < 10; i++) input.append("/summon minecraft:zombie\n@attack zombie kill\n");
        for (int i = 0; i < 20; i++) input.append("@slot 0\n");
        // 42500 wraps to 18500 in the day cycle, which is night, so the thief may rise.
        input.append("/time set 42500\n/tick sprint 100\n");
        String out = Launch.run(dir, input.toString());

        // The tally has counted nothing yet, so the readout shows zeros.
        assertTrue(out.contains("[hud] 0 counted, 0 an hour"), out);
        int toast = out.indexOf("[toast] Level up");
        int chime = out.indexOf("[sound] ultimateskyblock:toast.level (ui, volume 0.70)");
        // The chime must be printed after its own toast.
        assertTrue(toast >= 0 && chime > toast, out);
        // The welcome toast has no sound: the level-up's chime is the only toast sound.
        assertTrue(out.contains("[toast] Discovery"), out);
        // A limit of -1 keeps trailing empty pieces, so the pieces minus one equals the number of
        // matches, even when a match ends the output.
        assertEquals(1, out.split("\\[sound\\] ultimateskyblock:toast\\.", -1).length - 1, out);

        int voice = out.indexOf("[sound] ultimateskyblock:echo.letter.tamsin (voice, volume 1.00)");
        int music = out.indexOf("(music, volume");
        // Music appears only after the sprint that follows the letter's voice, which shows the
        // voice held it back.
        assertTrue(voice >= 0 && music > out.indexOf("[chat] Sprinted 100 ticks", voice), out);
        assertTrue(out.contains("[screen]   1 Letter: ★"), out);
        assertTrue(out.contains("[hud] Lantern Thief"), out);
        // The elite's outline colour reaches the client as a payload naming the server's entity id; the client's copy
        // under that id is the one drawn.
        assertTrue(out.lines().anyMatch(line -> line.startsWith("[entity] Lantern Thief at ") && line.endsWith(", outline #a040ff")), out);
    }
}
