package no.garnera.ultimateskyblock.auto;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * A five-slot hopper whose slots act as filters: each slot only takes more of the kind it already
 * holds, and always keeps one item back.
 */
public class CopperHopperBlockEntity extends RandomizableContainerBlockEntity implements Hopper {

    public static final int SIZE = 5;
    /** The vanilla hopper's transfer cooldown. */
    public static final int COOLDOWN = 8;
    private static final Component DEFAULT_NAME = Component.translatable("block.ultimateskyblock.copper_hopper");

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private int cooldown;
    private boolean sleeping;
    private final int[] counts = new int[SIZE];

    public CopperHopperBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COPPER_HOPPER, pos, state);
    }

    /** A filter kind: the item and every component it carries. */
    private record Kind(ItemStack sample) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Kind kind && ItemStack.isSameItemSameComponents(sample, kind.sample);
        }

        @Override
        public int hashCode() {
            return ItemStack.hashItemAndComponents(sample);
        }
    }

    private static Kind key(ItemStack stack) {
        return new Kind(stack);
    }

    /**
     * Spend a tick's credit, and whether working is worth considering at all: the cooldown only
     * ever drops here, on the level's clock, and nowhere else.
     */
    boolean due(Level level, BlockState state) {
        // A cooldown already at zero stays there rather than going negative; otherwise it drops by
        // one, and work is considered only on the tick it reaches zero.
        if (cooldown <= 0 || --cooldown <= 0) {
            return !sleeping
                    && state.getValue(CopperHopperBlock.ENABLED)
                    && SkyblockConfig.get().copperHopperEnabled
                    && skyblock(level);
        }
        return false;
    }

    private static boolean skyblock(Level level) {
        return level.getServer() != null && SkyblockState.isSkyblock(level.getServer());
    }

    void work(Level level, BlockPos pos, BlockState state) {
        boolean moved = push(level, pos, state);
        // Pulling is tried only when some slot already holds a filter with space. An all-empty
        // hopper never pulls from above; only item entities matter to it.
        if (hasRoom()) {
            moved |= HopperBlockEntity.suckInItems(level, this);
        }
        if (moved) {
            cooldown = COOLDOWN;
            setChanged();
        } else {
            // Reached only when nothing moved, so the cooldown stays spent and the hopper retries
            // each tick until it sleeps.
            sleeping = canSleep(level, pos);
        }
    }

    /**
     * Sleep only when the idleness is deterministic: no slot can give, and nothing above could
     * feed it — a full block that blocks hoppers and holds no container.
     */
    private boolean canSleep(Level level, BlockPos pos) {
        int[] now = counts();
        if (CopperHopperRules.pushSlot(now) >= 0) {
            return false;
        }
        BlockPos above = pos.above();
        BlockState over = level.getBlockState(above);
        // The space above counts as shut only when it is a full block not tagged to let hoppers
        // through. Even then, a container there keeps the hopper awake.
        boolean shut = over.isCollisionShapeFullBlock(level, above) && !over.is(BlockTags.DOES_NOT_BLOCK_HOPPERS);
        return CopperHopperRules.sleeps(!shut || HopperBlockEntity.getContainerAt(level, above) != null, now);
    }

    private boolean push(Level level, BlockPos pos, BlockState state) {
        if (CopperHopperRules.pushSlot(counts()) < 0) {
            return false;
        }
        Direction facing = state.getValue(CopperHopperBlock.FACING);
        Container target = HopperBlockEntity.getContainerAt(level, pos.relative(facing));
        if (target == null) {
            return false;
        }
        // The first slot holding more than the one it keeps gives a single item.
        for (int slot = 0; slot < SIZE; slot++) {
            ItemStack held = items.get(slot);
            if (CopperHopperRules.mayTake(held.getCount())
                    && HopperBlockEntity.addItem(this, target, held.copyWithCount(1), facing.getOpposite()).isEmpty()) {
                held.shrink(1);
                target.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses one array, so the result is overwritten by the next call and must not be kept.
     */
    private int[] counts() {
        for (int i = 0; i < SIZE; i++) {
            counts[i] = items.get(i).getCount();
        }
        return counts;
    }

    private boolean hasRoom() {
        for (ItemStack held : items) {
            if (!held.isEmpty() && held.getCount() < held.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /** Whether any slot would take this stack. */
    boolean accepts(ItemStack stack) {
        for (int slot = 0; slot < SIZE; slot++) {
            if (canPlaceItem(slot, stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean sleeping() {
        return sleeping;
    }

    /**
     * Every event that could change an answer already established wakes: taking, giving, the entity test below, and
     * any change beside the block (its neighborChanged, the block above's change and power among them).
     */
    public void wake() {
        sleeping = false;
    }

    /** Pulls in an item entity that lies in the suction area and fits the filter. */
    public static void entityInside(BlockState state, CopperHopperBlockEntity hopper,
                                    ItemEntity entity, BlockPos pos) {
        ItemStack stack = entity.getItem();
        if (stack.isEmpty()
                || !skyblock(entity.level())
                || !state.getValue(CopperHopperBlock.ENABLED)
                || !SkyblockConfig.get().copperHopperEnabled
                || !hopper.accepts(stack)) {
            return;
        }
        // The entity box is moved into block-local space so it can be tested against the hopper's
        // local suction box.
        if (!entity.getBoundingBox().move(-pos.getX(), -pos.getY(), -pos.getZ())
                .intersects(hopper.getSuckAabb())) {
            return;
        }
        // Woken before the cooldown check, so a sleeping hopper resumes even when this tick takes
        // nothing.
        hopper.wake();
        if (hopper.cooldown <= 0 && HopperBlockEntity.addItem(hopper, entity)) {
            hopper.cooldown = COOLDOWN;
            hopper.setChanged();
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        ItemStack held = getItem(slot);
        // An empty slot passes no kind, so it never accepts. Only slots that already hold
        // something act as filters.
        return CopperHopperRules.mayEnter(
                held.isEmpty() ? null : key(held), held.getCount(), held.getMaxStackSize(), key(stack));
    }

    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return CopperHopperRules.mayTake(getItem(slot).getCount());
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        // Any slot change may create something to give or room to take, so a sleeping hopper must
        // re-check.
        wake();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        wake();
    }

    @Override
    public double getLevelX() {
        return worldPosition.getX() + 0.5;
    }

    @Override
    public double getLevelY() {
        return worldPosition.getY() + 0.5;
    }

    @Override
    public double getLevelZ() {
        return worldPosition.getZ() + 0.5;
    }

    @Override
    public boolean isGridAligned() {
        return true;
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return DEFAULT_NAME;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new HopperMenu(id, inventory, this);
    }

    /** The vanilla keys, nothing more: the sleep flag is run state and is not saved. */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        if (!tryLoadLootTable(input)) {
            ContainerHelper.loadAllItems(input, items);
        }
        // Keeps the vanilla hopper's key name, so the cooldown survives save and reload.
        cooldown = input.getIntOr("TransferCooldown", 0);
        // Reset on load, so a reloaded hopper always re-checks whether it may sleep.
        sleeping = false;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!trySaveLootTable(output)) {
            ContainerHelper.saveAllItems(output, items);
        }
        output.putInt("TransferCooldown", cooldown);
    }
}
