package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;

import no.garnera.ultimateskyblock.hall.HallLayout;
import no.garnera.ultimateskyblock.hall.HallStateData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fair Day from the start: items used on the hall's fair shelves are put on them (ShelfBlock's useItemOn), the fair
 * reads and scores them on the fair's day (festival/FairScoring), and an empty hand takes one back.
 */
class FairDayStartTest {
    @TempDir
    Path dir;

    @Test
    void itemsPutOnTheFairShelvesAreScored() throws Exception {
        // The first start places the hall; where its fair shelves stand is read from the saved hall.
        Launch.run(dir, "", "--server");
        // The hall's state sits under the saved file's "data" tag.
        CompoundTag saved = NbtIo.readCompressed(dir.resolve("run/world/data/ultimateskyblock/hall.dat"), NbtAccounter.unlimitedHeap());
        HallStateData hall = HallStateData.CODEC.parse(NbtOps.INSTANCE, saved.getCompoundOrEmpty("data")).getOrThrow();
        List<BlockPos> shelves = HallLayout.fairShelves(hall);
        Direction front = HallLayout.facing(hall, Direction.SOUTH);
        // The player stands one block in front of the first shelf.
        BlockPos stand = shelves.get(0).relative(front);
        // The added hit coordinates aim at the side slot of the first shelf rather than its front.
        String first = use(shelves.get(0), front, ""), second = use(shelves.get(1), front, ""), side = use(shelves.get(0), front, " 0.2 0.5");
        // Wheat (grown), a cake (crafted) and a nautilus shell (found, on the first shelf's side slot); the fair reads
        // them at noon of its day, day 4.
        String out = Launch.run(dir, "/tp " + stand.getX() + " " + stand.getY() + " " + stand.getZ() + "\n"
                + "/give minecraft:wheat\n/give minecraft:cake\n/give minecraft:nautilus_shell\n@slot 0\n" + first
                + "@slot 1\n" + second + "@slot 2\n" + side + "/time set 101000\n/tick sprint 1200\n" + second, "--server");
        assertTrue(out.contains("[actionbar] The fair scored 15 and paid"), out);
        // The second shelf's use appears twice, so lastIndexOf finds the empty-hand take-back,
        // which puts the cake in selected slot 2.
        assertTrue(out.substring(out.lastIndexOf("> " + second.trim())).contains("[inventory] slot 2: 1 block.minecraft.cake"), out);
    }

    private static String use(BlockPos shelf, Direction front, String at) {
        return "@use " + shelf.getX() + " " + shelf.getY() + " " + shelf.getZ() + " " + front.getName() + at + "\n";
    }
}
