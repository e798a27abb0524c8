package no.garnera.ultimateskyblock.ui.page;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * One block of a page's reading column. A sealed set so the screen can match on type. {@link #CODEC}
 * serializes every block with a one-byte variant tag.
 */
public sealed interface PageBlock {

	/** Ordinary paragraph text. */
	record Text(Component contents, int width) implements PageBlock {
	}

	/** An item icon followed by text. */
	record Item(Identifier item, Component contents) implements PageBlock {
	}

	/** A larger opening sentence. */
	record Lede(Component contents) implements PageBlock {
	}

	/**
	 * A checkbox, ticked or not, that picks one of two strings for a {@code $(key)} slot in the
	 * page's command strings when a button is clicked.
	 */
	record Toggle(String key, Component label, boolean initial, String onTrue, String onFalse) implements PageBlock {
	}

	/** A message with a heading, a body and a signature. */
	record Letter(Component heading, Component body, Component signature) implements PageBlock {
	}

	/** A status line with a flag telling whether a requirement is met. */
	record Status(boolean ok, Component text) implements PageBlock {
	}

	/** A list row like {@link Item} with a count, a label and a detail line. */
	record Stack(Identifier item, int count, Component label, Component detail) implements PageBlock {
	}

	/** A heading that names what follows. */
	record Section(Component title) implements PageBlock {
	}

	/**
	 * A character speaking: a portrait, the speaker's name, and what they say.
	 *
	 * @param item the item shown as the portrait
	 */
	record Portrait(Identifier item, Component name, Component contents) implements PageBlock {
	}

	/** The byte codec for every concrete block variant. */
	StreamCodec<RegistryFriendlyByteBuf, PageBlock> CODEC = StreamCodec.of(
			PageBlock::write, PageBlock::read);

	/** Writes one block with its variant tag and fields. */
	private static void write(RegistryFriendlyByteBuf buf, PageBlock block) {
		// The tag bytes 0 to 8 are the wire format; read must use the same numbers and field
		// order, and reordering cases is fine but renumbering breaks older peers.
		switch (block) {
			case Text text -> {
				buf.writeByte(0);
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, text.contents());
				buf.writeVarInt(text.width());
			}
			case Item item -> {
				buf.writeByte(1);
				Identifier.STREAM_CODEC.encode(buf, item.item());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, item.contents());
			}
			case Lede lede -> {
				buf.writeByte(2);
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, lede.contents());
			}
			case Toggle toggle -> {
				buf.writeByte(3);
				ByteBufCodecs.STRING_UTF8.encode(buf, toggle.key());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, toggle.label());
				buf.writeBoolean(toggle.initial());
				ByteBufCodecs.STRING_UTF8.encode(buf, toggle.onTrue());
				ByteBufCodecs.STRING_UTF8.encode(buf, toggle.onFalse());
			}
			case Letter letter -> {
				buf.writeByte(4);
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, letter.heading());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, letter.body());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, letter.signature());
			}
			case Status status -> {
				buf.writeByte(5);
				buf.writeBoolean(status.ok());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, status.text());
			}
			case Stack stack -> {
				buf.writeByte(6);
				Identifier.STREAM_CODEC.encode(buf, stack.item());
				buf.writeVarInt(stack.count());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, stack.label());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, stack.detail());
			}
			case Section section -> {
				buf.writeByte(7);
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, section.title());
			}
			case Portrait portrait -> {
				buf.writeByte(8);
				Identifier.STREAM_CODEC.encode(buf, portrait.item());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, portrait.name());
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, portrait.contents());
			}
		}
	}

	/** Reads one block in {@link #write(RegistryFriendlyByteBuf, PageBlock) write}'s order. */
	private static PageBlock read(RegistryFriendlyByteBuf buf) {
		// Fields are read in constructor argument order, which Java evaluates left to right, so
		// that order must match write's.
		return switch (buf.readByte()) {
			case 0 -> new Text(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readVarInt());
			case 1 -> new Item(Identifier.STREAM_CODEC.decode(buf), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
			case 2 -> new Lede(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
			case 3 -> new Toggle(ByteBufCodecs.STRING_UTF8.decode(buf), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
					buf.readBoolean(), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf));
			case 4 -> new Letter(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
					ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
			case 5 -> new Status(buf.readBoolean(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
			case 6 -> new Stack(Identifier.STREAM_CODEC.decode(buf), buf.readVarInt(),
					ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
			case 7 -> new Section(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
			case 8 -> new Portrait(Identifier.STREAM_CODEC.decode(buf),
					ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
			// An unknown tag throws and fails decoding of the whole payload rather than skipping
			// the block.
			default -> throw new IllegalArgumentException("unknown page block");
		};
	}
}
