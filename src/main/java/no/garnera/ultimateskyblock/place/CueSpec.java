/*
 * Reads one cue from a JSON config object into this record, giving missing optional fields their
 * defaults and checking count, volume, range, light, source, repeat, recipient, reach and subtitle
 * against fixed sets and the per-tier limits from SignalRules. Any failed check throws
 * IllegalArgumentException, and the catch at the end rethrows it, or a NullPointerException, with
 * the cue id prefixed. perPlayer then sorts a parsed cue by its recipient.
 */
package no.garnera.ultimateskyblock.place;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * One cue read from config: its particle, sound, light and recipients, checked against the limits of its tier in
 * {@link SignalRules}.
 */
public record CueSpec(String id, Signals.Tier tier,
                      String particle, int count, double spread, double speed,
                      String sound, float volume, float pitch, String source,
                      int range, int light, String owner, String subtitle, boolean reserved, boolean repeat,
                      String to, int reach) {

    /**
     * Needs at least two dot-separated segments of lower-case letters, digits or underscores:
     * "door.open" matches, "door" and "Door.open" do not.
     */
    private static final Pattern ID = Pattern.compile("^[a-z0-9_]+(\\.[a-z0-9_]+)+$");
    /**
     * The only light values accepted; parse also rejects any of them above the tier's lightStep.
     */
    private static final Set<Integer> LIGHTS = Set.of(0, 7, 11, 15);
    private static final Set<String> SOURCES = Set.of("blocks", "players", "hostile", "ambient", "neutral");

    /** The recipients a cue may name. */
    private static final Set<String> TO = Set.of("player", "positional", "crew", "level");

    /**
     * Whether the cue is addressed per player, that is sent to "player" or "positional" rather than "crew" or "level".
     */
    public boolean perPlayer() {
        return to.equals("player") || to.equals("positional");
    }

    /**
     * Parses and validates a cue, failing with the cue's id in the message. Missing optional fields get their defaults.
     */
    public static CueSpec parse(JsonObject o) {
        // Read before the try so the catch can name the cue; "?" when the id is absent.
        String id = o.has("id") ? o.get("id").getAsString() : "?";
        try {
            if (!o.has("id") || !o.has("tier")) {
                throw new IllegalArgumentException("missing " + (!o.has("id") ? "id" : "tier"));
            }
            if (!ID.matcher(id).matches()) {
                throw new IllegalArgumentException("id must be <feature>.<event> in lower case");
            }
            // An unknown tier name makes valueOf throw IllegalArgumentException, which the catch
            // below wraps with the cue id.
            Signals.Tier tier = Signals.Tier.valueOf(o.get("tier").getAsString());
            String particle = o.has("particle") && !o.get("particle").isJsonNull()
                    ? o.get("particle").getAsString() : "";
            int count = o.has("count") ? o.get("count").getAsInt() : 0;
            String sound = o.has("sound") && !o.get("sound").isJsonNull()
                    ? o.get("sound").getAsString() : "";
            float volume = o.has("volume") ? o.get("volume").getAsFloat() : 0f;
            // Defaulting to the tier's attenuation means an omitted range always passes the
            // attenuation check below, though it must still be 64 or less.
            int range = o.has("range") ? o.get("range").getAsInt() : SignalRules.attenuation(tier);
            int light = o.has("light") ? o.get("light").getAsInt() : 0;
            String source = o.has("source") ? o.get("source").getAsString() : "blocks";
            // Count defaults to 0, so a cue with no particles passes; the cap is per tier.
            if (count < 0 || count > SignalRules.particleCap(tier)) {
                throw new IllegalArgumentException("count " + count + " is over the " + tier
                        + " cap " + SignalRules.particleCap(tier));
            }
            // Volume is checked only when a sound is named; the small tolerance lets a volume
            // equal to the limit pass despite float rounding.
            if (!sound.isEmpty() && volume > SignalRules.maxVolume(tier) + 1e-6f) {
                throw new IllegalArgumentException("volume " + volume + " is over the " + tier
                        + " limit " + SignalRules.maxVolume(tier));
            }
            // Range must meet both the fixed 64-block ceiling and the tier's attenuation,
            // whichever is lower.
            if (range < 0 || range > 64 || range > SignalRules.attenuation(tier)) {
                throw new IllegalArgumentException("range " + range + " blocks is over the limit for "
                        + tier);
            }
            // Light must be one of the listed steps and no higher than the tier allows; the
            // default 0 is in the set.
            if (!LIGHTS.contains(light) || light > SignalRules.lightStep(tier)) {
                throw new IllegalArgumentException("light " + light
                        + " is not a vanilla step within " + tier);
            }
            if (!SOURCES.contains(source)) {
                throw new IllegalArgumentException("unknown sound source " + source);
            }
            boolean repeat = o.has("repeat") && o.get("repeat").getAsBoolean();
            // A cue marked repeat must have an empty sound.
            if (repeat && !sound.isEmpty()) {
                throw new IllegalArgumentException("a repeat cue is a continuous tell and cannot have a sound");
            }
            String to = o.has("to") ? o.get("to").getAsString() : "level";
            if (!TO.contains(to)) {
                throw new IllegalArgumentException("unknown recipient " + to);
            }
            // The reach defaults to the range and may not be below it or above 256 blocks.
            int reach = o.has("reach") ? o.get("reach").getAsInt() : range;
            // With range 16 and no reach, reach becomes 16 and passes; a reach of 8 fails, as does
            // 300.
            if (reach < range || reach > 256) {
                throw new IllegalArgumentException("reach " + reach + " must be from the range "
                        + range + " to 256 blocks");
            }
            String subtitle = o.has("subtitle") ? o.get("subtitle").getAsString() : "";
            // A sound always needs a subtitle key; a silent cue may leave it empty.
            if (!sound.isEmpty() && subtitle.isEmpty()) {
                throw new IllegalArgumentException("a cue with a sound needs a subtitle key");
            }
            return new CueSpec(id, tier,
                    particle, count,
                    o.has("spread") ? o.get("spread").getAsDouble() : 0.3,
                    o.has("speed") ? o.get("speed").getAsDouble() : 0.02,
                    sound, volume,
                    o.has("pitch") ? o.get("pitch").getAsFloat() : 1f,
                    source, range, light,
                    o.has("owner") ? o.get("owner").getAsString() : "",
                    subtitle,
                    o.has("reserved") && o.get("reserved").getAsBoolean(),
                    o.has("repeat") && o.get("repeat").getAsBoolean(),
                    to, reach);
        } catch (IllegalArgumentException | NullPointerException e) {
            // The message becomes "cue <id>: <cause>" with the original kept as cause;
            // NumberFormatException from a malformed number is an IllegalArgumentException, so it
            // is wrapped here too.
            throw new IllegalArgumentException("cue " + id + ": " + e.getMessage(), e);
        }
    }
}
