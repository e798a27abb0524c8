/*
 * Answers StepRules.Metrics queries from the team's recorded progress, the seals, the bestiary and
 * the works orders, so StepRules.done can judge steps against the live world. The team state is
 * looked up once in the constructor and then reused by every query.
 */
package no.garnera.ultimateskyblock.ambition;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.progress.Works;
import no.garnera.ultimateskyblock.seal.Seals;
import no.garnera.ultimateskyblock.team.TeamState;

/// Reads step progress off the live systems, using the team's progress.
public final class ServerMetrics implements StepRules.Metrics {
    private final MinecraftServer server;
    private final TeamState team;

    public ServerMetrics(MinecraftServer server) {
        this.server = server;
        this.team = TeamState.get(server);
    }

    @Override
    public int distinct(String set) {
        return team.distinct(set).size();
    }

    @Override
    public long counter(String name) {
        // Short names get the "ultimateskyblock:" namespace, so counter("banes_avenged") reads
        // "ultimateskyblock:banes_avenged".
        return team.counter("ultimateskyblock:" + name);
    }

    @Override
    public boolean seal(String id) {
        // only the wither seal is checked
        return id.equals("wither") && Seals.broken(server, Seals.Kind.WITHER);
    }

    @Override
    public boolean advancement(String id) {
        // Advancements are looked up in the team's "advancements" distinct set, with the same
        // namespace prefix that counters use.
        return team.distinct("advancements").contains("ultimateskyblock:" + id);
    }

    @Override
    public int bestiaryKinds(int rank) {
        int best = 0; // the best single team member counts
        // Members are held as UUID strings, and UUID.fromString throws on a malformed one.
        for (String member : team.members()) {
            best = Math.max(best, Bestiary.kindsAtLeast(server, UUID.fromString(member), rank));
        }
        return best;
    }

    @Override
    public int worksHeld() {
        int held = 0; // orders with at least one repeat
        // An order counts when this team's repeat count for it is above zero.
        for (String order : Works.orders().keySet()) {
            if (Works.repeats(team, order) > 0) held++;
        }
        return held;
    }

    @Override
    public boolean baneAvenged() {
        return counter("banes_avenged") > 0;
    }
}
