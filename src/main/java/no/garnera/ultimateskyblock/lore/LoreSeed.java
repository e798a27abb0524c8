/*
 * Gathers the knowledge atoms a world has already earned from sightings, islet kinds, fishing
 * journals, chronicle notes, alchemy processes and the codex, then writes them into LoreState a
 * single time. atoms only reads those saved states and turns each record into a prefixed string.
 * once checks the config, the skyblock world and the seeded and newer flags before storing the
 * atoms.
 */
package no.garnera.ultimateskyblock.lore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Sightings;
import no.garnera.ultimateskyblock.fishing.JournalState;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** Collects the atoms the team has already earned, so they can be seeded once per world. */
public final class LoreSeed {
    private LoreSeed() {}

    public static Set<String> atoms(MinecraftServer server) {
        // Insertion order follows the source order below, and an atom earned through two sources
        // is kept once.
        Set<String> out = new LinkedHashSet<>();
        for (String kind : Sightings.sighted(server)) {
            out.add(LinkRules.sight(kind));
        }
        for (String entry : TeamState.get(server).distinct("islet_kinds")) {
            int eq = entry.indexOf('=');
            // Only entries shaped like name=rest count, and eq > 0 also drops an empty name:
            // "forest=3" yields "stand:forest".
            if (eq > 0) {
                out.add("stand:" + entry.substring(0, eq));
            }
        }
        JournalState journal = JournalState.get(server);
        for (UUID player : journal.players()) {
            JournalState.Page page = journal.of(player);
            page.counts().forEach((species, count) -> {
                // A zero or negative count gives no atom, while legends below are added whatever
                // their value.
                if (count > 0) {
                    out.add(LinkRules.caught(species));
                }
            });
            page.legends().keySet().forEach(id -> out.add("legend:" + id));
        }
        TeamState team = TeamState.get(server);
        team.distinct("chronicle_notes").forEach(id -> out.add("letter:" + id));
        team.distinct("alchemy_processes").forEach(what -> out.add("alchemy:" + what));
        team.distinct("codex").forEach(
                item -> {
                    // Keeps ids with a colon after the first character and no slash or hash:
                    // "minecraft:stone" passes, "#minecraft:logs" and "a:b/c" do not.
                    if (item.indexOf(':') > 0 && item.indexOf('/') < 0 && item.indexOf('#') < 0) {
                        out.add(LinkRules.held(item));
                    }
                });
        return out;
    }

    /**
     * Seeds the earned atoms once; a save written by a newer version of the mod is left untouched.
     */
    public static void once(MinecraftServer server) {
        if (!SkyblockConfig.get().knowledgeLinksEnabled || !SkyblockState.isSkyblock(server)) {
            return;
        }
        LoreState state = LoreState.get(server);
        if (state.data().atomsSeeded() || state.data().newer()) {
            return;
        }
        Set<String> seeded = atoms(server);
        state.update(b -> {
            seeded.forEach(b::atom);
            // Marking seeded in the same update stores the atoms and the flag together.
            b.seeded();
        });
        Links.check(server);
    }
}
