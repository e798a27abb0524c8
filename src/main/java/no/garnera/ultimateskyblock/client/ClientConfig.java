/*
 * Client preferences live in one static instance that `load` replaces and `save` writes out.
 * `load` reads the JSON file if it exists and passes the object through `ClientConfigMigration`.
 * It logs each fix and each unknown key, then deserializes the result with Gson. Keys absent from
 * the JSON keep the field defaults, because Gson builds the object through the no-argument
 * constructor. When everything was readable, the result is saved back, so the file then holds
 * migrated values and every current field. A missing file starts from an empty object, so the
 * first run writes a full default file.
 */
package no.garnera.ultimateskyblock.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import no.garnera.ultimateskyblock.UltimateSkyblock;
import no.garnera.ultimateskyblock.ui.ClientConfigMigration;

/**
 * Client-only preferences, stored as pretty-printed JSON in the config directory.
 */
public final class ClientConfig {
    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts out as defaults, so `get` works before `load`. `load` swaps it only when
     * deserialization yields an object.
     */
    private static ClientConfig instance = new ClientConfig();

    /** Schema version the config migration works against. */
    public int clientVersion = 2;

    /** Shows the info HUD. */
    public boolean infoHud = true;

    /** "auto" (right when MiniHUD is loaded), or forced "top_left"/"top_right". */
    public String hudCorner = "auto";

    /** Shows the pinned-challenge tracker. */
    public boolean challengeTracker = true;

    public boolean durabilityPing = true;

    public boolean skillXpBar = true;

    public boolean skillToasts = true;

    public boolean catalystReadout = true;

    public boolean crosshairRead = true;

    /** Which chat callouts show: "all" | "rare" | "off". */
    public String chatMoments = "all";

    /** HUD density: "compact" | "full" | "off". */
    public String hudMode = "compact";

    public boolean showCoordinates = false;

    public String trackerMode = "auto";

    public int trackerCollapseSeconds = 20;

    public boolean lookAtReadout = true;

    public boolean jadeBridge = true;

    public boolean sourceLines = true;

    public boolean hints = true;

    public String perkHold = "hold";

    public int perkHoldMs = 600;

    /** HUD text scale in percent. */
    public int hudTextScale = 100;

    public boolean reduceMotion = false;

    public boolean cameraShake = true;

    /** Reduced flashes; sent to the server along with {@link #timingAssist}. */
    public boolean reduceFlashes = false;

    /** Timing assist multiplier, sent to the server; 1 = standard. */
    public double timingAssist = 1.0;

    public boolean autoPlayLetterVoices = true;

    public boolean echoBedEnabled = true;

    public double echoBedDuckDb = 5.0;

    public boolean ambience = true;

    public boolean music = true;

    /**
     * `load` replaces the object, so a reference kept from before `load` still holds the old
     * values.
     */
    public static ClientConfig get() {
        return instance;
    }

    /** Whether a callout of {@code rarity} (an {@code Rarity#id}) should show. */
    public boolean showsMoment(String rarity) {
        // With `chatMoments` set to "rare", a callout of rarity "common" is hidden. Any value
        // other than "off" or "rare" shows every callout.
        return switch (chatMoments) {
            case "off" -> false;
            case "rare" -> "rare".equals(rarity);
            default -> true;
        };
    }

    public boolean hudOff() {
        return "off".equals(hudMode);
    }

    public boolean hudFull() {
        return "full".equals(hudMode);
    }

    public boolean rightCorner() {
        // "auto" and any unrecognised value place the HUD on the right only when MiniHUD is
        // loaded.
        return switch (hudCorner) {
            case "top_left" -> false;
            case "top_right" -> true;
            default -> FabricLoader.getInstance().isModLoaded("minihud");
        };
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("ultimateskyblock-client.json");
    }

    public static void load() {
        Path path = path();
        // Whether the file existed goes to the migration, so a fresh install can be told apart
        // from an old file.
        boolean existed = Files.exists(path);
        JsonObject json = new JsonObject();
        boolean unreadable = false;
        if (existed) {
            try (Reader reader = Files.newBufferedReader(path)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // An empty file parses to a JSON null, and a top-level array or plain value is not
                // an object. Both count as unreadable, and the empty object is used instead.
                if (parsed == null || !parsed.isJsonObject()) {
                    unreadable = true;
                } else {
                    json = parsed.getAsJsonObject();
                }
            } catch (IOException | RuntimeException e) {
                unreadable = true;
                UltimateSkyblock.LOGGER.warn("Could not read {}, using defaults", path, e);
            }
        }
        // The migration runs even for a missing or unreadable file, working on the empty object.
        var result = ClientConfigMigration.migrate(json, existed);
        for (String fix : result.fixes()) UltimateSkyblock.LOGGER.warn("Client config {}: {}", path.getFileName(), fix);
        // Gson ignores such keys when reading, and the save below writes only this class's fields,
        // so they leave the file.
        for (String key : ClientConfigMigration.unknownKeys(result.json(), ClientConfig.class)) {
            UltimateSkyblock.LOGGER.warn("Client config {}: unknown or removed key \"{}\" dropped", path.getFileName(), key);
        }
        try {
            ClientConfig loaded = GSON.fromJson(result.json(), ClientConfig.class);
            // `fromJson` gives null for a null tree. In that case the current instance, defaults
            // on first load, stays in use.
            if (loaded != null) instance = loaded;
        } catch (RuntimeException e) {
            unreadable = true;
            UltimateSkyblock.LOGGER.warn("Could not read {}, using defaults", path, e);
        }
        if (!unreadable) save(); // skipped when the file could not be read, so it is not overwritten
    }

    /**
     * Overwrites the whole file with the current instance. A write failure is only logged and
     * leaves the settings in memory unchanged.
     */
    public static void save() {
        Path path = path();
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(instance, writer);
        } catch (IOException e) {
            UltimateSkyblock.LOGGER.warn("Could not write {}", path, e);
        }
    }
}
