/*
 * Makes a facing container block whose block entity is settled on placement, on use and on each
 * scheduled tick, and whose mode decides whether it can be bound. Using a compass that has a
 * lodestone target on an outpost barrel links it to the home recorded at that lodestone in the
 * server-wide Waybarrels data. WaybarrelRules decides each bind from the dimension match, whether
 * a home exists, the current link count, the configured cap and whether the outpost already has a
 * home. A refusal or a success is reported on the player's overlay, and comparators read the
 * barrel's fill through its block entity.
 */
package no.garnera.ultimateskyblock.auto;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The waybarrel: a container block that, as an outpost, can be bound to a home by using a
 * lodestone compass on it.
 */
public class WaybarrelBlock extends BaseEntityBlock {

	public static final MapCodec<WaybarrelBlock> CODEC = simpleCodec(WaybarrelBlock::new);
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
	public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

	/**
	 * Prefix of the overlay keys: bind appends "bound" on success, or "refused." and the result's
	 * name lower-cased with Locale.ROOT on refusal, so the key does not depend on the server's
	 * locale.
	 */
	private static final String KEY = "auto.ultimateskyblock.waybarrel.";

	public WaybarrelBlock(Properties properties) {
		super(properties);
		// New barrels start facing north and closed; placement replaces only the facing.
		registerDefaultState(stateDefinition.any()
			.setValue(FACING, Direction.NORTH)
			.setValue(OPEN, false));
	}

	@Override
	protected MapCodec<WaybarrelBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, OPEN);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Faces against the placer's nearest looking direction, so a player looking down places a
		// barrel that faces up.
		return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// A mirror is applied as the rotation it causes on the current facing, so rotate and
		// mirror share one path.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new WaybarrelBlockEntity(pos, state);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
		super.setPlacedBy(level, pos, state, by, stack);
		// Runs after super, once the block entity exists, so a freshly placed barrel is settled
		// before any use or tick reaches it.
		if (level.getBlockEntity(pos) instanceof WaybarrelBlockEntity barrel) barrel.settle();
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// only a compass with a lodestone target binds
		LodestoneTracker tracker = stack.is(Items.COMPASS)
			? stack.get(DataComponents.LODESTONE_TRACKER) : null;
		// Any other item, or a compass with no lodestone target, falls through so that
		// useWithoutItem opens the menu.
		if (tracker == null || tracker.target().isEmpty())
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		// The client returns SUCCESS without acting so the hand swings; only the server binds.
		if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer who))
			return InteractionResult.SUCCESS;

		if (!(level.getBlockEntity(pos) instanceof WaybarrelBlockEntity barrel)) return InteractionResult.TRY_WITH_EMPTY_HAND;
		// settle is called again so the mode reflects the barrel as it stands now; a non-outpost,
		// or a disabled feature, opens the menu instead.
		if (barrel.settle() != WaybarrelBlockEntity.Mode.OUTPOST
				|| !SkyblockConfig.get().waybarrelEnabled)
			return InteractionResult.TRY_WITH_EMPTY_HAND; // only an outpost binds, and only while enabled

		bind(server, who, GlobalPos.of(level.dimension(), pos), tracker.target().get());
		return InteractionResult.SUCCESS;
	}

	/**
	 * Binds the outpost at this place to the home at the lodestone, or refuses and tells the
	 * player why.
	 */
	static WaybarrelRules.Bind bind(ServerLevel level, ServerPlayer who, GlobalPos outpost, GlobalPos lodestone) {
		Waybarrels data = Waybarrels.get(level.getServer());
		var home = data.homeAt(lodestone);
		// The lodestone is only checked when a home is recorded there, and a missing lodestone
		// then makes the bind see no home.
		if (home != null && !lodestoneStands(level, lodestone)) {
			data.forgetHome(home.pos()); // the lodestone is gone, so the stale home is dropped
			home = null;
		}
		// A null load counts as an outpost without a home in the rule check below.
		Waybarrels.Load load = data.load(outpost);

		WaybarrelRules.Bind bind = WaybarrelRules.bind(
			lodestone.dimension().equals(outpost.dimension()),
			home != null,
			data.links(),
			SkyblockConfig.get().waybarrelMaxLinks,
			load != null && load.home().isPresent());

		if (bind != WaybarrelRules.Bind.OK) {
			Overlay.send(who, Component.translatable(KEY + "refused." + bind.name().toLowerCase(Locale.ROOT),
				SkyblockConfig.get().waybarrelMaxLinks));
			return bind;
		}
		// Throws if an OK result ever arrives while no home was found.
		Objects.requireNonNull(home);
		data.bind(outpost, home.pos());

		// Straight-line distance rounded to whole blocks, for example outpost (0, 64, 0) and home
		// (30, 64, 40) give distSqr 2500 and 50 blocks.
		int blocks = (int) Math.round(Math.sqrt(outpost.pos().distSqr(home.pos().pos())));
		Overlay.send(who, Component.translatable(KEY + "bound", describe(home.pos().pos()), blocks));
		Telemetry.note(level.getServer(), "waybarrel_bound", String.valueOf(blocks), who);
		Hints.deed(who, "waybarrel_bound");
		return bind;
	}

	/**
	 * Does the lodestone still stand? False when its dimension is missing; a lodestone in an
	 * unloaded chunk is assumed to stand, so no chunk is loaded to check it.
	 */
	static boolean lodestoneStands(ServerLevel level, GlobalPos lodestone) {
		ServerLevel there = level.getServer().getLevel(lodestone.dimension());
		if (there == null) return false;
		// Unloaded counts as standing, so only a loaded position holding some other block fails.
		return !there.hasChunkAt(lodestone.pos())
			|| there.getBlockState(lodestone.pos()).is(Blocks.LODESTONE);
	}

	static String describe(BlockPos pos) {
		return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// On the client nothing is opened, but SUCCESS is still returned so the interaction is
		// consumed.
		if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof WaybarrelBlockEntity barrel) {
			barrel.settle();
			player.openMenu(barrel);
		}
		return InteractionResult.SUCCESS;
	}

	/** Settles the barrel and rechecks whether it is open. */
	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		if (level.getBlockEntity(pos) instanceof WaybarrelBlockEntity barrel) {
			barrel.settle();
			// settle runs before recheckOpen so the open check sees the barrel's current state.
			barrel.recheckOpen();
		}
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		Containers.updateNeighboursAfterDestroy(state, level, pos);
	}

	@Override
	protected boolean hasAnalogOutputSignal(BlockState state) {
		return true;
	}

	@Override
	protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
		// The comparator level comes from the block entity's contents, so a barrel's fill drives
		// any comparator reading it.
		return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
	}
}
