/*
 * Builds a small hopper-fed line on a started server: a chest at the bottom, a tally facing down
 * into it, and above the tally a hopper pointing down that holds two wheat. A trader order for
 * four wheat is posted, then the player uses a ledger item on the tally's east face. Forty server
 * ticks let the hopper feed the tally. The test then checks the tally entity holds both wheat,
 * breaks the tally, and sums the wheat lying nearby.
 */
package no.garnera.ultimateskyblock.tally;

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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.trader.TraderState;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the items a ledger-bound tally holds for an order: breaking the tally drops them. */
class HeldItemsTest {

    @TempDir
    Path world;

    @Test
    void aTallyBrokenBeforeItsOrderFillsDropsTheHeldItems() {
        MinecraftServer server = new MinecraftServer(world);
        server.startServer();
        SkyblockState.get(server).markIslandPlaced(BlockPos.ZERO, "test");    // the works are active
        // The order asks for 4 wheat; only 2 are ever supplied, so the order cannot fill and the
        // held count below must stay at 2.
        TraderState.get(server).post("test", 1, Persona.TAMSIN, "bounty", "minecraft:wheat", 4, "", 1);
        ServerLevel level = server.overworld();
        BlockPos tally = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(tally.below(), Blocks.CHEST.defaultBlockState());
        // The tally faces down, into the chest placed under it.
        level.setBlockAndUpdate(tally, ModBlocks.TALLY.defaultBlockState().setValue(TallyBlock.FACING, Direction.DOWN));
        level.setBlockAndUpdate(tally.above(), Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN));
        ((HopperBlockEntity) level.getBlockEntity(tally.above())).setItem(0, new ItemStack(Items.WHEAT, 2));

        ServerPlayer ann = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Ann"));
        server.getPlayerList().placeNewPlayer(ann);
        // The player stands one block east of the tally, on the side the hit below names.
        ann.setPos(1.5, 64, 0.5);
        ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PELLS_LEDGER));
        // The hit aims at the tally's centre on its east face, with false for not inside the
        // block.
        ann.gameMode.useItemOn(ann, level, ann.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(tally), Direction.EAST, tally, false));
        server.tickServer(40);                                              // both wheat held for the order of 4
        assertEquals(2, ((TallyBlockEntity) level.getBlockEntity(tally)).held());

        // The break goes through the player's game mode, so the tally's own break handling decides
        // what falls.
        ann.gameMode.destroyBlock(tally);
        // Only wheat entities are counted and their stack counts summed, so the two may fall as
        // one stack or two; any other drop, such as the tally item itself, is ignored.
        assertEquals(2, level.getEntitiesOfClass(ItemEntity.class, new AABB(tally).inflate(2)).stream()
                .filter(e -> e.getItem().is(Items.WHEAT)).mapToInt(e -> e.getItem().getCount()).sum());
    }
}
