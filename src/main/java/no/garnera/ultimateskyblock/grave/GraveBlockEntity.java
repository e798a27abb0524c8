/*
 * Holds one grave in the world: a 54-slot container plus the owner's name, stored XP and creation
 * time. Grave.capture() fills it, and players empty it through the six-row chest menu or
 * takeAll(). opened() gives the stored XP to the first player who opens it. Once per second
 * serverTick() checks whether the grave is empty and, if so, removes the block, giving slow
 * falling to the last opener if that player is online. When the block is removed,
 * preRemoveSideEffects drops any remaining items and XP and takes the grave out of GraveIndex.
 * Items, owner, XP and creation time are saved; the last opener and the noted flag are not, so
 * they reset after a reload.
 */
package no.garnera.ultimateskyblock.grave;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.run.Timeline;

import org.jspecify.annotations.Nullable;

// A six-row chest holding a death's pack and XP; it removes itself once empty.
public class GraveBlockEntity extends BaseContainerBlockEntity {
    /**
     * Six rows of nine, matching ChestMenu.sixRows.
     */
    public static final int SIZE = 54;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    /**
     * Empty until fill() sets it.
     */
    private String owner = "";
    private int xp;
    private long madeAt;
    /**
     * Not saved, so after a reload no opener is known until someone opens the grave again.
     */
    private @Nullable UUID lastOpener;
    // The opening is noted only once per grave.
    private boolean openedNoted;

    public GraveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GRAVE, pos, state);
    }

    // Throws when the pack has more stacks than the grave holds.
    public void fill(List<ItemStack> stacks, String owner, int xp, long now) {
        if (stacks.size() > SIZE) {
            throw new IllegalStateException(
                    "a pack of " + stacks.size() + " stacks does not fit a grave of " + SIZE);
        }
        for (int i = 0; i < stacks.size(); i++) {
            items.set(i, stacks.get(i));
        }
        this.owner = owner;
        this.xp = xp;
        this.madeAt = now;
        setChanged();
    }

    // Forgets the contents and XP, so removing the block drops nothing.
    public void abandon() {
        // A new list replaces the old one, so nothing stays for a later drop.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        xp = 0;
    }

    // Counts the non-empty slots.
    public int stacks() {
        int n = 0;
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) n++;
        }
        return n;
    }

    public String owner() {
        return owner;
    }

    // Moves every stack the player's inventory can take; what doesn't fit stays.
    public void takeAll(ServerPlayer player) {
        // Inventory.add shrinks the stack by what it accepts. A slot is emptied only when its
        // whole stack was taken; a remainder stays in place.
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                player.getInventory().add(stack);
                if (stack.isEmpty()) {
                    items.set(i, ItemStack.EMPTY);
                }
            }
        }
        // XP is given out here too. settle() runs right away, so a grave emptied by takeAll goes
        // without waiting for the next check.
        opened(player);
        setChanged();
        if (level instanceof ServerLevel server) settle(server, worldPosition);
    }

    // Remembers the opener and hands out the stored XP the first time.
    void opened(ServerPlayer player) {
        lastOpener = player.getUUID();
        // xp is set to zero after the award, so only the first opener receives it.
        if (xp > 0 && this.level instanceof ServerLevel level) {
            ExperienceOrb.award(level, player.position(), xp);
            xp = 0;
            setChanged();
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GraveBlockEntity grave) {
        // Checks once every 20 game ticks.
        if (level instanceof ServerLevel server && server.getGameTime() % 20 == 0) {
            grave.settle(server, pos);
        }
    }

    private void settle(ServerLevel server, BlockPos pos) {
        // Any stack left keeps the grave standing.
        if (stacks() > 0) return;
        // Empty: the last opener gets slow falling, the opening is noted and
        // the block goes.
        ServerPlayer opener = lastOpener == null ? null
                : server.getServer().getPlayerList().getPlayer(lastOpener);
        if (opener != null && SkyblockConfig.get().graveRunSlowFallTicks > 0) {
            opener.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, SkyblockConfig.get().graveRunSlowFallTicks));
        }
        // Noted before removal, so this opening is recorded even when no opener is known.
        noteOpened(server, opener);
        server.removeBlock(pos, false);
    }

    private void noteOpened(ServerLevel server, @Nullable ServerPlayer opener) {
        // Guards the note, since both settle() and preRemoveSideEffects call this method.
        if (!openedNoted) {
            openedNoted = true;
            Timeline.note(server.getServer(), "graves_opened", "0", opener);
        }
    }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Nothing happens outside the server level.
        if (!(level instanceof ServerLevel server)) return;
        if (lastOpener != null) {
            noteOpened(server, server.getServer().getPlayerList().getPlayer(lastOpener));
        }
        // Whatever is still inside drops as items.
        if (stacks() > 0) {
            Containers.dropContents(server, pos, items);
            // A fresh list afterwards, so a second call drops nothing more.
            items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        }
        // XP not yet handed out drops as orbs.
        if (xp > 0) {
            ExperienceOrb.award(server, pos.getCenter(), xp);
            xp = 0;
        }
        // Every removal of the block takes it out of the index here.
        GraveIndex.get(server.getServer()).remove(server, pos);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    protected Component getDefaultName() {
        return Component.translatable("block.ultimateskyblock.grave");
    }

    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return ChestMenu.sixRows(id, inventory, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh list before loading, so slots missing from the saved data are empty instead of
        // keeping earlier stacks.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        // Missing keys fall back to an empty owner, no XP and time zero.
        owner = input.getStringOr("owner", "");
        xp = input.getIntOr("xp", 0);
        madeAt = input.getLongOr("made_at", 0L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putString("owner", owner);
        output.putInt("xp", xp);
        output.putLong("made_at", madeAt);
    }
}
