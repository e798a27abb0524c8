// Stand-in for Minecraft's net.minecraft.server.network.Filterable: a raw value with an optional chat-filtered version.
package net.minecraft.server.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    /** A plain value, or {"raw": value, "filtered": value}; written as the latter. */
    public static <T> Codec<Filterable<T>> codec(Codec<T> codec) {
        Codec<Filterable<T>> both = RecordCodecBuilder.create(i -> i.group(
                codec.fieldOf("raw").forGetter(Filterable::raw),
                codec.optionalFieldOf("filtered").forGetter(Filterable::filtered)).apply(i, Filterable::new));
        return new Codec<>() {
            @Override public <O> DataResult<O> encodeStart(DynamicOps<O> ops, Filterable<T> input) {
                return both.encodeStart(ops, input);
            }

            @Override public <O> DataResult<Filterable<T>> parse(DynamicOps<O> ops, O input) {
                DataResult<Filterable<T>> full = both.parse(ops, input);
                return full.isSuccess() ? full : codec.parse(ops, input).map(Filterable::passThrough);
            }
        };
    }

    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    public T get(boolean filterEnabled) {
        return filterEnabled ? filtered.orElse(raw) : raw;
    }
}
