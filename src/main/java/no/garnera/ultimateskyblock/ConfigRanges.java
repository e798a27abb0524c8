package no.garnera.ultimateskyblock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Range and length checks on config fields, reporting each change made.
 */
public final class ConfigRanges {

    private ConfigRanges() {}

    /**
     * Clamp each named public int, long or double field of {@code config} into its
     * [lo, hi] range, by reflection. Fields of other types are left alone.
     */
    public static List<String> clamp(Object config, JsonObject ranges) {
        // Each range entry must be a JSON array whose first two elements are numbers, [lo, hi]. A
        // malformed entry throws rather than being skipped, because only reflection failures are
        // caught.
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : ranges.entrySet()) {
            JsonArray bounds = entry.getValue().getAsJsonArray();
            double lo = bounds.get(0).getAsDouble();
            double hi = bounds.get(1).getAsDouble();
            try {
                Field field = config.getClass().getField(entry.getKey());
                Class<?> type = field.getType();
                if (type == int.class) {
                    int v = field.getInt(config);
                    // The bounds are doubles, so the int value is clamped in double and cast back.
                    // With [0, 2.5] and v = 7, c = 2. With lo > hi the result is always lo.
                    int c = (int) Math.max(lo, Math.min(hi, v));
                    if (c != v) { field.setInt(config, c); changed.add(entry.getKey() + " " + v + " -> " + c); }
                } else if (type == long.class) {
                    long v = field.getLong(config);
                    // Casting a double back to long loses precision above 2^53. A bound beyond
                    // that range can produce a value that differs from v even when v was inside
                    // the range.
                    long c = (long) Math.max(lo, Math.min(hi, v));
                    if (c != v) { field.setLong(config, c); changed.add(entry.getKey() + " " + v + " -> " + c); }
                } else if (type == double.class) {
                    double v = field.getDouble(config);
                    double c = Math.max(lo, Math.min(hi, v));
                    // Math.min and Math.max return NaN when the value is NaN, and NaN != NaN is
                    // true. A NaN field therefore becomes NaN again but is still listed as
                    // changed.
                    if (c != v) { field.setDouble(config, c); changed.add(entry.getKey() + " " + v + " -> " + c); }
                }
            } catch (ReflectiveOperationException skip) {
                // A range for a missing or inaccessible field is skipped.
            }
        }
        return changed;
    }

    /**
     * Pad public int[] and double[] fields whose names start with {@code prefix} out
     * to the length they have in {@code defaults}, filling the missing tail from the
     * defaults.
     */
    public static List<String> padArrays(Object config, Object defaults, String prefix) {
        List<String> changed = new ArrayList<>();
        for (Field field : config.getClass().getFields()) {
            if (!field.getName().startsWith(prefix)) continue;
            Class<?> type = field.getType();
            if (type != int[].class && type != double[].class) continue;
            try {
                Object have = field.get(config);
                // Reads the same field from defaults, so defaults must be an instance of the
                // config's class. If the default array is null, Array.getLength throws, and that
                // exception is not caught.
                Object want = field.get(defaults);
                int need = Array.getLength(want);
                // A null array counts as length 0, so it is rebuilt entirely from the defaults.
                int got = have == null ? 0 : Array.getLength(have);
                if (got >= need) continue; // an array at least as long is kept whole
                Object padded = Array.newInstance(type.getComponentType(), need);
                for (int i = 0; i < need; i++) {
                    // Existing entries are kept by index and only the tail comes from the
                    // defaults. For example, have [5, 6] and want [1, 2, 3, 4] give [5, 6, 3, 4].
                    Array.set(padded, i, Array.get(i < got ? have : want, i));
                }
                field.set(config, padded);
                changed.add(field.getName() + " has " + got + " entries, needs " + need);
            } catch (ReflectiveOperationException skip) {
                // An inaccessible field is left alone.
            }
        }
        return changed;
    }
}
