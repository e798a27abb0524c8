package no.garnera.ultimateskyblock.lore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the far islets as the shipped templates give them: the stair, built once a crewmate is near, holds its letter. */
class FarIsletsTest {

    @TempDir
    Path world;

    @Test
    void theStairIsBuiltNearACrewmateWithItsLetterOnTheLectern() {
        // Both are registered before the server is built, as the mod's own init would do.
        WorkQueue.register();
        FarIslets.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        // The site is placed where Ann is teleported, so she is near it when the server ticks.
        LoreState.get(server).update(b -> b.farSite(new LoreData.FarSite("minecraft:overworld:6,6", "the_stair",
                100, 70, 100, 1, false)));
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        ann.teleportTo(100, 70, 100);
        // Forty ticks give the near check and the build time to finish before the lectern is read.
        server.tickServer(40);
        // The lectern sits at (6, 22, 6) in the 7-wide template, which is centred on the site.
        var lectern = (LecternBlockEntity) server.overworld().getBlockEntity(new BlockPos(103, 92, 103));
        // The lectern's x and z are 103 = 100 - 3 + 6, since centring a 7-wide template starts it
        // 3 back, and its y is 92 = 70 + 22.
        assertEquals("writer_last", Letters.id(lectern.getBook()));
    }
}
