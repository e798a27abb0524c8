/*
 * Sends a page model to draw. The codec adds no bytes of its own: it reuses the model's codec,
 * unwraps the model on encode and wraps it in the record on decode. The wire format is therefore
 * exactly the page model's.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.ui.page.PageModel;

/** A page to draw, carried as a {@code PageModel}. */
public record PagePayload(PageModel model) implements CustomPacketPayload {

    public static final Type<PagePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("ultimateskyblock", "page"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PagePayload> CODEC =
            PageModel.CODEC.map(PagePayload::new, PagePayload::model);

    @Override
    public Type<PagePayload> type() {
        return TYPE;
    }
}
