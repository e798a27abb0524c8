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
 * there in the next, and standing on it charts it; a void crate given in the first run still holds its contents.
 */
class RestartStartTest {
    @TempDir
    Path dir;

    @Test
    void theFirstIsletIsChartedAndACrateOpenedAfterARestart() throws Exception {
        Launch.run(dir, "/give ultimateskyblock:void_crate[container=[{slot:0,item:{id:\"minecraft:diamond\",count:3}}]]\n"
                + "/tp -145 70 30\n", "--server", "--op");
        String out = Launch.run(dir, "@use\n/tp -145 66 72\n/tick sprint 40\n", "--server", "--op");
        assertTrue(out.contains("[inventory] slot 1: 3 item.minecraft.diamond"), out);
        CompoundTag team = NbtIo.readCompressed(dir.resolve("run/world/data/ultimateskyblock/team.dat"),
                NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("data");
        assertTrue(team.getCompoundOrEmpty("distinct").getListOrEmpty("islets_visited").toString()
                .contains("minecraft:overworld:-10,4"), out);
    }
}
