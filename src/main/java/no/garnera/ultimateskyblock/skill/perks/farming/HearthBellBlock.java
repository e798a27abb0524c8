/*
 * Rings the Hearth Bell on the server whenever a player uses the block by hand, and reports
 * success on both sides.
 */
package no.garnera.ultimateskyblock.skill.perks.farming;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Hearth Bell, the Grower oath's heirloom: rung by hand, it calls the animals around it (see
 * {@link HearthBell}).
 */
public class HearthBellBlock extends Block {

    public HearthBellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only a server player on the server rings the bell, so the client's copy of the call
        // never rings it a second time.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer ringer) {
            HearthBell.ring(server, pos, ringer);
        }
        // SUCCESS is returned even when nothing rang, such as on the client.
        return InteractionResult.SUCCESS;
    }
}
