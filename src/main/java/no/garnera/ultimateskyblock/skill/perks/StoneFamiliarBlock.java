/*
 * Defines a directional familiar block that a survival player can place only while holding the
 * Stone Familiar perk, and only up to a per-player cap; the block entity does the actual work. On
 * the server, placement turns the block toward an adjacent generator face found along the player's
 * view. It then records the placer as owner on the block entity and registers the position in
 * MiningState, and familiars() later prunes registrations whose block is gone. Players swap a
 * pickaxe in by using one on the block, take it out with an empty hand, and the comparator reading
 * comes from the entity's tool gauge.
 */
package no.garnera.ultimateskyblock.skill.perks;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.auto.MachineRedstone;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.Catalyst;

import org.jspecify.annotations.Nullable;

public class StoneFamiliarBlock extends BaseEntityBlock implements MachineRedstone.Gauge {
    public static final MapCodec<StoneFamiliarBlock> CODEC = simpleCodec(StoneFamiliarBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * Kept in step by the entity's server tick: true only while it has an owner with the perk, a
     * usable pickaxe and an output container. Placement always starts it false.
     */
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    public StoneFamiliarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH).setValue(WORKING, false));
    }

    @Override
    protected MapCodec<StoneFamiliarBlock> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The view direction is the default facing, and it is what the client keeps, since neither
        // the perk check nor the generator search runs there.
        Direction face = ctx.getNearestLookingDirection();
        if (ctx.getLevel() instanceof ServerLevel level) {
            // Returning null cancels the placement. Only server players are checked, so a
            // placement with no player is not limited here.
            if (ctx.getPlayer() instanceof ServerPlayer player && !mayPlace(player, level)) {
                return null;
            }
            // Directions come nearest-first, so the first neighbour that is a generator face
            // decides the facing. When none is found, the view direction stays.
            for (Direction side : ctx.getNearestLookingDirections()) {
                if (Catalyst.isGeneratorFace(level, ctx.getClickedPos().relative(side))) {
                    face = side;
                    break;
                }
            }
        }
        return defaultBlockState().setValue(FACING, face);
    }

    private static boolean mayPlace(ServerPlayer player, ServerLevel level) {
        // Creative players skip both the perk check and the count limit.
        if (player.isCreative()) return true;
        if (!Perk.STONE_FAMILIAR.has(player)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.familiar_no_perk",
                Perk.STONE_FAMILIAR.displayName()).withStyle(ChatFormatting.GRAY));
            return false;
        }
        int limit = max(player);
        // familiars() prunes stale entries before this count, so a familiar that has been broken
        // no longer uses up a slot.
        if (familiars(level.getServer(), player.getUUID()).size() >= limit) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.familiar_max",
                limit).withStyle(ChatFormatting.GRAY));
            return false;
        }
        return true;
    }

    /**
     * Cap on familiars per player: the honed config value when the perk is honed, otherwise the
     * base value.
     */
    public static int max(ServerPlayer player) {
        SkyblockConfig config = SkyblockConfig.get();
        return Honed.has(player, Perk.STONE_FAMILIAR) ? config.familiarHonedMax : config.familiarMax;
    }

    /**
     * Keeps entries in missing dimensions or unloaded chunks, because they cannot be checked, and
     * drops from MiningState only loaded positions that no longer hold a StoneFamiliarBlock. For
     * example, three entries where one loaded position is now air return two.
     */
    public static List<GlobalPos> familiars(MinecraftServer server, UUID owner) {
        MiningState state = MiningState.get(server);
        List<GlobalPos> out = new ArrayList<>();
        for (GlobalPos f : state.familiars(owner)) {
            ServerLevel level = server.getLevel(f.dimension());
            if (level == null || !level.isLoaded(f.pos())
                || level.getBlockState(f.pos()).getBlock() instanceof StoneFamiliarBlock) out.add(f);
            else state.removeFamiliar(f);
        }
        return out;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // Only a server player placer becomes owner. Without an owner the entity's ready check
        // fails, so it never mines.
        if (level instanceof ServerLevel server && by instanceof ServerPlayer player
            && level.getBlockEntity(pos) instanceof StoneFamiliarBlockEntity familiar) {
            familiar.setOwner(player.getUUID());
            MiningState.get(server.getServer()).addFamiliar(player.getUUID(),
                GlobalPos.of(level.dimension(), pos.immutable()));
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StoneFamiliarBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level,
            BlockState state, BlockEntityType<T> type) {
        // Ticks run on the server only, and the helper yields null unless the type matches the
        // stone familiar's block entity type.
        return level.isClientSide() ? null : createTickerHelper(type, ModBlockEntities.STONE_FAMILIAR,
            (tickLevel, pos, tickState, familiar) -> StoneFamiliarBlockEntity.serverTick(
                tickLevel, pos, tickState, familiar));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction dir) {
        // Comparator output goes through MachineRedstone, with this block passed as the Gauge.
        return MachineRedstone.read(this, level, pos);
    }

    @Override
    public int signal(Level level, BlockPos pos) {
        // 0 when no familiar entity is present, otherwise the entity's pickaxe gauge.
        return level.getBlockEntity(pos) instanceof StoneFamiliarBlockEntity familiar ? familiar.gauge() : 0;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
        Player player, InteractionHand hand, BlockHitResult hit) {
        // Any held item that is not a pickaxe falls through to useWithoutItem, which takes the
        // stored pickaxe out.
        if (!held.is(ItemTags.PICKAXES)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (player instanceof ServerPlayer server
            && level.getBlockEntity(pos) instanceof StoneFamiliarBlockEntity familiar) {
            // A copy goes in, and the previous pickaxe (possibly empty) replaces the hand stack,
            // so one click trades pickaxe for pickaxe. On the client nothing changes, but SUCCESS
            // is still returned.
            ItemStack old = familiar.swapPickaxe(held.copy());
            player.setItemInHand(hand, old);
            Overlay.send(server, Component.translatable("message.ultimateskyblock.familiar_took",
                held.getHoverName()).withStyle(ChatFormatting.GOLD));
            level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.8f, 1.2f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
        Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server
            && level.getBlockEntity(pos) instanceof StoneFamiliarBlockEntity familiar) {
            ItemStack swapped = familiar.swapPickaxe(ItemStack.EMPTY);
            if (swapped.isEmpty()) {
                Overlay.send(server, Component.translatable("message.ultimateskyblock.familiar_empty")
                    .withStyle(ChatFormatting.GRAY));
                return InteractionResult.SUCCESS;
            }
            // The name is read before add() because add() can shrink the stack to empty, which
            // would lose the tool's name in the message.
            Component name = swapped.getHoverName();
            // Any part the inventory could not take is dropped at the player rather than lost.
            if (!player.getInventory().add(swapped) && !swapped.isEmpty()) {
                player.drop(swapped, false, Prediction.SERVER_ONLY);
            }
            Overlay.send(server, Component.translatable("message.ultimateskyblock.familiar_gave",
                name).withStyle(ChatFormatting.GRAY));
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6f, 0.9f);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WORKING);
    }
}
