package no.garnera.ultimateskyblock.eater;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Upgrades;
import no.garnera.ultimateskyblock.fishing.JournalState;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.world.Stonecaller;

/**
 * One-time upgrade step that seeds the eater state of an existing world from the dragon-slayer
 * advancement, the landed legends and whether the dragon is dead. It writes nothing over a
 * save that already has eater data.
 */
public final class EaterSeed {

    public static final String STEP = "wld.eater_seed";

    /** The dragon-slayer advancement. */
    static final String DRAGON_SLAYER = "ultimateskyblock:challenges/t5/dragon_slayer";

    /** The legends checked in the journal. */
    static final List<String> SWIMMING = List.of("old_hungry", "the_lantern_whale", "the_hollow_king", "the_coil");

    private EaterSeed() {}

    /** Register the upgrade step. */
    public static void register() {
        // Registered only when the eater feature is on.
        if (Features.flag("eater")) Upgrades.step(STEP, "wld", 10, EaterSeed::seedOnce);
    }

    /** Pure derivation of the seeded data. */
    static EaterData seeded(EaterData now, boolean dragonSlayer, Set<String> landed, boolean dragonDead) {
        Set<String> children = new LinkedHashSet<>();
        // Children keep SWIMMING's order, not the journal's.
        for (String legend : SWIMMING) if (landed.contains(legend)) children.add(legend);
        return now.toBuilder()
                .stage(dragonSlayer ? Eater.Stage.ANSWERED : Eater.Stage.UNHEARD)
                .children(children)
                .dragons(dragonDead ? 1 : 0)
                .build();
    }

    public static Upgrades.Result seedOnce(MinecraftServer server) {
        EaterState saved = EaterState.peek(server);
        if (saved.data().newer()) return Upgrades.Result.DONE;
        // Runs only on a world with no eater data yet, so rerunning the step changes nothing.
        if (!saved.data().equals(EaterData.empty())) return Upgrades.Result.DONE; // existing data is left as it is
        JournalState journal = server.getDataStorage().get(JournalState.TYPE);
        Set<String> landed = new LinkedHashSet<>();
        if (journal != null) for (String legend : SWIMMING) if (journal.legend(legend) != null) landed.add(legend);
        boolean slayer = TeamState.peek(server).distinct("advancements").contains(DRAGON_SLAYER);
        EaterData seed = seeded(saved.data(), slayer, landed, Stonecaller.dragonDead(server));
        // If nothing was derived the save is left untouched.
        if (!seed.equals(EaterData.empty())) {
            EaterState.get(server).update(b -> b.stage(seed.stage())
                    .children(seed.children()).dragons(seed.dragons()));
        }
        return Upgrades.Result.DONE;
    }
}
