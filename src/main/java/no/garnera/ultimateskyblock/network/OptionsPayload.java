/*
 * Carries an option action with an optional short text argument. Encoding always writes both the
 * action and the argument. Decoding reads the argument only if bytes remain, so a packet that
 * holds just the action decodes with an empty argument.
 */
package no.garnera.ultimateskyblock.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OptionsPayload(Action action, String arg) implements CustomPacketPayload {

    public static final Type<OptionsPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "options"));

    private static final StreamCodec<ByteBuf, Action> ACTION =
            ByteBufCodecs.idMapper(i -> Action.values()[Math.floorMod(i, Action.values().length)], Enum::ordinal);
    /**
     * This codec caps the argument at 32 characters on both encode and decode.
     */
    private static final StreamCodec<ByteBuf, String> ARG = ByteBufCodecs.stringUtf8(32);

    public static final StreamCodec<RegistryFriendlyByteBuf, OptionsPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                ACTION.encode(buf, payload.action);
                ARG.encode(buf, payload.arg);
            },
            buf -> {
                Action action = ACTION.decode(buf);
                // The action is read first, so isReadable here checks only for bytes left after
                // it.
                return new OptionsPayload(action, buf.isReadable() ? ARG.decode(buf) : "");
            });

    public OptionsPayload(Action action) {
        this(action, "");
    }

    public enum Action {
        RESET_HINTS,
        HAUNTS_ON,
        HAUNTS_OFF,
        KNOWLEDGE_OPENED,
        GUIDE_READ,
        EATER_PAGE_READ,
        NOT_TRIED_OPENED,
        BOSS_ENTRY_OPENED
    }

    @Override
    public Type<OptionsPayload> type() {
        return TYPE;
    }
}
