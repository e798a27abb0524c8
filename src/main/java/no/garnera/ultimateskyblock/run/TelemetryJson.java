package no.garnera.ultimateskyblock.run;

import com.google.gson.JsonObject;

/** Pure helpers behind Telemetry, no Minecraft types, so they are unit-testable without a server. */
public final class TelemetryJson {

    private TelemetryJson() {}

    public static final int MAX_WHAT = 96;

    /**
     * Lower-cases with a fixed locale, turns any other character into '_', and cuts the result at
     * MAX_WHAT characters; "Join Now!" becomes "join_now_".
     */
    public static String clean(String what) {
        var out = new StringBuilder();
        for (char c : what.toLowerCase(java.util.Locale.ROOT).toCharArray()) {
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == ':' || c == '/' || c == '.' || c == ',' || c == '-';
            out.append(ok ? c : '_');
            if (out.length() == MAX_WHAT) break;
        }
        return out.toString();
    }

    /** Entries of {@code current} that differ from {@code defaults}, at most {@code max} of them. */
    public static JsonObject diff(JsonObject current, JsonObject defaults, int max) {
        var out = new JsonObject();
        for (var e : current.entrySet()) {
            // Keys are taken in current's order until max entries are found; a key missing from
            // defaults always counts as changed.
            if (out.size() >= max) break;
            var d = defaults.get(e.getKey());
            if (d == null || !d.equals(e.getValue())) out.add(e.getKey(), e.getValue());
        }
        return out;
    }

    /** Exact match, or a {@code prefix*} entry for a dynamic id. */
    public static boolean known(String id, java.util.Set<String> registered) {
        // An entry "marker.*" accepts any id starting with "marker.". A bare "*" accepts
        // everything.
        if (registered.contains(id)) return true;
        for (String entry : registered) {
            if (entry.endsWith("*") && id.startsWith(entry.substring(0, entry.length() - 1))) return true;
        }
        return false;
    }
}
