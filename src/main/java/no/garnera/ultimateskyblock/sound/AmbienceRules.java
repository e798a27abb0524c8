package no.garnera.ultimateskyblock.sound;

/**
 * Chooses the ambience a player hears.
 *
 * <p>Two voices: the <b>bed</b> (a place, a layer and a hum) and the
 * <b>spots</b>: occasional single sounds such as a groan from the void, a
 * creak in a hall at night or a howl on a red moon.
 */
public final class AmbienceRules {
    private AmbienceRules() {}

    /** The void-below place once the Eater is gone. */
    public static final String CALM = "ambience.void_below_calm";

    public record Facts(
            boolean overworld,
            boolean outdoors,
            boolean night,
            boolean wake,
            boolean hall,
            boolean hallMended,
            boolean post,
            boolean ruin,
            boolean redMoon,
            boolean turnDay,
            boolean voidBelow,
            boolean farIslet,
            int depthBand,
            boolean duel,
            String hum,
            boolean eaterAlive,
            boolean eaterGone,
            boolean eaterNight,
            boolean eaterFight,
            int bodyBand
    ) {}

    /** @param groanless true when the void groan is retired for this player (see
     *  {@link #groanRetired}) — the layer still plays, only the groan stops. */
    public record Choice(String place, String layer, String hum, boolean groanless) {
        /**
         * Every part is an empty string, so silent() returns true for it.
         */
        public static final Choice NONE = new Choice("", "", "");

        public Choice(String place, String layer, String hum) {
            this(place, layer, hum, false);
        }

        public boolean silent() {
            return place.isEmpty() && layer.isEmpty() && hum.isEmpty();
        }
    }

    /**
     * The rules in priority order: place first, then layer, then hum.
     */
    public static Choice choose(Facts f) {
        // -- Place: where the player is ------------------------------------
        String place;
        // First match wins: the wake, then the dimension check, then the Eater fight each outrank
        // every place that follows.
        if (f.wake()) place = "ambience.wake";
        else if (!f.overworld()) place = ""; // other dimensions get no place sound
        else if (f.eaterFight()) place = "ambience.depth.abyss";
        else if (f.hall()) place = f.hallMended()
                ? "ambience.hall_mended"
                : (f.night() ? "ambience.hall_night" : "ambience.hall_day");
        else if (f.post()) place = "ambience.post";
        else if (f.ruin()) place = "ambience.ruin";
        else if (f.redMoon() && f.outdoors()) place = "ambience.red_moon";
        else if (f.turnDay() && f.outdoors()) place = "ambience.turn";
        else if (f.voidBelow()) place = f.eaterGone() ? CALM : "ambience.void_below";
        else if (f.farIslet() && f.outdoors() && !f.night()) place = "ambience.islet_far";
        else if (f.outdoors()) place = f.night() ? "ambience.island_night" : "ambience.island_wind";
        else place = "";

        // -- Layer: a duel first, silence during an overworld Eater fight,
        // otherwise the higher of the depth and body bands.
        String layer;
        // The layer is chosen independently of the place, so a place and a depth layer can play at
        // the same time.
        if (f.duel()) layer = "ambience.legend_duel";
        else if (f.eaterFight() && f.overworld()) layer = "";
        else layer = switch (Math.max(f.depthBand(), f.bodyBand())) {
            case 1 -> "ambience.depth.drop";
            case 2 -> "ambience.depth.deep";
            case 3 -> "ambience.depth.abyss";
            default -> "";
        };

        // -- Hum ---------------------------------------------------------
        return new Choice(place, layer, f.hum() == null ? "" : f.hum(), groanRetired(f));
    }

    /**
     * The void groan is retired once the Eater is gone, or while it is alive
     * and its night has come.
     */
    static boolean groanRetired(Facts f) {
        // Both flags are read as given; eaterAlive and eaterGone are not checked against each
        // other.
        return f.eaterGone() || (f.eaterAlive() && f.eaterNight());
    }

    /**
     * The occasional spot sound for the current choice, or empty for none.
     */
    public static String spot(Choice choice) {
        if (choice.place().equals("ambience.red_moon")) return "ambience.red_moon_howl";
        if (choice.place().equals("ambience.hall_night")) return "ambience.hall_creak";
        // Any depth layer can bring the groan, even where the place is not the void below.
        if (choice.place().equals("ambience.void_below") || choice.layer().startsWith("ambience.depth.")) {
            // The groan is silenced where it has been retired.
            return choice.groanless() ? "" : "ambience.void_groan";
        }
        return "";
    }

    /** Minimum and maximum ticks between spots; the hall creak has its own band. */
    public static int[] spotGap(String spot) {
        // Ranges assume 20 ticks per second; every spot other than the hall creak uses the slower
        // band.
        return spot.equals("ambience.hall_creak")
                ? new int[] {600, 1800}      // 30–90s
                : new int[] {1200, 3600};    // 60–180s
    }
}
