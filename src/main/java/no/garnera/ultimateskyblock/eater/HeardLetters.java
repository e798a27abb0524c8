/*
 * Every 20 server ticks, while the eater is active and letters are on, checks whether a new
 * EaterClock day has begun since the one stored under DAY. The first such check only stores the
 * day; each later new day posts the first due closing letter, if any. The day stamp and the posted
 * letter id are saved in one state update, so a letter is posted at most once.
 */
package no.garnera.ultimateskyblock.eater;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.core.Features;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.lore.Letters;
import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.Visitors;

/**
 * Once a day, posts at most one closing letter: the first whose tier is
 * open, whose writer the team has met, and that was not posted yet. The
 * first pass only stamps the day.
 */
public final class HeardLetters {

    /** One closing letter. */
    record Letter(String id, int tier, Persona writer) {}

    /** The closing letters, in tier order. */
    static final List<Letter> LETTERS = List.of(
            new Letter("ness_heard", 3, Persona.NESS),
            new Letter("mira_heard", 4, Persona.MIRA),
            new Letter("pell_heard", 5, Persona.PELL));
    /**
     * Key in the nights map holding the last EaterClock day handled.
     */
    static final String DAY = "heard_letters_day";

    private static final int EVERY = 20;

    private HeardLetters() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on ticks 0, 20, 40 and so on.
            if (server.getTickCount() % EVERY == 0) {
                Features.guard("eater", () -> pass(server));
            }
        });
    }

    /** The next letter to post: tier open, not yet posted, writer met. */
    static Optional<Letter> due(int openTier, Predicate<Persona> met, Set<String> posted) {
        // List order decides: with tier 5 open, ness_heard posted and MIRA not met, pell_heard is
        // chosen.
        return LETTERS.stream()
                .filter(letter -> openTier >= letter.tier()
                        && !posted.contains(letter.id())
                        && met.test(letter.writer()))
                .findFirst();
    }

    private static void pass(MinecraftServer server) {
        if (!Eater.active(server) || !Letters.on()) {
            return;
        }
        EaterData state = EaterState.peek(server).data();
        if (state.newer()) {
            return;
        }
        long now = EaterClock.day(server.overworld().getOverworldClockTime());
        Long seen = state.nights().get(DAY);
        // Returns unless the day has advanced; a clock that moved backwards also returns.
        if (seen != null && now <= seen) {
            return;
        }
        try (Perf.Timer ignored = Perf.time("eater.signs")) {
            // No stored day means the first pass, which posts nothing.
            Optional<Letter> due = seen == null ? Optional.empty()
                    : due(TeamState.get(server).openTier(),
                            persona -> Visitors.met(server, persona), state.letters());
            due.ifPresent(letter -> Chronicle.post(server, letter.id()));
            EaterState.get(server).update(b -> {
                // Copies from the builder's current contents, not the earlier snapshot, so changes
                // already made to the builder are kept.
                EaterData dirty = b.build();
                Map<String, Long> nights = new LinkedHashMap<>(dirty.nights());
                nights.put(DAY, now);
                b.nights(nights);
                due.ifPresent(letter -> {
                    Set<String> posted = new LinkedHashSet<>(dirty.letters());
                    posted.add(letter.id());
                    b.letters(posted);
                });
            });
        }
    }
}
