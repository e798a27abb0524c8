package no.garnera.ultimateskyblock.client.options;

import java.lang.reflect.Field;
import java.util.List;

import no.garnera.ultimateskyblock.client.ClientConfig;

/**
 * One option row, backed by a public {@link ClientConfig} field of the same name. The kind decides
 * the row's control: a switch flips, a choice cycles. Labels and tooltips are derived from the field
 * name.
 */
public record OptionSpec(String field, Kind kind, List<String> values, String tooltipKey) {
    public enum Kind { SWITCH, CHOICE }

    public static OptionSpec sw(String field) {
        return new OptionSpec(field, Kind.SWITCH, List.of("false", "true"),
                "screen.ultimateskyblock.options." + field + ".tip");
    }

    public static OptionSpec choice(String field, String... values) {
        return new OptionSpec(field, Kind.CHOICE, List.of(values),
                "screen.ultimateskyblock.options." + field + ".tip");
    }

    /** Long label for the tooltip title and the narration. */
    public String labelKey() {
        return "screen.ultimateskyblock.options." + field;
    }

    /** Compact label for the row itself. */
    public String shortKey() {
        return "screen.ultimateskyblock.options." + field + ".short";
    }

    /** The value as the config stores it: "true"/"false" for a switch, the value itself for a choice. */
    public String current(ClientConfig config) {
        try {
            // Looked up by name, so renaming a ClientConfig field breaks its row at runtime with
            // IllegalStateException; a null field value reads as "null".
            return String.valueOf(ClientConfig.class.getField(field).get(config));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no option field " + field, e);
        }
    }

    public String next(ClientConfig config) {
        // A stored value not in the list gives -1, and the cycle restarts at the first value: with
        // ["5","10","20"] and "7" stored, next is "5".
        int at = values.indexOf(current(config));
        return values.get((at + 1) % values.size());
    }

    /**
     * The string is parsed to the field's own type: "450" into an int, "1.25" into a double. A
     * number that fails to parse throws NumberFormatException before save, and that exception is
     * not caught here.
     */
    public void set(ClientConfig config, String value) {
        try {
            Field f = ClientConfig.class.getField(field);
            if (f.getType() == boolean.class) {
                f.setBoolean(config, Boolean.parseBoolean(value));
            } else if (f.getType() == int.class) {
                f.setInt(config, Integer.parseInt(value));
            } else if (f.getType() == double.class) {
                f.setDouble(config, Double.parseDouble(value));
            } else {
                f.set(config, value);
            }
            // Every change is saved at once, not batched.
            ClientConfig.save();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no option field " + field, e);
        }
    }
}
