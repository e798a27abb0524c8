/*
 * Checks KillCredit.diesOfTheVoid on a live zombie. It must refuse while no player has hurt the
 * mob, refuse again while a block stands in the column below, and kill the mob once that block is
 * gone. The hit goes through KillCredit.hurt with a player attack source, so the credit is
 * recorded as a real strike would record it.
 */
package no.garnera.ultimateskyblock.credit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;

import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the void kill a mob's tick asks for: a mob a player just hit dies over the open void, not over ground. */
class VoidKillTest {

    @TempDir
    Path world;

    @Test
    void aHitMobOverTheVoidDiesOfIt() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        // At 500, 500 the zombie is far from the island at the origin, so the one stone placed
        // below decides whether the void is open.
        zombie.snapTo(500.5, 70, 500.5, 0, 0);
        level.addFreshEntity(zombie);

        assertFalse(KillCredit.diesOfTheVoid(zombie));              // nobody hit it
        KillCredit.hurt(zombie, level.damageSources().playerAttack(ann), 1f);
        // Even 50 blocks below the zombie, a single block counts as ground.
        level.setBlockAndUpdate(new BlockPos(500, 20, 500), Blocks.STONE.defaultBlockState());
        assertFalse(KillCredit.diesOfTheVoid(zombie));              // ground below
        level.removeBlock(new BlockPos(500, 20, 500), false);
        assertTrue(KillCredit.diesOfTheVoid(zombie));
        // A true answer must also have killed the mob, not just reported it.
        assertTrue(zombie.isDeadOrDying());
    }
}
