package no.garnera.ultimateskyblock.hall;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hall cells that never drop when broken: the layout's kept cells, the room banners, and the blocks
 * recorded in {@link KeptStore}. Breaking one removes it without drops; restoring the hall puts it back.
 */
public final class KeptCells {
    private KeptCells() {}

    /**
     * Cache key for the expected-cell map: the hall site's dimension, coordinates and facing.
     */
    private record Key(String dim, int x, int y, int z, int facing) {}

    /**
     * Per-site lookup of the layout's kept cells and room banners, with the hall box as integer
     * bounds; rebuilt when the site or facing changes.
     */
    private static final class Fast {
        final Object site;
        final int facing;
        final int minX, minY, minZ, maxX, maxY, maxZ; // the hall box (floor of min, ceil of max)
        final it.unimi.dsi.fastutil.longs.LongOpenHashSet set = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

        Fast(HallStateData data) {
            site = data.site();
            facing = data.facing();
            net.minecraft.world.phys.AABB b = HallLayout.box(data);
            // Floor of the minimum and ceiling of the maximum, so the half-open test in inBox
            // covers every block the box touches.
            minX = (int) Math.floor(b.minX); minY = (int) Math.floor(b.minY); minZ = (int) Math.floor(b.minZ);
            maxX = (int) Math.ceil(b.maxX); maxY = (int) Math.ceil(b.maxY); maxZ = (int) Math.ceil(b.maxZ);
            HallLayout.kept(data).forEach(p -> set.add(p.asLong()));
            for (BlockPos p : HallLayout.roomBanners(data).values()) set.add(p.asLong());
        }

        boolean matches(HallStateData data) {
            // Compares facing first, then the site, to tell whether the cached set still belongs
            // to the placed hall.
            return facing == data.facing() && site.equals(data.site());
        }

        boolean inBox(int x, int y, int z) {
            // Half-open on the max side: a box from 0.0 to 10.0 admits x from 0 to 9.
            return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
        }
    }

    /**
     * Volatile so a rebuilt lookup is published whole; a racing rebuild only repeats the work.
     */
    private static volatile Fast fast;

    private static final HallFurniture.Restorer RESTORER = (server, level, data) -> putBack(level);
    private static volatile Expected expected;
    private static volatile Map<String, List<int[]>> keptLocal;

    public static void register() {
        // Read the hall layout once at server start rather than on the first break.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED
                .register(server -> preload());
        no.garnera.ultimateskyblock.hall.HallFurniture.register(RESTORER);
        // Survival breaks of kept cells are taken over: the block is removed without drops and the
        // vanilla break is cancelled.
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) -> {
            // Creative breaks fall through to vanilla; only survival breaks of kept cells are
            // taken over.
            if (level instanceof net.minecraft.server.level.ServerLevel sl && !player.isCreative()
                    && live(sl.getServer()) && isKept(sl, pos)) {
                breakCell(sl, pos);
                // Returning false cancels the vanilla break, so the block is never dropped twice.
                return false;
            }
            return true;
        });
        // A waterlogged block broken inside the hall may leave no water behind.
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            // Runs after every break in the hall, not just kept cells, because any waterlogged
            // block can leave water.
            if (level instanceof net.minecraft.server.level.ServerLevel sl && live(sl.getServer())) dry(sl, pos, state);
        });
    }

    /**
     * The hall rules apply only on a skyblock world with the hall enabled and already placed.
     */
    private static boolean live(net.minecraft.server.MinecraftServer server) {
        return no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(server)
                && no.garnera.ultimateskyblock.SkyblockConfig.get().hallEnabled
                && no.garnera.ultimateskyblock.hall.HallState.peek(server).data().placed();
    }

    public static boolean isKept(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        return dropsNothing(level, pos);
    }

    public static boolean dropsNothing(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Kept cells exist only in the overworld.
        if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return false;

        var store = level.getDataStorage().get(KeptStore.TYPE);
        // Recorded cells are checked first and count even when the hall is switched off or not
        // placed.
        if (store != null && store.positions().contains(pos.asLong())) return true;

        var saved = level.getServer().getDataStorage()
                .get(no.garnera.ultimateskyblock.hall.HallState.TYPE);
        if (saved == null || !no.garnera.ultimateskyblock.SkyblockConfig.get().hallEnabled) return false;
        var data = saved.data();
        if (!data.placed()) return false;
        Fast f = fast;
        // Rebuilds the lookup when none exists yet or the hall moved or turned.
        if (f == null || !f.matches(data)) fast = f = new Fast(data);
        // The box test is a cheap pre-check before the set lookup.
        return f.inBox(pos.getX(), pos.getY(), pos.getZ()) && f.set.contains(pos.asLong());
    }

    /** Records a block a player placed at this cell, with its owner. */
    public static void keep(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state, String owner) {
        KeptStore.put(level.getServer(), pos.asLong(), new KeptStore.Entry(state, owner));
    }

    /** Forgets a recorded cell. */
    public static void release(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        KeptStore.remove(level.getServer(), pos.asLong());
    }

    /** Removes a kept cell without drops and leaves no water where it was waterlogged. */
    public static void breakCell(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        var was = level.getBlockState(pos);
        // False means no drops.
        level.destroyBlock(pos, false);
        // Uses the state read before the break, since after destroyBlock the cell no longer says
        // whether it was waterlogged.
        dry(level, pos, was);
    }

    /**
     * Takes kept cells out of an explosion's block list; any of them that still stand are broken
     * without drops instead.
     */
    public static void explode(net.minecraft.server.level.ServerLevel level, java.util.List<BlockPos> blown) {
        net.minecraft.server.MinecraftServer server = level.getServer();
        // Nothing to do for an empty list, other dimensions, or when the hall rules are off.
        if (blown.isEmpty() || !level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD) || !live(server)) return;

        blown.removeIf(pos -> {
            if (!isKept(level, pos)) return false;
            // Standing kept cells are removed here without drops; air cells are only taken out of
            // the list.
            if (!level.getBlockState(pos).isAir()) breakCell(level, pos);
            // True takes the cell out of the explosion's list, so the explosion neither breaks nor
            // drops it.
            return true;
        });
    }

    /** A waterlogged cell leaves no water unless it lies in a mended room. */
    public static boolean leavesNoWater(boolean waterlogged, boolean inMendedRoom) {
        return waterlogged && !inMendedRoom;
    }

    /** Clears the water a broken waterlogged block left inside the hall box. */
    static void dry(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState was) {
        boolean waterlogged = was.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED)
                && was.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED);
        // Only acts when the old block was waterlogged and the cell now holds water.
        if (!waterlogged || !level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.WATER)) return;
        net.minecraft.server.MinecraftServer server = level.getServer();
        var data = no.garnera.ultimateskyblock.hall.HallState.peek(server).data();
        // Water outside the hall box is left alone.
        if (!data.placed() || !no.garnera.ultimateskyblock.hall.HallLayout.box(data).contains(net.minecraft.world.phys.Vec3.atCenterOf(pos))) return;
        // Flag 3 updates neighbours and sends the change to clients.
        if (leavesNoWater(true, inMendedRoom(data, pos))) level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static boolean inMendedRoom(HallStateData data, BlockPos pos) {
        Vec3 centre = Vec3.atCenterOf(pos);
        for (String room : data.restored()) {
            AABB box = HallLayout.roomBox(data, room);
            // A room without a box is skipped rather than treated as containing the cell.
            if (box != null && box.contains(centre)) return true;
        }
        return false;
    }

    /**
     * Refills kept cells that are now air or water with the block they should hold: first the hall
     * layout's, then the recorded ones. Unloaded cells are skipped. Returns how many blocks were set.
     */
    public static int putBack(ServerLevel level) {
        MinecraftServer server = level.getServer();
        HallStateData data = HallState.peek(server).data();
        // Layout cells are refilled only for a placed hall; recorded cells are refilled
        // regardless.
        int done = data.placed() ? putBackLayout(level, data) : 0;
        for (Map.Entry<String, KeptStore.Entry> kept : KeptStore.cells(server).entrySet()) {
            BlockPos pos = BlockPos.of(Long.parseLong(kept.getKey()));
            // Unloaded cells read as null and are skipped, so putBack never loads chunks.
            BlockState now = level.isLoaded(pos) ? level.getBlockState(pos) : null;
            // Only air or water is replaced, so a block that now stands there is kept, and a
            // recorded air state is never written.
            if (now != null && (now.isAir() || now.is(Blocks.WATER)) && !kept.getValue().state().isAir()) {
                level.setBlock(pos, kept.getValue().state(), Block.UPDATE_ALL);
                done++;
            }
        }
        return done;
    }

    /**
     * The block a layout cell should hold once restored, rotated to the hall's facing, and whether
     * the ruin holds the same block.
     */
    private record Expect(String part, BlockState restored, boolean sameInRuin) {}

    private record Expected(Key key, Map<Long, Expect> cells) {}

    /** The layout's kept cells per part, in part-local coordinates, read once from the bundled layout. */
    private static Map<String, List<int[]>> keptLocal() {
        Map<String, List<int[]>> now = keptLocal;
        // Lazy, once-only load; a race may parse the layout twice, and the last result wins.
        if (now == null) {
            Map<String, List<int[]>> out = new LinkedHashMap<>();
            try (Reader reader = new InputStreamReader(KeptCells.class
                    .getResourceAsStream("/data/ultimateskyblock/hall/layout.json"), StandardCharsets.UTF_8)) {
                JsonObject kept = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("kept");
                kept.entrySet().forEach(entry -> {
                    List<int[]> cells = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(cell -> {
                        JsonArray xyz = cell.getAsJsonArray();
                        // Each cell is an [x, y, z] triple in the part's own coordinates.
                        cells.add(new int[]{xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt()});
                    });
                    out.put(entry.getKey(), cells);
                });
            } catch (IOException | RuntimeException e) {
                // A missing resource yields a null stream and fails here as well, so start-up
                // stops instead of running with no kept cells.
                throw new IllegalStateException("hall layout missing or unreadable", e);
            }
            now = out;
            keptLocal = out;
        }
        return now;
    }

    public static void preload() {
        keptLocal();
    }

    public static void forget() {
        // Clears the cached expected cells so the next refill recomputes them.
        expected = null;
    }

    /** What each kept layout cell should hold at the hall's site and facing; cached until either changes. */
    private static Map<Long, Expect> expect(HallStateData data) {
        Key key = new Key(data.site().dim(), data.site().x(), data.site().y(), data.site().z(), data.facing());
        Expected now = expected;
        if (now == null || !now.key().equals(key)) {
            // floorMod keeps negative turn counts in the 0 to 3 range that Rotation.values()
            // covers; -1 turn gives index 3.
            Rotation rotation = Rotation.values()[Math.floorMod(HallSiteRules.turns(data.facing()), 4)];
            Map<Long, Expect> out = new HashMap<>();
            keptLocal().forEach((part, locals) -> {
                Map<Vec3i, BlockState> restored = HallTemplates.cells(part + "_restored");
                Map<Vec3i, BlockState> ruin = HallTemplates.cells(part + "_ruin");
                int[] origin = HallLayout.origin(part);
                for (int[] c : locals) {
                    Vec3i local = new Vec3i(c[0], c[1], c[2]);
                    BlockState state = restored.get(local);
                    // Local cells that hold nothing in the restored template are left out.
                    if (state != null) {
                        // The part origin gives x and z offsets only; y is used as the part-local
                        // height.
                        BlockPos pos = HallLayout.world(data, origin[0] + c[0], c[1], origin[1] + c[2]);
                        // Compares the unrotated state with the ruin's, since both templates are
                        // part-local.
                        out.put(pos.asLong(), new Expect(part, state.rotate(rotation), state.equals(ruin.get(local))));
                    }
                }
            });
            expected = now = new Expected(key, out);
        }
        return now.cells();
    }

    /** Refills only cells of mended rooms, or cells whose block is the same in the ruin. */
    private static int putBackLayout(ServerLevel level, HallStateData data) {
        Set<String> mended = new HashSet<>();
        // Restored rooms are matched by template name, the same names the parts in the layout use.
        data.restored().forEach(room -> mended.add(HallLayout.templateName(room)));
        int done = 0;
        for (Map.Entry<Long, Expect> kept : expect(data).entrySet()) {
            Expect expect = kept.getValue();
            // Cells of unmended rooms are refilled only when the ruin holds the same block, so a
            // ruin does not get restored blocks.
            if (!expect.restored().isAir() && (mended.contains(expect.part()) || expect.sameInRuin())) {
                BlockPos pos = BlockPos.of(kept.getKey());
                if (!level.isLoaded(pos)) continue;
                BlockState now = level.getBlockState(pos);
                if (!now.isAir() && !now.is(Blocks.WATER)) continue;
                level.setBlock(pos, expect.restored(), Block.UPDATE_ALL);
                done++;
            }
        }
        return done;
    }
}
