/*
 * Loads the bundled English language JSON once into a static object and renders chat components
 * against it, so the text comes out in English whatever the client locale. text looks up a
 * translatable component's key, renders any component arguments and siblings the same way, and
 * passes the arguments to fill for substitution. Keys missing from the file fall back to the
 * component's own string.
 */
package no.garnera.ultimateskyblock.progress;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;

/**
 * English strings read straight from the bundled en_us language file, independent of the locale.
 */
public final class FieldText {
	private static final JsonObject TEXT = load();

	private FieldText() {
	}

	private static JsonObject load() {
		try (InputStream stream = FieldText.class.getResourceAsStream("/assets/ultimateskyblock/lang/en_us.json")) {
			if (stream != null) return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Cannot load field text", e);
		}
		// A missing resource yields an empty object, so has is false for every key and text always
		// falls back to getString.
		return new JsonObject();
	}

	public static boolean has(String key) {
		return TEXT.has(key);
	}

	public static String tr(String key, Object... args) {
		return text(Component.translatable(key, args));
	}

	/// Resolves known translatable keys from the English text, arguments and siblings included;
	/// anything else falls back to getString().
	public static String text(net.minecraft.network.chat.Component c) {
		if (c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t && TEXT.has(t.getKey())) {
			Object[] args = java.util.Arrays.stream(t.getArgs()).map(a -> a instanceof net.minecraft.network.chat.Component part ? text(part) : a).toArray();
			String value = TEXT.get(t.getKey()).getAsString();
			value = fill(value, args);
			for (net.minecraft.network.chat.Component sibling : c.getSiblings()) {
				value += text(sibling);
			}
			return value;
		}
		return c.getString();
	}

	// Matches %s, %n$s and %%; a slot without a matching argument stays as written.
	private static final java.util.regex.Pattern ARGUMENT = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([s%])");

	static String fill(String value, Object[] args) {
		StringBuilder out = new StringBuilder();
		java.util.regex.Matcher m = ARGUMENT.matcher(value);
		int next = 0;
		while (m.find()) {
			String with;
			if (m.group(2).equals("%")) {
				with = "%";
			} else {
				// An explicit %n$s is 1-based and does not advance next: "%2$s and %s" with args
				// [a, b] gives "b and a". %0$s maps to -1 and stays as written.
				int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
				with = (index >= 0 && index < args.length) ? String.valueOf(args[index]) : m.group();
			}
			// Quoting keeps any $ or \ in an argument literal.
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(with));
		}
		return m.appendTail(out).toString();
	}
}
