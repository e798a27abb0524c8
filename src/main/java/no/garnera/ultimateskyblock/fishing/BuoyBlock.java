/*
 * Connects the buoy block to the saved `Buoys` record. On the server, `getStateForPlacement` runs
 * `Buoys.mayPlace`. After the block is set, `setPlacedBy` records a stand owned by the placing
 * player. Removal drops that stand. Right-clicking shows the viewer an overlay naming the owner,
 * the buoy's state, the configured range and the hang depth.
 */
package no.garnera.ultimateskyblock.fishing;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/** A buoy block, registered with its owner in {@link Buoys} when placed. */
public class BuoyBlock extends Block {

    /**
     * Measured in sixteenths of a block, this is a post 8 wide, centred, and 15 tall. `getShape`
     * returns it for every state.
     */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 15, 12);

    public BuoyBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Placement rules are checked here; a null state cancels the placement.
        if (ctx.getPlayer() instanceof ServerPlayer player
                && ctx.getLevel() instanceof ServerLevel level
                && !Buoys.mayPlace(level, player, ctx.getClickedPos())) return null;
        // When the placer is not a server player or the level is client-side, the checks are
        // skipped and the default state is placed.
        return defaultBlockState();
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Drops the stand and any remembered full mark at this position, which frees a slot under
        // the owner's maximum for `mayPlace`.
        Buoys.get(level.getServer()).remove(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    // Tells the viewer who owns this buoy, whether it is ready, and its range and hang depth.
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client, no record is looked up and no message is sent, but the use still reports
        // success.
        if (!(player instanceof ServerPlayer viewer) || !(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        Buoys.Stand stand = Buoys.get(server.getServer()).at(server, pos);
        UUID owner = stand == null ? null : stand.owner();
        // An owner who is offline resolves to null, so the message falls back to the generic
        // "someone" name.
        ServerPlayer angler = owner == null ? null : server.getServer().getPlayerList().getPlayer(owner);
        Component who = angler != null ? angler.getDisplayName()
                : Component.translatable("message.ultimateskyblock.buoy_someone");
        // Resting is shown when there is no stand or the owner lacks the perk. Shut is shown when
        // no horizontal neighbour is air over the void. Ready is shown otherwise.
        String key;
        if (owner == null || !PerkChoices.has(server.getServer(), owner, Perk.BUOY)) key = "message.ultimateskyblock.buoy_resting";
        else if (Buoys.voidSide(server, pos, null) == null) key = "message.ultimateskyblock.buoy_shut";
        else key = "message.ultimateskyblock.buoy_ready";
        SkyblockConfig cfg = SkyblockConfig.get();
        // A buoy with no recorded owner shows the configured base depth, while an owned buoy uses
        // the owner's depth, which may be the honed value.
        int depth = owner == null ? cfg.buoyDepth : Buoys.depth(server.getServer(), owner);
        // Six plus the depth is the total hang below the buoy, the same sum `aim` uses with
        // `PLAIN_HANG`. For example, a depth of 4 reads as 10.
        Overlay.send(viewer, Component.translatable(key, who, cfg.buoyRange, 6 + depth)
                .withStyle(ChatFormatting.AQUA));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server && placer instanceof ServerPlayer player) {
            // Only a server-player placer is recorded, and `add` first removes any old stand here,
            // so one position holds one record.
            Buoys.get(server.getServer()).add(server, pos, player.getUUID());
        }
    }
}
