/*
 * Keeps onboarding progress as one immutable Data value inside a saved-data object, which is
 * fetched for a server through lazyOverworld. Readers take the current Data through get. Each
 * mutator returns early when its fact is already recorded; otherwise it swaps in a copy built by a
 * with* method and calls setDirty so the change is saved. The codec writes sets as sorted string
 * lists and reads them back into immutable sets, so saved output does not depend on hash order.
 */
package no.garnera.ultimateskyblock.ui;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedDataType;

import no.garnera.ultimateskyblock.core.LazyData;

/** Server-wide onboarding facts: which systems were tried, which deeds ever happened, which objects were first placed, and whether the upgrade happened. */
public final class OnboardingFacts extends LazyData {
    /** Every field is optional in the codec, so older files still load. */
    public record Data(int schema, Set<String> tried, Set<String> deeds, Map<String, String> objects,
            boolean upgraded) {
        public static final int SCHEMA = 1;
        public static final Data EMPTY = new Data(SCHEMA, Set.of(), Set.of(), Map.of(), false);

        /**
         * Encoding writes max(SCHEMA, schema), so a value read with schema 0 is saved as 1. Sets
         * are written sorted, so {"b", "a"} becomes ["a", "b"]. Decoding copies everything into
         * immutable collections, and duplicate entries in a saved list collapse into one.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("schema", SCHEMA).forGetter(d -> Math.max(SCHEMA, d.schema)),
                Codec.STRING.listOf().optionalFieldOf("tried", List.of()).forGetter(d -> d.tried.stream().sorted().toList()),
                Codec.STRING.listOf().optionalFieldOf("deeds", List.of()).forGetter(d -> d.deeds.stream().sorted().toList()),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("objects", Map.of()).forGetter(Data::objects),
                Codec.BOOL.optionalFieldOf("upgraded", false).forGetter(Data::upgraded)
        ).apply(i, (schema, tried, deeds, objects, upgraded) -> new Data(schema, Set.copyOf(tried),
                Set.copyOf(deeds), Map.copyOf(objects), upgraded)));

        /**
         * Data's sets are immutable, so this copies, adds and freezes a new set; adding a system
         * that is already present gives an equal set.
         */
        public Data withTried(String system) {
            Set<String> next = new HashSet<>(tried);
            next.add(system);
            return new Data(schema, Set.copyOf(next), deeds, objects, upgraded);
        }

        public Data withDeed(String deed) {
            Set<String> next = new HashSet<>(deeds);
            next.add(deed);
            return new Data(schema, tried, Set.copyOf(next), objects, upgraded);
        }

        /** First write wins: "first placed X" must keep meaning the FIRST. */
        public Data withObject(String object, String where) {
            // Returning this unchanged lets a caller compare by identity to see that nothing was
            // written.
            if (objects.containsKey(object)) return this;
            Map<String, String> next = new HashMap<>(objects);
            next.put(object, where);
            return new Data(schema, tried, deeds, Map.copyOf(next), upgraded);
        }

        public Data withUpgraded() {
            return new Data(schema, tried, deeds, objects, true);
        }
    }

    /**
     * Decoding wraps the Data through the private constructor, and encoding reads the data field
     * straight back out.
     */
    public static final Codec<OnboardingFacts> CODEC = Data.CODEC.xmap(OnboardingFacts::new, f -> f.data);

    /**
     * The no-arg constructor is the factory, so a world with nothing stored starts from
     * Data.EMPTY.
     */
    public static final SavedDataType<OnboardingFacts> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "onboarding"), OnboardingFacts::new, CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * This field is only ever replaced with a new Data, never changed in place, so a Data returned
     * by get stays a fixed snapshot.
     */
    private Data data;

    public OnboardingFacts() { this(Data.EMPTY); }
    private OnboardingFacts(Data data) { this.data = data; }

    private static OnboardingFacts held(MinecraftServer server) { return lazyOverworld(server, TYPE); }

    public static Data get(MinecraftServer server) { return held(server).data; }

    public static boolean tried(MinecraftServer server, String system) { return get(server).tried().contains(system); }

    /**
     * The early return keeps an unchanged value from being marked dirty and saved again.
     */
    public static void markTried(MinecraftServer server, String system) {
        OnboardingFacts facts = held(server);
        if (facts.data.tried().contains(system)) return;
        facts.data = facts.data.withTried(system);
        facts.setDirty();
    }

    public static void deed(MinecraftServer server, String deed) {
        OnboardingFacts facts = held(server);
        if (facts.data.deeds().contains(deed)) return;
        facts.data = facts.data.withDeed(deed);
        facts.setDirty();
    }

    public static boolean upgraded(MinecraftServer server) { return get(server).upgraded(); }

    public static void markUpgraded(MinecraftServer server) {
        OnboardingFacts facts = held(server);
        if (facts.data.upgraded()) return;
        facts.data = facts.data.withUpgraded();
        facts.setDirty();
    }

    public static boolean placed(MinecraftServer server, String object) {
        return get(server).objects().containsKey(object);
    }

    /**
     * This repeats withObject's first-write check so that a second place call for the same object
     * neither replaces the first location nor marks the data dirty.
     */
    public static void place(MinecraftServer server, String object, String where) {
        OnboardingFacts facts = held(server);
        if (facts.data.objects().containsKey(object)) return;
        facts.data = facts.data.withObject(object, where);
        facts.setDirty();
    }
}
