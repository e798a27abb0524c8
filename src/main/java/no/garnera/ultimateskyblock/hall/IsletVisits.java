package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.callback.IsletProximity;
import no.garnera.ultimateskyblock.callback.IsletRef;
import no.garnera.ultimateskyblock.progress.Keystones;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.gen.IsletStructure;

/** The island's islet visit log, in visiting order, for the slot rules. */
public final class IsletVisits {
    /** One logged visit and its environment group. */
    public record Visit(IsletRef ref, String group) {}

    private IsletVisits() {}

    /** The log in visiting order, with each visit's environment looked up by its structure. */
    public static List<Visit> visits(MinecraftServer server) {
        List<String> order = new ArrayList<>(TeamState.peek(server).distinct(Keystones.ISLETS_VISITED));
        List<IsletRef> refs = new ArrayList<>(IsletProximity.visitedRefs(server));
        // Sorted by position in the team's visit list. An id missing from that list gets -1 and so
        // sorts first.
        refs.sort(Comparator.comparingInt(r -> order.indexOf(r.id())));
        List<Visit> out = new ArrayList<>(refs.size());
        for (IsletRef ref : refs) {
            out.add(new Visit(ref, group(server, ref)));
        }
        return out;
    }

    /**
     * A visit's environment group, from its structure's placement, or from its dimension when the
     * structure is unknown.
     */
    static String group(MinecraftServer server, IsletRef ref) {
        Object structure = server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                .getValue(net.minecraft.resources.Identifier.fromNamespaceAndPath(
                        "ultimateskyblock", "islet/" + ref.kind()));
        if (structure instanceof IsletStructure islet) {
            return switch (islet.placement()) {
                case CAVE -> "cave";
                case FLOATING -> "nether";
                case SURFACE -> "surface";
            };
        }
        // Fallback when the structure is not registered or is not an IsletStructure.
        return ref.id().startsWith("minecraft:the_nether:") ? "nether" : "surface";
    }

    /** This slot's own view: a "kind" slot counts distinct islet kinds, any other distinct islets. */
    static List<IsletSlotRules.Visit> forRules(List<Visit> visits, HallData.Slot slot) {
        // A "kind" slot dedupes by kind, so several islets of one kind count once.
        boolean kinds = slot.distinct().equals("kind");
        List<IsletSlotRules.Visit> out = new ArrayList<>(visits.size());
        for (Visit visit : visits) {
            out.add(new IsletSlotRules.Visit(kinds ? visit.ref().kind() : visit.ref().id(),
                    visit.group(), visit.ref().ring()));
        }
        return out;
    }
}
