package no.garnera.ultimateskyblock.tally;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlockEntities;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.Works;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Board;

import org.jspecify.annotations.Nullable;

/**
 * A one-slot container that pushes its items on one at a time, counting each move
 * in a {@link TallyWindow} and, when enabled, in the farm ledger.
 *
 * <p>Nothing can be taken out through its faces, and it only accepts items while
 * the works are active.
 */
public class TallyBlockEntity extends BlockEntity implements WorldlyContainer {
    /**
     * Ticks between single-item pushes, so one tally moves at most one item every 8 ticks, which
     * is 150 a minute.
     */
    public static final int MOVE_TICKS = 8;
    /** Ticks the active state stays on after the last move. */
    private static final int ACTIVE_TICKS = 40;

    private static final int[] SLOTS = {0};
    private static final Codec<Map<String, ItemStack>> HELD_CODEC =
            Codec.unboundedMap(Codec.STRING, ItemStack.CODEC);

    private ItemStack stack = ItemStack.EMPTY;
    private TallyWindow window = new TallyWindow();
    private final LoopGuard.Credits credits = new LoopGuard.Credits();
    private int cooldown;
    /**
     * Starts far in the past without being Long.MIN_VALUE, so now - lastMoved cannot overflow and
     * the first tick already reads as long idle.
     */
    private long lastMoved = Long.MIN_VALUE / 2;
    /** Whether the team is present; only attended moves and time enter the window. */
    private boolean attended;
    /** Last output-signal strength, so a comparator is woken only when it moves. */
    private int signal;
    /** Items a ledger order wants are held for it instead of being pushed on. */
    private boolean ledger;
    /** Items held for ledger orders, keyed by order serial. Saved. */
    private final Map<String, ItemStack> held = new HashMap<>();
    /** Farm ledger counts for this tally. */
    private LedgerRules.Book book = new LedgerRules.Book(
            SkyblockConfig.get().farmLedgerKindCount);
    /** The target refused the last push. Not saved. */
    private boolean blocked;
    /**
     * Set by a counted move and cleared by count() each second, so a second with no move can be
     * told apart from one with a move.
     */
    private boolean moved;
    private final LedgerRules.Idle idle = new LedgerRules.Idle();

    public TallyBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.TALLY, pos, state);
    }

    public static void serverTick(
            final Level level,
            final BlockPos pos,
            final BlockState state,
            final TallyBlockEntity tally
    ) {
        // Nothing runs, not even the loop tracking, while the works are inactive or on the client.
        if (!(level instanceof ServerLevel server) || !Works.active(server.getServer())) return;
        LoopGuard.track(server, tally);

        final long now = level.getGameTime();
        // Cooldown keeps falling while the slot is empty, so the first item after a pause is
        // pushed at once.
        if (--tally.cooldown <= 0 && !tally.stack.isEmpty()) {
            tally.push(server, pos, state, now);
        }

        // Once-a-second work; each call below advances its clock by 20 ticks to match.
        if (now % 20 == 0) {
            tally.reconcile(server);
            tally.attended = Works.attended(server, pos);
            tally.count(server);
            // The window only advances on attended seconds, so its buckets hold attended time and
            // not world time.
            if (tally.attended && tally.window.advance(20)) {
                Works.evaluate(server, pos, tally.window);
                tally.raiseBestWindows();
            }
            tally.updateSignal(server, pos, state);
            // Turns the active look off 40 ticks after the last move, checked only once a second,
            // so it may linger up to 19 ticks more.
            if (state.getValue(TallyBlock.ACTIVE) && now - tally.lastMoved > ACTIVE_TICKS) {
                level.setBlock(pos, state.setValue(TallyBlock.ACTIVE, false), Block.UPDATE_CLIENTS);
            }
            tally.setChanged();
        }
    }

    private void push(final ServerLevel level, final BlockPos pos, final BlockState state, final long now) {
        final Direction facing = state.getValue(TallyBlock.FACING);
        final Container target = HopperBlockEntity.getContainerAt(level, pos.relative(facing));
        if (target == null) return;

        final Item item = stack.getItem();
        // -1 means no ledger order wants this item, or ledger holding is off.
        final long serial = ledger ? Board.ledgerWants(level.getServer(), item) : -1L;
        if (serial >= 0) {
            // Held for the ledger order; once enough is held the order is filled,
            // and if the fill fails the held items are sent back.
            final ItemStack kept = held.computeIfAbsent(String.valueOf(serial),
                    k -> new ItemStack(item, 0));
            // A held item leaves the slot without reaching the target, yet it is still counted
            // below as a move.
            kept.grow(1);
            // For example, an order for 64 fills on the 64th held item; the entry is removed
            // first, so a failed fill returns all 64 and a new hold starts at zero.
            if (kept.getCount() >= Board.ledgerCount(level.getServer(), serial)) {
                held.remove(String.valueOf(serial));
                if (!Board.ledgerFill(level, pos, serial)) returnHeld(level, kept, serial);
            }
        } else {
            // Only one item is offered per push, entering the target through the face turned
            // toward the tally.
            final ItemStack left = HopperBlockEntity.addItem(this, target, stack.copyWithCount(1), facing.getOpposite());
            if (!left.isEmpty()) {
                // The target is full: nothing is counted, the push is retried later.
                blocked = true;
                return;
            }
        }
        // Credits decide whether this move is fresh; a move that is not fresh enters the window
        // and ledger only as missed.
        final boolean fresh = credits.spend(item, now);
        if (fresh) {
            TeamState.get(level.getServer()).addDistinct("farmed", BuiltInRegistries.ITEM.getKey(item).toString());
        }
        final String id = BuiltInRegistries.ITEM.getKey(item).toString();
        // Only attended moves enter the window.
        if (attended) window.add(id, fresh);
        // The ledger counts every move, attended or not.
        if (SkyblockConfig.get().farmLedgerEnabled) {
            try (Perf.Timer t = Perf.time("farmledger.count")) {
                book.add(id, fresh);
                // These idle and blocked flags are only kept up while the ledger is on; count()
                // resets them when it is off.
                blocked = false;
                moved = true;
                idle.moved();
            }
        }
        // Shrinks only after a successful push or hold; the blocked path above returns with the
        // stack unchanged and the cooldown not reset.
        stack.shrink(1);
        cooldown = MOVE_TICKS;
        lastMoved = now;
        if (!state.getValue(TallyBlock.ACTIVE)) {
            level.setBlock(pos, state.setValue(TallyBlock.ACTIVE, true), Block.UPDATE_CLIENTS);
        }
        setChanged();
    }

    /** Advance the ledger by one second and record why nothing moved, if so. */
    private void count(final ServerLevel level) {
        // With the ledger off the book is not advanced, so ledger time does not pile up while it
        // is disabled.
        if (!SkyblockConfig.get().farmLedgerEnabled) {
            blocked = false;
            moved = false;
            idle.moved(); // reset the idle clock while the ledger is off
            return;
        }
        try (Perf.Timer t = Perf.time("farmledger.count")) {
            book.advance(20);
            book.clock(level.getOverworldClockTime());
            if (blocked) book.stopped(LedgerRules.Stop.BLOCKED, 20);
            // Only a second with an empty slot and no move feeds the idle clock; the returned
            // value is the starved time to book, possibly from earlier seconds.
            final int starved = idle.second(stack.isEmpty() && !moved);
            if (starved > 0) book.stopped(LedgerRules.Stop.STARVED, starved);
            if (!attended) book.stopped(LedgerRules.Stop.UNATTENDED, 20);
            moved = false;
            // An empty slot cannot be blocked, so a stale blocked flag is cleared once the stack
            // runs out.
            if (stack.isEmpty()) blocked = false;
        }
    }

    public LedgerRules.Book book() {
        return book;
    }

    /** Raise each order's best window to the weighted count of the complete buckets. */
    private void raiseBestWindows() {
        if (!SkyblockConfig.get().farmLedgerEnabled) return;
        try (Perf.Timer t = Perf.time("farmledger.count")) {
            for (final Works.Order order : Works.orders().values()) {
                // Only complete buckets are weighed, so a half-filled bucket never raises a best
                // window.
                book.raiseWindow(order.id(), window.completeCount(order::weight));
            }
        }
    }

    /** Why this tally is stopped, or null when it is not or the ledger is off. */
    public LedgerRules.@Nullable Stop standing() {
        if (!SkyblockConfig.get().farmLedgerEnabled) return null;
        return stopRule();
    }

    private LedgerRules.@Nullable Stop stopRule() {
        if (blocked) return LedgerRules.Stop.BLOCKED;
        return idle.starved() ? LedgerRules.Stop.STARVED : null;
    }

    /** Send back held items whose ledger order no longer wants anything. */
    private void reconcile(final ServerLevel level) {
        if (held.isEmpty()) return;
        // Copies the keys because entries are removed while iterating.
        for (final String serial : List.copyOf(held.keySet())) {
            // A count above zero means the order still wants items; anything else sends the held
            // items back.
            if (Board.ledgerCount(level.getServer(), Long.parseLong(serial)) > 0) continue;
            returnHeld(level, held.remove(serial), Long.parseLong(serial));
        }
    }

    /** Queues the held items as a return delivery. */
    private void returnHeld(final ServerLevel level, final ItemStack kept, final long serial) {
        if (!kept.isEmpty()) {
            Deliveries.queue(level.getServer(), returnParcel(worldPosition, serial),
                    "Pell returns what the ledger kept", List.of(kept.copy()));
        }
        setChanged();
    }

    /** Delivery id for a ledger return from this position and order. */
    public static String returnParcel(final BlockPos pos, final long serial) {
        // Example: an order serial of 7 gives "ledger_return/<packed pos>/7", one delivery id per
        // position and order.
        return "ledger_return/" + pos.asLong() + "/" + serial;
    }

    public boolean ledger() {
        return ledger;
    }

    public void setLedger(final boolean ledger) {
        this.ledger = ledger;
        setChanged();
    }

    public int held() {
        int n = 0;
        for (final ItemStack s : held.values()) n += s.getCount();
        return n;
    }

    /** Notify comparators only when the strength changes. */
    private void updateSignal(final ServerLevel level, final BlockPos pos, final BlockState state) {
        final int now = TallyWindow.signal(window.totalPerHour());
        if (now != signal) {
            signal = now;
            level.updateNeighbourForOutputSignal(pos, state.getBlock());
        }
    }

    public int signal() {
        return signal;
    }

    public TallyWindow window() {
        return window;
    }

    LoopGuard.Credits credits() {
        return credits;
    }

    void credit(final Item item, final int count, final long now) {
        credits.add(item, count, now);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel server) LoopGuard.untrack(server, this);
    }

    @Override
    public void preRemoveSideEffects(final BlockPos pos, final BlockState state) {
        // Drops the slot's stack and any items held for ledger orders.
        if (level != null) {
            Containers.dropContents(level, pos, this);
            for (final ItemStack s : held.values()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
            }
            held.clear();
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        stack = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        window = input.read("window", TallyWindow.CODEC).orElseGet(TallyWindow::new);
        cooldown = input.getIntOr("cooldown", 0);
        ledger = input.getBooleanOr("ledger", false);
        held.clear();
        held.putAll(input.read("held", HELD_CODEC).orElse(Map.of()));
        // A missing ledger entry is passed on as null, which Book.of turns into a book sized by
        // the configured kind count.
        book = LedgerRules.Book.of(input.read("farm_ledger", Ledger.CODEC).orElse(null),
                SkyblockConfig.get().farmLedgerKindCount);
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        // Empty values are left unsaved; the defaults at load stand in for them.
        if (!stack.isEmpty()) output.store("item", ItemStack.CODEC, stack);
        output.store("window", TallyWindow.CODEC, window);
        output.putInt("cooldown", cooldown);
        if (ledger) output.putBoolean("ledger", true);
        if (!book.isEmpty()) output.store("farm_ledger", Ledger.CODEC, book.save());
        if (!held.isEmpty()) output.store("held", HELD_CODEC, Map.copyOf(held));
    }

    @Override
    public int[] getSlotsForFace(final Direction side) {
        return SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(final int slot, final ItemStack item, final Direction side) {
        // The facing side is the output, so nothing can be inserted from the block it pushes into.
        return side != getBlockState().getValue(TallyBlock.FACING) && canPlaceItem(slot, item);
    }

    @Override
    public boolean canTakeItemThroughFace(final int slot, final ItemStack item, final Direction side) {
        return false;
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack item) {
        // Refuses every insert while the works are inactive, whatever the slot or item.
        return level instanceof ServerLevel server && Works.active(server.getServer());
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return stack.isEmpty();
    }

    @Override
    public ItemStack getItem(final int slot) {
        return slot == 0 ? stack : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(final int slot, final int amount) {
        if (slot != 0 || stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        final ItemStack taken = stack.split(amount);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(final int slot) {
        if (slot != 0) return ItemStack.EMPTY;
        final ItemStack taken = stack;
        stack = ItemStack.EMPTY;
        return taken;
    }

    @Override
    public void setItem(final int slot, final ItemStack item) {
        if (slot != 0) return;
        stack = item;
        // Trims the given stack in place, so an oversized stack handed in is reduced.
        item.limitSize(getMaxStackSize(item));
        setChanged();
    }

    @Override
    public boolean stillValid(final Player player) {
        // No player can use it as an open container.
        return false;
    }

    @Override
    public void clearContent() {
        stack = ItemStack.EMPTY;
    }
}
