/*
 * Boots a server over the mod's shipped data and checks it through the entry points the game uses:
 * advancement files decoded by the criterion codec, tier sizes, the tracker's current challenge,
 * and command output read back as chat lines. It also checks that feats and works orders complete
 * their advancements. Each test calls start(), which registers commands before startup and marks
 * an island placed after it. Services a test needs, such as RewardService, SkyTriggers, Routes or
 * Works, are registered before start() so the data load sees them.
 */
package no.garnera.ultimateskyblock.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockCommands;
import no.garnera.ultimateskyblock.tally.TallyWindow;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped challenge book and routes, read by the mod's own loaders: the goals have a first challenge, how answers, feats and works complete. */
class ShippedBookTest {

    @TempDir
    Path world;

    /**
     * Full id of the first tier-1 challenge; both the tracker and the crew pin report it in this
     * form.
     */
    private static final String ROCK_BOTTOM = "ultimateskyblock:challenges/t1/rock_bottom";

    @Test
    void goalsOfferTheFirstTierChallengeAndEveryTierHoldsOne() throws Exception {
        RewardService.register();
        SkyTriggers.init();                                          // as mod init does, before the data loads
        MinecraftServer server = start();
        // Every criterion on the mod's own triggers decodes through its trigger's codec.
        for (Map.Entry<Identifier, Resource> file : server.getResourceManager()
                .listResources("advancement", id -> id.getPath().endsWith(".json")).entrySet()) {
            // Each advancement file is parsed as raw JSON so its criteria can be walked one by
            // one.
            for (Map.Entry<String, JsonElement> c : read(file.getValue()).getAsJsonObject()
                    .getAsJsonObject("criteria").entrySet()) {
                // Only criteria on the mod's own triggers are decoded here, so vanilla triggers
                // are skipped.
                if (c.getValue().getAsJsonObject().get("trigger").getAsString().startsWith("ultimateskyblock:")) {
                    // getOrThrow turns any decode error into a test failure that names the bad
                    // criterion.
                    Criterion.CODEC.parse(JsonOps.INSTANCE, c.getValue()).getOrThrow();
                }
            }
        }

        // Tiers run from 1 to TIERS inclusive, and each must hold at least one challenge.
        for (int tier = 1; tier <= Progress.TIERS; tier++) {
            assertTrue(Progress.tierSize(tier) > 0, "tier " + tier);
        }
        // With nothing done yet, the tracker's current challenge is rock_bottom.
        assertEquals(ROCK_BOTTOM, Tracker.current(server).advancement());
        ServerPlayer ann = join(server);
        // The crew pin is set by the full advancement id, and the same string comes back from
        // Goals.pinned.
        run(server, ann, "/skyblock goals crew " + ROCK_BOTTOM);
        assertEquals(ROCK_BOTTOM, Goals.pinned(ann, true));
    }

    @Test
    void howCobblestoneGivesItsRouteAndWhatItNeeds() {
        Routes.register();
        MinecraftServer server = start();
        Items.COBBLESTONE.getClass();                                // vanilla items are registered, as in the game
        ServerPlayer ann = join(server);
        // Messages from joining are drained first, so only the command's output is checked.
        ann.drainMessages();
        run(server, ann, "/skyblock how minecraft:cobblestone full");
        List<String> lines = ann.drainMessages();
        // Each captured line carries a "[chat]" prefix, and the failure message dumps all lines.
        assertTrue(lines.contains("[chat]   - Lava flowing into water from melted ice"), lines.toString());
        // Both needs have routes of their own, followed one step deeper.
        assertEquals(2, lines.stream().filter(l -> l.contains("<- ") && l.endsWith("In the starter chest")).count(),
                lines.toString());
    }

    @Test
    void aFeatAndTheWorksOrderCompleteTheirShippedAdvancements() {
        SkyTriggers.init();                                          // as mod init does, before the data loads
        Works.register();
        MinecraftServer server = start();
        ServerPlayer ann = join(server);
        Feats.redMoonSurvivors(server);
        assertTrue(done(server, ann, "feats/red_moon_survivors"));
        // Ten attended minutes at the tally with the glass order's rate (600 an hour) met.
        TallyWindow window = new TallyWindow();
        // 100 glass entries in ten attended minutes make 100 × 6 = 600 an hour, the order's rate.
        for (int i = 0; i < 100; i++) window.add("minecraft:glass", true);
        // The window is advanced one bucket at a time, BUCKETS steps of BUCKET_TICKS each.
        for (int i = 0; i < TallyWindow.BUCKETS; i++) window.advance(TallyWindow.BUCKET_TICKS);
        // The order is evaluated at Ann's position in the overworld.
        Works.evaluate(server.overworld(), ann.blockPosition(), window);
        assertTrue(done(server, ann, "works/glass"));
    }

    private static boolean done(MinecraftServer server, ServerPlayer player, String path) {
        return player.getAdvancements().getOrStartProgress(server.getAdvancements()
                .get(Identifier.fromNamespaceAndPath("ultimateskyblock", path))).isDone();
    }

    /**
     * Commands are hooked onto the dispatcher before startServer, and the island is marked placed
     * only after it, on the running server's state.
     */
    private MinecraftServer start() {
        MinecraftServer server = new MinecraftServer(world);
        SkyblockCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        return server;
    }

    private static JsonElement read(Resource resource) throws Exception {
        // Try-with-resources closes the reader even when parsing throws.
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader);
        }
    }

    private static void run(MinecraftServer server, ServerPlayer player, String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    private static ServerPlayer join(MinecraftServer server) {
        // Every player this helper creates is named Ann, with a fresh random UUID.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
