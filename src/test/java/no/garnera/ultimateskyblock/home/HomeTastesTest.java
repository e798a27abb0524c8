/*
 * Starts a server and gives Tamsin a claimed home on the same bed twice, each time in a different
 * biome group. It reads HomeBenefits.discountPercent after each, so only the biome taste differs
 * between the two readings.
 */
package no.garnera.ultimateskyblock.home;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.VisitorsData;
import no.garnera.ultimateskyblock.trader.VisitorsState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped biome tastes: a claimed home in a loved wilds group is worth more than one in a liked group. */
class HomeTastesTest {

    @TempDir
    Path world;

    @Test
    void aLovedBiomeDiscountsMoreThanALikedOne() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        // The bed and the second position in the home record are the same spot.
        VisitorsData.PosRef bed = new VisitorsData.PosRef("minecraft:overworld", 0, 64, 0);
        home(server, bed, "grassland");
        assertEquals(15, HomeBenefits.discountPercent(server, Persona.TAMSIN)); // base 5 + loved 10
        home(server, bed, "woodland");
        assertEquals(10, HomeBenefits.discountPercent(server, Persona.TAMSIN)); // base 5 + liked 5
    }

    /**
     * Writes Tamsin's home record through VisitorsState.update. The second call replaces the
     * first, which is why the discount drops from 15 to 10.
     */
    private static void home(MinecraftServer server, VisitorsData.PosRef bed, String biome) {
        VisitorsState.get(server).update(d -> d.withHome("tamsin",
                new VisitorsData.Home(bed, bed, "claimed", biome, 0, 1)));
    }
}
