package no.garnera.ultimateskyblock.trader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.content.ModBlockEntities;

/** Holds the charter banner hung on a hook; empty while nothing hangs there. */
public class CharterHookBlockEntity extends BlockEntity {
    /**
     * Never null. ItemStack.EMPTY stands for "no banner".
     */
    private ItemStack banner = ItemStack.EMPTY;

    public CharterHookBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHARTER_HOOK, pos, state);
    }

    public ItemStack banner() {
        return banner;
    }

    /** The charter of the hung banner, or the empty string when none hangs. */
    public String charter() {
        // A banner that lacks the charter component also reads as no charter.
        String charter = banner.isEmpty() ? null : banner.get(Charters.CHARTER);
        return charter == null ? "" : charter;
    }

    void setBanner(ItemStack banner) {
        // The stack is stored as given, not copied.
        this.banner = banner;
        // Marks the chunk dirty so the banner is saved.
        setChanged();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The hung banner drops when the hook is removed, and clearing it prevents a second drop.
        if (level instanceof ServerLevel server && !banner.isEmpty()) {
            // The banner drops at the centre of the hook's block.
            Containers.dropItemStack(server, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, banner);
            banner = ItemStack.EMPTY;
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // No key is written for an empty hook, which is why loading falls back to EMPTY.
        if (!banner.isEmpty()) output.store("banner", ItemStack.CODEC, banner);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A hook saved without a banner loads empty.
        banner = input.read("banner", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
