/*
 * Describes one quest-tracker state as a custom payload whose fields CODEC writes in record order.
 * The five-argument constructor fills goalStep with 0, and NONE is built through it, which gives
 * an empty advancement key, empty components and zero counts.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries the quest tracker to the client: the advancement, its title, the objective, how much
 * is in hand and how much is needed, and the goal step.
 */
public record TrackerPayload(String advancement, Component title, Component objective, long have, long need,
        int goalStep) implements CustomPacketPayload {

    /** the empty tracker */
    public static final TrackerPayload NONE = new TrackerPayload(
            "", Component.empty(), Component.empty(), 0L, 0L);

    /** A tracker with goal step 0. */
    public TrackerPayload(String advancement, Component title, Component objective, long have, long need) {
        // Goal step 0 is passed explicitly because record components have no default values.
        this(advancement, title, objective, have, need, 0);
    }

    public static final CustomPacketPayload.Type<TrackerPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "tracker"));

    /**
     * have and need go as VarLongs, so counts beyond the int range still fit. The two components
     * share one component codec, and goalStep comes last, so a peer must read exactly these six
     * entries in this order. The advancement string must not be null, since it is written as
     * length-prefixed UTF-8.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrackerPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, TrackerPayload::advancement,
            ComponentSerialization.TRUSTED_STREAM_CODEC, TrackerPayload::title,
            ComponentSerialization.TRUSTED_STREAM_CODEC, TrackerPayload::objective,
            ByteBufCodecs.VAR_LONG, TrackerPayload::have,
            ByteBufCodecs.VAR_LONG, TrackerPayload::need,
            ByteBufCodecs.VAR_INT, TrackerPayload::goalStep,
            TrackerPayload::new);

    @Override
    public CustomPacketPayload.Type<TrackerPayload> type() {
        return TYPE;
    }
}
