package no.garnera.ultimateskyblock.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringUtil;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.mixin.BaseContainerBlockEntityAccessor;
import no.garnera.ultimateskyblock.mixin.CompoundContainerAccessor;
import no.garnera.ultimateskyblock.mixin.ShulkerBoxBlockInvoker;
import no.garnera.ultimateskyblock.network.ContainerTitlePayload;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Inventory power actions, run server-side from button payloads.
 *
 * <ul>
 *   <li>{@link #sortPlayer} &mdash; the player's own main inventory, everything below the hotbar.</li>
 *   <li>{@link #openStorage} &mdash; the plain storage an open chest / barrel / shulker / [double]chest
 *       menu exposes (anything that is not the player's own inventory).</li>
 *   <li>{@link #chestAction} &mdash; one-clicks over {@link #openStorage}: deposit, quick-stack,
 *       restock, loot-all, sort-chest.</li>
 *   <li>{@link #rename} &mdash; name the open chest / barrel / shulker, à la an anvil rename.</li>
 *   <li>{@link #findNearby} emits {@code find.nearby} signals on every container within range holding
 *       the wanted item; {@link #quickStackNearby} pushes the player&rsquo;s loose stacks into every
 *       container that already holds one of them.</li>
 * </ul>
 *
 * Stacking leans on vanilla&rsquo;s {@link ItemStack#isSameItemSameComponents} for "same item" (damage,
 * name, enchants&hellip;), so two different items are never merged into one stack. Favorited stacks
 * are left in place.
 */
public final class InventoryActions {
    /** Slots 9-35 &mdash; the main inventory, skipping the hotbar (0-8). */
    private static final int MAIN_START = Inventory.getSelectionSize(); // 9
    /**
     * Exclusive end: slot 35 is the last main-inventory slot.
     */
    private static final int MAIN_END = 36;

    private InventoryActions() {
    }

    /**
     * Sort and merge the main inventory. Favorited stacks stay put.
     */
    public static void sortPlayer(ServerPlayer player) {
        Inventory inv = player.getInventory();
        List<Integer> slots = new ArrayList<>();
        // Favorited slots are left out of the list, so the sort neither reads nor writes them and
        // they keep their places.
        for (int i = MAIN_START; i < MAIN_END; i++) if (!Favorites.is(inv.getItem(i))) slots.add(i);
        sortSlots(inv, slots);
        finish(player);
    }

    /**
     * Every usable container within the quick-stack radius in loaded chunks, each taken once &mdash; a
     * double chest through whichever half is met first. Skips anything the player could not open: locks
     * that do not match, loot that is not rolled yet, shulkers that cannot open. An ender chest yields
     * the player's own ender inventory.
     */
    private static List<Map.Entry<BlockPos, Container>> reachable(ServerPlayer player) {
        ServerLevel level = player.level();
        int radius = SkyblockConfig.get().quickStackRadius;
        BlockPos center = player.blockPosition();
        Set<BlockPos> visited = new HashSet<>();
        List<Map.Entry<BlockPos, Container>> found = new ArrayList<>();
        // Block coordinates shifted right by 4 give chunk coordinates; this covers every chunk the
        // square of the radius touches.
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++)
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                // Unloaded chunks are skipped rather than loaded by the scan.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                // Snapshot: the block entity map may change during the scan.
                for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                    BlockPos pos = be.getBlockPos();
                    // The square is trimmed to a sphere; the cast to double keeps radius * radius
                    // from overflowing int.
                    if (visited.contains(pos) || pos.distSqr(center) > (double) radius * radius) continue;
                    Container container = openableContainer(player, be, visited);
                    if (container != null) found.add(Map.entry(pos, container));
                }
            }
        return found;
    }

    /**
     * "Stack all": push the player's loose main-inventory stacks into every nearby container that
     * already holds the same item with the same components. Favorites stay. Plays a sound when
     * something moved, otherwise tells the player there was nothing to stack.
     * Every changed container gets a trail from the player to it.
     */
    public static void quickStackNearby(ServerPlayer player) {
        ServerLevel level = player.level();
        int moved = 0;
        for (Map.Entry<BlockPos, Container> entry : reachable(player)) {
            Container target = entry.getValue();
            // The running total before this container, so a trail is drawn only for containers
            // that actually took items.
            var before = moved;
            for (int i = MAIN_START; i < MAIN_END; i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!stack.isEmpty() && !Favorites.is(stack) && contains(target, stack)) {
                    int count = stack.getCount();
                    insert(target, stack);
                    // insert shrinks the stack in place; the count difference is what went into
                    // the container, possibly zero if it was full.
                    moved += count - stack.getCount();
                }
            }
            if (moved > before) {
                target.setChanged();
                trail(level, player, entry.getKey());
            }
        }
        finish(player);
        if (moved > 0) level.playSound(null, player.blockPosition(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4F, 1.2F);
        else Overlay.send(player, Component.translatable("message.ultimateskyblock.nothing_to_stack"));
    }

    /**
     * "Where is this?": the item in the given slot of the open menu - else the main hand - and a signal
     * at every nearby container that holds that item.
     *
     * @return how many containers the find scan lit up
     */
    public static int findNearby(ServerPlayer player, int menuSlot) {
        AbstractContainerMenu menu = player.containerMenu;
        // An out-of-range slot, including a negative one, falls back to the main hand.
        ItemStack wanted = menuSlot < 0 || menuSlot >= menu.slots.size() ? player.getMainHandItem()
                : menu.getSlot(menuSlot).getItem();
        if (wanted.isEmpty()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.find_what"));
            return 0;
        }
        ServerLevel level = player.level();
        int found = 0;
        for (Map.Entry<BlockPos, Container> entry : reachable(player)) {
            // Matching here is by item only, ignoring components, unlike quick-stack's stricter
            // test.
            if (holds(entry.getValue(), wanted)) {
                found++;
                Signals.emitToAlways(player, entry.getKey(), Signals.Tier.NOTABLE, Signals.cue("find.nearby"));
            }
        }
        Overlay.send(player, found > 0
                ? Component.translatable("message.ultimateskyblock.find_found", wanted.getHoverName(), found)
                : Component.translatable("message.ultimateskyblock.find_none", wanted.getHoverName()));
        return found;
    }

    private static boolean holds(Container container, ItemStack wanted) {
        // Any item type, components ignored: a renamed or enchanted copy still counts as a hit.
        for (int i = 0; i < container.getContainerSize(); i++)
            if (container.getItem(i).is(wanted.getItem())) return true;
        return false;
    }

    /**
     * The container behind {@code be} if the player may use it, else {@code null}. Positions taken by
     * the container are added to {@code visited}.
     */
    public static @Nullable Container openableContainer(ServerPlayer player, BlockEntity be, Set<BlockPos> visited) {
        return openableContainer(player, player.level(), be, visited);
    }

    /**
     * As above, with the level given and the player optional: without a player, locks must open with an
     * empty key and ender chests yield nothing.
     */
    public static @Nullable Container openableContainer(@Nullable ServerPlayer player, ServerLevel level,
            BlockEntity be, Set<BlockPos> visited) {
        BlockPos pos = be.getBlockPos();
        // The position is claimed before any check, so a refused container is still never visited
        // again.
        visited.add(pos); // always claim the home position, so a failed half never retries
        if (be instanceof ChestBlockEntity) {
            BlockState state = be.getBlockState();
            if (!(state.getBlock() instanceof ChestBlock chest)) return null;
            Container container = ChestBlock.getContainer(chest, state, level, pos, false);
            // Claim the other half too, so a double chest is taken only once.
            if (container instanceof CompoundContainer)
                visited.add(pos.relative(ChestBlock.getConnectedDirection(state)));
            if (container == null) return null;
            for (Container part : parts(container))
                if (!canUse(player, part)) return null;
            return container;
        }
        if (be instanceof BarrelBlockEntity barrel) return canUse(player, barrel) ? barrel : null;
        if (be instanceof ShulkerBoxBlockEntity box)
            return ShulkerBoxBlockInvoker.ultimateskyblock$canOpen(be.getBlockState(), level, pos, box)
                    && canUse(player, box) ? box : null;
        if (be instanceof EnderChestBlockEntity) {
            // The player's own ender inventory, unless the block above keeps the chest shut.
            BlockPos above = pos.above();
            // With no player an ender chest yields nothing, since its contents belong to a player.
            return player != null && !level.getBlockState(above).isRedstoneConductor(level, above)
                    ? player.getEnderChestInventory() : null;
        }
        return null;
    }

    /**
     * Whether a part may be used: unrolled loot refuses, and a lock must open for the player (or for an
     * empty key when there is no player).
     */
    private static boolean canUse(@Nullable ServerPlayer player, Container part) {
        // A loot table still set means the contents have not been generated yet; using it would
        // skip that roll.
        if (part instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null) return false;
        // Containers that are not base container block entities, such as an ender inventory, have
        // no lock and always pass.
        return !(part instanceof BaseContainerBlockEntity be) || (player == null
                ? ((BaseContainerBlockEntityAccessor) be).ultimateskyblock$getLock()
                        .unlocksWith(net.minecraft.world.item.ItemStack.EMPTY)
                : be.canOpen(player));
    }

    /** A trail of signals from the player to a container, with a burst of particles on it. */
    private static void trail(ServerLevel level, ServerPlayer player, BlockPos pos) {
        var from = player.position().add(0.0, 1.0, 0.0);
        var to = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        for (int i = 1; i <= 8; i++) {
            // Eight points from just past the player to the container's center; i starts at 1 so
            // none lands at the player's own position.
            var p = from.lerp(to, i / 8.0);
            Signals.emit(level, BlockPos.containing(p.x, p.y, p.z), Signals.Tier.MINOR, Signals.cue("find.trail"));
        }
        level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                        net.minecraft.core.particles.ParticleTypes.ITEM, net.minecraft.world.item.Items.CHEST),
                to.x, to.y + 0.5, to.z, 6, 0.2, 0.2, 0.2, 0.05);
    }

    public enum ChestAction {
        LOOT_ALL, DEPOSIT_ALL, QUICK_STACK, RESTOCK, SORT
    }

    /**
     * The container the player opened as plain storage: the first slot in a chest or shulker menu that
     * is not the player&rsquo;s own inventory. {@code null} for any other menu, or when the menu is no
     * longer valid for the player.
     */
    public static @Nullable Container openStorage(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (!(menu instanceof net.minecraft.world.inventory.ChestMenu)
                && !(menu instanceof net.minecraft.world.inventory.ShulkerBoxMenu)) return null;
        if (!menu.stillValid(player)) return null;
        // The first slot not backed by the player's inventory belongs to the storage; in these
        // menus the storage slots come first.
        for (var slot : menu.slots) if (slot.container != player.getInventory()) return slot.container; // plain storage
        return null;
    }

    /** One action against the open storage container. */
    public static void chestAction(ServerPlayer player, ChestAction action) {
        Container chest = openStorage(player);
        if (chest == null) return;
        Inventory inv = player.getInventory();
        switch (action) {
            case LOOT_ALL -> {
                for (int i = 0; i < chest.getContainerSize(); i++) {
                    ItemStack stack = chest.getItem(i);
                    if (!stack.isEmpty()) {
                        // add shrinks the stack by what fit; any remainder stays in the chest slot
                        // and an emptied one is reset to EMPTY.
                        inv.add(stack);
                        chest.setItem(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
                    }
                }
            }
            // Items move from the player's main inventory only; the hotbar is never deposited.
            case DEPOSIT_ALL, QUICK_STACK -> {
                // deposit-all moves everything below the hotbar; quick-stack only the stacks the chest knows.
                boolean onlyMatching = action == ChestAction.QUICK_STACK;
                for (int i = MAIN_START; i < MAIN_END; i++) {
                    ItemStack stack = inv.getItem(i);
                    if (!stack.isEmpty() && !Favorites.is(stack)
                            && (!onlyMatching || contains(chest, stack))) insert(chest, stack);
                }
            }
            case RESTOCK -> {
                // Top up every non-full player stack from matching chest stacks, hotbar included.
                for (int i = 0; i < MAIN_END; i++) {
                    ItemStack stack = inv.getItem(i);
                    if (!stack.isEmpty() && stack.getCount() < stack.getMaxStackSize()) pull(chest, stack);
                }
            }
            case SORT -> {
                // The same merge-then-sort the player's inventory gets, over all the chest's slots.
                List<Integer> slots = new ArrayList<>();
                for (int i = 0; i < chest.getContainerSize(); i++) slots.add(i);
                sortSlots(chest, slots);
            }
        }
        // Marked changed after every action, even when nothing moved.
        chest.setChanged();
        finish(player);
    }

    /** Longest storage name kept; longer names are cut. */
    public static final int MAX_NAME = 50;

    /**
     * Name the open storage, anvil-style: an empty string clears the name back to the default title.
     * A double chest carries one logical name, so it is written to both halves.
     *
     * <p>Every player viewing one of the parts is then sent the new title, so the open menu picks it up.
     */
    public static void rename(ServerPlayer player, String rawName) {
        Container chest = openStorage(player);
        if (chest == null) return;
        List<BaseContainerBlockEntity> named = new ArrayList<>();
        for (Container part : parts(chest))
            if (part instanceof BaseContainerBlockEntity be) named.add(be);
        // Reached when the storage is not a block entity with a name, so there is nothing to
        // write.
        if (named.isEmpty()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.cannot_rename"));
            return;
        }
        // Client input: drop disallowed characters and bound the length.
        String name = StringUtil.filterText(rawName).strip();
        // Cut after stripping, so a name of exactly 50 characters is kept whole.
        if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME);
        // A null name clears the custom name and restores the default title.
        Component component = name.isEmpty() ? null : Component.literal(name);
        for (BaseContainerBlockEntity be : named) {
            ((BaseContainerBlockEntityAccessor) be).ultimateskyblock$setName(component);
            be.setChanged();
        }
        // Every player viewing the storage, through EITHER half, gets the new title.
        Component title = title(named);
        for (ServerPlayer viewer : player.level().getServer().getPlayerList().getPlayers()) {
            Container open = openStorage(viewer);
            // Only viewers whose client can receive the payload are sent it; others keep the old
            // title until they reopen.
            if (open != null && parts(open).stream().anyMatch(named::contains)
                    && ServerPlayNetworking.canSend(viewer, ContainerTitlePayload.TYPE))
                ServerPlayNetworking.send(viewer, new ContainerTitlePayload(
                        viewer.containerMenu.containerId, title));
        }
    }

    /** The open menu's title after a rename: unnamed halves show "Double Chest", per vanilla's fallback. */
    private static Component title(List<BaseContainerBlockEntity> parts) {
        // Two halves with different names show the first named half's name.
        if (parts.size() == 1) return parts.getFirst().getDisplayName();
        for (BaseContainerBlockEntity part : parts)
            if (part.hasCustomName()) return part.getDisplayName(); // the first named half
        return Component.translatable("container.chestDouble");
    }

    /** A chest&rsquo;s one-or-two parts; a double chest hides its halves behind {@link CompoundContainer}. */
    private static List<Container> parts(Container container) {
        if (container instanceof CompoundContainer compound) {
            CompoundContainerAccessor accessor = (CompoundContainerAccessor) compound;
            return List.of(accessor.ultimateskyblock$container1(), accessor.ultimateskyblock$container2());
        }
        return List.of(container);
    }

    /** Merge and sort the stacks at {@code slots} into their front; the rest go empty. */
    private static void sortSlots(Container container, List<Integer> slots) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot : slots) stacks.add(container.getItem(slot));
        List<ItemStack> sorted = SortOrder.mergeAndSort(stacks);
        for (int i = 0; i < slots.size(); i++) {
            // Merging can leave fewer stacks than slots; the leftover slots at the back are
            // cleared.
            container.setItem(slots.get(i), i < sorted.size() ? sorted.get(i) : ItemStack.EMPTY);
        }
    }

    /** Whether {@code match} appears anywhere in {@code container} (count-blind). */
    static boolean contains(Container container, ItemStack match) {
        for (int i = 0; i < container.getContainerSize(); i++)
            if (ItemStack.isSameItemSameComponents(container.getItem(i), match)) return true;
        return false;
    }

    /** Put {@code stack} into {@code container}: top up matching stacks first, then the first empty slots. */
    static void insert(Container container, ItemStack stack) {
        // The mark is stripped before any comparison, so a favorited stack can still merge with
        // the unmarked stored copies.
        Favorites.strip(stack); // stored items carry no favorite mark
        // Pass 0 tops up existing matching stacks; pass 1 fills empty slots, so matches are used
        // before new slots.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
                ItemStack target = container.getItem(i);
                // Skip slots that refuse the item.
                if (!container.canPlaceItem(i, stack)) continue;
                // The lower of the container's and the item's stack limit.
                int limit = Math.min(container.getMaxStackSize(stack), stack.getMaxStackSize());
                if (pass == 0 && ItemStack.isSameItemSameComponents(target, stack) && target.getCount() < limit) {
                    int move = Math.min(stack.getCount(), limit - target.getCount());
                    target.grow(move);
                    stack.shrink(move);
                } else if (pass == 1 && target.isEmpty()) {
                    int move = Math.min(stack.getCount(), limit);
                    // split takes the moved items off the source stack and places them as a new
                    // stack.
                    container.setItem(i, stack.split(move));
                }
            }
        }
    }

    /** Pull matching stacks out of {@code container} into {@code stack} until it reaches its max stack size. */
    static void pull(Container container, ItemStack stack) {
        for (int i = 0; i < container.getContainerSize() && stack.getCount() < stack.getMaxStackSize(); i++) {
            ItemStack source = container.getItem(i);
            // Copied each pass so the player's own stack keeps its favorite mark while the
            // comparison ignores it.
            ItemStack plain = stack.copy();
            // Compare without the favorite mark; stored items carry none.
            Favorites.strip(plain);
            if (ItemStack.isSameItemSameComponents(source, plain)) {
                int move = Math.min(source.getCount(), stack.getMaxStackSize() - stack.getCount());
                stack.grow(move);
                source.shrink(move);
                // An emptied source slot is reset to EMPTY explicitly.
                if (source.isEmpty()) container.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    private static void finish(ServerPlayer player) {
        player.getInventory().setChanged();
        // Both menus are synced because a container screen and the inventory menu can show the
        // same slots.
        player.containerMenu.broadcastChanges();  // the open screen
        player.inventoryMenu.broadcastChanges();   // and the always-open player inventory
    }
}
