package no.garnera.ultimateskyblock.home;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/** A persona's biome tastes, parsed from JSON. */
public record Tastes(String loved, List<String> liked, String disliked, String neighbour) {

    /** How a persona feels about a biome group. */
    public enum Taste {
        LOVED, LIKED, NEUTRAL, DISLIKED
    }

    public Tastes {
        // List.copyOf makes an immutable copy, and it throws on a null list or a null element.
        liked = List.copyOf(liked);
    }

    public static Tastes parse(JsonObject json) {
        List<String> liked = new java.util.ArrayList<>();
        JsonArray array = json.has("liked") ? json.getAsJsonArray("liked") : new JsonArray();
        for (JsonElement element : array) {
            liked.add(element.getAsString());
        }
        return new Tastes(text(json, "loved"), liked, text(json, "disliked"), text(json, "neighbour"));
    }

    private static String text(JsonObject json, String key) {
        // A missing key becomes an empty string; a present non-string value makes getAsString
        // throw.
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    /** How this persona feels about a biome group; an empty group is neutral. */
    public Taste of(String group) {
        // Checked first so that an empty loved or disliked value never matches a group with no
        // biome.
        if (group.isEmpty()) {
            return Taste.NEUTRAL;
        }
        // Loved wins over liked, and liked wins over disliked, when a group appears in several.
        if (group.equals(loved)) {
            return Taste.LOVED;
        }
        if (liked.contains(group)) {
            return Taste.LIKED;
        }
        return group.equals(disliked) ? Taste.DISLIKED : Taste.NEUTRAL;
    }

}
