package no.garnera.ultimateskyblock.network;

import java.util.Locale;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A moment announced to a player, with its rarity. Clients without the
 * mod get the text as a plain chat line instead.
 */
public record MomentPayload(Rarity rarity, Component text)
		implements CustomPacketPayload {

	/** How rare a moment is; sent as a single boolean (RARE or not). */
	public enum Rarity {
		/**
		 * Only RARE survives the wire, as true. Any constant other than RARE decodes as COMMON.
		 */
		COMMON,
		RARE;

		/** Lowercase id of this rarity. */
		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Channel id ultimateskyblock:moment. Clients register the same id, and send() checks this
	 * type to see whether the client has the mod.
	 */
	public static final Type<MomentPayload> TYPE = new Type<>(Identifier
			.fromNamespaceAndPath("ultimateskyblock",
					"moment"));
	/**
	 * Hand-written codec, so write and read must stay in step: the boolean first, then the
	 * component.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf,
			MomentPayload> CODEC = CustomPacketPayload.codec(
					MomentPayload::write, MomentPayload::read);

	/** Sends a moment to everyone on the server. */
	public static void broadcast(MinecraftServer server, Rarity rarity,
			Component text) {
		// Each player is checked on its own, so modded and vanilla clients can be mixed in one
		// broadcast.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			send(player, rarity, text);
		}
	}

	/**
	 * Sends one moment to one player. Without the mod channel the text goes out as a system
	 * message, and the rarity is dropped.
	 */
	public static void send(ServerPlayer player, Rarity rarity,
			Component text) {
		if (ServerPlayNetworking.canSend(player, TYPE)) {
			ServerPlayNetworking.send(player,
					new MomentPayload(rarity, text));
		} else {
			player.sendSystemMessage(text);
		}
	}

	private static MomentPayload read(RegistryFriendlyByteBuf buf) {
		// true means RARE, as written by write().
		Rarity rarity = buf.readBoolean() ? Rarity.RARE : Rarity.COMMON;
		return new MomentPayload(rarity,
				ComponentSerialization.STREAM_CODEC.decode(buf));
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(rarity == Rarity.RARE);
		ComponentSerialization.STREAM_CODEC.encode(buf, text);
	}

	@Override
	public Type<MomentPayload> type() {
		return TYPE;
	}
}
