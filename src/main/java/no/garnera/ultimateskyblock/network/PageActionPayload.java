/*
 * Carries a page action from the client: a page token, an action number and the page's tick
 * states. All three are written in record order, with the token and the action as var-ints.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** An action {@code action} taken on page {@code token}, with the page's tick states. */
public record PageActionPayload(int token, int action, List<Boolean> ticks) implements CustomPacketPayload {

    public static final Type<PageActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "page_action"));

    /**
     * The tick list is capped at 64 entries, and a longer list fails instead of being cut short.
     * Each entry takes one byte after a var-int count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PageActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PageActionPayload::token,
            ByteBufCodecs.VAR_INT, PageActionPayload::action,
            ByteBufCodecs.BOOL.apply(ByteBufCodecs.list(64)), PageActionPayload::ticks,
            PageActionPayload::new);

    @Override
    public Type<PageActionPayload> type() {
        return TYPE;
    }
}
