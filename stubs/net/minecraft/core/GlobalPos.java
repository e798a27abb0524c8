// Stand-in for Minecraft's net.minecraft.core.GlobalPos: a block position in a named dimension.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::of));
    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION), GlobalPos::dimension,
            BlockPos.STREAM_CODEC, GlobalPos::pos,
            GlobalPos::of);

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    public boolean isCloseEnough(ResourceKey<Level> dim, BlockPos other, int dist) {
        return dimension.equals(dim) && pos.distManhattan(other) <= dist;
    }
}
