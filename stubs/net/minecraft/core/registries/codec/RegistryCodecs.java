// Stand-in for Minecraft's net.minecraft.core.registries.codec.RegistryCodecs: codecs of holder sets ("#tag", an id or a list
// of ids), resolved through the registries of a RegistryOps; a tag no data defines reads as an empty tag.
package net.minecraft.core.registries.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class RegistryCodecs {
    private RegistryCodecs() {}

    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> input) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) return DataResult.success(ops.createString("#" + tag.get().location()));
                List<T> ids = new ArrayList<>();
                for (Holder<E> h : input) {
                    Optional<ResourceKey<E>> k = h.unwrapKey();
                    if (k.isEmpty()) return DataResult.error(() -> "Unregistered holder in set: " + h);
                    ids.add(ops.createString(k.get().identifier().toString()));
                }
                return DataResult.success(ops.createList(ids.stream()));
            }

            @Override
            public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Not a registry ops: " + ops);
                Optional<HolderLookup.RegistryLookup<E>> lookup = registryOps.lookup(registry);
                if (lookup.isEmpty()) return DataResult.error(() -> "Unknown registry: " + registry);
                HolderLookup.RegistryLookup<E> getter = lookup.get();
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess()) {
                    String s = single.getOrThrow();
                    if (s.startsWith("#")) {
                        Identifier id = Identifier.tryParse(s.substring(1));
                        if (id == null) return DataResult.error(() -> "Bad tag id: " + s);
                        TagKey<E> tag = TagKey.create(registry, id);
                        // A tag no data defines is an empty one of the registry, as the game makes it.
                        if (getter.get(tag).isEmpty() && getter instanceof Registry<E> r) r.bindTag(tag, List.of());
                        return getter.get(tag).<DataResult<HolderSet<E>>>map(DataResult::success)
                                .orElseGet(() -> DataResult.error(() -> "Missing tag: " + s));
                    }
                    return one(getter, s).map(h -> HolderSet.direct(List.of(h)));
                }
                DataResult<java.util.stream.Stream<T>> list = ops.getStream(input);
                if (list.isError()) return DataResult.error(() -> "Not a holder set: " + input);
                List<Holder<E>> out = new ArrayList<>();
                for (T t : list.getOrThrow().toList()) {
                    DataResult<String> id = ops.getStringValue(t);
                    if (id.isError()) return DataResult.error(() -> "Not an id: " + t);
                    DataResult<Holder<E>> h = one(getter, id.getOrThrow());
                    if (h.isError()) return DataResult.error(() -> "Missing element: " + t);
                    out.add(h.getOrThrow());
                }
                return DataResult.success(HolderSet.direct(out));
            }

            private DataResult<Holder<E>> one(HolderLookup.RegistryLookup<E> getter, String s) {
                Identifier id = Identifier.tryParse(s);
                if (id == null) return DataResult.error(() -> "Bad id: " + s);
                return getter.get(ResourceKey.create(registry, id)).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Missing element: " + s));
            }
        };
    }
}
