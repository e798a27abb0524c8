package no.garnera.ultimateskyblock.home;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import no.garnera.ultimateskyblock.place.RoomCheck;
import no.garnera.ultimateskyblock.trader.Persona;

/**
 * Waymarks at the lodestone inside each claimed home, plus one at the hall hearth, lit only once
 * enough are wanted.
 */
public final class HomeWaymarks {

    /** Set when a lodestone may have been placed or broken; the next tick syncs again. */
    private static volatile boolean dirty;
    /**
     * Supplies the hall hearth position; it defaults to empty until hallHearth sets a source.
     */
    private static java.util.function.Supplier<java.util.Optional<net.minecraft.core.GlobalPos>> hall =
            java.util.Optional::empty;

    private HomeWaymarks() {
    }

    static void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only lodestone placements by hand set dirty; other block uses are ignored and the
            // use event is passed on.
            if (world instanceof ServerLevel && player.getItemInHand(hand).is(net.minecraft.world.item.Items.LODESTONE)) {
                dirty = true;
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
        // Breaking needs no hand item: a bare hand removes a lodestone without any item use firing
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (state.is(net.minecraft.world.level.block.Blocks.LODESTONE)) {
                dirty = true;
            }
        });
    }

    /** Syncs the waymarks again on the next tick. */
    public static void touch() {
        dirty = true;
    }

    /** Resets all state. */
    static void forget() {
        // Resets the hall source as well, so it must be set again after a reset.
        dirty = false;
        hall = java.util.Optional::empty;
    }

    static void tick(MinecraftServer server) {
        if (dirty) {
            // Cleared before syncing, so a touch made during sync leads to another sync on the
            // next tick.
            dirty = false;
            sync(server);
        }
    }

    /** Sets where the hall's waymark position comes from. */
    public static void hallHearth(java.util.function.Supplier<java.util.Optional<net.minecraft.core.GlobalPos>> source) {
        hall = source;
    }

    /** Reads the claimed homes and adds or removes their waymarks. */
    public static void sync(MinecraftServer server) {
        if (!Homes.active(server)) {
            return; // homes are inactive
        }
        // Runs under the feature guard for "homes", keeping any failure in apply to this feature.
        no.garnera.ultimateskyblock.core.Features.guard("homes", () -> apply(server));
    }

    private static void apply(MinecraftServer server) {
        net.minecraft.server.level.ServerLevel level = server.overworld();
        java.util.List<no.garnera.ultimateskyblock.skill.WaymarkState.Mark> wanted = new java.util.ArrayList<>();
        for (Persona persona : Persona.values()) {
            Homes.home(server, persona).filter(no.garnera.ultimateskyblock.trader.VisitorsData.Home::claimed)
                    .ifPresent(home -> {
                        // A full room scan per claimed home per sync; syncs only run after a dirty
                        // flag or a direct call.
                        RoomCheck.Result room = Rooms.scan(level, Homes.pos(home.bed()), persona);
                        // Without a verdict, keep this persona's existing waymark, if any.
                        if (!room.isVerdict()) {
                            // Builds a throwaway mark only to compute its display name, which is
                            // how the stored marks are named.
                            String label = name(new no.garnera.ultimateskyblock.skill.WaymarkState.Mark(
                                    net.minecraft.core.GlobalPos.of(level.dimension(), BlockPos.ZERO),
                                    persona.id(), "home"));
                            no.garnera.ultimateskyblock.skill.WaymarkState.get(server).marks().stream()
                                    .filter(m -> m.home() && m.name().equals(label))
                                    .findFirst()
                                    .ifPresent(wanted::add);
                            return;
                        }
                        // Only a valid room with bounds is searched for a lodestone; a failed room
                        // loses its waymark.
                        BlockPos stone = room.valid() && room.bounds() != null
                                ? lodestoneIn(level, room.bounds()) : null;
                        if (stone != null) {
                            wanted.add(new no.garnera.ultimateskyblock.skill.WaymarkState.Mark(
                                    net.minecraft.core.GlobalPos.of(level.dimension(), stone), persona.id(), "home"));
                        }
                    });
        }
        // the hall hearth is wanted too, when one is set
        hall.get().ifPresent(pos -> wanted.add(new no.garnera.ultimateskyblock.skill.WaymarkState.Mark(
                pos, "hall", "home")));
        no.garnera.ultimateskyblock.skill.WaymarkState state = no.garnera.ultimateskyblock.skill.WaymarkState.get(server);
        // nothing is lit until the number of wanted marks allows it
        java.util.List<no.garnera.ultimateskyblock.skill.WaymarkState.Mark> lit =
                WaymarkRules.lit(wanted.size()) ? wanted : java.util.List.of();
        // remove home waymarks that are no longer lit
        for (no.garnera.ultimateskyblock.skill.WaymarkState.Mark mark : state.marks()) {
            // Marks are matched by position, so a moved lodestone removes the old mark and adds a
            // new one.
            if (mark.home() && lit.stream().noneMatch(m -> m.pos().equals(mark.pos()))) {
                state.remove(mark.pos());
            }
        }
        for (no.garnera.ultimateskyblock.skill.WaymarkState.Mark mark : lit) {
            // Only new positions emit a cue and telemetry; marks already present stay as they are.
            if (!state.has(mark.pos())) {
                state.add(new no.garnera.ultimateskyblock.skill.WaymarkState.Mark(mark.pos(), name(mark), "home"));
                net.minecraft.core.BlockPos at = mark.pos().pos();
                no.garnera.ultimateskyblock.trader.Cues.emit(level, at, "MAJOR", "waymark.lit");
                no.garnera.ultimateskyblock.run.Telemetry.note(server, "homes_waymark", mark.name(), null);
                no.garnera.ultimateskyblock.run.Telemetry.marker(server, "homes", null);
            }
        }
    }

    /** The display name of a mark: the hall's name, or the persona's home name. */
    private static String name(no.garnera.ultimateskyblock.skill.WaymarkState.Mark mark) {
        return mark.name().equals("hall") ? no.garnera.ultimateskyblock.progress.ServerNames.hallMark()
                : no.garnera.ultimateskyblock.progress.ServerNames.homeMark(mark.name());
    }

    /** The first lodestone found inside the box, or null. */
    private static BlockPos lodestoneIn(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.level.levelgen.structure.BoundingBox box) {
        // Scan order makes the lowest corner win when a room holds several lodestones.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) {
            if (level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.LODESTONE)) {
                return pos.immutable();
            }
        }
        return null;
    }

    /**
     * Whether a position lies inside a claimed room whose comfort reaches the configured snug
     * threshold.
     */
    public static boolean snug(MinecraftServer server, net.minecraft.core.GlobalPos pos) {
        int snug = no.garnera.ultimateskyblock.SkyblockConfig.get().comfortSnug;
        for (Persona persona : Persona.values()) {
            java.util.Optional<no.garnera.ultimateskyblock.trader.VisitorsData.Home> home = Homes.home(server, persona);
            if (home.isPresent() && home.get().claimed() && home.get().comfort() >= snug) {
                // Scans each snug home on every call, because scans here are not cached.
                RoomCheck.Result room = Rooms.scan(server.overworld(), Homes.pos(home.get().bed()), persona);
                if (room.isVerdict() && room.bounds() != null && room.bounds().isInside(pos.pos())) {
                    return true;
                }
            }
        }
        return false;
    }
}
