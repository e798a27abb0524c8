package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A world saved and started again: the first islet, whose start the mod set in its chunk in the first run, is still
 * there in the next, and standing on it charts it; a void crate given in the first run still holds its contents; the
 * elder guardian the mod raised as a boss keeps its boss health (its max health comes back with its attributes).
 */
class RestartStartTest {
    @TempDir
    Path dir;

    @Test
    void theFirstIsletIsChartedACrateOpenedAndABossKeepsItsHealthAfterARestart() throws Exception {
        // First run: a floor for the guardian, one hit to raise it as a boss, the crate given, and
        // the player sent to the islet's spot before saving.
        Launch.run(dir, "/fill 10 63 10 16 63 16 minecraft:stone\n/summon minecraft:elder_guardian 13 64 13\n"
                + "@attack minecraft:elder_guardian\n/tick sprint 25\n"
                + "/give ultimateskyblock:void_crate[container=[{slot:0,item:{id:\"minecraft:diamond\",count:3}}]]\n"
                + "/tp -145 70 30\n", "--server", "--op");
        // The second run uses the same folder, so no new seed is written and the first run's world
        // is loaded.
        String out = Launch.run(dir, "@attack minecraft:elder_guardian\n@use\n/tp -145 66 72\n/tick sprint 40\n", "--server", "--op");
        // 498.0 left after one more hit holds only if the boss max health came back; an elder
        // guardian's own maximum is 80.
        assertTrue(out.contains("[host] hit Elder Guardian 1 time(s): 498.0 health left"), out);
        assertTrue(out.contains("[inventory] slot 1: 3 item.minecraft.diamond"), out);
        CompoundTag team = NbtIo.readCompressed(dir.resolve("run/world/data/ultimateskyblock/team.dat"),
                NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("data");
        // The pair is the chunk of the spot stood on: -145 >> 4 = -10 and 72 >> 4 = 4.
        assertTrue(team.getCompoundOrEmpty("distinct").getListOrEmpty("islets_visited").toString()
                .contains("minecraft:overworld:-10,4"), out);
    }
}
