/*
 * Keeps a team-wide record of progress on five alchemical transformations in TeamState sets, with
 * archived notes in BookState. read marks a stage for every transformation, while made and inspect
 * both funnel into record, which stores an installation key per id, dimension and block and keeps
 * at most 32 of them. stages turns the shared sets into one readable line per transformation.
 * inspect scans entities and blocks around a player, records what it finds and returns short
 * advice lines.
 */
package no.garnera.ultimateskyblock.mechanic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.progress.BookState;
import no.garnera.ultimateskyblock.team.TeamState;

/** Shared knowledge, installation archive, and inspection for the five alchemical transformations. */
public final class AlchemyJournal {
    private AlchemyJournal() {
    }
    /**
     * Keys are the ids stored in team sets and values are display names; Map.of gives no fixed
     * iteration order, so stages sorts by name.
     */
    public static final Map<String, String> NAMES = Map.of(
            "breeze", "Frost conversion", "heavy_core", "Wind forge", "elder_guardian", "Storm conversion",
            "budding_amethyst", "Living stone", "creaking_heart", "Pale growth");
    /**
     * Marks the given stage for all five ids at once, not for a single transformation.
     */
    public static void read(ServerPlayer p, String stage) {
        for (String id : NAMES.keySet()) TeamState.get(p.level().getServer()).addDistinct("alchemy_journal", id + "/" + stage);
    }
    /** Record one physically installed alchemical site, capped at 32 team installations. */
    public static void record(ServerLevel level, BlockPos at, String id, String observation) {
        MinecraftServer server = level.getServer();
        TeamState team = TeamState.get(server); BookState book = BookState.get(server);
        // The key joins id, dimension and packed position, so recording the same transformation at
        // the same block twice keeps one entry.
        String key = id + "/" + level.dimension().identifier() + "/" + at.asLong();
        team.addDistinct("alchemy_journal", id + "/installation");
        // Removing before adding makes a repeat recording count as the newest, since the eviction
        // loop below treats the first key iterated as the oldest.
        team.removeDistinct("alchemy_installations", key); team.addDistinct("alchemy_installations", key);
        // The day is one-based: overworld clock ticks divided by 24000, plus one, so ticks 0 to
        // 23999 are day 1 and 50000 is day 3.
        book.archive("installation/" + key, NAMES.getOrDefault(id, id) + " at " + at.toShortString()
                + " in " + dimension(level) + ": " + observation + " Recorded on day "
                + (server.overworld().getOverworldClockTime() / 24000L + 1L) + ".");
        // Trims back to 32 keys and drops each evicted key's archive entry too; a 33rd distinct
        // site evicts exactly one.
        while (team.distinct("alchemy_installations").size() > 32) {
            String oldest = team.distinct("alchemy_installations").iterator().next();
            team.removeDistinct("alchemy_installations", oldest); book.forgetArchive("installation/" + oldest);
        }
    }
    /** Record automatic discovery only when a living, non-spectating player is within 16 blocks. */
    public static void made(ServerLevel level, BlockPos at, String id) {
        // Needs a living non-spectator strictly closer than 16 blocks; otherwise nothing is
        // written, not even the witnessed stage.
        if (level.players().stream().noneMatch(p -> p.isAlive() && !p.isSpectator()
                && p.blockPosition().closerThan(at, 16.0))) return;
        // Marks witnessed here; record then also marks the installation stage.
        TeamState.get(level.getServer()).addDistinct("alchemy_journal", id + "/witnessed");
        record(level, at, id, "a living crewmate witnessed the transformation");
    }

    /**
     * One line per transformation sorted by display name, from Frost conversion to Wind forge,
     * each showing four stages as yes or not yet.
     */
    public static List<String> stages(ServerPlayer p) {
        TeamState team = TeamState.get(p.level().getServer());
        ArrayList<String> out = new ArrayList<>();
        NAMES.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> {
            ArrayList<String> progress = new ArrayList<>();
            for (String stage : List.of("hint", "conditions", "installation", "witnessed")) {
                // The default branch covers witnessed, the last stage listed.
                String s = switch (stage) {
                    case "hint" -> "Notes read";
                    case "conditions" -> "Build rules read";
                    case "installation" -> "Installation recorded";
                    default -> "Transformation witnessed";
                };
                progress.add(s + ": " + (team.distinct("alchemy_journal").contains(e.getKey() + "/" + stage)
                        ? "yes" : "not yet"));
            }
            // The completion suffix comes from the alchemy_processes set.
            out.add(e.getValue() + " \u2014 " + String.join("; ", progress) + (team.distinct("alchemy_processes")
                    .contains(e.getKey()) ? ". Crew has completed this process." : "."));
        });
        return out;
    }

    public static List<String> inspect(ServerPlayer p) {
        ServerLevel l = p.level();
        ArrayList<String> out = new ArrayList<>();
        // Searches 4 blocks horizontally and 3 vertically beyond the player's box, matching the
        // block cube scanned below.
        AABB box = p.getBoundingBox().inflate(4.0, 3.0, 4.0);

        // The player itself is left out of the entity search.
        for (Entity e : l.getEntities(p, box, Entity::isAlive)) {
            String id = null; String note = null;
            // A blaze is filed under the breeze entry; only blazes and non-elder guardians are
            // recognised.
            if (e instanceof Blaze) {
                id = "breeze";
                note = e.isInPowderSnow ? "blaze touching powder snow; keep it inside until conversion"
                        : "blaze present; powder snow contact is missing";
            } else if (e instanceof Guardian && !(e instanceof ElderGuardian)) {
                id = "elder_guardian";
                note = "guardian present; " + (e.isInWater() ? "in water" : "not in water") + ". An actual lightning hit is still required; this does not certify a safe pen";
            }
            if (id != null) {
                // Each recognised entity is recorded as an installation at its own position, so
                // inspecting also makes that site the newest.
                record(l, e.blockPosition(), id, note); out.add(NAMES.get(id) + ": " + note + ".");
            }
            // The entity loop stops at four lines; the block scan can add one anvil line and one
            // sapling line, so at most six come back.
            if (out.size() >= 4) break;
        }

        boolean wind = false; boolean pale = false;
        // Covers a 9 by 7 by 9 cube around the player's block, 567 positions.
        for (BlockPos at : BlockPos.betweenClosed(p.blockPosition().offset(-4, -3, -4), p.blockPosition().offset(4, 3, 4))) {
            // Positions in unloaded chunks are skipped.
            if (!l.hasChunkAt(at)) continue; BlockState s = l.getBlockState(at);
            // Only the first anvil found is reported, because the wind flag stops later ones.
            if (!wind && (s.is(Blocks.ANVIL) || s.is(Blocks.CHIPPED_ANVIL) || s.is(Blocks.DAMAGED_ANVIL))) {
                String note = s.is(Blocks.ANVIL) ? "undamaged anvil ready; aim a breeze's charge at it. Nearby creatures do not prove a clear firing lane"
                        : "damaged anvil cannot forge a core; replace it with an undamaged one";
                record(l, at, "heavy_core", note); out.add("Wind forge: " + note + "."); wind = true;
            }
            if (!pale && s.is(Blocks.PALE_OAK_SAPLING)) {
                // Any 2x2 square of saplings containing this one
                boolean square = false;
                // Tries the four 2x2 squares that include this sapling; for example dx=-1, dz=0
                // checks x-1 to x and z to z+1.
                for (int dx = -1; dx <= 0; dx++) for (int dz = -1; dz <= 0; dz++) {
                    boolean valid = true;
                    for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                        // All four corners must be loaded and be pale oak saplings for a square to
                        // count.
                        BlockPos q = at.offset(dx + x, 0, dz + z); valid &= l.hasChunkAt(q) && l.getBlockState(q).is(Blocks.PALE_OAK_SAPLING); }
                    square |= valid;
                }
                String note = square ? "four saplings in a square; leave full tree clearance. Heart growth is a chance, not a guarantee"
                        : "sapling present; needs a complete two-by-two square for a full tree";
                record(l, at, "creaking_heart", note); out.add("Pale growth: " + note + ".");
                pale = true;
            }
        }
        return out;
    }

    private static String dimension(ServerLevel l) {
        // Turns a dimension path into readable words, such as the_nether into the nether.
        return l.dimension().identifier().getPath().replace('_', ' ');
    }
}
