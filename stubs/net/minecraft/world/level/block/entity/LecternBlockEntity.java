// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: the book a lectern holds, and the
// menu (LecternMenu) that shows it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity implements MenuProvider {
    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    private ItemStack book = ItemStack.EMPTY;

    /** The book as a one-slot container, as the menu sees it; the book stays on the lectern. */
    private final Container bookAccess = new Container() {
        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return book.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot == 0 ? book : ItemStack.EMPTY;
        }

        // Both removal methods give nothing and leave the book; Minecraft's lectern hands the book
        // over through them, which is how its Take Book button takes it.
        @Override
        public ItemStack removeItem(int slot, int amount) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
        }

        @Override
        public boolean stillValid(Player player) {
            return level != null && level.getBlockEntity(getBlockPos()) == LecternBlockEntity.this
                    && player.distanceToSqr(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5) <= 64.0
                    && hasBook();
        }

        @Override
        public void clearContent() {
        }
    };

    public ItemStack getBook() {
        return book;
    }

    public boolean hasBook() {
        return !book.isEmpty();
    }

    public void setBook(ItemStack book) {
        this.book = book;
        setChanged();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.lectern");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // No page is kept, saved or passed to the menu, unlike Minecraft's lectern, which tracks
        // the open page.
        return new LecternMenu(containerId, bookAccess);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        book = input.read("Book", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        if (!book.isEmpty()) output.store("Book", ItemStack.CODEC, book);
    }
}
