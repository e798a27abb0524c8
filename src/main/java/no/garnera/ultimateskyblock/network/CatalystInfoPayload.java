/*
 * Record sent from server to client with a catalyst face position, vein kind, remaining count, cap
 * and resting flag. TYPE names the channel the client receiver listens on, and CODEC writes and
 * reads the fields in declaration order.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Vein state of a catalyst face, for the catalyst readout. {@link #NONE} when there is nothing to show.
 */
public record CatalystInfoPayload(BlockPos face, String kind, int left, int cap, boolean resting) implements CustomPacketPayload {

    /**
     * NONE has no kind, which the readout treats as nothing to show.
     */
    public static final CatalystInfoPayload NONE = new CatalystInfoPayload(BlockPos.ZERO, "", 0, 0, false);

    public static final Type<CatalystInfoPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "catalyst_info"));

    /**
     * Field order here is the wire order; both sides must use the same list. Var ints also carry
     * the negative cap and left values the readout uses as markers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CatalystInfoPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CatalystInfoPayload::face,
            ByteBufCodecs.STRING_UTF8, CatalystInfoPayload::kind,
            ByteBufCodecs.VAR_INT, CatalystInfoPayload::left,
            ByteBufCodecs.VAR_INT, CatalystInfoPayload::cap,
            ByteBufCodecs.BOOL, CatalystInfoPayload::resting,
            CatalystInfoPayload::new
    );

    @Override
    public Type<CatalystInfoPayload> type() {
        return TYPE;
    }
}
