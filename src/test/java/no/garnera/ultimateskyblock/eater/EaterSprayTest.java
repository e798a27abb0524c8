/*
 * Starts an Eater fight with a player standing on the arena deck and aims a spray at the block
 * under her. It then ticks until the fight reports a spray and checks two things: the spray's
 * damage type key is ultimateskyblock:eater, and her health dropped. At the end the fight is ended
 * with the STOPPED reason.
 */
package no.garnera.ultimateskyblock.eater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the shipped damage type: the fight's spray hurts a player standing on its column with ultimateskyblock:eater. */
class EaterSprayTest {

    @TempDir
    Path world;

    @Test
    void theSprayHurtsWithTheEatersOwnDamageType() {
        // Registered before the server is built and started.
        EaterFight.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        Signals.load();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // At y 65 the player stands on the deck at y 64, right over the column at 0, 64, 0 that
        // the spray targets.
        ann.setPos(0.5, 65, 0.5);

        BoundingBox deck = new BoundingBox(-5, 64, -5, 5, 64, 5);
        // The first box is the deck from -5 to 5 at y 64, and the second is the wider box from -8
        // to 8 around it. assertNotNull shows that start returned a fight for this result.
        EaterFight fight = EaterFight.start(level, new ArenaCheck.Result(true, 1, 121, deck,
                new BoundingBox(-8, 56, -8, 8, 72, 8), List.of(), Set.of()), 1);
        assertNotNull(fight);
        fight.sprayAt(List.of(new BlockPos(0, 64, 0)));
        // The spray lands only after its telegraph, so the loop ticks one at a time until
        // lastSpray is set. It gives up after 200 ticks.
        for (int i = 0; i < 200 && EaterFight.lastSpray() == null; i++) server.tickServer(1);  // past the telegraph

        // unwrapKey gives the registry key of the damage type, so the type is compared by its key.
        assertEquals(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("ultimateskyblock", "eater")),
                EaterFight.lastSpray().typeHolder().unwrapKey().orElseThrow());
        assertTrue(ann.getHealth() < ann.getMaxHealth());
        EaterFight.end(EaterFight.Reason.STOPPED);
    }
}
