/*
 * Covers three parts of the credit package. LedgerRules.push keeps a list within a cap: it drops
 * entries the predicate rejects first, then the oldest of the rest. Hits records attackers with a
 * time and damage, and answers who struck last and who struck within a window. The ledger command
 * is registered on a real dispatcher, and its chat replies to a joined player are checked with and
 * without permission.
 */
package no.garnera.ultimateskyblock.credit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards kill credit and the void ledger: who struck last and within the window, what the cap lets go first, and the ledger view. */
class LedgerRulesTest {

    @TempDir
    Path world;

    @Test
    void worthlessEntriesGoFirstThenTheOldestAndANegativeCapDropsAll() {
        List<String> entries = new ArrayList<>(List.of("GEM1", "dirt1", "GEM2"));
        // The list is already at the cap of 3, and "dirt1" is the only entry the predicate
        // rejects. It is removed, and the new entry goes at the end.
        LedgerRules.push(entries, "dirt2", 3, s -> s.startsWith("GEM"));
        assertEquals(List.of("GEM1", "GEM2", "dirt2"), entries);
        LedgerRules.push(entries, "GEM3", 3, s -> s.startsWith("GEM"));
        assertEquals(List.of("GEM1", "GEM2", "GEM3"), entries);
        // Every entry now passes the predicate, so the oldest one, GEM1, is dropped.
        LedgerRules.push(entries, "GEM4", 3, s -> s.startsWith("GEM"));
        assertEquals(List.of("GEM2", "GEM3", "GEM4"), entries);
        // A negative cap leaves room for nothing, not even the entry being pushed.
        LedgerRules.push(entries, "GEM5", -1, s -> true);
        assertEquals(List.of(), entries);
    }

    @Test
    void aReturningAttackerBecomesLastAndTheWindowIsInclusive() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        Hits hits = new Hits();
        assertNull(hits.last());
        hits.add(a, 899, 5f);
        hits.add(b, 950, 3f);
        hits.add(a, 899, -10f);                      // refreshes a, never lowers the total
        assertEquals(a, hits.last());
        // Re-adding a moves it after b in all(), and within() below returns the same order.
        assertEquals(5f, hits.all().getLast().damage());
        // 999 - 899 is exactly 100 and still counts, so the window is inclusive. At 1000 the gap
        // is 101, so a drops out and only b is left.
        assertEquals(List.of(b, a), hits.within(999, 100));
        assertEquals(List.of(b), hits.within(1000, 100));
    }

    @Test
    void theLedgerViewIsForGamemastersAndSaysWhenEmpty() {
        MinecraftServer server = new MinecraftServer(world);
        // Registering only adds a listener. Firing the callback by hand is what puts the command
        // into this server's dispatcher.
        LedgerCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(player);
        // Join messages are cleared so the checks see only the command's replies.
        player.drainMessages();

        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/skyblock ledger");
        // Without permission nothing mentioning the ledger may appear. Unrelated chat lines are
        // filtered out first.
        assertEquals(List.of(), player.drainMessages().stream().filter(m -> m.contains("ledger")).toList());
        // Level 2 is the gamemaster level. With an empty ledger, the only reply is the
        // empty-ledger key.
        player.setPermissionLevel(2);
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/skyblock ledger");
        assertEquals(List.of("[chat] message.ultimateskyblock.ledger_empty"), player.drainMessages());
    }
}
