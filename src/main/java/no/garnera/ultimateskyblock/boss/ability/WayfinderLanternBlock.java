package no.garnera.ultimateskyblock.boss.ability;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.callback.IsletProximity;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.place.Waypoints;
import no.garnera.ultimateskyblock.skill.WaymarkState;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/** A lantern that, lit on an islet, draws a dot on the waypoint map of every team mate. It is a
 *  regular {@link LanternBlock}, so it keeps all ordinary lantern behaviour.
 *
 *  Every lit lantern is also kept as a waymark, and its dot is re-sent periodically. */
public class WayfinderLanternBlock extends LanternBlock {
    /** Default dot colour, used when waypoints.json is missing or unreadable. */
    static final int DOT_COLOUR = 0xf0d2b4;

    /** Dot colour read from waypoints.json; -1 until it has been loaded. */
    private static volatile int colour = -1;

    public static int dotColour() {
        // Reads the volatile once into a local, so a concurrent first load cannot change the value
        // between the check and the return.
        int kept = colour;
        // Loaded lazily; two threads may both read the file, which is harmless as they store the
        // same value.
        if (kept < 0) {
            kept = DOT_COLOUR;
            try (InputStream in = WayfinderLanternBlock.class.getResourceAsStream("/data/ultimateskyblock/waypoints.json")) {
                if (in != null) {
                    // Masking keeps only the RGB bits, so the result is never negative and cannot
                    // be confused with the -1 "not loaded" marker.
                    kept = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().get("wayfinder").getAsInt() & 0xffffff;
                }
            } catch (IOException | RuntimeException e) { kept = DOT_COLOUR; }
            colour = kept;
        }
        return kept;
    }

    /** How often the dots are re-sent. */
    static final int PASS_TICKS = 100;
    /** Name the lanterns show up with in the waymark list. */
    static final String MARK_NAME = "Wayfinder Lantern";

    /** The shown dot per lantern, keyed by {@link #id}. */
    private static final Map<String, Waypoints.Handle> DOTS = new HashMap<>();

    public WayfinderLanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Register listeners
     */
    public static void register() {
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            // Only player breaks reach here; lanterns removed in other ways are caught by the next
            // sync when their chunk is loaded.
            if (!state.is(ModBlocks.WAYFINDER_LANTERN) || !(level instanceof ServerLevel server)) return;
            forget(server, pos);
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs every PASS_TICKS (100) ticks, and not at all while bosses are off, so dots stop
            // being re-sent but are not forgotten.
            if (server.getTickCount() % PASS_TICKS == 0 && SkyblockConfig.get().bossesEnabled) {
                try (var ignored = Perf.time("bosses.tick")) { sync(server); }
            }
        });

        // Handles belong to one server run; clearing stops a stale handle from being hidden on the
        // next server in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> DOTS.clear());
    }

    /** Lights a lantern placed by a real player, telling them the outcome. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Automated placers and non-players never light a lantern, so only real players count
        // against wayfinderMax.
        if (!(level instanceof ServerLevel server) || !(by instanceof ServerPlayer player) || player instanceof FakePlayer) return;
        light(server, pos, player, true);
    }

    /**
     * The position is packed into one long, so the id stays free of separators other than the
     * slashes.
     */
    public static String id(UUID placer, BlockPos pos) { return "wayfinder/" + placer + "/" + pos.asLong(); }

    public static boolean full(MinecraftServer server) {
        return BossState.get(server).lanterns().size() >= SkyblockConfig.get().wayfinderMax;
    }

    /** Adds {@code pos} to the lantern list and draws its dot. Refused outside an islet and when the
     *  list is full. {@code tell} whether to explain a refusal out loud. Returns the dot, or null. */
    public static Waypoints.@Nullable Handle light(ServerLevel level, BlockPos pos, ServerPlayer placer, boolean tell) {
        var server = level.getServer();
        if (!SkyblockConfig.get().bossesEnabled || !SkyblockState.isSkyblock(server)) return null;

        // A radius of 0 requires the position to be on an islet itself, not just close to one.
        if (IsletProximity.near(level, pos, 0).isEmpty()) {
            if (tell) Overlay.send(placer, Component.translatable("boss.ultimateskyblock.wayfinder_off_islet")
                    .withStyle(ChatFormatting.GRAY));
            return null;
        }

        var state = BossState.get(server);
        String dimension = level.dimension().identifier().toString();
        BlockPos where = pos.immutable();
        // Relighting a lantern already in the list is allowed even when the list is full; only new
        // positions are refused.
        if (state.lanterns().stream().noneMatch(l -> l.dimension().equals(dimension) && l.pos().equals(where)) && full(server)) {
            if (tell) Overlay.send(placer, Component.translatable("boss.ultimateskyblock.wayfinder_full",
                    SkyblockConfig.get().wayfinderMax).withStyle(ChatFormatting.GRAY));
            return null;
        }

        state.addLantern(new BossState.Lantern(dimension, where, placer.getUUID()));

        var mark = GlobalPos.of(level.dimension(), where);
        // Checked first so relighting does not add a second waymark at the same position.
        if (!WaymarkState.get(server).has(mark)) {
            WaymarkState.get(server).add(new WaymarkState.Mark(mark, MARK_NAME, "site"));
        }
        // Looks the entry up again rather than building one from the placer, so an earlier entry
        // at this position is the one shown.
        Waypoints.Handle handle = show(level, state.lanterns().stream()
                .filter(l -> l.dimension().equals(dimension) && l.pos().equals(where)).findFirst().orElseThrow());
        if (tell) Overlay.send(placer, Component.translatable("boss.ultimateskyblock.wayfinder_lit").withStyle(ChatFormatting.GOLD));
        return handle;
    }

    /** Every player allowed to see the dots: real players who are not ghosts. */
    private static List<ServerPlayer> viewers(MinecraftServer server) {
        var team = TeamState.get(server);
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player instanceof FakePlayer) && !team.isGhost(player.getUUID())) out.add(player);
        }
        return out;
    }

    private static Waypoints.Handle show(ServerLevel level, BossState.Lantern lantern) {
        String id = id(lantern.placer(), lantern.pos());
        Waypoints.Handle handle = Waypoints.show(level, lantern.pos(), id, dotColour(), viewers(level.getServer()));
        DOTS.put(id, handle);
        return handle;
    }

    /** Re-sends the dot of every lantern, and forgets any loaded one whose block is gone. */
    public static void sync(MinecraftServer server) {
        if (!SkyblockState.isSkyblock(server)) return;
        for (var lantern : BossState.get(server).lanterns()) {
            var level = levelOf(server, lantern.dimension());
            if (level == null) continue;
            BlockPos pos = lantern.pos();

            // Unloaded chunks are left alone, as their block cannot be read; the lantern is only
            // forgotten once the chunk is loaded and the block is gone.
            if (level.isLoaded(pos) && !level.getBlockState(pos).is(ModBlocks.WAYFINDER_LANTERN)) { forget(level, pos); continue; }
            // Re-showing each pass reaches players who joined after the lantern was lit.
            show(level, lantern);
        }
    }

    static void forget(ServerLevel level, BlockPos pos) {
        var server = level.getServer();
        String dimension = level.dimension().identifier().toString();
        WaymarkState.get(server).remove(GlobalPos.of(level.dimension(), pos));

        var state = BossState.get(server);
        // Every entry at this position is hidden before removal, as entries from different placers
        // give different ids.
        for (var lantern : state.lanterns()) {
            if (lantern.dimension().equals(dimension) && lantern.pos().equals(pos)) {
                Waypoints.Handle handle = DOTS.remove(id(lantern.placer(), pos));
                if (handle != null) Waypoints.hide(handle);
            }
        }
        state.removeLantern(dimension, pos);
    }

    /**
     * Returns null when the dimension no longer exists, and sync then skips that lantern and keeps
     * it.
     */
    private static @Nullable ServerLevel levelOf(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) return level;
        }
        return null;
    }
}
