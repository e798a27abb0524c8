package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The islet chart's ghost ledger (tier V, the team's open tier saved as 5) read standing at island height: the swamp
 * hut 13 blocks west is listed, measured across the ground and not down to where the structure search finds it.
 */
class IsletChartStartTest {
    @TempDir
    Path dir;

    @Test
    void theGhostLedgerListsTheHutFromIslandHeight() throws Exception {
        CompoundTag team = new CompoundTag();
        // Tier 5 is saved as the team's open tier so the ghost ledger is open before launch; it
        // sits under "data", as the team file is read.
        team.putInt("open_tier", 5);
        CompoundTag saved = new CompoundTag();
        saved.put("data", team);
        Files.createDirectories(dir.resolve("run/world/data/ultimateskyblock"));
        // Written under the world's data folder before the first start, so the run loads this team
        // state.
        NbtIo.writeCompressed(saved, dir.resolve("run/world/data/ultimateskyblock/team.dat"));
        // The stone at y 64 is ground for the player at y 65, so the chart is read standing at
        // island height.
        String out = Launch.run(dir, "/give ultimateskyblock:islet_chart\n/setblock 20 64 300 minecraft:stone\n/tp 20 65 300\n@use\n",
                "--server", "--op");
        // The 13 after the hut's key is its distance across the ground, not down to the structure.
        assertTrue(out.contains("chart.ultimateskyblock.ghost.swamp_hut', args=[]}, 13, "), out);
    }
}
