/*
 * Sends the not-tried rows to the client by splitting each row into an id list and a readiness
 * list, then rebuilds the rows from those lists on receipt; of() fills both lists from the same
 * rows, so they start out the same length.
 */
package no.garnera.ultimateskyblock.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.ui.NotTried;

/**
 * The not-tried rows as parallel lists of ids and readiness; rows() pairs
 * them back up, treating a missing readiness entry as not ready.
 */
public record NotTriedPayload(List<String> ids, List<Boolean> ready)
		implements CustomPacketPayload {
	public static final Type<NotTriedPayload> TYPE = new Type<>(Identifier
			.fromNamespaceAndPath("ultimateskyblock", "not_tried"));
	/**
	 * Both lists are capped at 12 entries, so at most 12 rows fit in one payload.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf,
			NotTriedPayload> CODEC = StreamCodec.composite(
					ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(12)),
					NotTriedPayload::ids,
					ByteBufCodecs.BOOL.apply(ByteBufCodecs.list(12)),
					NotTriedPayload::ready,
					NotTriedPayload::new);

	public static NotTriedPayload of(List<NotTried.Row> rows) {
		return new NotTriedPayload(
				rows.stream().map(NotTried.Row::id).toList(),
				rows.stream().map(NotTried.Row::ready).toList());
	}

	public List<NotTried.Row> rows() {
		ArrayList<NotTried.Row> out = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			// The bounds check pairs each id with whatever readiness exists: ids a, b, c with
			// ready [true] give a as ready and b and c as not ready, and any extra readiness
			// entries are ignored.
			out.add(new NotTried.Row(ids.get(i),
					i < ready.size() && ready.get(i)));
		}
		return out;
	}

	@Override
	public Type<NotTriedPayload> type() {
		return TYPE;
	}
}
