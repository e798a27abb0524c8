package no.garnera.ultimateskyblock.hall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.trader.VisitorsData;

/**
 * The layout of the Hall, read from {@code hall/layout.json}.
 *
 * <p>A <em>template cell</em> is relative to a template's origin. A <em>hall cell</em> is that
 * cell placed at the template's origin in the shell's grid. A <em>local</em> cell is rotated
 * around the shell's centre by the slot's facing, and the <em>world</em> cell is the local one
 * offset from the slot's site.</p>
 */
public final class HallLayout {
    private static final int BOX_FROM = -6;
    private static final int BOX_TO = 16;
    private static volatile Data data;

    private HallLayout() {}

    private record Data(Map<String, int[]> origins, Map<String, int[]> sizes, JsonObject fixed, JsonObject kept,
            JsonObject spawns, JsonObject banners, JsonObject frames, JsonObject hearth, JsonObject chest,
            JsonObject rewards, JsonObject stands) {}

    /**
     * Loaded once on first use and cached; two threads racing here may each parse the file, and
     * the last write wins.
     */
    private static Data data() {
        Data d = data;
        if (d == null) {
            try (Reader reader = new InputStreamReader(
                    HallLayout.class.getResourceAsStream("/data/ultimateskyblock/hall/layout.json"),
                    StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Only version 2 is accepted; any other value stops loading, so the file and this
                // reader must change together.
                if (json.get("version").getAsInt() != 2) {
                    throw new IllegalStateException("hall/layout.json is not version 2");
                }
                // A section missing from the file is stored as null and fails only when a method
                // reads it.
                data = d = new Data(
                        ints(json.getAsJsonObject("origins")),
                        ints(json.getAsJsonObject("sizes")),
                        json.getAsJsonObject("fixed"),
                        json.getAsJsonObject("kept"),
                        json.getAsJsonObject("defence_spawns"),
                        json.getAsJsonObject("room_banners"),
                        json.getAsJsonObject("frames"),
                        json.getAsJsonObject("hearth"),
                        json.getAsJsonObject("hall_chest"),
                        json.getAsJsonObject("rewards"),
                        json.getAsJsonObject("alcove_stands"));
            } catch (IOException | RuntimeException e) {
                // Parse and shape errors are wrapped too, so a bad layout always surfaces as this
                // one exception.
                throw new IllegalStateException("hall layout missing or unreadable", e);
            }
        }
        return d;
    }

    /**
     * Keeps the file's key order, so iteration follows the order in the layout.
     */
    private static Map<String, int[]> ints(JsonObject object) {
        Map<String, int[]> out = new LinkedHashMap<>();
        object.entrySet().forEach(e -> out.put(e.getKey(), cell(e.getValue().getAsJsonArray())));
        return out;
    }

    private static int[] cell(JsonArray array) {
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsInt();
        }
        return out;
    }

    /** A template cell placed at a template's origin in the hall. */
    private static int[] hall(String part, int[] c) {
        int[] origin = data().origins().get(part);
        return new int[]{origin[0] + c[0], c[1], origin[1] + c[2]};
    }

    /**
     * Turns one template cell of the named part into a world position for this slot.
     */
    private static BlockPos at(HallStateData state, String part, JsonElement local) {
        int[] c = hall(part, cell(local.getAsJsonArray()));
        return world(state, c[0], c[1], c[2]);
    }

    /**
     * Keys are part names; each holds an array of template cells, all flattened into one list.
     */
    private static List<BlockPos> all(HallStateData state, JsonObject object) {
        List<BlockPos> out = new ArrayList<>();
        object.entrySet().forEach(e -> e.getValue().getAsJsonArray()
                .forEach(c -> out.add(at(state, e.getKey(), c))));
        return out;
    }

    /** The template a room stands in: the room id, except for the hearth, which is in the nave. */
    public static String templateName(String roomId) {
        return roomId.equals("hearth") ? "nave" : roomId;
    }

    /** The grid origin of a template. */
    public static int[] origin(String templateName) {
        // Cloned so callers cannot alter the cached layout.
        return data().origins().get(templateName).clone();
    }

    /** The size of a template. */
    public static int[] size(String templateName) {
        return data().sizes().get(templateName).clone();
    }

    /** The centre of the shell's footprint. */
    private static int centreX() {
        // Integer division: a shell 21 wide has its centre at 10.
        return data().sizes().get("shell")[0] / 2;
    }

    private static int centreZ() {
        return data().sizes().get("shell")[2] / 2;
    }

    /** A room's whole template footprint as a world box. */
    public static AABB roomBox(HallStateData data, String roomId) {
        String name = templateName(roomId);
        int[] origin = data().origins().get(name);
        int[] size = data().sizes().get(name);
        // Rotation can swap which corner is smaller, hence the min and max below; the +1 makes the
        // box cover the far block, as box maxima are exclusive.
        BlockPos from = world(data, origin[0], 0, origin[1]);
        BlockPos to = world(data, origin[0] + size[0] - 1, size[1] - 1, origin[1] + size[2] - 1);
        return new AABB(
                Math.min(from.getX(), to.getX()), from.getY(), Math.min(from.getZ(), to.getZ()),
                Math.max(from.getX(), to.getX()) + 1, to.getY() + 1, Math.max(from.getZ(), to.getZ()) + 1);
    }

    /** A local direction turned the way this slot faces. */
    public static Direction facing(HallStateData data, Direction local) {
        Direction dir = local;
        // floorMod keeps a negative turn count in 0..3, so -1 turns clockwise three times.
        for (int i = 0; i < Math.floorMod(HallSiteRules.turns(data.facing()), 4); i++) {
            dir = dir.getClockWise();
        }
        return dir;
    }

    /**
     * The world position of a local cell for this slot: rotate about the centre, add the anchor.
     * Y is not rotated.
     */
    public static BlockPos world(HallStateData data, int lx, int ly, int lz) {
        // Rotation is about the shell centre, so the centre cell always lands on the site itself.
        int dx = lx - centreX();
        int dz = lz - centreZ();
        int[] turned = HallSiteRules.rotate(dx, dz, HallSiteRules.turns(data.facing()));
        VisitorsData.PosRef site = data.site();
        return new BlockPos(site.x() + turned[0], site.y() + ly, site.z() + turned[1]);
    }

    /** The ledger of a room, in its world position. */
    public static BlockPos ledger(HallStateData data, HallData.Room room) {
        return world(data, room.ledger().get(0), room.ledger().get(1), room.ledger().get(2));
    }

    /** The hearth's world position. */
    public static BlockPos hearth(HallStateData data) {
        // Only the first part entry is used; further entries are ignored.
        Map.Entry<String, JsonElement> e = data().hearth().entrySet().iterator().next();
        return at(data, e.getKey(), e.getValue());
    }

    /** The hall chest and its hopper. */
    public static BlockPos hallChest(HallStateData data) {
        Map.Entry<String, JsonElement> e = data().chest().entrySet().iterator().next();
        return at(data, e.getKey(), e.getValue().getAsJsonObject().get("chest"));
    }

    public static BlockPos hallHopper(HallStateData data) {
        Map.Entry<String, JsonElement> e = data().chest().entrySet().iterator().next();
        return at(data, e.getKey(), e.getValue().getAsJsonObject().get("hopper"));
    }

    /** Where a reward lands in the hall. Empty when the layout has no cell for that effect. */
    public static Optional<BlockPos> rewardCell(HallStateData data, HallRewards.Effect effect) {
        JsonObject parts = data().rewards().getAsJsonObject(effect.name());
        // A null or empty object means this effect has no cell in the layout.
        if (parts == null || parts.size() == 0) {
            return Optional.empty();
        }
        Map.Entry<String, JsonElement> e = parts.entrySet().iterator().next();
        // Only the first cell of the first part is used.
        return e.getValue().getAsJsonArray().isEmpty() ? Optional.empty()
                : Optional.of(at(data, e.getKey(), e.getValue().getAsJsonArray().get(0)));
    }

    /** The layout's kept cells, in world coordinates. */
    public static List<BlockPos> kept(HallStateData data) {
        return all(data, data().kept());
    }

    /** Where the defenders spawn. */
    public static List<BlockPos> defenceSpawns(HallStateData data) {
        return all(data, data().spawns());
    }

    /** Where each banner hangs, by its key in the layout. */
    public static Map<String, BlockPos> roomBanners(HallStateData data) {
        Map<String, BlockPos> out = new LinkedHashMap<>();
        // Banner keys share one map, so a key repeated in a later part replaces the earlier
        // position.
        data().banners().entrySet().forEach(part -> part.getValue().getAsJsonObject()
                .entrySet().forEach(e -> out.put(e.getKey(), at(data, part.getKey(), e.getValue()))));
        return out;
    }

    /** The item frame cells. */
    public static List<BlockPos> frames(HallStateData data) {
        return all(data, data().frames());
    }

    /** The stand cells of the guest alcoves. */
    public static List<BlockPos> alcoveStands(HallStateData data) {
        return all(data, data().stands());
    }

    private static List<BlockPos> fixed(HallStateData state, String part, String name) {
        List<BlockPos> out = new ArrayList<>();
        data().fixed().getAsJsonObject(part).getAsJsonArray(name)
                .forEach(c -> out.add(at(state, part, c)));
        return out;
    }

    /** The fair shelves in the nave. */
    public static List<BlockPos> fairShelves(HallStateData data) {
        return fixed(data, "nave", "fair_shelf");
    }

    /** The codex shelves in the gallery. */
    public static List<BlockPos> codexShelves(HallStateData data) {
        return fixed(data, "gallery", "codex_shelf");
    }

    /** The guest alcoves, found by their stands. */
    public static List<BlockPos> guestAlcoves(HallStateData data) {
        return alcoveStands(data);
    }

    /** The tide room's waymark. */
    public static BlockPos waymark(HallStateData data) {
        // Throws when the layout lists no waymark cell.
        return fixed(data, "tide", "waymark").get(0);
    }

    /** The centre of the shell in world space, one block above the floor level. */
    public static BlockPos centre(HallStateData data) {
        return world(data, centreX(), 1, centreZ());
    }

    /** An axis box around the whole shell, from {@code BOX_FROM} to {@code BOX_TO} in height. */
    public static AABB box(HallStateData data) {
        int[] shell = data().sizes().get("shell");
        // Y runs from 6 below the site to 16 above it, including both ends.
        BlockPos from = world(data, 0, BOX_FROM, 0);
        BlockPos to = world(data, shell[0] - 1, BOX_TO, shell[2] - 1);
        return new AABB(
                Math.min(from.getX(), to.getX()), from.getY(), Math.min(from.getZ(), to.getZ()),
                Math.max(from.getX(), to.getX()) + 1, to.getY() + 1, Math.max(from.getZ(), to.getZ()) + 1);
    }
}
