package no.garnera.ultimateskyblock.hardcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.team.TeamState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the hardcore costs: lost hearts applied and given back, and the wake price climbing past the start. */
class HeartsTest {

    @TempDir
    Path world;

    @Test
    void lostHeartsLowerTheMaximumAndComeBackOnRestore() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // Health points, not whole hearts: 12 lost from the default 20 leaves 8.
        TeamState.get(server).setHeartsLost(ann.getUUID(), Hearts.lostAfterWake(10));   // capped at 12
        Hearts.apply(ann);
        Hearts.apply(ann);                                          // reapplying does not stack
        assertEquals(8f, ann.getMaxHealth());
        // The player joined at full health, 20, and is clamped down to 8.
        assertEquals(8f, ann.getHealth());                          // clamped to the new maximum

        // The restore gives back 4 points: 12 lost becomes 8, so the maximum is 20 − 8 = 12.
        assertTrue(Hearts.restore(server, ann.getUUID(), Hearts.RESTORE));
        assertEquals(8, TeamState.get(server).heartsLost(ann.getUUID()));
        assertEquals(12f, ann.getMaxHealth());
        UUID away = UUID.randomUUID();
        assertFalse(Hearts.restore(server, away, Hearts.RESTORE)); // nothing lost, nothing to give
    }

    @Test
    void theWakePriceClimbsOnlyPastTheStartAndStaysBetweenBaseAndCap() {
        // Base 10, start 3, step 5, cap 30: each count past the start adds 5 to the base, and the
        // factor is the result over the base.
        assertEquals(1.0, Escalation.levelsFactor(10, 3, 3, 5, 30));  // at the start: no climb
        assertEquals(1.5, Escalation.levelsFactor(10, 4, 3, 5, 30));  // one past: 15 of 10
        // Six past the start would be 10 + 30 = 40, held at the cap 30, so 3.0.
        assertEquals(3.0, Escalation.levelsFactor(10, 9, 3, 5, 30));  // capped at 30
        assertEquals(10, Escalation.levels(10, 2, -5, 30));           // a negative step holds the base
        assertEquals(200, Escalation.vigil(200, 3, 40, 100));         // a cap below the base holds it too
    }
}
