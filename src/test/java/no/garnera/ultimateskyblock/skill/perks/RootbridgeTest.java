/*
 * Checks that Rootbridge grows a fungal rootway from a crimson fungus even when the config gives
 * no logs to pay with. The test sets up a world in a temporary folder with an island marked at the
 * origin, and a player with woodcutting level 12 and the Rootbridge perk. The player sneaks on a
 * stone block with a crimson fungus in the main hand and an iron axe in the off hand, facing south
 * over the edge. After one use and one Rootbridge tick, the block south of the stone must be a
 * fungal rootway. The config is shared, so the changed log count is reset after each test.
 */
package no.garnera.ultimateskyblock.skill.perks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards Rootbridge: sneak-using a fungus with an axe in the other hand over the void grows a fungal rootway. */
class RootbridgeTest {

    @TempDir
    Path world;

    @AfterEach
    void restore() {
        // A new config's rootwayLogs is the default value, so this undoes the 0 the test writes
        // into the shared config from SkyblockConfig.get().
        SkyblockConfig.get().rootwayLogs = new SkyblockConfig().rootwayLogs;
    }

    @Test
    void theLastCrimsonFungusGrowsAFungalRootway() {
        // Signals must be loaded and Rootbridge registered before the server starts, matching the
        // order of the mod's own setup.
        Signals.load();                                          // as mod init does: a plain rootway's cue
        Rootbridge.register();
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        // Marks an island at the origin on this server's state before the player and the edge
        // block at 40, 100, 40 are set up.
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerLevel level = server.overworld();
        // A random UUID gives each run a new player, whose skills and perks are then set through
        // that UUID.
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // The test gives Ann both woodcutting level 12 and the Rootbridge perk before she uses the
        // fungus.
        Skills.setLevel(ann, Skill.WOODCUTTING, 12);
        SkillState.get(server).addPerk(ann.getUUID(), Perk.ROOTBRIDGE);
        SkyblockConfig.get().rootwayLogs = 0;                    // no stems to pay with
        BlockPos edge = new BlockPos(40, 100, 40);
        // The stone is the only block placed near the player, so the block south of it starts out
        // empty.
        level.setBlockAndUpdate(edge, Blocks.STONE.defaultBlockState());
        ann.snapTo(40.5, 101, 39.5, 0, 0);                       // facing south, over the edge
        ann.setShiftKeyDown(true);
        ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CRIMSON_FUNGUS));
        ann.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_AXE));

        // The hit is on the top face at the centre of the stone, with the main-hand fungus as the
        // used item.
        ann.gameMode.useItemOn(ann, level, ann.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(edge), Direction.UP, edge, false));
        // The check comes after one Rootbridge tick, so the rootway only needs to exist once that
        // tick has run, not right after the use.
        Rootbridge.tick(server);
        // edge.south() is 40, 100, 41, the block the player faces from just north of it.
        assertEquals(ModBlocks.FUNGAL_ROOTWAY, level.getBlockState(edge.south()).getBlock());
    }
}
