/*
 * Carries a ghost state snapshot: a float unrest value, two integer lists and two strings.
 * StreamCodec.composite writes and reads them in component order.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Ghost state: unrest, per-option costs and cooldowns, the host and what is blocked. */
public record GhostPayload(float unrest, List<Integer> costs, List<Integer> cooldowns,
                           String host, String blocked) implements CustomPacketPayload {

    public static final Type<GhostPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "ghost"));

    /**
     * costs and cooldowns are capped at 8 elements each, and their lengths are not tied together,
     * so pairing them by index cannot assume equal sizes. host and blocked use the default string
     * limit of 32767 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GhostPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, GhostPayload::unrest,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), GhostPayload::costs,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)), GhostPayload::cooldowns,
            ByteBufCodecs.STRING_UTF8, GhostPayload::host,
            ByteBufCodecs.STRING_UTF8, GhostPayload::blocked,
            GhostPayload::new);

    @Override
    public Type<GhostPayload> type() {
        return TYPE;
    }
}
