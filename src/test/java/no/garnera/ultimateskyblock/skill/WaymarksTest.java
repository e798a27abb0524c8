/*
 * Plays a whole waymark session on a test server: it registers the waymark hooks and commands,
 * gives one player the three perks and xp levels the chord needs, and sets four lodestone marks.
 * It then opens the map, breaks an earlier mark and runs the go command for an index the map
 * showed. The checks confirm that the teleport lands on the stone that index pointed to when the
 * map opened, and that the chord's level cost was paid.
 */
package no.garnera.ultimateskyblock.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards lodestone waymarks: a map button still goes to the mark it showed when the mark list changed since. */
class WaymarksTest {

    @TempDir
    Path world;

    @Test
    void aButtonGoesToItsMarkAfterAnEarlierMarkIsBroken() {
        MinecraftServer server = new MinecraftServer(world);
        Waymarks.register();                                          // as mod init does (Skills.register)
        // The command callback is fired by hand before startServer, so /skyblock waymark exists
        // when it is run below.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        Signals.load();                                               // the waymark cues
        SkyblockState.get(server).markIslandPlaced(new BlockPos(0, 64, 0), "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // Each perk's skill is raised to level 3 before the perk is added.
        for (Perk perk : List.of(Perk.SKYWARD_HAND, Perk.CROOK, Perk.RANCHER)) {   // three skills light the reach chord
            Skills.setLevel(ann, perk.skill(), 3);
            SkillState.get(server).addPerk(ann.getUUID(), perk);
        }
        // Thirty levels pay for the jump; the last assertion checks how many are taken.
        ann.experienceLevel = 30;
        ann.setPos(0.5, 65, 0.5);
        ann.setShiftKeyDown(true);
        List<BlockPos> stones = List.of(new BlockPos(0, 64, 0), new BlockPos(2, 64, 0),
                new BlockPos(4, 64, 0), new BlockPos(6, 64, 0));
        // The config is a shared object, so its value is saved here and restored in finally even
        // if a step throws.
        int max = SkyblockConfig.get().chordWaymarks;
        SkyblockConfig.get().chordWaymarks = 4;                       // room for four chord marks
        try {
            for (BlockPos stone : stones) {
                server.overworld().setBlockAndUpdate(stone, Blocks.LODESTONE.defaultBlockState());
                use(ann, stone);                                      // sets marks 0..3
            }
            // This use is on the first stone, which already holds a mark, so it opens the map
            // instead of setting a new mark.
            use(ann, stones.get(0));                                  // opens the map: "go 2" is the third stone
            ann.gameMode.destroyBlock(stones.get(1));                 // the second stone's mark goes
            // After stone 1's mark is gone the live list is stones 0, 2 and 3, so index 2 now
            // points to stone 3; the assertion below expects stone 2, the one the map showed.
            server.getCommands().performPrefixedCommand(ann.createCommandSourceStack(), "/skyblock waymark go 2");
        } finally {
            SkyblockConfig.get().chordWaymarks = max;
        }
        // The player lands on top of the stone.
        assertEquals(stones.get(2).above(), ann.blockPosition());
        assertEquals(30 - SkyblockConfig.get().chordWaymarkLevels, ann.experienceLevel);
    }

    private static void use(ServerPlayer player, BlockPos pos) {
        // Simulates a right-click with an empty hand on the top face at the block's centre.
        player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
