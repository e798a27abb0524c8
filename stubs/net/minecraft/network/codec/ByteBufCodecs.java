// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: the basic stream codecs on a Netty ByteBuf.
package net.minecraft.network.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((b, v) -> b.writeBoolean(v), ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of((b, v) -> b.writeInt(v), ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of((b, v) -> b.writeLong(v), ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of((b, v) -> b.writeFloat(v), ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of((b, v) -> b.writeDouble(v), ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = byteArray(Integer.MAX_VALUE);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (b, tag) -> {
                try {
                    NbtIo.write(tag, new java.io.DataOutputStream(new ByteBufOutputStream(b)));
                } catch (IOException e) {
                    throw new io.netty.handler.codec.EncoderException(e);
                }
            },
            b -> {
                try {
                    // Decoding sets no NBT size quota in this stub, whereas Minecraft's
                    // compound-tag codec reads under a byte limit.
                    return NbtIo.read(new java.io.DataInputStream(new ByteBufInputStream(b)));
                } catch (IOException e) {
                    throw new io.netty.handler.codec.DecoderException(e);
                }
            });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, maxLength), b -> FriendlyByteBuf.readUtf(b, maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((b, data) -> {
            if (data.length > maxSize) throw new io.netty.handler.codec.EncoderException("Byte array too long: " + data.length + " > " + maxSize);
            FriendlyByteBuf.writeByteArray(b, data);
        }, b -> FriendlyByteBuf.readByteArray(b, maxSize));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((b, opt) -> {
            b.writeBoolean(opt.isPresent());
            opt.ifPresent(v -> codec.encode(b, v));
        }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((b, values) -> {
            if (values.size() > maxSize) throw new io.netty.handler.codec.EncoderException("List too long: " + values.size() + " > " + maxSize);
            FriendlyByteBuf.writeVarInt(b, values.size());
            for (V v : values) codec.encode(b, v);
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n < 0 || n > maxSize) throw new io.netty.handler.codec.DecoderException("List too long: " + n + " > " + maxSize);
            List<V> out = new ArrayList<>(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) out.add(codec.decode(b));
            return out;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return map(factory, keys, values, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int maxSize) {
        return StreamCodec.of((b, m) -> {
            if (m.size() > maxSize) throw new io.netty.handler.codec.EncoderException("Map too big: " + m.size() + " > " + maxSize);
            FriendlyByteBuf.writeVarInt(b, m.size());
            m.forEach((k, v) -> {
                keys.encode(b, k);
                values.encode(b, v);
            });
        }, b -> {
            int n = FriendlyByteBuf.readVarInt(b);
            if (n < 0 || n > maxSize) throw new io.netty.handler.codec.DecoderException("Map too big: " + n + " > " + maxSize);
            M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) {
                K k = keys.decode(b);
                m.put(k, values.decode(b));
            }
            return m;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeVarInt(b, toId.applyAsInt(v)), b -> byId.apply(FriendlyByteBuf.readVarInt(b)));
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(net.minecraft.core.IdMap<T> map) {
        return idMapper(map::byId, map::getId);
    }

    /** Values go as JSON text (the game uses NBT; the round trip is the same). */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of(
                (b, v) -> FriendlyByteBuf.writeUtf(b, codec.encodeStart(JsonOps.INSTANCE, v).getOrThrow().toString(), Integer.MAX_VALUE / 4),
                b -> {
                    JsonElement json = JsonParser.parseString(FriendlyByteBuf.readUtf(b, Integer.MAX_VALUE / 4));
                    return codec.parse(JsonOps.INSTANCE, json).getOrThrow();
                });
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        // Values go as their identifier strings in this stub, whereas Minecraft's registry codec
        // writes each value's numeric registry id as a VarInt.
        return StreamCodec.of(
                (b, v) -> FriendlyByteBuf.writeUtf(b, b.registryAccess().<T>lookupOrThrow(key).getKey(v).toString(), 32767),
                b -> b.registryAccess().<T>lookupOrThrow(key).getValue(Identifier.parse(FriendlyByteBuf.readUtf(b, 32767))));
    }
}
