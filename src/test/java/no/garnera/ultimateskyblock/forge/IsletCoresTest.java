/*
 * Covers islet cores in two tests. The first stores kind strings in the team state and checks
 * which ones are offered. It also checks the emerald price, which starts at 8, adds 2 per forged
 * core, and stops at 32. The second builds a forge with the player's stock and opens the page at
 * it. It then runs the forge command through the dispatcher: each refusal must return 0 and take
 * nothing, and a success must consume the price, hand over a core, and raise the next price.
 */
package no.garnera.ultimateskyblock.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.team.TeamState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards island cores: the recorded kinds, the climbing price, and the forge command at a hot forge and its refusals. */
class IsletCoresTest {

    @TempDir
    Path world;

    @Test
    void onlyWellFormedKindsAreOfferedAndThePriceClimbsToItsCap() {
        MinecraftServer server = new MinecraftServer(world);
        TeamState team = TeamState.get(server);
        // Only strings with exactly three "="-separated parts are offered, so the two-part entry
        // below is dropped.
        team.addDistinct(IsletCores.KINDS, "reef=minecraft:overworld=minecraft:plains");
        team.addDistinct(IsletCores.KINDS, "broken=minecraft:overworld");
        assertEquals(List.of("reef"), IsletCores.kinds(server).stream().map(IsletCores.Kind::kind).toList());
        // Four parts is as invalid as two: parse returns null.
        assertNull(IsletCores.Kind.parse("a=b=c=d"));

        assertEquals(8, IsletCores.emeralds(server));            // base 8
        team.add(IsletCores.FORGED, 5);
        assertEquals(18, IsletCores.emeralds(server));           // 8 + 2 x 5
        team.add(IsletCores.FORGED, 100);
        // 8 + 2 x 105 would be 218, but the price stops at 32.
        assertEquals(32, IsletCores.emeralds(server));           // the cap
    }

    @Test
    void aCoreIsForgedOnlyAtAHotForgeWithTheFullPriceAndRaisesTheNext() throws Exception {
        MinecraftServer server = new MinecraftServer(world);
        // The command reaches the dispatcher only through the callback fired by hand below, before
        // start.
        IsletCores.register();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
        server.startServer();
        Signals.load();                                              // as mod init does: the forged cue
        // The hot check reads the lava tag. Binding it by hand makes the lava placed under the
        // forge match FluidTags.LAVA.
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA,                // vanilla's lava tag, which the stand-in leaves unbound
                List.of(BuiltInRegistries.FLUID.wrapAsHolder(Fluids.LAVA)));
        ServerLevel level = server.overworld();
        BlockPos forge = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(forge, ModBlocks.SKYFORGE.defaultBlockState());
        TeamState.get(server).addDistinct(IsletCores.KINDS, "reef=minecraft:overworld=minecraft:plains");
        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        ann.setPos(0.5, 65, 0.5);
        // 8 emeralds is exactly the base price. 3 diamonds is one short of the 4 that the success
        // below uses up.
        ann.getInventory().add(new ItemStack(Items.EMERALD, 8));
        ann.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        IsletCores.page(ann, level, forge);

        assertEquals(0, forge(server, ann, "reef"));                 // no lava beside it: cold
        // Lava directly under the forge makes it hot.
        level.setBlockAndUpdate(forge.below(), Blocks.LAVA.defaultBlockState());
        assertEquals(0, forge(server, ann, "cave"));                 // a kind the team never stood on
        assertEquals(0, forge(server, ann, "reef"));                 // one diamond short: nothing taken
        // All eight emeralds are still there after the refusals, so a refusal takes nothing even
        // when part of the price is present.
        assertEquals(8, ann.getInventory().countItem(Items.EMERALD));

        ann.getInventory().add(new ItemStack(Items.DIAMOND, 1));
        assertEquals(1, forge(server, ann, "reef"));
        assertEquals(0, ann.getInventory().countItem(Items.EMERALD));
        assertEquals(0, ann.getInventory().countItem(Items.DIAMOND));
        assertEquals(1, ann.getInventory().countItem(ModItems.ISLET_CORE));
        // One core forged so far: 8 + 2 x 1 = 10.
        assertEquals(10, IsletCores.emeralds(server));
    }

    /**
     * Runs the command as the player and returns its result, which the tests read as 0 for a
     * refusal and 1 for one core forged.
     */
    private static int forge(MinecraftServer server, ServerPlayer player, String kind) throws Exception {
        return server.getCommands().getDispatcher().execute("skyblock forge core " + kind, player.createCommandSourceStack());
    }
}
