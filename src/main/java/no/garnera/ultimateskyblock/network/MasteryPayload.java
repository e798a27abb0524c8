/*
 * Carries a player's Mastery progress to the client as three lists read index by index, so entry i
 * of ranks, into and costs belongs to the same track; neither the record nor the codec checks that
 * the three lengths match.
 */
package no.garnera.ultimateskyblock.network;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player's Mastery state as parallel lists: ranks, XP into the
 * current rank, and the cost of the next rank.
 */
public record MasteryPayload(List<Integer> ranks, List<Long> into,
		List<Integer> costs)
		implements CustomPacketPayload {
	public static final Type<MasteryPayload> TYPE = new Type<>(Identifier
			.fromNamespaceAndPath("ultimateskyblock",
					"mastery"));
	/**
	 * Each list is capped at 8 entries by ByteBufCodecs.list(8), and all values are var-length, so
	 * small ranks and costs take one byte apiece on the wire.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, MasteryPayload>
			CODEC = StreamCodec.composite(
					ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)),
					MasteryPayload::ranks,
					ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(8)),
					MasteryPayload::into,
					ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8)),
					MasteryPayload::costs,
					MasteryPayload::new);

	@Override
	public Type<MasteryPayload> type() {
		return TYPE;
	}
}
