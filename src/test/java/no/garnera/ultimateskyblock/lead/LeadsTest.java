package no.garnera.ultimateskyblock.lead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped leads and pity tag: a zombie's pity ingot is counted on the iron rung the iron ware shares. */
class LeadsTest {

    @TempDir
    Path world;

    @Test
    void aZombiesPityIngotIsRecordedOnItsRung() {
        EntityType<Zombie> kind = EntityTypes.ZOMBIE;                // the game's bootstrap registers it before the data loads
        MinecraftServer server = new MinecraftServer(world);
        Leads.register();                                            // as mod init does: book/leads.json at start
        server.startServer();
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // The pity limit is 30 here, so one more kill without a real drop yields the ingot.
        LeadState.get(server).setPity(ann.getUUID(), 29);           // the 30th dry kill is due its ingot

        Zombie zombie = kind.spawn(level, new BlockPos(2, 64, 0), EntitySpawnReason.TRIGGERED);
        // A first, light hit records Ann as the attacker, so the later kill is credited to her.
        zombie.hurtServer(level, ann.damageSources().playerAttack(ann), 1);
        Skills.beginKill(zombie);                                    // as the death-loot mixin wraps the drops
        // Float.MAX_VALUE makes sure this hit kills the zombie.
        zombie.hurtServer(level, ann.damageSources().playerAttack(ann), Float.MAX_VALUE);
        Skills.endKill();
        // The pity ingot counts on the iron rung, the one the iron ware shares.
        assertEquals(1, LeadState.get(server).supplied("iron"));

        // 31 added to the 1 from the pity ingot makes 32, half of the cost basis 64.
        Leads.record(server, "L-IRON-2", 31, null);                 // the rung is half full at 32 of the cost basis 64
        assertTrue(LeadState.get(server).half("iron"));
    }
}
