/*
 * Names a music moment for the client as one short string, written and read through the record's
 * own write and read pair.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A music moment named by the server, sent as a string of at most 64
 * characters.
 */
public record MusicMomentPayload(String moment)
		implements CustomPacketPayload {
	public static final Type<MusicMomentPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("ultimateskyblock",
					"music_moment"));
	public static final StreamCodec<RegistryFriendlyByteBuf,
			MusicMomentPayload> CODEC = CustomPacketPayload.codec(
					MusicMomentPayload::write, MusicMomentPayload::read);

	private static MusicMomentPayload read(RegistryFriendlyByteBuf buf) {
		// The same 64 limit is used on both sides, so a longer name fails to encode on the server
		// and a longer incoming string is rejected when read.
		return new MusicMomentPayload(buf.readUtf(64));
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeUtf(moment, 64);
	}

	@Override
	public Type<MusicMomentPayload> type() {
		return TYPE;
	}
}
