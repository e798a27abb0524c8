package no.garnera.ultimateskyblock.fishing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import no.garnera.ultimateskyblock.UltimateSkyblock;

import org.jspecify.annotations.Nullable;

/**
 * A void species: an item with a condition that must hold before it can bite at a
 * bobber. Parsed from the {@code void_species/*.json} resources.
 *
 * <p>{@code anywhere} ({@link Kind#ANYWHERE}) is a condition that always holds.
 */
public record Species(String id, Item item, int order, int weight, int minSize, int maxSize, Condition condition) {

    /** What has to be true. Discriminated by the JSON {@code type} field. */
    public enum Kind {
        ANYWHERE,
        BARE_ROD,
        TIME,
        WEATHER,
        DEPTH,
        SHADE,
        TWILIGHT,
        THUNDER,
        MOON,
        PATIENCE,
        BIOME,
        PLACE,
        DRAGON,
        /** The bobber is inside a surge. */
        SURGE,
        /** …and it is night, or a moon call or night squall covers the bobber. */
        SURGE_NIGHT,
        /** …and it is raining at the bobber. */
        SURGE_RAIN,
        /** The bobber is over a shoal. */
        SHOAL;

        private final String id = name().toLowerCase(Locale.ROOT);

        /** True for conditions about how the line is fished rather than where or when. */
        public boolean how() {
            return this == BARE_ROD || this == PATIENCE || this == DEPTH || this == SHADE || this == SHOAL;
        }

        /** True for the surge conditions. */
        public boolean surge() {
            return this == SURGE || this == SURGE_NIGHT || this == SURGE_RAIN;
        }

        static Kind byId(String id) {
            for (Kind kind : values()) {
                if (kind.id.equals(id)) return kind;
            }
            throw new IllegalArgumentException("unknown species condition " + id);
        }
    }

    /** {@code from}/{@code to} are vanilla time-of-day windows; {@code blocks} is the depth, shade height, patience or moon phase; {@code biomes} are biome ids or #tags. */
    public record Condition(Kind kind, int from, int to, int blocks, Optional<ResourceKey<Level>> dimension, List<String> biomes) {
    }

    /** Everything a single roll needs to read the world around one bobber. */
    public record Where(ServerLevel level, BlockPos bobber, double feetY, ItemStack rod, int hung, boolean shoal) {
        /** Nothing hung and not over a shoal — {@link Kind#SHOAL} never bites here. */
        public Where(ServerLevel level, BlockPos bobber, double feetY, ItemStack rod) {
            this(level, bobber, feetY, rod, 0, false);
        }

        /** Not over a shoal. */
        public Where(ServerLevel level, BlockPos bobber, double feetY, ItemStack rod, int hung) {
            this(level, bobber, feetY, rod, hung, false);
        }
    }

    /**
     * Replaced only by load; empty until then, so every lookup returns null or nothing bites.
     */
    private static volatile List<Species> all = List.of();

    /** Every loaded Void species, in {@code order} then id. */
    public static List<Species> all() {
        return all;
    }

    /** Fetches a loaded Void species by ID, or null */
    public static @Nullable Species byId(String id) {
        for (Species species : all) {
            if (species.id.equals(id)) return species;
        }
        return null;
    }

    /** Fetches the Species associated with this item, or null */
    public static @Nullable Species of(ItemStack stack) {
        for (Species species : all) {
            if (stack.is(species.item)) return species;
        }
        return null;
    }

    /** The first species in order, or null if none is loaded. */
    public static @Nullable Species first() {
        return all.isEmpty() ? null : all.getFirst();
    }

    /** Whether this species' condition is about how the line is fished. */
    public boolean how() {
        return condition.kind.how();
    }

    /** The item's own name for display. */
    public Component displayName() {
        return item.getName(new ItemStack(item));
    }

    /** Whether the time, weather and place conditions hold — ignoring the rod and bobber checks that only gate the bite itself. */
    public boolean when(Where where) {
        var c = condition;
        // The dimension check comes first, so no other condition can let a species bite in the
        // wrong dimension.
        if (c.dimension.isPresent() && !c.dimension.get().equals(where.level.dimension())) return false;
        var level = where.level;
        var bobber = where.bobber;
        // Time always comes from the overworld clock, even when the bobber is in another
        // dimension.
        int time = SpeciesRules.timeOfDay(level.getOverworldClockTime());
        return switch (c.kind) {
            // These kinds have no time or place test; their rod and bobber checks live in bites.
            case ANYWHERE, BARE_ROD, DEPTH, SHADE, PATIENCE, PLACE, SHOAL -> true;
            // A moon call, or a night squall under a night-only window, stands in for the real
            // time.
            case TIME -> SpeciesRules.inWindow(time, c.from, c.to) || MoonCalls.inside(level, bobber)
                    || (AnglingRules.nightWindow(c.from, c.to) && Squalls.night(level, bobber));
            case WEATHER -> raining(level, bobber);
            case TWILIGHT -> SpeciesRules.twilight(time) || MoonCalls.inside(level, bobber);
            // Real thunder counts only in the overworld; a squall counts anywhere.
            case THUNDER -> level.isThundering() && level.dimension() == Level.OVERWORLD
                    || Squalls.inside(level, bobber);
            case MOON -> MoonCalls.inside(level, bobber) || ((SpeciesRules.night(time) || Squalls.night(level, bobber)) && SpeciesRules.moon(moonPhase(level.getServer()), c.blocks));
            case BIOME -> inBiome(level, bobber, c.biomes);
            case DRAGON -> level.getDragonFight() != null && level.getDragonFight().hasPreviouslyKilledDragon();
            case SURGE -> Surge.inside(level, bobber);
            case SURGE_NIGHT -> Surge.inside(level, bobber) && (SpeciesRules.night(time) || MoonCalls.inside(level, bobber) || Squalls.night(level, bobber));
            case SURGE_RAIN -> Surge.inside(level, bobber) && raining(level, bobber);
        };
    }

    private static boolean raining(ServerLevel level, BlockPos bobber) {
        // A squall counts as rain even where the biome has no precipitation.
        return level.precipitationAt(bobber) != Biome.Precipitation.NONE || Squalls.inside(level, bobber);
    }

    /** Fetches the current moon phase */
    public static int moonPhase(MinecraftServer server) {
        // The moon phase is always read from the overworld, whatever dimension is fishing.
        return server.overworld().environmentAttributes().getDimensionValue(EnvironmentAttributes.MOON_PHASE).index();
    }

    private static boolean inBiome(ServerLevel level, BlockPos bobber, List<String> biomes) {
        var biome = level.getBiome(bobber);
        for (String wanted : biomes) {
            // A leading "#" names a biome tag; anything else is a single biome id.
            if (wanted.startsWith("#") ? biome.is(TagKey.create(Registries.BIOME, Identifier.parse(wanted.substring(1)))) : biome.is(ResourceKey.create(Registries.BIOME, Identifier.parse(wanted)))) return true;
        }
        return false;
    }

    /** Whether it bites on this rod at this bobber, in these skies, in this place. */
    public boolean bites(Where where) {
        // Every bite test starts with the when checks, so how-kinds still honour dimension.
        if (!when(where)) return false;
        var c = condition;
        return switch (c.kind) {
            case BARE_ROD -> !where.rod.isEnchanted();
            // Depth is the drop from the player's feet to the bobber, so feetY 70.0 over a bobber
            // at y 64 gives 6 blocks.
            case DEPTH -> where.feetY - where.bobber.getY() >= c.blocks;
            case SHADE -> shaded(where.level, where.bobber, c.blocks);
            case PATIENCE -> where.hung >= c.blocks;
            case SHOAL -> where.shoal;
            default -> true;
        };
    }

    private static boolean shaded(ServerLevel level, BlockPos bobber, int blocks) {
        var pos = bobber.mutable();
        for (int i = 0; i < blocks; i++) {
            // The first step moves to the block above the bobber, so the bobber's own block never
            // counts; blocks of 0 or less is never shaded.
            if (!level.getBlockState(pos.move(0, 1, 0)).getCollisionShape(level, pos).isEmpty()) return true;
        }
        return false;
    }

    /** Every species that could bite at this bobber. */
    public static List<Species> biting(Where where) {
        List<Species> out = new ArrayList<>();
        for (Species species : all) {
            if (species.bites(where)) out.add(species);
        }
        return out;
    }

    /**
     * Throws a die over the candidates by weight.
     */
    public static @Nullable Species pick(Where where, RandomSource random) {
        return pick(where, random, species -> species.weight);
    }

    /** {@link #pick} with a weight override; negative weights count as zero. */
    public static @Nullable Species pick(Where where, RandomSource random, ToIntFunction<Species> weights) {
        var biting = biting(where);
        int total = 0;
        // A negative weight is clamped here and again below, so both passes see the same number; a
        // species at zero can never be drawn.
        for (var species : biting) total += Math.max(0, weights.applyAsInt(species));
        if (total <= 0) return null;
        // Example: weights 3, 0 and 5 give total 8; a roll of 0 to 2 picks the first, 3 to 7 the
        // third, and the zero-weight one is skipped.
        int roll = random.nextInt(total);
        for (var species : biting) {
            int weight = Math.max(0, weights.applyAsInt(species));
            if (roll < weight) return species;
            roll -= weight;
        }
        // Only reached if the weight function returns different values across the two passes.
        return biting.getLast();
    }

    private static List<String> biomes(JsonObject condition) {
        List<String> out = new ArrayList<>();
        if (condition.has("biomes")) condition.getAsJsonArray("biomes").forEach(e -> out.add(e.getAsString()));
        return List.copyOf(out);
    }

    static void load(MinecraftServer server) {
        List<Species> loaded = new ArrayList<>();
        server.getResourceManager().listResources("void_species", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            // The species id is the file name under void_species/, without the namespace.
            String name = id.getPath().substring("void_species/".length(), id.getPath().length() - ".json".length());
            try (var reader = resource.openAsReader()) {
                var json = JsonParser.parseReader(reader).getAsJsonObject();
                var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(json.get("item").getAsString()));
                var c = json.getAsJsonObject("condition");
                var dimension = c.has("dimension")
                        ? Optional.of(ResourceKey.create(Registries.DIMENSION, Identifier.parse(c.get("dimension").getAsString()))) : Optional.<ResourceKey<Level>>empty();
                // Missing from and to give the window 0 to 24000, which covers the whole day; a
                // missing blocks gives 0.
                var condition = new Condition(Kind.byId(c.get("type").getAsString()), c.has("from") ? c.get("from").getAsInt() : 0, c.has("to") ? c.get("to").getAsInt() : 24000, c.has("blocks") ? c.get("blocks").getAsInt() : 0, dimension, biomes(c));
                var size = json.getAsJsonArray("size");
                loaded.add(new Species(name, item, json.get("order").getAsInt(), json.get("weight").getAsInt(), size.get(0).getAsInt(), size.get(1).getAsInt(), condition));
            } catch (IOException | RuntimeException e) {
                // A broken file skips only that species; the rest still load.
                UltimateSkyblock.LOGGER.error("Could not load void species {}", id, e);
            }
        });
        // Sorting by order, then id, makes the list and pick order stable across loads.
        loaded.sort(Comparator.comparingInt(Species::order).thenComparing(Species::id));
        // The list is swapped in whole, so readers of the volatile field never see a part-loaded
        // list.
        all = List.copyOf(loaded);
        UltimateSkyblock.LOGGER.info("Loaded {} void species", loaded.size());
    }
}
