package no.garnera.ultimateskyblock.trader;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** Quarrel definitions as parsed from data, and the pure rules over them. */
public final class QuarrelRules
{
    /** One side: the persona it belongs to, and the trade edits it brings. */
    public record Side(String persona, Map<String, Integer> edits)
    {
        /**
         * The compact constructor copies edits so a Side cannot be changed through the map it was
         * built from; a null key or value in the map throws here.
         */
        public Side { edits = Map.copyOf(edits); }
    }

    /** A whole quarrel: its number, the tier it needs, and the two sides. */
    public record Def(int number, int standing, Side a, Side b)
    {
        /** The side a persona speaks for, or null if it is neither. */
        public Side side(String persona)
        {
            // Side a is checked first, so if both sides name the same persona, a always wins.
            return a.persona().equals(persona) ? a : b.persona().equals(persona) ? b : null;
        }
    }

    private QuarrelRules() {}

    public static Def parse(JsonObject json)
    {
        // Any missing field or wrong type throws a runtime exception from Gson, which def() wraps
        // as missing data.
        return new Def(json.get("number").getAsInt(), json.get("standing").getAsInt(),
            side(json.getAsJsonObject("a")), side(json.getAsJsonObject("b")));
    }

    private static Side side(JsonObject json)
    {
        Map<String, Integer> edits = new HashMap<>();
        // Every edit value must be a number; a non-numeric entry fails the whole parse.
        json.getAsJsonObject("edits").entrySet()
            .forEach(e -> edits.put(e.getKey(), e.getValue().getAsInt()));
        return new Side(json.get("persona").getAsString(), edits);
    }

    /** Open needs the tier reached and both personas unlocked. */
    public static boolean open(Def def, int heldTier, boolean aJoined, boolean bJoined)
    {
        // The tier check is inclusive: a held tier equal to the needed standing opens it.
        return heldTier >= def.standing() && aJoined && bJoined;
    }

    /** Applies a delta to a base value, never going below 1. */
    public static int adjust(int base, int delta)
    {
        // Example: base 3 with delta -5 gives 1, not -2.
        return Math.max(1, base + delta);
    }
}
