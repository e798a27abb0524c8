/*
 * Defines a payload that says what a notes request points at: a kind, a block position and an
 * entity id. All three are sent whatever the kind is. The codec writes the kind as its ordinal,
 * then the position, then the id as a var-int. Decoding rejects ordinals outside the enum.
 */
package no.garnera.ultimateskyblock.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NotesPayload(Kind kind, BlockPos pos, int entityId) implements CustomPacketPayload {
    public enum Kind {
        NONE, BLOCK, ENTITY;
        public static Kind byId(int id) {
            Kind[] all = values();
            // An id outside the enum, such as 3 or -1, throws, so a bad packet fails to decode
            // instead of indexing past the array.
            if (id < 0 || id >= all.length) throw new DecoderException("Unknown notes kind " + id);
            return all[id];
        }
    }

    public static final Type<NotesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "notes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NotesPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(Kind::byId, Enum::ordinal), NotesPayload::kind,
            BlockPos.STREAM_CODEC, NotesPayload::pos,
            ByteBufCodecs.VAR_INT, NotesPayload::entityId,
            NotesPayload::new);

    @Override
    public Type<NotesPayload> type() {
        return TYPE;
    }
}
