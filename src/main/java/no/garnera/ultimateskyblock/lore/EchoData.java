/*
 * Loads echo metadata from the ultimateskyblock echoes.json resource when the server starts and
 * after each data pack reload, and serves lookups by echo id. Each load fills a fresh map and then
 * swaps it in whole. register must be called first; until the first load, lookups find nothing.
 */
package no.garnera.ultimateskyblock.lore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.UltimateSkyblock;

import org.jspecify.annotations.Nullable;

/**
 * Echo metadata read from echoes.json: speaker, processing group, sound event, subtitle and
 * length in seconds.
 */
public final class EchoData {
	public record Echo(String id, String speaker, String processing, String event, String subtitle,
			double seconds) {
	}

	/**
	 * Replaced as a whole and never mutated; volatile lets other threads see each new map without
	 * locking.
	 */
	private static volatile Map<String, Echo> entries = Map.of();

	private EchoData() {
	}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(EchoData::load);
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> load(server));
	}

	private static void load(MinecraftServer server) {
		Map<String, Echo> out = new LinkedHashMap<>();
		// When the resource is absent the map stays empty, so a reload clears all echoes.
		server.getResourceManager()
				.getResource(Identifier.fromNamespaceAndPath("ultimateskyblock", "echoes.json"))
				.ifPresent(resource -> {
					try (Reader reader = resource.openAsReader()) {
						JsonObject echoes = JsonParser.parseReader(reader).getAsJsonObject()
								.getAsJsonObject("echoes");
						for (Map.Entry<String, JsonElement> e : echoes.entrySet()) {
							JsonObject o = e.getValue().getAsJsonObject();
							out.put(e.getKey(), new Echo(e.getKey(), o.get("speaker").getAsString(),
									o.get("processing").getAsString(), o.get("event").getAsString(),
									o.get("subtitle").getAsString(), o.get("seconds").getAsDouble()));
						}
					} catch (IOException | RuntimeException e) {
						// A malformed echoes.json must not take the server down — this runs at
						// server start and on every data reload.
						UltimateSkyblock.LOGGER.error("Could not read echoes.json", e);
					}
				});
		// Entries parsed before any failure are still published, as an immutable copy.
		entries = Map.copyOf(out);
	}

	public static Map<String, Echo> all() {
		return entries;
	}

	/**
	 * Null for an unknown id or before the first load.
	 */
	public static @Nullable Echo get(String id) {
		return entries.get(id);
	}
}
