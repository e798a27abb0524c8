package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;

// The Hall's fixed furniture — ledgers, shelves, the chest and hopper, and whatever registered
// restorers put back. Blocks are only placed into loaded, empty cells.
public final class HallFurniture {

    /**
     * Copy-on-write lets register run during a restore without disturbing the loop in parts().
     */
    private static final List<Restorer> RESTORERS = new CopyOnWriteArrayList<>();

    private HallFurniture() {}

    // Puts back the Hall's chest, facing into the room, and the hopper, each only into an empty cell.
    private static void chestAndHopper(MinecraftServer server, ServerLevel level, HallStateData data) {
        putBack(level, HallLayout.hallChest(data), Blocks.CHEST.defaultBlockState()
                .trySetValue(BlockStateProperties.HORIZONTAL_FACING, HallLayout.facing(data, Direction.SOUTH)));
        putBack(level, HallLayout.hallHopper(data), Blocks.HOPPER.defaultBlockState());
    }

    static {
        // This is registered at class load, so the chest and hopper always come first among
        // restorers.
        RESTORERS.add(HallFurniture::chestAndHopper);
    }

    // Adds a restorer once; a restorer already registered is ignored.
    public static void register(Restorer restorer) {
        // Duplicates are found by equals. Two separate lambdas with the same body are different
        // objects and both get added.
        if (!RESTORERS.contains(restorer)) RESTORERS.add(restorer);
    }

    /** Places the block only into a loaded air cell; returns whether it was placed. */
    public static boolean putBack(ServerLevel level, BlockPos at, BlockState state) {
        // Unloaded cells are never touched, so nothing here forces a chunk to load. An occupied
        // cell is left as it is.
        if (!level.isLoaded(at) || !level.getBlockState(at).isAir()) return false;
        level.setBlockAndUpdate(at, state);
        return true;
    }

    /** One named piece of the Hall's furniture to put back. */
    record Part(String name, Runnable run) {}

    /** Runs every part, in order. */
    public static void restore(MinecraftServer server) {
        for (Part part : parts(server)) part.run().run();
    }

    /** The parts, named, in order: ledgers, each registered restorer, then shelves. Empty when
     *  the Hall is disabled or not placed. */
    static List<Part> parts(MinecraftServer server) {
        // Both checks run once when the list is built. Each part checks placed() again when it
        // runs.
        if (!SkyblockConfig.get().hallEnabled || !HallState.peek(server).data().placed()) return List.of();
        List<Part> out = new ArrayList<>();
        out.add(new Part("ledgers", () -> ledgers(server)));
        for (Restorer restorer : RESTORERS) {
            // A lambda's class name looks like Outer$$Lambda/..., so cutting at "$$" leaves the
            // declaring class, for example HallFrames.
            String label = restorer.getClass().getName();
            // Lambda class names are cut at `$$`, so the part is named by its declaring class.
            out.add(new Part(label.substring(label.lastIndexOf('.') + 1).replaceAll("\\$\\$.*", ""), () -> {
                // Re-read the state for each restorer.
                HallStateData data = HallState.peek(server).data();
                if (!data.placed()) return;
                // The start time is taken before the try, so the repair record includes time spent
                // in a restorer that throws.
                long start = System.nanoTime();
                try (Perf.Timer t = Perf.time("hall.seams"); Perf.Timer each = Perf.time(seamLabel(restorer))) {
                    restorer.restore(server, server.overworld(), data);
                } catch (RuntimeException e) {
                    UltimateSkyblock.LOGGER.warn("A restorer of the Hall's furniture threw", e);
                }
                HallRepair.part("furniture." + label.substring(label.lastIndexOf('.') + 1)
                        .replaceAll("\\$\\$.*", ""), start);
            }));
        }
        out.add(new Part("shelves", () -> shelves(server)));
        return out;
    }

    /** A callback's perf label, cached per class; lambda class names are cut at `$$`. */
    private static final Map<Class<?>, String> SEAM_LABELS = new ConcurrentHashMap<>();

    static String seamLabel(Object callback) {
        // The label is cached by class. A class with "$$" at index 0 keeps its full name.
        return SEAM_LABELS.computeIfAbsent(callback.getClass(), type -> {
            String name = type.getName().substring(type.getName().lastIndexOf('.') + 1);
            int lambda = name.indexOf("$$");
            return "hall.seams." + (lambda > 0 ? name.substring(0, lambda) : name);
        });
    }

    private static void ledgers(MinecraftServer server) {
        HallStateData data = HallState.peek(server).data();
        ServerLevel level = server.overworld();
        if (!data.placed()) return;
        for (HallData.Room room : HallCatalog.rooms()) {
            BlockPos at = HallLayout.ledger(data, room);
            // An occupied ledger cell is never overwritten, so a ledger already there keeps its
            // room.
            if (!level.isLoaded(at) || !level.getBlockState(at).isAir()) continue;
            level.setBlockAndUpdate(at, ModBlocks.HALL_LEDGER.defaultBlockState()
                    .setValue(HallLedgerBlock.FACING, HallLayout.facing(data, Direction.SOUTH)));
            // The room is set after placement because the block entity exists only once the block
            // is in place.
            if (level.getBlockEntity(at) instanceof HallLedgerBlockEntity ledger) ledger.setRoom(room.id());
        }
    }

    // Puts back the fair shelves always, the codex shelves once the gallery is restored, then
    // tidies the Codex wall.
    private static void shelves(MinecraftServer server) {
        HallStateData data = HallState.peek(server).data();
        ServerLevel level = server.overworld();
        if (!data.placed()) return;
        for (BlockPos at : HallLayout.fairShelves(data)) shelf(level, data, at);
        // Codex shelves come only after the gallery is restored; fair shelves are always put back.
        if (Hall.restored(server, "gallery")) {
            for (BlockPos at : HallLayout.codexShelves(data)) shelf(level, data, at);
        }
        // The wall is tidied after the shelves are placed.
        CodexWall.tidy(server);
    }

    private static void shelf(ServerLevel level, HallStateData data, BlockPos at) {
        if (!level.isLoaded(at) || !level.getBlockState(at).isAir()) return;
        level.setBlockAndUpdate(at, Blocks.OAK_SHELF.defaultBlockState()
                .trySetValue(BlockStateProperties.HORIZONTAL_FACING, HallLayout.facing(data, Direction.SOUTH)));
    }

    @FunctionalInterface
    public interface Restorer {
        void restore(MinecraftServer server, ServerLevel level, HallStateData data);
    }
}
