/*
 * Loads hall structure templates from compressed NBT resources, turns each into an unmodifiable
 * map from local cell offset to block state, and caches that map by template name until reset()
 * clears it. preload() fills the cache with the ruin and restored variants of every room. world()
 * takes the cached cells for one part and shifts them by the part's layout origin and the floor
 * layer. It then rotates each state to the hall's facing and maps the cell into world space
 * through HallLayout.
 */
package no.garnera.ultimateskyblock.hall;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.UltimateSkyblock;

public final class HallTemplates {
    /**
     * Template name to parsed cells, shared by every caller; an absent or unreadable template is
     * cached as an empty map too, so it is not read again until reset().
     */
    private static final Map<String, Map<Vec3i, BlockState>> CACHE = new ConcurrentHashMap<>();

    private HallTemplates() {}

    /** Drops the cached cells. */
    public static void reset() {
        CACHE.clear();
    }

    /** Reads every room's ruin and restored templates into the cache. */
    public static void preload() {
        for (String room : HallCatalog.ROOM_IDS) {
            String name = HallLayout.templateName(room);
            cells(name + "_ruin");
            cells(name + "_restored");
        }
    }

    public static Map<Vec3i, BlockState> cells(String template) {
        // computeIfAbsent on the concurrent map stores the first read for a name, and later calls
        // reuse it.
        return CACHE.computeIfAbsent(template, HallTemplates::read);
    }

    public static boolean has(String template) {
        // Empty means the resource was absent, failed to read, or listed no blocks.
        return !cells(template).isEmpty();
    }

    private static Map<Vec3i, BlockState> read(String template) {
        try (var in = HallTemplates.class.getResourceAsStream("/data/ultimateskyblock"
                + "/structure/hall/" + template + ".nbt")) {
            if (in == null) {
                return Map.of();
            }
            return parse(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            UltimateSkyblock.LOGGER.warn("Hall template {} cannot be read", template, e);
            return Map.of();
        }
    }

    /**
     * Each palette entry becomes a block state at its index, and each block's "state" picks from
     * that array; a missing pos component or state index reads as 0, the map keeps file order, and
     * a repeated position keeps the later state.
     */
    static Map<Vec3i, BlockState> parse(CompoundTag tag) {
        ListTag palette = tag.getListOrEmpty("palette");
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palette.getCompoundOrEmpty(i));
        }
        Map<Vec3i, BlockState> out = new LinkedHashMap<>();
        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            out.put(new Vec3i(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    states[block.getIntOr("state", 0)]);
        }
        return Collections.unmodifiableMap(out);
    }

    /** Template cells rotated to the hall's facing and placed in world space. */
    public static Map<BlockPos, BlockState> world(HallStateData data, String part, boolean restored,
            int floorLayer) {
        Map<Vec3i, BlockState> cells = cells(part + (restored ? "_restored" : "_ruin"));
        int[] origin = HallLayout.origin(part);
        // floorMod folds any turn count into 0..3, so -1 turns becomes 3 and selects the fourth
        // Rotation constant.
        Rotation rotation = Rotation.values()[Math.floorMod(HallSiteRules.turns(data.facing()), 4)];
        Map<BlockPos, BlockState> out = new HashMap<>(cells.size() * 2);
        // origin[0] and origin[1] are the part's x and z offsets, and the template's y is stacked
        // on floorLayer; each state is rotated separately so directional blocks face the hall's
        // way.
        cells.forEach((c, state) -> out.put(HallLayout.world(data, origin[0] + c.getX(),
                floorLayer + c.getY(), origin[1] + c.getZ()), state.rotate(rotation)));
        return out;
    }
}
