package no.garnera.ultimateskyblock.pact;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Every pact the mod offers, each with its id, base heat and circle. {@link #heatFor} gives the heat a pact adds for a given
 * crew.
 */
public enum Pact {
    /**
     * Ids are persisted in PactState and matched by byId, so renaming one drops it from saved
     * worlds.
     */
    LEAN_VEINS("lean_veins", 2, 1),
    BRITTLE_CATALYSTS("brittle_catalysts", 2, 1),
    MEAGRE_SPOILS("meagre_spoils", 1, 1),
    SILENT_GRAVES("silent_graves", 1, 1),
    NO_SECOND_DAWN("no_second_dawn", 6, 1),
    HEAVY_SOULS("heavy_souls", 3, 2),
    WARY_TRADER("wary_trader", 2, 2),
    BITTER_MEMORY("bitter_memory", 2, 2),
    HUNGRY_VOID("hungry_void", 2, 3),
    FRAIL_HEARTS("frail_hearts", 3, 3);

    private final String id;
    /** The base heat the pact gives. */
    private final int heat;
    /** The circle the pact belongs to: 1, 2 or 3. */
    private final int circle;

    Pact(final String id, final int heat, final int circle) {
        this.id = id;
        this.heat = heat;
        this.circle = circle;
    }

    /** The identifier the pact is stored and named by. */
    public String id() {
        return id;
    }

    /** The base heat of the pact. */
    public int heat() {
        return heat;
    }

    /** The circle of the pact: 1, 2 or 3. */
    public int circle() {
        return circle;
    }

    /** The translation key for the pact's name. */
    public String key() {
        return "pact.ultimateskyblock." + id;
    }

    /**
     * The pact an id names, matched case-insensitively, or null for an id this build does not know.
     */
    public static @Nullable Pact byId(String id) {
        for (Pact pact : values()) {
            // Only the argument is lowered; stored ids must stay lower case to match. A null id
            // throws rather than returning null.
            if (pact.id.equals(id.toLowerCase(java.util.Locale.ROOT))) {
                return pact;
            }
        }
        return null;
    }

    /** {@link #heatFor(int, boolean, boolean)} with No Second Dawn not sealed. */
    public int heatFor(int crew, boolean keptWakeEnabled) {
        return heatFor(crew, keptWakeEnabled, false);
    }

    /**
     * The heat the pact gives for a crew of {@code crew} players. Heavy Souls and Frail Hearts give nothing while No Second Dawn
     * is sealed. A crew of zero or less always gets the base heat. For a single player, Silent Graves gives nothing, and No Second
     * Dawn, Heavy Souls and Frail Hearts give nothing unless kept wake is enabled.
     */
    public int heatFor(int crew, boolean keptWakeEnabled, boolean dawnSealed) {
        // Checked before the crew test, so this zeroing applies even for a crew of 0.
        if (dawnSealed && (this == HEAVY_SOULS || this == FRAIL_HEARTS)) {
            return 0;
        }
        if (crew <= 0) {
            return heat;
        }
        return switch (this) {
            // A crew of 1 gets 0 here; a crew of 2 or more gets the base heat.
            case SILENT_GRAVES -> crew <= 1 ? 0 : heat;
            case NO_SECOND_DAWN, HEAVY_SOULS, FRAIL_HEARTS -> crew <= 1 && !keptWakeEnabled ? 0 : heat;
            default -> heat;
        };
    }

    /** The sum of every pact's heat with no crew size applied and No Second Dawn sealed. */
    public static int maxHeat() {
        int sum = 0;
        for (Pact pact : values()) {
            // Crew 0 gives base heat, but sealing Dawn zeroes Heavy Souls and Frail Hearts: 24
            // total minus 3 and 3 gives 18.
            sum += pact.heatFor(0, true, true);
        }
        return sum;
    }
}
