package no.garnera.ultimateskyblock.progress;

import net.minecraft.network.chat.Component;

/** Names the server writes, read from the mod's translation keys. */
public final class ServerNames {

	private ServerNames() {
	}

	/** Server-authored keeper name, from the mod's own .name key. */
	public static String keeper(String id) {
		// Only the key is sent through FieldText.text; the server-side text depends on what that
		// method resolves.
		return FieldText.text(Component.translatable("keeper.ultimateskyblock." + id + ".name"));
	}

	/** The parcel keeper's name. */
	public static String keeperParcel() {
		return FieldText.text(Component.translatable("keeper.ultimateskyblock.parcel"));
	}

	public static String rider() {
		return FieldText.text(Component.translatable("elite.ultimateskyblock.rider"));
	}

	public static String herald() {
		return FieldText.text(Component.translatable("elite.ultimateskyblock.herald"));
	}

	/** A culprit's server-authored name, given the mod key that names them. */
	public static String culprit(String key) {
		return FieldText.text(Component.translatable(key));
	}

	/** The Hall's waymark name. */
	public static String hallMark() {
		return FieldText.text(Component.translatable("home.ultimateskyblock.waymark.hall"));
	}

	/** A persona's home waymark name. */
	public static String homeMark(String persona) {
		// The persona name is nested as an argument of the home waymark key.
		return FieldText.text(Component.translatable("home.ultimateskyblock.waymark.home",
				Component.translatable("persona.ultimateskyblock." + persona)));
	}

	/** The waymark home line. */
	public static String waymarkHome() {
		return FieldText.text(Component.translatable("message.ultimateskyblock.waymark_home"));
	}

	/** A biome's name from the game's own biome key. */
	public static String biome(String namespace, String path) {
		return FieldText.text(Component.translatable("biome." + namespace + "." + path));
	}
}
