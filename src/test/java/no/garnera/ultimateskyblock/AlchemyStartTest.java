package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The void's alchemy from the start: a blaze kept in powder snow freezes into a breeze (BlazeMixin reads the snow the
 * block's entityInside marks), and the breeze's wind charge bursting on an anvil forges a heavy core
 * (AbstractWindChargeMixin on the charge's onHitBlock); both are recorded on the alchemy notebook.
 */
class AlchemyStartTest {
    @TempDir
    Path dir;

    @Test
    void aBlazeInPowderSnowBecomesABreezeWhoseChargeForgesTheAnvil() throws Exception {
        // Short freeze and conversion times, and a forge that always takes (an operator's settings).
        Files.createDirectories(dir.resolve("run/config"));
        // A chance of 100 makes the forge certain, so the test cannot fail by luck. The current
        // version keeps the file from being taken for an older one.
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"), "{\"configVersion\": " + SkyblockConfig.VERSION
                + ", \"blazeFreezeTicks\": 20, \"blazeConversionTicks\": 40, \"heavyCoreChance\": 100}");
        // The blaze stands in two blocks of powder snow; the anvil, capped with stone, is between it and the player.
        String out = Launch.run(dir, "/fill 9 63 8 14 63 10 minecraft:stone\n/summon minecraft:blaze\n"
                + "/setblock 9 64 9 minecraft:powder_snow\n/setblock 9 65 9 minecraft:powder_snow\n"
                + "/setblock 11 64 9 minecraft:anvil\n/setblock 11 65 9 minecraft:stone\n/tp 13 64 9\n/tick sprint 200\n"
                + "/skyblock alchemy notebook\n", "--server");
        // Only the output after the notebook command is searched. If the command is never echoed,
        // indexOf gives -1 and substring throws.
        String notebook = out.substring(out.indexOf("> /skyblock alchemy notebook"));
        // The player reads no notes or build rules here, so only installation and the
        // transformation are recorded.
        assertTrue(notebook.contains("Frost conversion \u2014 Notes read: not yet; Build rules read: not yet; Installation recorded: yes; "
                + "Transformation witnessed: yes. Crew has completed this process."), out);
        assertTrue(notebook.contains("Wind forge \u2014 Notes read: not yet; Build rules read: not yet; Installation recorded: yes; "
                + "Transformation witnessed: yes. Crew has completed this process."), out);
    }
}
