/*
 * Loads the shipped oath path data by registering OathPaths before the server exists. One hunter
 * then goes through the fork with the path choose command, and every path's reward tables are
 * rolled. Ann gets the hunter oath in SkillState and slaying at OathPathRules.FORK_LEVEL before
 * the choose command runs. The sweep builds an advancement-reward context with Ann as this entity
 * and her position as origin. For each oath and each of its two options, it rolls the banner and
 * pot tables, named from the oath id, path id and kind.
 */
package no.garnera.ultimateskyblock.oath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.SkyblockCommands;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped oath paths, read by the mod's loader: a sworn player at the fork chooses one, and each path's rewards roll. */
class ShippedOathPathsTest {

    @TempDir
    Path world;

    @Test
    void aPathIsChosenAtTheForkAndEveryPathsRewardsRoll() {
        // Registration comes first, ahead of the server, the command registration and startServer.
        OathPaths.register();
        MinecraftServer server = new MinecraftServer(world);
        SkyblockCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        Signals.load();                                                   // as mod init does: the fork cue
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");
        ServerPlayer ann = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        SkillState.get(server).setOath(ann.getUUID(), Oath.HUNTER.id());
        // Slaying is set to exactly FORK_LEVEL, the value the fork is measured against.
        Skills.setLevel(ann, Skill.SLAYING, OathPathRules.FORK_LEVEL);

        // "elite" is one of the hunter's two options; the state below must hold it as her path.
        server.getCommands().performPrefixedCommand(ann.createCommandSourceStack(), "/skyblock oath path choose elite");
        assertEquals("elite", OathPathState.get(server).path(ann.getUUID()));

        // ADVANCEMENT_REWARD context with Ann as the entity and her position as the origin, shared
        // by every roll below.
        LootParams params = new LootParams.Builder(server.overworld())
                .withParameter(LootContextParams.THIS_ENTITY, ann)
                .withParameter(LootContextParams.ORIGIN, ann.position())
                .create(LootContextParamSets.ADVANCEMENT_REWARD);
        for (Oath oath : Oath.values()) {
            // The oath id is the assertion message, so a failure names the oath.
            assertEquals(2, OathPaths.options(oath).size(), oath.id());   // a path to take and one to change to
            for (OathPathData.Path path : OathPaths.options(oath)) {
                for (String kind : List.of("banner", "pot")) {
                    // For example, the hunter's elite banner table is
                    // ultimateskyblock:rewards/oath_path/hunter_elite_banner.
                    var table = ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath(
                            "ultimateskyblock", "rewards/oath_path/" + oath.id() + "_" + path.id() + "_" + kind));
                    // Each table must give at least one item; the table's key is the failure
                    // message.
                    assertFalse(server.reloadableRegistries().getLootTable(table).getRandomItems(params).isEmpty(),
                            table.toString());
                }
            }
        }
    }
}
