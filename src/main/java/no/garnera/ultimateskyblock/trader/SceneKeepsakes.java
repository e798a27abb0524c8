package no.garnera.ultimateskyblock.trader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import no.garnera.ultimateskyblock.UltimateSkyblock;

/** A scene's data, read from its packaged JSON file, and the keepsake it hands out. */
final class SceneKeepsakes {

	private SceneKeepsakes() {}

	/** A scene's whole data file, or null when it is missing or cannot be read. */
	static JsonObject read(Persona who, int part) {
		// Example: persona id "ness", part 2 reads /data/ultimateskyblock/scene/ness_2.json.
		String path = "/data/ultimateskyblock/scene/" + who.id() + "_" + part + ".json";
		try (InputStream in = SceneKeepsakes.class.getResourceAsStream(path)) {
			if (in == null) {
				UltimateSkyblock.LOGGER.error("Scene data {} is missing", path);
				return null;
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				// A file whose top level is not an object throws here and is logged as unreadable.
				return JsonParser.parseReader(reader).getAsJsonObject();
			}
		} catch (IOException | RuntimeException ex) {
			UltimateSkyblock.LOGGER.error("Scene data {} could not be read", path, ex);
			return null;
		}
	}

	/** The scene's keepsake for `who`, or an empty stack when there is none or it is malformed. */
	static ItemStack of(Persona who, int part) {
		var scene = read(who, part);
		if (scene == null) return ItemStack.EMPTY;
		try {
			var keep = scene.getAsJsonObject("keepsake");
			// A missing keepsake object or field, or a bad id, throws and ends up as an empty
			// stack.
			return new ItemStack(
					(ItemLike) BuiltInRegistries.ITEM.getValue(Identifier.parse(keep.get("id").getAsString())),
					keep.get("count").getAsInt());
		} catch (RuntimeException ex) {
			UltimateSkyblock.LOGGER.error("Scene {}_{} has a bad keepsake", who.id(), part, ex);
			return ItemStack.EMPTY;
		}
	}

}
