package no.garnera.ultimateskyblock.hall;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/**
 * The rooms' wall banners. The designs are data, {@code hall/banners.json}, each a base
 * colour plus the banner-pattern layers that paint it. A banner is hung when its room
 * is mended and for every room the hall restores.
 */
public final class HallBanners {
    /**
     * One banner design: the base dye, then each of its layers as a pattern identifier
     * path and the dye that paints it.
     */
    private record Design(DyeColor base, List<String[]> layers) {}

    /** The restore hook and the mended hook this class registers. */
    private static final HallFurniture.Restorer RESTORER = HallBanners::restore;

    private static final BiConsumer<MinecraftServer, String> MENDED = HallBanners::mended;

    private HallBanners() {}

    /** Registers the mended and restore hooks. */
    public static void register() {
        HallRepair.onMended(MENDED);
        HallFurniture.register(RESTORER);
    }

    /**
     * The banner set, parsed once on first use. A room the file does not name places
     * nothing; a file that will not read at all is logged and leaves the set empty.
     */
    private static volatile Map<String, Design> designs;

    private static Map<String, Design> designs() {
        Map<String, Design> d = designs;
        if (d == null) {
            Map<String, Design> out = new LinkedHashMap<>();
            // A missing resource yields a null stream, which fails here and lands in the catch as
            // a RuntimeException rather than escaping.
            try (var reader = new InputStreamReader(HallBanners.class.getResourceAsStream(
                    "/data/ultimateskyblock/hall/banners.json"), StandardCharsets.UTF_8)) {
                JsonObject all = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("banners");
                for (var e : all.entrySet()) {
                    JsonObject one = e.getValue().getAsJsonObject();
                    List<String[]> layers = new ArrayList<>();
                    for (JsonElement layer : one.getAsJsonArray("layers")) {
                        JsonArray pair = layer.getAsJsonArray();
                        layers.add(new String[] {
                            pair.get(0).getAsString(), pair.get(1).getAsString()});
                    }
                    // An unknown base colour name falls back to white instead of failing the whole
                    // file.
                    out.put(e.getKey(),
                        new Design(DyeColor.byName(one.get("base").getAsString(), DyeColor.WHITE), layers));
                }
            } catch (IOException | RuntimeException e) {
                UltimateSkyblock.LOGGER.warn(
                    "hall/banners.json is missing or unreadable; the nave's room banners are not placed", e);
            }
            // The map is published even when parsing failed partway, so a broken file is logged
            // once and never retried; rooms parsed before the failure keep their designs.
            designs = d = out;
        }
        return d;
    }

    /** Hangs a mended room's banner, if the hall is placed. */
    private static void mended(MinecraftServer server, String room) {
        HallStateData data = HallState.peek(server).data();
        if (data.placed()) {
            place(server.overworld(), data, room);
        }
    }

    /** Hangs the banner of every restored room. */
    private static void restore(MinecraftServer server, ServerLevel level, HallStateData data) {
        for (String room : data.restored()) {
            place(level, data, room);
        }
    }

    /**
     * A room's wall banner block and its banner item with the layers already set,
     * cached per room and rebuilt when the level's registry access is another object.
     */
    private record Ready(Object registries, Block block, ItemStack stack) {}

    private static final Map<String, Ready> READY = new ConcurrentHashMap<>();

    private static Ready ready(ServerLevel level, String room, Design design) {
        Object registries = level.registryAccess();
        Ready now = READY.get(room);
        // Compared by identity, not equality: a new registry access object (a reload) rebuilds the
        // entry even if its contents match.
        if (now == null || now.registries() != registries) {
            Block block = BuiltInRegistries.BLOCK.getValue(
                Identifier.withDefaultNamespace(design.base().getName() + "_wall_banner"));
            ItemStack stack = new ItemStack(Items.BANNER.pick(design.base()));
            Registry<BannerPattern> patterns =
                level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
            BannerPatternLayers.Builder layers = new BannerPatternLayers.Builder();
            for (String[] layer : design.layers()) {
                // A pattern id the registry does not know is skipped silently, so the banner keeps
                // its other layers.
                patterns.get(ResourceKey.create(Registries.BANNER_PATTERN,
                        Identifier.withDefaultNamespace(layer[0]))).ifPresent(
                    pattern -> layers.add(pattern, DyeColor.byName(layer[1], DyeColor.WHITE)));
            }
            stack.set(DataComponents.BANNER_PATTERNS, layers.build());
            // Concurrent first calls for one room may both build; the last put wins, which is
            // harmless since both entries are equal.
            READY.put(room, now = new Ready(registries, block, stack));
        }
        return now;
    }

    /**
     * Resolves every design and encodes a throwaway banner for each once, so a later
     * placement does not pay that cost first.
     */
    public static void warm(ServerLevel level) {
        designs().forEach((room, design) -> {
            Ready ready = ready(level, room, design);
            BannerBlockEntity banner = new BannerBlockEntity(BlockPos.ZERO, ready.block().defaultBlockState());
            banner.setLevel(level);
            banner.applyComponentsFromItemStack(ready.stack());
            // The packet is built and dropped; only the encoding work it triggers matters here.
            ClientboundBlockEntityDataPacket.create(banner);
        });
    }

    /**
     * Hangs one room's banner if the room has a design and a spot, and the spot is
     * loaded and air. The first horizontal facing that can survive there wins; returns
     * whether a banner was placed.
     */
    static boolean place(ServerLevel level, HallStateData data, String room) {
        Design design = designs().get(room);
        BlockPos at = HallLayout.roomBanners(data).get(room);
        // An occupied spot is left alone, so restoring twice never stacks or replaces a banner.
        if (design == null || at == null || !level.isLoaded(at) || !level.getBlockState(at).isAir()) {
            return false;
        }
        Ready ready = ready(level, room, design);
        // Facings are tried in the plane's fixed order, so the same wall always yields the same
        // facing.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockState state = ready.block().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            if (!state.canSurvive(level, at)) {
                continue;
            }
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(at, state, Block.UPDATE_ALL);
            if (level.getBlockEntity(at) instanceof BannerBlockEntity banner) {
                // The block entity is filled after the block is set, since setBlock creates a
                // fresh, blank entity.
                banner.applyComponentsFromItemStack(ready.stack());
                banner.setChanged();
                level.sendBlockUpdated(at, state, state, Block.UPDATE_ALL);
            }
            return true;
        }
        return false;
    }
}
