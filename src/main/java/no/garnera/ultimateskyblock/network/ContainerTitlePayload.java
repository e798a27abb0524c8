/*
 * Carries a container id and a text component so the screen with that id can show a new title. The
 * composite codec writes the id, then the component.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → client: a new title for the container screen with the given id. */
public record ContainerTitlePayload(int containerId, Component title)
        implements CustomPacketPayload {
    public static final Type<ContainerTitlePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "container_title"));

    /**
     * The id goes as VAR_INT, so ids up to 127 take one byte. The title goes through
     * ComponentSerialization.TRUSTED_STREAM_CODEC, which uses the registry-aware buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ContainerTitlePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, ContainerTitlePayload::containerId,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, ContainerTitlePayload::title,
                    ContainerTitlePayload::new);

    @Override
    public Type<ContainerTitlePayload> type() {
        return TYPE;
    }
}
