package no.garnera.ultimateskyblock.ui;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.core.WorldAge;
import no.garnera.ultimateskyblock.hall.Hall;
import no.garnera.ultimateskyblock.hall.HallCatalog;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.trader.Visitors;
import no.garnera.ultimateskyblock.trader.VisitorsState;

/**
 * What the crew has actually done, as fact strings: challenges passed, deeds, restored hall rooms and other milestones.
 */
public final class CrewFacts {
    private static final String NS = "ultimateskyblock";

    private CrewFacts() {}

    public static Set<String> of(MinecraftServer server) {
        Set<String> facts = new HashSet<>();
        TeamState team = TeamState.get(server);
        // Every earned advancement is a challenge fact.
        for (String advancement : team.distinct("advancements"))
            facts.add("challenge:" + advancement);
        // Counter-backed challenges count once their counter is above zero.
        for (BeatTable.Row row : BeatTable.rows())
            if (row.passedBy().startsWith("counter:") && team.counter(NS + ":" + row.passedBy().substring("counter:".length())) > 0)
                facts.add(row.passedBy());
        // Cobble mined: the first tier challenge passed, or tier 2 opened.
        if (team.distinct("advancements").contains(NS + ":challenges/t1/rock_bottom") || team.openTier() >= 2) facts.add("deed:cobble_mined");
        // Onboarding deeds count both as deeds and as facts.
        for (String deed : OnboardingFacts.get(server).deeds()) {
            facts.add("deed:" + deed);
            facts.add("fact:" + deed);
        }
        // Restored hall rooms.
        for (String room : HallCatalog.ROOM_IDS)
            if (Hall.restored(server, room)) facts.add("fact:hall.restored:" + room);
        // The later summons and festival facts read onboarding data fetched again here.
        if (!TraderState.get(server).sinks().charters().isEmpty())
            facts.add("fact:charter.held");
        if (VisitorsState.peek(server).data().homes().size() >= 2)
            facts.add("fact:homes.second");
        OnboardingFacts.Data onboarding = OnboardingFacts.get(server);
        if (onboarding.objects().containsKey(PostObjects.CHARTER_OFFER)) facts.add("fact:charter.offered");
        if (onboarding.objects().containsKey(PostObjects.SUMMONS_FLAG)
                || team.counter(Visitors.SUMMONS) > 0) facts.add("fact:summons.held");
        if (onboarding.deeds().contains("summons_used")) facts.add("fact:summons.used");
        if (onboarding.objects().containsKey(PostObjects.FESTIVAL_EVE)) facts.add("fact:festival.eve");
        if (onboarding.deeds().contains("festival_scored")) facts.add("fact:festival.scored");
        // Any member holding a rank.
        for (String member : team.members())
            if (ranked(server, member)) {
                facts.add("deed:first_rank");
                break;
            }
        // Catalyst tried: catalyst ores broken, any catalyst seen, or the deed already recorded.
        if (team.counter(NS + ":catalyst_ores") > 0 || !team.distinct("catalysts_seen").isEmpty()
                || facts.contains("deed:catalyst_tried"))
            facts.add("deed:catalyst_tried");
        // Void catches on a world born before 4.1.0 also count as the second tug deed.
        if (facts.contains("counter:void_catches") && WorldAge.bornBefore(server, "4.1.0"))
            facts.add("deed:tug_second_kind");
        return facts;
    }

    private static boolean ranked(MinecraftServer server, String member) {
        try {
            return Bestiary.ranksHeld(server, UUID.fromString(member)) >= 1;
        } catch (IllegalArgumentException badId) {
            return false;
        }
    }
}
