package no.garnera.ultimateskyblock.boss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.OnboardingFacts;

import org.jspecify.annotations.Nullable;

/**
 * The boss definitions from encounters.json: the built-in copy, replaced by the data pack's while a
 * server runs.
 */
public final class Bosses {

    /**
     * Where the built-in copy sits on the classpath; the static block and the server stop both
     * load it from here.
     */
    public static final String PATH = "/data/ultimateskyblock/encounters.json";
    /**
     * The data pack location, read on server start and after every data pack reload.
     */
    private static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("ultimateskyblock", "encounters.json");

    public enum Kind {
        MINIBOSS,
        EVENT
    }

    public record Escort(String mob, int count) {}

    /**
     * One rider on a loadout: its id and level, and every other key of its JSON object as a string in
     * {@code extra}.
     */
    public record Rider(String id, int level, Map<String, String> extra) {
        /** An extra value, or the fallback when the key is absent. */
        public String extra(String key, String fallback) {
            // An absent key gives the fallback; a key present in the JSON is always a string here,
            // since every extra was stored as one.
            return extra.getOrDefault(key, fallback);
        }

        /** An extra value read as a number. */
        public double number(String key, double fallback) {
            String value = extra.get(key);
            // Throws NumberFormatException when the stored string is not a number, such as a
            // boolean stored as "true".
            return value == null ? fallback : Double.parseDouble(value);
        }
    }

    /** What one grade of the gear carries: its enchantments and its riders. */
    public record Loadout(Map<String, Integer> enchantments, List<Rider> riders) {
        /** The rider with this id, if this loadout carries it. */
        public Optional<Rider> rider(String id) {
            return riders.stream().filter(r -> r.id().equals(id)).findFirst();
        }
    }

    /** A signature's parameters per grade, with fixed ones shared by both. */
    public record Signature(String id, Map<String, Double> plain, Map<String, Double> fine, Map<String, Double> fixed) {
        /**
         * A parameter at the given level: the fine values from level 2, the plain ones below, then the
         * fixed ones, and 0 when none has it.
         */
        public double param(String key, int level) {
            // Level 2 and above reads the fine grade, so level 1 or 0 reads plain; a key missing
            // from the grade falls through to fixed.
            Map<String, Double> grade = level >= 2 ? fine : plain;
            Double value = grade.get(key);
            if (value == null) {
                value = fixed.get(key);
            }
            return value == null ? 0.0 : value.doubleValue();
        }
    }

    /** The gear a boss's power is made into. */
    public record Gear(String base, double damage, Loadout plain, Loadout fine, Signature signature) {
        /** The loadout at the given grade. */
        public Loadout loadout(BossItems.Grade grade) {
            return grade == BossItems.Grade.FINE ? fine : plain;
        }
    }

    /** One boss as encounters.json describes it. */
    public record Def(
            String id,
            int tier,
            Kind kind,
            String where,
            String ability,
            String power,
            String material,
            int repeatDays,
            String name,
            @Nullable String mob,
            int health,
            List<String> affixes,
            List<Escort> escorts,
            @Nullable String ownEvent,
            boolean leavesAtDawn,
            boolean live,
            double scale,
            List<String> recipes,
            @Nullable Gear gear
    ) {
        public Def(String id, int tier, Kind kind, String where, String ability, String power,
                   String material, int repeatDays) {
            // The short form names the boss after its id, gives it no mob, health 0, no affixes,
            // escorts or recipes, scale 1 and no gear.
            this(id, tier, kind, where, ability, power, material, repeatDays,
                    id, null, 0, List.of(), List.of(), null, false, false, 1.0, List.of(), null);
        }

        public Identifier powerId() {
            return Identifier.fromNamespaceAndPath("ultimateskyblock", power);
        }

        /** The recipes this boss grants, as ids. */
        public List<Identifier> recipeIds() {
            // Identifier.parse throws on a malformed recipe id, so a bad entry fails the whole
            // parse of the file.
            return recipes.stream().map(Identifier::parse).toList();
        }
    }

    /**
     * Each map and set is replaced whole by parse, never changed in place, so readers on other
     * threads see either the old set of bosses or the new one.
     */
    private static volatile Map<String, Def> defs = Map.of();
    /** The boss objects exactly as the file writes them. */
    private static volatile Map<String, JsonObject> raw = Map.of();
    /** Every recipe a boss grants. */
    private static volatile Set<Identifier> knownOnly = Set.of();
    /** The powers of every boss whose gear is a charm. */
    private static volatile Set<String> charmIds = Set.of();
    /**
     * True only while the data pack copy is loaded; on stop it tells whether the built-in copy has
     * to be restored.
     */
    private static volatile boolean loadedFromServer;

    /** Told whenever a boss is slain. */
    @FunctionalInterface
    public interface SlainListener {
        void slain(ServerLevel level, Def def, Mob boss, List<ServerPlayer> contributors);
    }

    /**
     * Listeners are only added, never removed; slain iterates a copy.
     */
    private static final List<SlainListener> SLAIN = new ArrayList<>();

    static {
        // Loads the built-in copy at class load so bosses exist before any server starts; a
        // missing resource leaves the maps empty.
        load(Bosses.class.getResourceAsStream(PATH));
    }

    private Bosses() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(Bosses::reload);
        // Runs even when the reload failed; reload then keeps whatever it can still read.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, rm, ok) -> reload(server));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            if (loadedFromServer) {
                loadedFromServer = false;
                // Puts back the built-in copy so the next server in the same process does not
                // start with the last world's data pack bosses.
                load(Bosses.class.getResourceAsStream(PATH));
            }
        });
    }

    private static void reload(MinecraftServer server) {
        // A read or parse failure is caught here, so a bad data pack keeps the bosses already
        // loaded.
        server.getResourceManager().getResource(RESOURCE).ifPresentOrElse(resource -> {
            try (InputStream in = resource.open()) {
                // Set only after load returns, so a failed parse leaves the flag as it was.
                load(in);
                loadedFromServer = true;
            } catch (IOException | RuntimeException e) {
                // A broken datapack must not leave the mod no bosses: keep the last good ones.
                UltimateSkyblock.LOGGER.error("encounters.json could not be read; keeping the last good one", e);
            }
        }, () -> UltimateSkyblock.LOGGER.warn("no encounters.json in the data; keeping the built-in one"));
    }

    /**
     * A null stream, such as a missing built-in resource, leaves the current bosses as they are.
     */
    private static void load(@Nullable InputStream in) {
        if (in == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Throws on malformed JSON or a root that is not an object; at static init this fails
            // the class.
            parse(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("encounters.json", e);
        }
    }

    /**
     * Builds every result first and only then publishes it, so one bad boss throws before any
     * field changes and the old bosses stay.
     */
    public static void parse(JsonObject root) {
        Map<String, Def> out = new LinkedHashMap<>();
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        Set<Identifier> recipes = new LinkedHashSet<>();
        for (JsonElement element : root.getAsJsonArray("bosses")) {
            JsonObject b = element.getAsJsonObject();
            Def def = def(b);
            // A repeated id replaces the earlier boss but keeps its first place in the order.
            out.put(def.id(), def);
            rows.put(def.id(), b);
            recipes.addAll(def.recipeIds());
        }
        // Each field is written on its own, so a reader between these writes can see new defs with
        // the old recipes or charms.
        defs = Collections.unmodifiableMap(out);
        raw = Collections.unmodifiableMap(rows);
        knownOnly = Set.copyOf(recipes);
        Set<String> charms = new LinkedHashSet<>();
        out.values().forEach(d -> {
            // Only gear whose base is exactly "charm" counts, and the set holds power ids, not
            // boss ids.
            if (d.gear() != null && d.gear().base().equals("charm")) {
                charms.add(d.power());
            }
        });
        charmIds = Set.copyOf(charms);
    }

    private static Def def(JsonObject b) {
        JsonObject power = b.getAsJsonObject("power");
        JsonObject ability = b.getAsJsonObject("ability");
        // look is the only optional block; power, ability, affixes, escorts and material must all
        // be present or parsing throws.
        JsonObject look = b.has("look") ? b.getAsJsonObject("look") : new JsonObject();
        List<String> recipes = new ArrayList<>();
        ability.getAsJsonArray("recipes").forEach(recipe -> recipes.add(recipe.getAsString()));
        List<String> affixes = new ArrayList<>();
        // Affixes are lowercased with Locale.ROOT so the result does not depend on the server's
        // locale.
        b.getAsJsonArray("affixes").forEach(affix -> affixes.add(affix.getAsString().toLowerCase(Locale.ROOT)));
        List<Escort> escorts = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("escorts")) {
            escorts.add(new Escort(e.getAsJsonObject().get("mob").getAsString(),
                    e.getAsJsonObject().get("count").getAsInt()));
        }
        Gear gear = new Gear(power.get("base").getAsString(),
                power.get("damage").isJsonNull() ? 0 : power.get("damage").getAsDouble(),
                loadout(power.getAsJsonObject("plain")),
                loadout(power.getAsJsonObject("fine")),
                signature(power.getAsJsonObject("signature")));
        return new Def(
                b.get("id").getAsString(),
                b.get("tier").getAsInt(),
                Kind.valueOf(b.get("kind").getAsString()),
                b.get("where").getAsString(),
                ability.get("id").getAsString(),
                power.get("id").getAsString(),
                b.getAsJsonObject("material").get("item").getAsString(),
                b.get("repeatDays").getAsInt(),
                b.get("name").getAsString(),
                nullable(b, "mob"),
                b.get("health").isJsonNull() ? 0 : b.get("health").getAsInt(),
                List.copyOf(affixes),
                List.copyOf(escorts),
                nullable(b, "ownEvent"),
                b.has("leavesAtDawn") && b.get("leavesAtDawn").getAsBoolean(),
                b.get("live").getAsBoolean(),
                look.has("scale") ? look.get("scale").getAsDouble() : 1.0,
                List.copyOf(recipes),
                gear);
    }

    private static @Nullable String nullable(JsonObject o, String key) {
        // Treats a missing key and a JSON null alike.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Reads an {enchantments, riders} object. */
    private static Loadout loadout(JsonObject o) {
        Map<String, Integer> enchantments = new LinkedHashMap<>();
        o.getAsJsonObject("enchantments")
                .entrySet()
                .forEach(entry -> enchantments.put(entry.getKey(), entry.getValue().getAsInt()));
        List<Rider> riders = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("riders")) {
            JsonObject r = e.getAsJsonObject();
            Map<String, String> extra = new LinkedHashMap<>();
            r.entrySet().forEach(x -> {
                // id and level become fields of the rider; every other key is stored as a string
                // in extra.
                if (!x.getKey().equals("id") && !x.getKey().equals("level")) {
                    // getAsString also turns numbers and booleans into strings; a nested object or
                    // array throws.
                    extra.put(x.getKey(), x.getValue().getAsString());
                }
            });
            riders.add(new Rider(r.get("id").getAsString(), r.get("level").getAsInt(), Map.copyOf(extra)));
        }
        return new Loadout(Map.copyOf(enchantments), List.copyOf(riders));
    }

    /** Reads a signature's id and its plain, fine and fixed parameters. */
    private static Signature signature(JsonObject s) {
        return new Signature(
                s.get("id").getAsString(),
                numbers(s.getAsJsonObject("plain")),
                numbers(s.getAsJsonObject("fine")),
                numbers(s.getAsJsonObject("fixed")));
    }

    /** Numbers by key; booleans read as 1 or 0. */
    private static Map<String, Double> numbers(JsonObject o) {
        Map<String, Double> out = new LinkedHashMap<>();
        o.entrySet().forEach(e -> {
            JsonPrimitive v = e.getValue().getAsJsonPrimitive();
            // A boolean becomes 1.0 or 0.0, so a flag can be read through param like any number; a
            // non-primitive value throws.
            out.put(e.getKey(), v.isBoolean() ? (v.getAsBoolean() ? 1.0 : 0.0) : v.getAsDouble());
        });
        return Map.copyOf(out);
    }

    public static List<Def> all() {
        return List.copyOf(defs.values());
    }

    public static Optional<Def> def(String id) {
        return Optional.ofNullable(defs.get(id));
    }

    /** Which boss a power belongs to. */
    public static Optional<Def> ofPower(String powerId) {
        // The first boss in file order wins when two share a power.
        return defs.values().stream().filter(d -> d.power().equals(powerId)).findFirst();
    }

    /** The raw JSON object of a boss. */
    static @Nullable JsonObject json(String id) {
        return raw.get(id);
    }

    /** Which boss this entity is, if any. */
    public static Optional<String> of(@Nullable Entity entity) {
        // A null entity gives empty instead of reaching BossRise.
        return entity == null ? Optional.empty() : BossRise.idOf(entity);
    }

    public static Set<Identifier> knownOnly() {
        return knownOnly;
    }

    public static Set<String> charmIds() {
        return charmIds;
    }

    /** Whether a boss may roll now, by its tier, the open tier and its repeat days. */
    public static boolean rolls(MinecraftServer server, String id) {
        // An unknown id never rolls.
        return def(id).map(d -> BossRules.rolls(
                d.tier(),
                TeamState.get(server).openTier(),
                BossState.get(server).lastRoll(id),
                today(server),
                d.repeatDays())).orElse(false);
    }

    /**
     * When this boss can roll again, moved from the overworld day clock onto its game time. 0 and
     * Long.MAX_VALUE are passed through unchanged.
     */
    public static long rollsAgainAt(MinecraftServer server, String id) {
        // An unknown id reports Long.MAX_VALUE, as never.
        long clockAt = def(id).map(d -> BossRules.rollsAgainAt(
                d.tier(),
                TeamState.get(server).openTier(),
                BossState.get(server).lastRoll(id),
                today(server),
                d.repeatDays())).orElse(Long.MAX_VALUE);
        if (clockAt == 0 || clockAt == Long.MAX_VALUE) {
            return clockAt;
        }
        // Adds the gap between game time and clock time, so a clock time of 30000 with game time
        // 50000 becomes 50000.
        return clockAt + (server.overworld().getGameTime() - server.overworld().getOverworldClockTime());
    }

    /** Records today as this boss's last roll. */
    public static void rolled(MinecraftServer server, String id) {
        BossState.get(server).setRoll(id, today(server));
    }

    /** The day counter, read from the overworld's day clock. */
    static long today(MinecraftServer server) {
        // Uses the overworld clock, so every dimension shares one day count.
        return BossRules.day(server.overworld().getOverworldClockTime());
    }

    public static void listen(SlainListener listener) {
        SLAIN.add(listener);
    }

    /** Tells every listener that a boss was slain. */
    static void slain(ServerLevel level, Def def, Mob boss, List<ServerPlayer> contributors) {
        // Recorded before the listeners run, so a throwing listener still leaves the deed counted.
        OnboardingFacts.deed(level.getServer(), "boss_killed");
        // A snapshot, so a listener that changes the list does not break the loop.
        for (SlainListener listener : List.copyOf(SLAIN)) {
            listener.slain(level, def, boss, contributors);
        }
    }
}
