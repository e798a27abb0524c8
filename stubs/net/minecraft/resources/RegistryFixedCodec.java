// Stand-in for Minecraft's net.minecraft.resources.RegistryFixedCodec: a registry entry written as its id and read
// through the registries of a RegistryOps.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class RegistryFixedCodec {
    private RegistryFixedCodec() {}

    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> input) {
                // Encodes with any ops and needs only the holder's key, where the game requires
                // RegistryOps whose registry owns the holder.
                return input.unwrapKey().<DataResult<T>>map(k -> DataResult.success(ops.createString(k.identifier().toString())))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered holder: " + input));
            }

            @Override
            public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Not a registry ops: " + ops);
                return Identifier.CODEC.parse(ops, input).flatMap(id -> registryOps.<E>lookup(registry)
                        .flatMap(lookup -> lookup.get(ResourceKey.create(registry, id)))
                        .<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Missing element " + id + " of " + registry.identifier())));
            }
        };
    }
}
