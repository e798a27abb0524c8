package no.garnera.ultimateskyblock.oath;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.pact.PactState;
import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * A pedestal carved with an oath glyph. Using it opens the oath screen;
 * sneaking opens the pact page while pacts are enabled and unsealed. A
 * WARDEN glyph is cleared back to NONE when used.
 */
public class OathstoneBlock extends Block {

    public static final EnumProperty<OathGlyph> OATH = EnumProperty.create("oath", OathGlyph.class);

    /** Pedestals carrying an oath glyph give off light level 3. */
    public static int light(BlockState state) {
        // Only NONE has no oath, so every other glyph gives light level 3.
        return state.getValue(OATH).oath() != null ? 3 : 0;
    }

    public OathstoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(OATH, OathGlyph.NONE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OATH);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; all state changes and screens happen on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        // A WARDEN glyph is cleared on every server-side use, even when oaths are inactive and the
        // stone stays silent.
        if (state.getValue(OATH) == OathGlyph.WARDEN)
            level.setBlockAndUpdate(pos, state.setValue(OATH, OathGlyph.NONE));
        if (!Oaths.active(serverPlayer.level().getServer())) {
            Overlay.send(serverPlayer, Component.translatable("message.ultimateskyblock.oathstone_silent"));
            return InteractionResult.SUCCESS;
        }
        // Sneaking opens the pact page while the pact is still unsealed.
        if (serverPlayer.isShiftKeyDown() && Pacts.enabled(serverPlayer.level().getServer())
                && !PactState.get(serverPlayer.level().getServer()).sealed()) {
            Pacts.openPage(serverPlayer);
            return InteractionResult.SUCCESS;
        }
        // The default action when not sneaking, or when pacts are disabled or sealed.
        Oaths.openAt(serverPlayer, pos);
        return InteractionResult.SUCCESS;
    }
}
