// Stand-in for Minecraft's net.minecraft.world.level.block.entity.LecternBlockEntity: written from the mod's calls only.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.LECTERN, pos, state);
    }

    private net.minecraft.world.item.ItemStack book = net.minecraft.world.item.ItemStack.EMPTY;

    public net.minecraft.world.item.ItemStack getBook() {
        return book;
    }

    public boolean hasBook() {
        return !book.isEmpty();
    }

    public void setBook(net.minecraft.world.item.ItemStack book) {
        this.book = book;
        setChanged();
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        book = input.read("Book", net.minecraft.world.item.ItemStack.CODEC).orElse(net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        if (!book.isEmpty()) output.store("Book", net.minecraft.world.item.ItemStack.CODEC, book);
    }
}
