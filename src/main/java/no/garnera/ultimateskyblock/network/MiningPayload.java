/*
 * Sends three integers of mining state to the client in one clientbound payload, registered under
 * the ultimateskyblock:mining id.
 */
package no.garnera.ultimateskyblock.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Mining state sent to the client: the Skyward range and the Overdrive
 * state.
 */
public record MiningPayload(int skywardRange, int overdriveLeft,
		int overdriveTicks) implements CustomPacketPayload {
	public static final Type<MiningPayload> TYPE = new Type<>(Identifier
			.fromNamespaceAndPath("ultimateskyblock",
					"mining"));
	/**
	 * Fields are written in record order as var-ints, and the decoder reads them back in that same
	 * order; a negative value costs five bytes on the wire.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf,
			MiningPayload> CODEC = StreamCodec.composite(
					ByteBufCodecs.VAR_INT, MiningPayload::skywardRange,
					ByteBufCodecs.VAR_INT, MiningPayload::overdriveLeft,
					ByteBufCodecs.VAR_INT, MiningPayload::overdriveTicks,
					MiningPayload::new);

	@Override
	public Type<MiningPayload> type() {
		return TYPE;
	}
}
