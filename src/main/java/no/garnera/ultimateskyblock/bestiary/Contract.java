/*
 * An immutable hunt contract with a type, target kind, needed count and per-player shares keyed by
 * UUID string; progress is the sum of those shares. add and pass return new contracts and leave
 * the receiver unchanged. shares, passed and trick are optional in saved data and default to
 * empty, false and "". describe picks a translation key by type.
 */
package no.garnera.ultimateskyblock.bestiary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.StringRepresentable;

import no.garnera.ultimateskyblock.SkyblockConfig;

/** A hunt contract; progress is kept as per-player shares. */
public record Contract(Type type, String kind, int need, Map<String, Integer> shares,
                       boolean passed, String trick) {
    public enum Type implements StringRepresentable {
        CULL, CLEAN, EDGE, ELITE, RED_MOON, AVENGE;

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

        private final String id = name().toLowerCase(Locale.ROOT);

        public String id() {
            return id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * Looked up by ordinal in the huntMarks config, with 1 for any type past its end. For
         * example, with three entries configured, ELITE at ordinal 3 yields 1, so reordering the
         * constants shifts which entry applies.
         */
        public int marks() {
            int[] marks = SkyblockConfig.get().huntMarks;
            return ordinal() < marks.length ? marks[ordinal()] : 1;
        }
    }

    public static final Codec<Contract> CODEC = RecordCodecBuilder.create(i -> i.group(
            Type.CODEC.fieldOf("type").forGetter(Contract::type),
            Codec.STRING.fieldOf("kind").forGetter(Contract::kind),
            Codec.INT.fieldOf("need").forGetter(Contract::need),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("shares", Map.of()).forGetter(Contract::shares),
            Codec.BOOL.optionalFieldOf("passed", false).forGetter(Contract::passed),
            // Only clean contracts show the trick.
            Codec.STRING.optionalFieldOf("trick", "").forGetter(Contract::trick)
    ).apply(i, Contract::new));

    public Contract {
        // Every construction, including decoding, stores an unmodifiable copy, which is why add
        // builds a fresh HashMap.
        shares = Map.copyOf(shares);
    }

    public static Contract of(Type type, String kind, int need, String trick) {
        // need is raised to at least 1, so a new contract, which has no shares, is never complete
        // at the start.
        return new Contract(type, kind, Math.max(1, need), Map.of(), false, trick);
    }

    public int done() {
        // Sums every player's share: {a: 3, b: 4} gives 7.
        int done = 0;
        for (int share : shares.values()) done += share;
        return done;
    }

    public boolean complete() {
        // With need 10 and shares totaling 7, this is false; 10 or more makes it true.
        return done() >= need;
    }

    public Contract add(UUID player, int amount) {
        Map<String, Integer> shares = new HashMap<>(this.shares);
        // Adds to any existing share for the player rather than replacing it.
        shares.merge(player.toString(), amount, Integer::sum);
        return new Contract(type, kind, need, shares, passed, trick);
    }

    public Contract pass() {
        return new Contract(type, kind, need, shares, true, trick);
    }

    public Component describe() {
        Component kind = BestiaryData.name(this.kind);
        MutableComponent component = switch (type) {
            // Only CLEAN uses trick, as a key suffix; RED_MOON takes no arguments; the other types
            // use their id with kind and need.
            case CLEAN -> Component.translatable("hunt.ultimateskyblock.contract.clean", kind, need,
                    Component.translatable("bestiary.ultimateskyblock.page.trick." + trick));
            case RED_MOON -> Component.translatable("hunt.ultimateskyblock.contract.red_moon");
            default -> Component.translatable("hunt.ultimateskyblock.contract." + type.id(), kind, need);
        };
        return component;
    }
}
