package no.garnera.ultimateskyblock.skill.perks;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.inventory.InventoryActions;

import org.jspecify.annotations.Nullable;

/**
 * A player's bound crate: a chest or barrel that items can be put into and taken
 * from without the player standing at it. Only {@link ChestBlockEntity} and
 * {@link BarrelBlockEntity} qualify. Favourites in the crate are never counted or
 * taken.
 */
public final class Crate {

    /** Ticket that keeps the crate's chunk loaded for a short while after it is opened. */
    private static final TicketType TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "crate"),
            new TicketType(100, 2));

    private Crate() {
    }

    /** Loading this class registers the ticket type. */
    static void init() {
    }

    /** Whether the block entity can serve as a crate. */
    public static boolean fits(@Nullable BlockEntity blockEntity) {
        return blockEntity instanceof ChestBlockEntity || blockEntity instanceof BarrelBlockEntity;
    }

    /** Registers the crate at the given position for the player. */
    public static void bind(ServerPlayer player, BlockPos pos) {
        bind(player.level().getServer(), player.getUUID(), player.level(), pos);
    }

    public static void bind(MinecraftServer server, UUID player, ServerLevel level, BlockPos pos) {
        // The position is made immutable so a mutable cursor passed in cannot move the stored
        // binding later.
        MiningState.get(server).setCrate(player, GlobalPos.of(level.dimension(), pos.immutable()));
    }

    public static void unbind(MinecraftServer server, UUID player) {
        MiningState.get(server).setCrate(player, null);
    }

    public static @Nullable GlobalPos of(MinecraftServer server, UUID player) {
        return MiningState.get(server).crate(player);
    }

    /**
     * The crate's inventory, {@code null} when there is none.
     *
     * <p>The crate's chunk is loaded and ticketed for the access. If the block there
     * is no longer a crate, the binding is cleared.
     */
    public static @Nullable Container open(MinecraftServer server, UUID owner) {
        GlobalPos crate = of(server, owner);
        ServerLevel level = crate == null ? null : server.getLevel(crate.dimension());
        if (level == null) {
            return null;
        }
        BlockPos pos = crate.pos();
        // A radius of 0 tickets only the crate's own chunk; the ticket lapses by itself after its
        // set time.
        level.getChunkSource().addTicketWithRadius(TICKET, ChunkPos.containing(pos), 0);
        // Forces the chunk to load now so the block entity below can be read.
        level.getChunkAt(pos);
        if (fits(level.getBlockEntity(pos))) {
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            // A player who is offline or spectating is passed as null, so the container is opened
            // without a player context.
            return InventoryActions.openableContainer(player == null || player.isSpectator() ? null : player,
                    level, level.getBlockEntity(pos), new HashSet<>());
        }
        // The container is gone, so the binding is dropped rather than left pointing
        // at whatever is built there next.
        unbind(server, owner);
        return null;
    }

    /** Puts the stack into the owner's crate in the owner's dimension; returns what did not fit. */
    public static ItemStack insert(ServerPlayer owner, ItemStack stack) {
        return insert(owner.level().getServer(), owner.getUUID(), owner.level().dimension(), stack);
    }

    /** Takes up to {@code max} of the item from the owner's crate, skipping favourites. */
    public static ItemStack take(ServerPlayer owner, Item item, int max) {
        return take(owner.level().getServer(), owner.getUUID(), item, max);
    }

    public static ItemStack insert(MinecraftServer server, UUID owner, ResourceKey<Level> from, ItemStack stack) {
        return insert(server, owner, from, stack, false);
    }

    /**
     * Puts as much of the stack as fits into the owner's crate and returns the remainder.
     *
     * @param anyDimension whether the crate may receive the stack even when it lies in a
     *        dimension other than {@code from}
     */
    public static ItemStack insert(MinecraftServer server, UUID owner, ResourceKey<Level> from, ItemStack stack,
            boolean anyDimension) {
        GlobalPos crate = of(server, owner);
        // An empty stack, a missing binding or a crate in another dimension returns the stack
        // untouched, so the caller keeps everything.
        if (stack.isEmpty() || crate == null || !anyDimension && !crate.dimension().equals(from)) {
            return stack;
        }
        Container container = open(server, owner);
        // Hopper insertion fills partial stacks and empty slots and hands back the part that did
        // not fit.
        return container == null ? stack : HopperBlockEntity.addItem(null, container, stack, null);
    }

    /** How much of a thing the crate holds, favourites excluded. */
    public static int count(MinecraftServer server, UUID owner, Item item) {
        Container container = open(server, owner);
        if (container == null) {
            return 0;
        }
        int count = 0;
        // Every slot is summed, so stacks with different components all count toward the total.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack held = container.getItem(slot);
            if (held.is(item) && !Favorites.is(held)) {
                count += held.getCount();
            }
        }
        return count;
    }

    /**
     * Pulls up to {@code max} of the given item out of the crate, merging only stacks
     * with the same components as the first one taken.
     */
    public static ItemStack take(MinecraftServer server, UUID owner, Item item, int max) {
        Container container = open(server, owner);
        // The crate is opened first, so a max of zero or less still loads the chunk and may clear
        // a stale binding.
        if (container == null || max <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = ItemStack.EMPTY;
        // The loop stops once max is reached; each removal asks only for what is still missing, so
        // the total never passes max.
        for (int slot = 0; slot < container.getContainerSize() && taken.getCount() < max; slot++) {
            ItemStack held = container.getItem(slot);
            // Favourites are never taken.
            if (held.is(item) && !Favorites.is(held)
                    && (taken.isEmpty() || ItemStack.isSameItemSameComponents(held, taken))) {
                ItemStack part = container.removeItem(slot, max - taken.getCount());
                if (taken.isEmpty()) {
                    taken = part;
                } else {
                    taken.grow(part.getCount());
                }
            }
        }
        // The crate is marked changed only when something actually left it.
        if (!taken.isEmpty()) {
            container.setChanged();
        }
        return taken;
    }
}
