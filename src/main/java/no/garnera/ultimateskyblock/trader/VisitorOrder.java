package no.garnera.ultimateskyblock.trader;

import com.google.gson.JsonElement;

import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.ambition.AmbitionData;
import no.garnera.ultimateskyblock.ambition.RuleChanges;
import no.garnera.ultimateskyblock.progress.Keystones;

import org.jspecify.annotations.Nullable;

/** Rule changes that alter the order and timing of visitor arrivals:
 *  who comes first, when Tamsin may come, when Mira joins the camp,
 *  Pell's tier and an early lantern tier. Days are counted on the
 *  overworld clock in steps of {@link VisitorOrderRules#DAY}. */
public final class VisitorOrder {
    /** Rule ids. */
    public static final String NESS_FIRST = "ness_first";
    public static final String LATE_TRADER = "late_trader";
    public static final String PELLS_FORGE = "pells_forge";
    public static final String MIRAS_CAMP = "miras_camp";
    public static final String LANTERN_START = "lantern_start";

    private VisitorOrder() {
    }

    /** The integer parameter {@code key} of the first rule change in force
     *  with id {@code rule} that sets it as a primitive, else the fallback. */
    static int param(MinecraftServer server, String rule, String key, int fallback) {
        // The first rule change in force that matches the id and carries the key as a primitive
        // wins. Later ones are never consulted.
        for (AmbitionData.RuleChange change : RuleChanges.inForce(server)) {
            JsonElement value = change.id().equals(rule) ? change.params().get(key) : null;
            if (value != null && value.isJsonPrimitive()) {
                return value.getAsInt();
            }
        }
        return fallback;
    }

    static long clock(MinecraftServer server) {
        return server.overworld().getOverworldClockTime();
    }

    /** Whether a rule that orders the visitors is in force. */
    public static boolean ordered(MinecraftServer server) {
        return RuleChanges.active(server, NESS_FIRST) || RuleChanges.active(server, LATE_TRADER);
    }

    static int tamsinDay(MinecraftServer server) {
        // Both order rules can set Tamsin's day, and the later of the two applies. The default of
        // 1 never holds her back, because day numbers start at 1.
        return Math.max(RuleChanges.active(server, NESS_FIRST) ? param(server, NESS_FIRST, "tamsin_day", 1) : 1,
                RuleChanges.active(server, LATE_TRADER) ? param(server, LATE_TRADER, "tamsin_day", 1) : 1);
    }

    static int tamsinVisits(TraderState state) {
        int visits = (int) state.rota().history().stream().filter(Persona.TAMSIN.id()::equals).count();
        // The current visit counts as well when Tamsin is the one visiting now.
        return state.current() != null && state.visit().who() == Persona.TAMSIN ? visits + 1 : visits;
    }

    /** Whether Tamsin is held back: an order rule is in force, she has not
     *  visited yet and her day has not come. */
    public static boolean held(MinecraftServer server, TraderState state) {
        return VisitorOrderRules.tamsinHeld(ordered(server), tamsinVisits(state), clock(server), tamsinDay(server));
    }

    /** The persona due next under the order rules. */
    static Persona who(MinecraftServer server, TraderState state) {
        // Until the first trade, the normal pick is always Tamsin.
        Persona normal = state.traded() ? state.next() : Persona.TAMSIN;
        if (!ordered(server)) {
            return normal;
        }
        // Under ness_first, the very first visit goes to Ness.
        if (RuleChanges.active(server, NESS_FIRST) && state.visits() == 0) {
            return Persona.NESS;
        }
        if (held(server, state)) {
            //while Tamsin is held, Ness stands in for her once unlocked
            return normal == Persona.TAMSIN && state.unlocked(Persona.NESS)
                    ? Persona.NESS : normal;
        }
        // Once nothing holds her back, Tamsin comes next until she has visited at least once.
        return tamsinVisits(state) == 0 ? Persona.TAMSIN : normal;
    }

    /** Picks the next persona from the rota, under the order rules when
     *  they are in force. */
    static @Nullable Persona next(MinecraftServer server, TraderState state, Rota.Counters counters,
            Rota.Rules rules, double roll) {
        // If the ordered pick is a housed persona, the plain rota is rolled again with the same
        // roll. That result is used as is, even when it is null.
        Persona chosen = ordered(server) ? orderedNext(server, state, counters, rules, roll)
                : Rota.nextOrNone(counters, rules, roll);
        //a pick among the housed personas falls back to the plain rota
        return chosen != null && counters.home().contains(chosen)
                ? Rota.nextOrNone(counters, rules, roll) : chosen;
    }

    /** Whether this visit offers Tamsin's castaway deal. */
    public static boolean castaway(MinecraftServer server, TraderState state, Persona persona) {
        // Leaves out the current visit, so only Tamsin's earlier visits count against the allowed
        // deals.
        int before = tamsinVisits(state) - (state.current() != null && state.visit().who() == Persona.TAMSIN ? 1 : 0);
        return VisitorOrderRules.castawayDeal(state.traded(), ordered(server), persona == Persona.TAMSIN,
                before, param(server, LATE_TRADER, "castaway_deals", 1));
    }

    private static @Nullable Persona orderedNext(MinecraftServer server, TraderState state, Rota.Counters counters,
            Rota.Rules rules, double roll) {
        if (held(server, state)) {
            // Rolls with Tamsin's counters passed through killed(..., 1). If the rota still yields
            // Tamsin, Ness takes her place once Ness is unlocked.
            Persona chosen = Rota.nextOrNone(counters.killed(Persona.TAMSIN, 1), rules, roll);
            return chosen == Persona.TAMSIN && counters.unlocked().contains(Persona.NESS)
                    ? Persona.NESS : chosen;
        }
        return tamsinVisits(state) == 0 ? Persona.TAMSIN : Rota.nextOrNone(counters, rules, roll);
    }

    /** Before the first visit, sets up Ness first and delays the first
     *  visit to Tamsin's day; applies the lantern start rule. */
    static void tick(MinecraftServer server, TraderState state) {
        // Runs only before the first visit has started. After that, the order setup is never
        // applied again.
        if (state.visits() == 0 && state.current() == null) {
            if (RuleChanges.active(server, NESS_FIRST) && !state.unlocked(Persona.NESS)) {
                Visitors.unlock(server, Persona.NESS);
                state.setNext(Persona.NESS);
            }
            if (RuleChanges.active(server, LATE_TRADER)) {
                // Pushes the first visit back to the start of Tamsin's day, never earlier than the
                // time it was already due.
                state.firstVisitNotBefore(VisitorOrderRules.firstVisitTick(state.nextVisit(), true,
                        tamsinDay(server)));
            }
        }
        // Applied on every tick while the rule is in force, with the tier defaulting to 2.
        if (RuleChanges.active(server, LANTERN_START)) {
            Keystones.early(server, param(server, LANTERN_START, "tier", 2));
        }
    }

    /** Whether Mira joins the camp: the camp rule is in force and its day has come. */
    static boolean mirasCamp(MinecraftServer server) {
        // The camp day defaults to 3, which means clock time 48000 onward.
        return VisitorOrderRules.miraJoins(RuleChanges.active(server, MIRAS_CAMP),
                clock(server), param(server, MIRAS_CAMP, "day", 3));
    }

    /** Pell's tier: with the forge rule in force, the lower of the rule's
     *  tier and the configured one. */
    public static int pellTier(MinecraftServer server, int configTier) {
        return VisitorOrderRules.pellTier(RuleChanges.active(server, PELLS_FORGE),
                param(server, PELLS_FORGE, "tier", 2), configTier);
    }

    /** Mira's camp day, or null when the camp rule isn't in force. */
    public static @Nullable Integer campDay(MinecraftServer server) {
        return RuleChanges.active(server, MIRAS_CAMP) ? param(server, MIRAS_CAMP, "day", 3) : null;
    }
}
