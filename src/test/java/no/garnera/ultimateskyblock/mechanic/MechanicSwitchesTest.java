/*
 * Changes fields of the config object returned by SkyblockConfig.get() inside one test and
 * restores them afterwards. A wind-charge hit on an anvil is tried with alchemy off and then on,
 * with the heavy core chance raised to 100. The cages note is then opened with cages on and off,
 * and the counts Notes.open returns are compared.
 */
package no.garnera.ultimateskyblock.mechanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ui.Notes;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the mechanics' own switches: alchemy off makes nothing, cages off shows no contract page. */
class MechanicSwitchesTest {

    @TempDir
    Path world;

    /**
     * Values set through SkyblockConfig.get() outlive this test, so both switches go back to true
     * and the chance is copied from a freshly built default config.
     */
    @AfterEach
    void restore() {
        SkyblockConfig.get().alchemyEnabled = true;
        SkyblockConfig.get().cagesEnabled = true;
        SkyblockConfig.get().heavyCoreChance = new SkyblockConfig().heavyCoreChance;
    }

    @Test
    void alchemyAndCagesStopWhenSwitchedOff() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // A chance of 100, so the hit with alchemy on is expected to turn the anvil without
        // depending on a roll.
        SkyblockConfig.get().heavyCoreChance = 100.0;
        BlockPos anvil = new BlockPos(0, 100, 0);

        SkyblockConfig.get().alchemyEnabled = false;
        level.setBlockAndUpdate(anvil, Blocks.ANVIL.defaultBlockState());
        // Alchemy is off, so the anvil must still be an anvil after the hit.
        VoidAlchemy.windChargeHit(level, anvil);
        assertTrue(level.getBlockState(anvil).is(Blocks.ANVIL));
        SkyblockConfig.get().alchemyEnabled = true;
        VoidAlchemy.windChargeHit(level, anvil);
        assertTrue(level.getBlockState(anvil).is(Blocks.HEAVY_CORE));

        // CageContracts is registered first. Opening "cages" returns 1 while cages are on and 0
        // once they are switched off.
        CageContracts.register();
        assertEquals(1, Notes.open(ann, "cages", ""));
        SkyblockConfig.get().cagesEnabled = false;
        assertEquals(0, Notes.open(ann, "cages", ""));
    }
}
