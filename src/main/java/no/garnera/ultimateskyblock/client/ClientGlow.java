package no.garnera.ultimateskyblock.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import no.garnera.ultimateskyblock.network.BlockGlowPayload;
import no.garnera.ultimateskyblock.network.GhostPreviewPayload;
import no.garnera.ultimateskyblock.network.GlowPayload;

/**
 * Client-side store of glowing entities and outlined block cells, each lit in a colour
 * until a tick count runs out. Everything is dropped when the level changes or the
 * connection closes.
 */
public final class ClientGlow {
    /**
     * until is an absolute client tick: the entry is live while until is at or above the tick
     * counter, so a duration of 0 lasts through the current tick only.
     */
    private record Lit(int colour, long until) {
    }

    private static final Map<Integer, Lit> GLOWING = new HashMap<>();
    private static final Map<BlockPos, Lit> CELLS = new HashMap<>();
    private static final Map<BlockPos, Component> NAMES = new HashMap<>();
    /** The colour the ghost preview's cells are drawn in. */
    public static final int GHOST_COLOUR = 0x66E0A0;
    private static ClientLevel level;
    /**
     * Counts client ticks since start and is never reset, so every until is measured against the
     * same clock.
     */
    private static long ticks;

    private ClientGlow() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GlowPayload.TYPE,
                (payload, context) -> glow(payload.ids(), payload.colour(), payload.ticks()));
        ClientPlayNetworking.registerGlobalReceiver(GhostPreviewPayload.TYPE,
                (payload, context) -> ghost(payload));
        ClientPlayNetworking.registerGlobalReceiver(BlockGlowPayload.TYPE,
                (payload, context) -> cells(payload.cells(), payload.colour(), payload.ticks()));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The counter advances before expiry is checked, so a light set during this tick
            // survives the removal below.
            ticks++;
            // A level change clears every map here, so entries never carry over from one world to
            // the next.
            if (!sync(client.level)) {
                return;
            }
            if (!GLOWING.isEmpty()) {
                GLOWING.values().removeIf(lit -> lit.until() < ticks);
            }
            // Cells are drawn every tick, because each gizmo lasts a single frame and has to be
            // issued again.
            if (level == null || CELLS.isEmpty()) {
                return;
            }
            drawCells(ticks);
        });
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> {
                    GLOWING.clear();
                    CELLS.clear();
                    NAMES.clear();
                });
    }

    /** Lights the given entities in a colour for a number of ticks. */
    public static void glow(int[] ids, int colour, int ticks) {
        if (!sync(Minecraft.getInstance().level)) {
            return;
        }
        // A negative ticks gives an until already in the past, so the entry is dropped on the next
        // tick.
        long until = ClientGlow.ticks + ticks;
        for (int id : ids) {
            // A repeated id replaces the earlier colour and duration; it does not extend them.
            GLOWING.put(id, new Lit(colour, until));
        }
    }

    /** Drop the lights when the world changes under us. */
    private static boolean sync(ClientLevel current) {
        if (current != level) {
            level = current;
            GLOWING.clear();
            CELLS.clear();
            NAMES.clear();
        }
        // False when no level is loaded, and callers then store nothing.
        return level != null;
    }

    public static boolean glowing(Entity entity) {
        return colour(entity) >= 0;
    }

    public static int colour(Entity entity) {
        // On a server-side entity the answer is always -1, because the ids in this store only mean
        // anything on the client level.
        if (!entity.level().isClientSide()) {
            return -1;
        }
        Lit lit = GLOWING.get(entity.getId());
        // Also checked here because entries expire only on the tick, and a lookup can fall between
        // two ticks.
        return lit == null || lit.until() < ticks ? -1 : lit.colour();
    }

    /** How many entities are glowing right now. */
    public static int count() {
        return Minecraft.getInstance().level == null ? 0
                : (int) GLOWING.values().stream().filter(lit -> lit.until() >= ticks).count();
    }

    /** Outlines the given block cells in a colour for a number of ticks. */
    public static void cells(List<BlockPos> cells, int colour, int ticks) {
        if (!sync(Minecraft.getInstance().level)) {
            return;
        }
        long until = ClientGlow.ticks + ticks;
        for (BlockPos cell : cells) {
            // Immutable keys, because a mutable position changed after insertion would lose its
            // entry in the map.
            CELLS.put(cell.immutable(), new Lit(colour, until));
        }
    }

    /** Drops expired cells and their names, then draws the live cells as outlined boxes. */
    private static void drawCells(long now) {
        CELLS.values().removeIf(lit -> lit.until() < now);
        // Names live only as long as their cells, so an expired ghost block no longer answers the
        // crosshair.
        NAMES.keySet().removeIf(pos -> !CELLS.containsKey(pos));
        for (Map.Entry<BlockPos, Lit> cell : CELLS.entrySet()) {
            // Alpha is masked off; the outline is drawn opaque and the fill at 0x33 alpha in the
            // same rgb.
            int rgb = cell.getValue().colour() & 0xFFFFFF;
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(cell.getKey())
                    .inflate(0.004);
            net.minecraft.gizmos.Gizmos.cuboid(box,
                    net.minecraft.gizmos.GizmoStyle.strokeAndFill(0xFF000000 | rgb, 2.5f, 0x33000000 | rgb));
        }
    }

    public static int cellCount() {
        return Minecraft.getInstance().level == null ? 0
                : (int) CELLS.values().stream().filter(lit -> lit.until() >= ticks).count();
    }

    /**
     * The ghost preview: its cells in the ghost colour for the payload's ticks, and each
     * cell's block name remembered for the crosshair.
     */
    private static void ghost(GhostPreviewPayload payload) {
        cells(payload.cells(), GHOST_COLOUR, payload.ticks());
        // Extra cells or extra ids beyond the shorter list get no name; ids that fail to parse or
        // are not registered are skipped.
        for (int i = 0; i < payload.cells().size() && i < payload.blocks().size(); i++) {
            Identifier id = Identifier.tryParse(payload.blocks().get(i));
            if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                // Each cell is paired with the block id at the same index.
                NAMES.put(payload.cells().get(i).immutable(), BuiltInRegistries.BLOCK.getValue(id).getName());
            }
        }
    }

    /** The ghost block the eye rests on, if it rests on one. */
    public static Component looked(net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 end) {
        if (NAMES.isEmpty()) {
            return null;
        }
        Component best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, Component> cell : NAMES.entrySet()) {
            Optional<net.minecraft.world.phys.Vec3> hit = new net.minecraft.world.phys.AABB(cell.getKey())
                    .clip(eye, end);
            // The nearest hit along the ray wins when several ghost cells overlap it.
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < bestDistance) {
                bestDistance = hit.get().distanceToSqr(eye);
                best = cell.getValue();
            }
        }
        return best;
    }
}
