/*
 * Carries the looked-at block position and the lines to show for it. The position is encoded
 * first, then the line list through LookLine.CODEC.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.ui.LookLine;

/** The looked-at position and up to MAX_LINES lines to show for it; NONE is the empty form. */
public record LookAtPayload(BlockPos pos, List<LookLine> lines) implements CustomPacketPayload {

    /**
     * Caps the line list on encode and decode, so a fifth line makes the codec throw.
     */
    public static final int MAX_LINES = 4;
    /**
     * Records compare by component values, so any payload holding BlockPos.ZERO and an empty list
     * equals NONE, including a real look at the origin with no lines.
     */
    public static final LookAtPayload NONE = new LookAtPayload(BlockPos.ZERO, List.of());

    public static final Type<LookAtPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "look_at"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LookAtPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LookAtPayload::pos,
            LookLine.CODEC.apply(ByteBufCodecs.list(MAX_LINES)), LookAtPayload::lines,
            LookAtPayload::new);

    @Override
    public Type<LookAtPayload> type() {
        return TYPE;
    }
}
