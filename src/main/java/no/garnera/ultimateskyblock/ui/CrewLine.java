package no.garnera.ultimateskyblock.ui;

import java.util.Optional;

/**
 * The alive/total count shown on the team line while someone is down.
 */
public final class CrewLine {
    public record Counts(int alive, int total) {}

    private CrewLine() {}

    /** Present only for a crew of more than one with someone down; solo crews never get the count. */
    public static Optional<Counts> alive(int total, int alive) {
        // An alive count of zero is still reported, as long as the crew has more than one member.
        return total > 1 && alive < total ? Optional.of(new Counts(alive, total)) : Optional.empty();
    }
}
