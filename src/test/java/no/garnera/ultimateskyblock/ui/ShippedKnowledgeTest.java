package no.garnera.ultimateskyblock.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.hall.CodexRules;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped hint table and knowledge lists: the welcome answers a first join, the ladder credits, the tabs have entries. */
class ShippedKnowledgeTest {

    @TempDir
    Path world;

    @Test
    void aFirstJoinIsWelcomedAndTheOnboardingLadderCreditsWhatTheCrewPassed() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // Without a placed island the server is not taken as a skyblock world.
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);

        // The first player of a fresh world is owed "joined_first".
        assertTrue(Hints.onOwed(ann, "joined_first"));
        // A crew that already mined cobblestone owes a late joiner every earlier rung but the welcome.
        assertEquals(Set.of("first_log", "first_light", "stone_spot"), OnboardingTriggers.creditFor(Set.of("deed:cobble_mined")));
    }

    @Test
    void theKnowledgeTabsListTheShippedEntries() {
        // These values follow the shipped lists, so editing those lists means editing these.
        assertEquals(CodexRules.CATEGORIES, SourcesIndex.shared().categories());
        assertEquals(List.of("minecraft:iron_sword", "minecraft:totem_of_undying"), SourcesIndex.shared().itemsIn("combat"));
        assertEquals(List.of("log_sea"), LoreIndex.shared().knownIds(Set.of("letter:log_sea")));
        // A fresh crew is shown both systems, the one behind tier 2 last.
        assertEquals(List.of(new NotTried.Row("fishing", true), new NotTried.Row("festival", false)),
                NotTried.rows(Set.of(), id -> NotTried.lockOpen(NotTried.def(id).orElseThrow().lock(), 1, name -> true),
                        NotTried.MAX_ROWS));
        // The first link out of the zombie's bestiary page goes to the iron sword's codex entry.
        assertEquals("codex/minecraft:iron_sword", KnowledgeLinks.shared().of("bestiary/zombie").getFirst().to());
    }
}
