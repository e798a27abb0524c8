/*
 * Backs a 27-slot barrel container whose storage depends on its mode. settle() turns an UNSET
 * barrel into HOME when a lodestone touches a face, registering a home in the Waybarrels ledger,
 * or into OUTPOST, moving its own stacks into a new ledger load. From then on getItems, setItems,
 * setChanged, saving and removal treat the ledger list as the outpost's contents and leave the
 * local buffer empty. setLevel schedules a block tick for unsettled barrels on the server. An
 * anonymous openers counter plays the open and close sounds and toggles the OPEN block property as
 * players view the menu.
 */
package no.garnera.ultimateskyblock.auto;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.world.SkyblockState;

import org.jspecify.annotations.Nullable;

/**
 * A waybarrel has three lives: a fresh barrel is {@link Mode#UNSET}, which
 * becomes {@link Mode#HOME} if a lodestone sits against any face (next tick,
 * once the block is placed) and {@link Mode#OUTPOST} otherwise. An outpost's
 * contents live in its ledger record; the other modes keep their own buffer.
 */
public class WaybarrelBlockEntity extends BaseContainerBlockEntity {
	public enum Mode { UNSET, HOME, OUTPOST }

	/**
	 * Saved by name; settle() changes it only while it is UNSET.
	 */
	private Mode mode = Mode.UNSET;
	/**
	 * Holds contents only for UNSET and HOME; an outpost empties it and reads its ledger load
	 * instead.
	 */
	private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

	/**
	 * Tracks players viewing this barrel; the open and close callbacks drive the sound and the
	 * OPEN property.
	 */
	private final ContainerOpenersCounter openers = new ContainerOpenersCounter() {
		@Override
		protected void onOpen(Level level, BlockPos pos, BlockState state) {
			playSound(state, SoundEvents.BARREL_OPEN);
			setOpen(state, true);
		}

		@Override
		protected void onClose(Level level, BlockPos pos, BlockState state) {
			playSound(state, SoundEvents.BARREL_CLOSE);
			setOpen(state, false);
		}

		@Override
		protected void openerCountChanged(Level level, BlockPos pos, BlockState state, int prev, int now) {
		}

		@Override
		public boolean isOwnContainer(Player player) {
			// Compares by identity, so a ChestMenu on another container does not count as viewing
			// this barrel.
			return player.containerMenu instanceof ChestMenu menu && menu.getContainer() == WaybarrelBlockEntity.this;
		}
	};

	public WaybarrelBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.WAYBARREL, pos, state);
	}

	public Mode mode() {
		return mode;
	}

	public @Nullable GlobalPos globalPos() {
		// Null on the client or before a level is set.
		return level instanceof ServerLevel server ? GlobalPos.of(server.dimension(), worldPosition) : null;
	}

	/** Decides home or outpost once per lifetime. Outside a skyblock, with
	 *  waybarrels disabled, or before the block is in place it stays UNSET. */
	public Mode settle() {
		// The last check requires the block at this position to still match this entity's block,
		// so settling waits until the block is really in the level.
		if (mode != Mode.UNSET || !(level instanceof ServerLevel server)
				|| !SkyblockState.isSkyblock(server.getServer())
				|| !SkyblockConfig.get().waybarrelEnabled
				|| !server.getBlockState(worldPosition).is(getBlockState().getBlock())) {
			return mode;
		}
		try (var ignored = Perf.time("waybarrel.tick")) {
			GlobalPos here = GlobalPos.of(server.dimension(), worldPosition);
			Waybarrels data = Waybarrels.get(server.getServer());
			// Takes the first lodestone in Direction order, so with lodestones both below and
			// above, the one below becomes the home's lodestone.
			BlockPos lodestone = lodestoneBeside(server, worldPosition);
			if (lodestone != null) {
				mode = Mode.HOME;
				data.addHome(new Waybarrels.Home(here, lodestone));
			} else {
				mode = Mode.OUTPOST;
				// The returned list is written into directly and the ledger is then marked dirty,
				// so these writes become the outpost's stored contents.
				NonNullList<ItemStack> load = data.addOutpost(here).items();
				// Move the barrel's own items into the outpost's load; what does not fit drops.
				for (ItemStack held : items) {
					if (held.isEmpty()) continue;
					int free = -1;
					// Finds the first empty slot, e.g. slots 0 to 2 filled and slot 3 empty gives
					// free = 3. Stacks are placed whole with no merging, so once every load slot
					// is full, each remaining stack drops above the barrel's center.
					for (int i = 0; i < load.size() && free < 0; i++) if (load.get(i).isEmpty()) free = i;
					if (free >= 0) load.set(free, held);
					else Containers.dropItemStack(server, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
							worldPosition.getZ() + 0.5, held);
				}
				// Empties the buffer so the moved stacks are not also kept here.
				items = NonNullList.withSize(27, ItemStack.EMPTY);
				data.setDirty();
			}
		}
		// Calls the base version directly, skipping the override's extra ledger dirty mark.
		super.setChanged();
		return mode;
	}

	/** Finds a lodestone touching any face of the barrel. */
	static @Nullable BlockPos lodestoneBeside(Level level, BlockPos pos) {
		for (Direction direction : Direction.values()) {
			BlockPos side = pos.relative(direction);
			if (level.getBlockState(side).is(Blocks.LODESTONE)) return side;
		}
		return null;
	}

	@Override
	public void setLevel(Level level) {
		super.setLevel(level);
		// Settles on the next block tick, once the block is in the level.
		if (mode == Mode.UNSET && level instanceof ServerLevel server && getBlockState().getBlock() instanceof WaybarrelBlock block) {
			server.scheduleTick(worldPosition, block, 1);
		}
	}

	@Override
	protected NonNullList<ItemStack> getItems() {
		if (mode == Mode.OUTPOST && level instanceof ServerLevel server) {
			GlobalPos here = GlobalPos.of(server.dimension(), worldPosition);
			NonNullList<ItemStack> load = Waybarrels.get(server.getServer()).view(here);
			// With no ledger record, a fresh empty list of LOAD_STACKS is returned, which is not
			// stored anywhere.
			return load != null ? load : NonNullList.withSize(WaybarrelRules.LOAD_STACKS, ItemStack.EMPTY);
		}
		return items;
	}

	/** An outpost writes into its ledger load in place, so the record keeps
	 *  the same list object. */
	@Override
	protected void setItems(NonNullList<ItemStack> items) {
		if (mode == Mode.OUTPOST) {
			NonNullList<ItemStack> load = getItems();
			// Copies slot by slot into the existing load; a shorter input pads the rest with EMPTY
			// and entries beyond the load's size are ignored.
			for (int i = 0; i < load.size(); i++) load.set(i, i < items.size() ? items.get(i) : ItemStack.EMPTY);
		} else {
			this.items = items;
		}
	}

	@Override
	public int getContainerSize() {
		return 27;
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// Outpost contents live in the ledger, so the ledger must be marked dirty for changes to
		// be saved.
		if (mode == Mode.OUTPOST && level instanceof ServerLevel server) {
			Waybarrels.get(server.getServer()).setDirty();
		}
	}

	/** Drops the barrel's contents and forgets its ledger record. */
	public void preRemoveSideEffects(net.minecraft.core.BlockPos pos, BlockState state) {
		// Does nothing on the client.
		if (!(level instanceof ServerLevel server)) return;
		GlobalPos here = GlobalPos.of(server.dimension(), pos);
		if (mode == Mode.OUTPOST) {
			Waybarrels data = Waybarrels.get(server.getServer());
			NonNullList<ItemStack> load = data.view(here);
			if (load != null) {
				// Drops the stacks, then clears the list in place so the same list object holds
				// nothing, then removes the record.
				Containers.dropContents(server, pos, load);
				load.clear();
				data.forgetOutpost(here);
			}
		} else {
			Containers.dropContents(server, pos, items);
			items = NonNullList.withSize(27, ItemStack.EMPTY);
			// An UNSET barrel has no ledger record, so only a home is forgotten.
			if (mode == Mode.HOME) Waybarrels.get(server.getServer()).forgetHome(here);
		}
	}

	@Override
	protected net.minecraft.network.chat.Component getDefaultName() {
		return net.minecraft.network.chat.Component.translatable("block.ultimateskyblock.waybarrel");
	}

	@Override
	protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
		return ChestMenu.threeRows(id, inventory, this);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Starts from a fresh buffer so slots missing from the save come back empty instead of
		// keeping old stacks.
		items = NonNullList.withSize(27, ItemStack.EMPTY);
		try {
			// A missing key gives UNSET, and an unknown name throws and is caught, also giving
			// UNSET.
			mode = Mode.valueOf(input.getStringOr("mode", Mode.UNSET.name()));
		} catch (IllegalArgumentException e) {
			mode = Mode.UNSET;
		}
		// Outposts are saved without items, so for them this leaves the buffer empty.
		ContainerHelper.loadAllItems(input, items);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putString("mode", mode.name());
		// An outpost's items are kept in the ledger, not in the chunk.
		if (mode != Mode.OUTPOST) ContainerHelper.saveAllItems(output, items);
	}

	public void startOpen(ContainerUser user) {
		// Removed barrels and spectators do not count as openers, so they trigger no sound or OPEN
		// change.
		if (!remove && !user.getLivingEntity().isSpectator()) {
			openers.incrementOpeners(user.getLivingEntity(), level, getBlockPos(), getBlockState(), user.getContainerInteractionRange());
		}
	}

	public void stopOpen(ContainerUser user) {
		if (!remove && !user.getLivingEntity().isSpectator()) {
			openers.decrementOpeners(user.getLivingEntity(), level, getBlockPos(), getBlockState());
		}
	}

	public List<ContainerUser> getEntitiesWithContainerOpen() {
		return openers.getEntitiesWithContainerOpen(level, getBlockPos());
	}

	public void recheckOpen() {
		if (!remove) {
			openers.recheckOpeners(level, getBlockPos(), getBlockState());
		}
	}

	private void setOpen(BlockState state, boolean open) {
		if (level != null) {
			// UPDATE_ALL sends the changed OPEN property to clients and neighbours.
			level.setBlock(getBlockPos(), state.setValue(WaybarrelBlock.OPEN, open), Block.UPDATE_ALL);
		}
	}

	private void playSound(BlockState state, SoundEvent sound) {
		if (level == null) return;
		Vec3i side = state.getValue(WaybarrelBlock.FACING).getUnitVec3i();
		// Places the sound on the facing side: at block (0, 64, 0) facing up, the center (0.5,
		// 64.5, 0.5) plus half of (0, 1, 0) gives (0.5, 65.0, 0.5). The pitch falls between 0.9
		// and 1.0.
		Vec3 at = Vec3.atCenterOf(worldPosition).add(side.getX() / 2.0, side.getY() / 2.0, side.getZ() / 2.0);
		level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, 0.5F, level.getRandom().nextFloat() * 0.1F + 0.9F);
	}
}
