/*
 * Carries one Eater cue over a custom payload channel. StreamCodec.composite writes kind,
 * position, ticks and arg in that order and reads them back in the same order into the canonical
 * constructor, so the component order and the codec order must stay matched.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A single Eater effect cue: a kind (one of KINDS), a position, a duration in ticks and an
 * extra argument.
 */
public record EaterCuePayload(String kind, BlockPos at, int ticks, int arg) implements CustomPacketPayload {

    /**
     * The codec does not check that kind is one of these names. It only caps kind at 16
     * characters, and every entry here fits: the longest, "shadow", has 6.
     */
    public static final List<String> KINDS = List.of("hush", "call", "shake", "shadow", "eye", "fog", "light", "end");

    public static final Type<EaterCuePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "eater_cue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EaterCuePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(16), EaterCuePayload::kind,
            BlockPos.STREAM_CODEC, EaterCuePayload::at,
            ByteBufCodecs.VAR_INT, EaterCuePayload::ticks,
            ByteBufCodecs.VAR_INT, EaterCuePayload::arg,
            EaterCuePayload::new);

    @Override
    public Type<EaterCuePayload> type() {
        return TYPE;
    }
}
