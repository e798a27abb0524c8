package no.garnera.ultimateskyblock.ui.page;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * One affordance on a page. It is runnable only when it is enabled and {@link #command} is present. A disabled
 * button still travels with its label and tooltip, so it stays visible rather than vanishing from the panel.
 */
public record PageButton(
		Component label,
		Optional<Component> tooltip,
		int width,
		Optional<String> command,
		PageButton.Look look,
		boolean enabled,
		PageButton.Dress dress) {

	/** How a button is laid out. */
	public enum Shape {
		/** A drawn button at the rect the page measured. */
		AUTO,
		/** A card-style button. */
		CARD
	}

	/**
	 * What a player pays for the work a button does.
	 *
	 * @param item the item to show
	 * @param amount required number
	 * @param have number the player already has
	 * @param unit extra text for the cost, or empty for none
	 */
	public record Cost(Identifier item, int amount, int have, Component unit) {
		/** Creates a cost with no unit text. */
		public Cost(Identifier item, int amount, int have) {
			this(item, amount, have, Component.empty());
		}

		/** Whether the player has at least the required amount. */
		public boolean payable() {
			// A zero amount is always payable.
			return have >= amount;
		}
	}

	/** Extra presentation for a button: shape, icon, count, texts, costs, confirmation and pick state. */
	public record Dress(Shape shape, Optional<Identifier> icon, int count, Component detail,
			Component note, List<Cost> costs, Optional<Component> confirm, Optional<Component> take, boolean picked) {
		/** The plain button: nothing to draw around the label. */
		public static final Dress NONE = new Dress(Shape.AUTO, Optional.empty(), 0,
				Component.empty(), Component.empty(), List.of(), Optional.empty(), Optional.empty(), false);

		/** Keeps an immutable copy of the costs. */
		public Dress {
			// Both the canonical constructor and withCosts pass through here, so every dress holds
			// an unmodifiable list.
			costs = List.copyOf(costs);
		}

		/** This dress with the given confirmation text, or none when {@code words} is null. */
		public Dress withConfirm(@Nullable Component words) {
			return new Dress(shape, icon, count, detail, note, costs, Optional.ofNullable(words), take, picked);
		}

		/** A card with an icon, count, detail, note and take text. */
		public static Dress card(Identifier icon, int count, Component detail, Component note,
				Component take, boolean picked) {
			return new Dress(Shape.CARD, Optional.of(icon), count, detail, note, List.of(),
					Optional.empty(), Optional.of(take), picked);
		}

		/** A plain row with an icon, count and detail line. */
		public static Dress row(Identifier icon, int count, Component detail) {
			return new Dress(Shape.AUTO, Optional.of(icon), count, detail, Component.empty(), List.of(),
					Optional.empty(), Optional.empty(), false);
		}

		/** This dress with other costs. */
		public Dress withCosts(List<Cost> next) {
			return new Dress(shape, icon, count, detail, note, next, confirm, take, picked);
		}

		/** The byte codec for one cost. */
		static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, PageButton.Cost> COST =
				net.minecraft.network.codec.StreamCodec.composite(
						Identifier.STREAM_CODEC, PageButton.Cost::item,
						net.minecraft.network.codec.ByteBufCodecs.VAR_INT, PageButton.Cost::amount,
						net.minecraft.network.codec.ByteBufCodecs.VAR_INT, PageButton.Cost::have,
						ComponentSerialization.TRUSTED_STREAM_CODEC, PageButton.Cost::unit,
						PageButton.Cost::new);

		/** The byte codec for one button's dress. */
		public static final StreamCodec<RegistryFriendlyByteBuf, PageButton.Dress> CODEC = StreamCodec.of(
				PageButton.Dress::write, PageButton.Dress::read);

		private static void write(RegistryFriendlyByteBuf buf, PageButton.Dress dress) {
			// The shape goes on the wire as its ordinal, so reordering Shape constants changes
			// what old bytes mean.
			buf.writeByte(dress.shape.ordinal());
			net.minecraft.network.codec.ByteBufCodecs.optional(Identifier.STREAM_CODEC)
					.encode(buf, dress.icon);
			buf.writeVarInt(dress.count);
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, dress.detail);
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, dress.note);
			// Lists longer than 8 costs fail to encode and decode; read uses the same limit.
			COST.apply(net.minecraft.network.codec.ByteBufCodecs.list(8)).encode(buf, dress.costs);
			net.minecraft.network.codec.ByteBufCodecs.optional(ComponentSerialization.TRUSTED_STREAM_CODEC)
					.encode(buf, dress.confirm);
			net.minecraft.network.codec.ByteBufCodecs.optional(ComponentSerialization.TRUSTED_STREAM_CODEC)
					.encode(buf, dress.take);
			buf.writeBoolean(dress.picked);
		}

		private static PageButton.Dress read(RegistryFriendlyByteBuf buf) {
			int shape = buf.readByte();
			// floorMod maps any byte to a valid shape instead of throwing; with two shapes, 3
			// becomes CARD and -1 becomes CARD.
			return new PageButton.Dress(PageButton.Shape.values()[Math.floorMod(shape, PageButton.Shape.values().length)],
					net.minecraft.network.codec.ByteBufCodecs.optional(Identifier.STREAM_CODEC).decode(buf),
					buf.readVarInt(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
					ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
					COST.apply(net.minecraft.network.codec.ByteBufCodecs.list(8)).decode(buf),
					net.minecraft.network.codec.ByteBufCodecs.optional(ComponentSerialization.TRUSTED_STREAM_CODEC).decode(buf),
					net.minecraft.network.codec.ByteBufCodecs.optional(ComponentSerialization.TRUSTED_STREAM_CODEC).decode(buf),
					buf.readBoolean());
		}
	}

	/** A button with the plain {@link Dress#NONE} dress. */
	public PageButton(Component label, Optional<Component> tooltip, int width, Optional<String> command,
			PageButton.Look look, boolean enabled) {
		this(label, tooltip, width, command, look, enabled, PageButton.Dress.NONE);
	}

	/** How a button draws. */
	public enum Look {
		/** The everyday button. */
		NORMAL,
		/** The main action on its page. */
		PRIMARY,
		/** A button for a dangerous action. */
		DANGER
	}

	/** Returns an enabled, normal-looking button; a null command leaves it without an action. */
	public static PageButton of(Component label, @Nullable Component tooltip, int width, @Nullable String command) {
		return new PageButton(label, Optional.ofNullable(tooltip), width, Optional.ofNullable(command), Look.NORMAL, true);
	}

	/**
	 * Returns a disabled button with no command behind it, explaining itself in its tooltip.
	 *
	 * @param label words the button shows
	 * @param reason why it is disabled, shown as the tooltip
	 * @param width the measured width of the button
	 */
	public static PageButton disabled(Component label, Component reason, int width) {
		// Its command is empty and it is disabled, so it always reaches the client as action -1.
		return new PageButton(label, Optional.of(reason), width, Optional.empty(), Look.NORMAL, false);
	}

	/** This button with another look. */
	public PageButton withLook(Look next) {
		return new PageButton(label, tooltip, width, command, next, enabled, dress);
	}

	/** This button with another dress. */
	public PageButton withDress(Dress next) {
		return new PageButton(label, tooltip, width, command, look, enabled, next);
	}
}
