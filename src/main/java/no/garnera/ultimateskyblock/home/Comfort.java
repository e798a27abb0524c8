package no.garnera.ultimateskyblock.home;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.trader.Cues;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.VisPerf;
import no.garnera.ultimateskyblock.trader.VisitorsState;

/**
 * Comfort of a claimed home. Every {@code POLL} ticks one persona's home is measured: the comfort kinds
 * present in its room are counted into a score, and the stored comfort is updated when the score changes.
 */
public final class Comfort {
    /** Ticks between claimed-home comfort scans. */
    static final int POLL = 25;

    /** How many rooms have had their kinds read. */
    static int reads;
    /** The kinds found at the last read of each home, by persona id. */
    private static final Map<String, Set<String>> LAST = new HashMap<>();
    
    private Comfort() {
    }
    
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server -> {
            // Runs on every POLL-th tick only. At 25 ticks and seven personas, each home is
            // measured about once every 175 ticks.
            if (server.getTickCount() % POLL == 0) {
                Features.guard("homes", () -> VisPerf.timed("homes.tick", () -> tick(server)));
            }
        });
    }

    /** One persona per poll, in turn: that persona's home is measured and settled. */
    public static void tick(MinecraftServer server) {
        // A world with no homes recorded skips the round entirely.
        if (!Homes.active(server) || VisitorsState.peek(server).data().homes().isEmpty()) {
            return;
        }
        Persona[] all = Persona.values();
        // The turn is taken from the tick count, so tick 0 picks the first persona, tick 25 the
        // second, and tick 175 the first again.
        refresh(server, all[(server.getTickCount() / POLL) % all.length]);
    }

    /** Clears the recorded reads. */
    static void forget() {
        LAST.clear();
    }

    /** The kinds the room held when the home was last read, or null until a read has been made. */
    static Set<String> last(Persona persona) {
        return LAST.get(persona.id());
    }

    public static int readCount() {
        return reads;
    }

    /** The kind tags, parallel to {@link ComfortRules#KINDS}, each a block set of the mod's own. */
    private static final List<TagKey<Block>> TAGS = ComfortRules.KINDS.stream()
            .map(kind -> TagKey.create(Registries.BLOCK,
                    Identifier.fromNamespaceAndPath("ultimateskyblock", "comfort/" + kind)))
            .toList();

    /** The distinct kinds found inside a bounding box grown by one, by one pass over its blocks. A picture is
     *  not a block: it is also found as a hanging entity. */
    public static Set<String> kindsIn(ServerLevel level, BoundingBox box) {
        Set<String> found = new HashSet<>();
        // Grown by one so that blocks in the walls, floor and ceiling around the room are counted
        // as well.
        var grown = box.inflatedBy(1);
        int kinds = ComfortRules.KINDS.size();

        for (BlockPos pos : BlockPos.betweenClosed(grown.minX(), grown.minY(), grown.minZ(),
                grown.maxX(), grown.maxY(), grown.maxZ())) {
            var state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            for (int i = 0; i < kinds; i++) {
                String kind = ComfortRules.KINDS.get(i);
                if (!found.contains(kind) && state.is(TAGS.get(i))) {
                    found.add(kind);
                }
            }
            // Stops early once all seven kinds are found. This also skips the picture-entity
            // check, which is harmless because "picture" is already in the set.
            if (found.size() == kinds) {
                return found; // every kind found
            }
        }

        // The block box is inclusive, while AABB's max is exclusive, so one is added to each max
        // to cover the outer blocks fully.
        if (!found.contains("picture") && !level.getEntitiesOfClass(HangingEntity.class,
                new AABB(grown.minX(), grown.minY(), grown.minZ(),
                        grown.maxX() + 1, grown.maxY() + 1, grown.maxZ() + 1)).isEmpty()) {
            found.add("picture");
        }
        return found;
    }

    /** Measure one home's room and settle its comfort, cueing the player whenever the room climbs a tier.
     *  Records what the room holds unless the bed is unloaded or the room gave no verdict. */
    public static void refresh(MinecraftServer server, Persona persona) {
        var found = Homes.home(server, persona);
        if (found.isEmpty() || !Homes.active(server)) {
            return;
        }
        var home = found.get();
        var level = server.overworld();
        BlockPos bed = Homes.pos(home.bed());

        // An unloaded bed leaves both the stored comfort and LAST untouched.
        if (!level.isLoaded(bed)) {
            return;
        }

        int score = 0;
        Set<String> kinds = Set.of();
        try (var t = Perf.time("homes.comfort")) {
            // An unclaimed home reads as holding nothing.
            if (home.claimed()) {
                var held = Homes.verdict(persona);
                // A held verdict is reused only when it is a valid verdict. Otherwise the room is
                // scanned afresh.
                var room = held != null && held.isVerdict() && held.valid() ? held : Rooms.scan(level, bed, persona);

                if (!room.isVerdict()) {
                    // An early return here also skips the LAST update, so last() keeps showing the
                    // previous read.
                    return; // unread this poll — the previous settlement stands
                }
                // A verdict that is invalid or has no bounds falls through with score 0 and an
                // empty kind set, which lowers the stored comfort.
                if (room.valid() && room.bounds() != null) {
                    reads++;
                    kinds = kindsIn(level, room.bounds());
                    score = ComfortRules.score(kinds);
                }
            }
        }

        // Recorded even when the score is unchanged, and even for an unclaimed home, which is
        // recorded as holding nothing.
        LAST.put(persona.id(), kinds);
        if (score == home.comfort()) {
            return;
        }

        SkyblockConfig cfg = SkyblockConfig.get();
        int before = ComfortRules.level(home.comfort(), cfg.comfortCosy, cfg.comfortSnug, cfg.comfortHomely);
        int after = ComfortRules.level(score, cfg.comfortCosy, cfg.comfortSnug, cfg.comfortHomely);
        // A copy of score is needed because score is reassigned above, so it is not effectively
        // final and cannot be captured by the lambda.
        int next = score;
        VisitorsState.get(server).update(d -> d.withHome(persona.id(), home.withComfort(next)));

        // Only a climb is cued. A drop in tier still stores the new score, but silently.
        if (after > before) {
            // Tier climbed: cue the player and note it.
            Cues.emit(level, bed, "MINOR", "comfort.up");
            Telemetry.note(server, "homes_comfort", persona.id() + ":" + after, null);
        }
    }
}
