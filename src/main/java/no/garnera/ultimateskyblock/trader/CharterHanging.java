package no.garnera.ultimateskyblock.trader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.team.Handout;

import org.jspecify.annotations.Nullable;

/**
 * Charter banners on the hooks: the saved hook records ({@link VisitorsData#hooks}) that
 * {@link Charters#hung} reads, the banners the hook blocks hold, and the hook block states that
 * show them. Swapping what hangs follows {@link CharterRules#classify}: a charter never hung, or
 * one settled at the last arrival, hangs freely; any other uses a free swap, and once those are
 * spent it waits for the next visitor. Swaps are only counted while charters run strict, the one
 * mode in which hanging decides what is active.
 */
public final class CharterHanging {

    /**
     * hang checks in this order: NO_HOOK, NOT_CHARTER, TAKEN, NOT_OWNED, NO_SWAP, then HUNG.
     */
    public enum Result { HUNG, NO_HOOK, TAKEN, NOT_CHARTER, NOT_OWNED, NO_SWAP }

    private CharterHanging() {}

    /** Hangs the banner on the hook. The hook keeps the stack given, so pass a copy. */
    public static Result hang(ServerPlayer player, GlobalPos hook, ItemStack banner) {
        MinecraftServer server = player.level().getServer();
        CharterHookBlockEntity at = hookAt(server, hook);
        if (at == null) return Result.NO_HOOK;
        String charter = banner.get(Charters.CHARTER);
        // This check comes before TAKEN, so a non-charter offered to an occupied hook reports
        // NOT_CHARTER.
        if (charter == null || !Charters.ALL.contains(charter)) return Result.NOT_CHARTER;
        if (!at.banner().isEmpty()) return Result.TAKEN;
        if (!TraderState.get(server).hasCharter(charter)) return Result.NOT_OWNED;
        VisitorsData.CharterTrack track = VisitorsState.peek(server).data().charters();
        CharterRules.Swap swap = CharterRules.classify(charter, track.settled(), track.everHung(), track.freeSwaps());
        // Outside strict mode, or with charters off, a PAID swap still hangs and no free swap is
        // spent.
        boolean counted = track.strict() && SkyblockConfig.get().chartersEnabled;
        if (counted && swap == CharterRules.Swap.PAID) return Result.NO_SWAP;
        at.setBanner(banner);
        List<String> everHung = new ArrayList<>(track.everHung());
        // everHung only grows, and holds each charter once.
        if (!everHung.contains(charter)) everHung.add(charter);
        // Only a FREE swap uses one up; FIRST and SETTLED cost nothing.
        int free = counted && swap == CharterRules.Swap.FREE ? Math.max(0, track.freeSwaps() - 1) : track.freeSwaps();
        // The other track fields are read from the data inside update, not from the earlier peek.
        VisitorsState.get(server).update(data -> data
                .withHooks(record(data.hooks(), hook, charter))
                .withCharters(new VisitorsData.CharterTrack(data.charters().settled(), free, everHung,
                        data.charters().strict(), data.charters().grace())));
        // sync brings the hook block's OPEN and HUNG flags in line with the new record.
        sync(server);
        return Result.HUNG;
    }

    /** Takes the banner off the hook and hands it to the player; false when none hangs there. */
    static boolean takeDown(ServerPlayer player, GlobalPos hook) {
        MinecraftServer server = player.level().getServer();
        CharterHookBlockEntity at = hookAt(server, hook);
        if (at == null || at.banner().isEmpty()) return false;
        // The stack is held before the hook is emptied, so it is handed over rather than lost.
        ItemStack banner = at.banner();
        at.setBanner(ItemStack.EMPTY);
        Handout.give(player, banner);
        // An empty charter string records a hook with nothing hung on it.
        VisitorsState.get(server).update(data -> data.withHooks(record(data.hooks(), hook, "")));
        sync(server);
        return true;
    }

    /** Records a new hook, empty, after the hooks already known. */
    static void placed(ServerLevel level, BlockPos pos) {
        // The position is made immutable so a mutable BlockPos passed in cannot shift the saved
        // hook later.
        GlobalPos hook = GlobalPos.of(level.dimension(), pos.immutable());
        // record rewrites an existing entry at this position, so placing twice does not add a
        // second record.
        VisitorsState.get(level.getServer()).update(data -> data.withHooks(record(data.hooks(), hook, "")));
        sync(level.getServer());
    }

    /** Forgets a removed hook. */
    static void removed(ServerLevel level, BlockPos pos) {
        VisitorsData.PosRef ref = ref(GlobalPos.of(level.dimension(), pos));
        List<VisitorsData.Hook> hooks = VisitorsState.peek(level.getServer()).data().hooks();
        // An unknown position returns early, so nothing is written or synced.
        if (hooks.stream().noneMatch(h -> h.pos().equals(ref))) return;
        VisitorsState.get(level.getServer()).update(data -> data.withHooks(
                data.hooks().stream().filter(h -> !h.pos().equals(ref)).toList()));
        sync(level.getServer());
    }

    /**
     * Brings the hook records and blocks in step: a record follows the banner its loaded hook
     * holds, a record whose loaded block is no longer a hook is dropped, and each loaded hook shows
     * whether it is open (in range of the post and among the first open hooks, as
     * {@link Charters#hung} counts them) and whether a banner hangs on it.
     */
    public static void sync(MinecraftServer server) {
        TraderState state = TraderState.get(server);
        GlobalPos post = state.post();
        int radius = SkyblockConfig.get().charterHookRadius;
        int open = Charters.openHooks(server);
        List<VisitorsData.Hook> hooks = VisitorsState.peek(server).data().hooks();
        List<VisitorsData.Hook> kept = new ArrayList<>();
        boolean changed = false;
        int index = 0;
        for (VisitorsData.Hook hook : hooks) {
            ServerLevel level = level(server, hook.pos());
            BlockPos at = new BlockPos(hook.pos().x(), hook.pos().y(), hook.pos().z());
            // Unloaded hooks are kept as recorded; reading them would load their chunk.
            boolean loaded = level != null && level.isLoaded(at);
            BlockState now = loaded ? level.getBlockState(at) : null;
            // A loaded position that now holds another block drops its record; kept skips it.
            if (loaded && !(now.getBlock() instanceof CharterHookBlock)) {
                changed = true;
                continue;
            }
            boolean inRange = post != null && hook.pos().dim().equals(post.dimension().identifier().toString())
                    && dist2(hook.pos(), post.pos()) <= (long) radius * radius;
            // Every hook in range takes an index, as in Charters.hung.
            boolean isOpen = inRange && index++ < open;
            if (loaded && level.getBlockEntity(at) instanceof CharterHookBlockEntity entity) {
                String charter = entity.charter();
                // The block entity wins: the record is corrected to the banner the hook actually
                // holds.
                if (!charter.equals(hook.charter())) {
                    hook = new VisitorsData.Hook(hook.pos(), charter);
                    changed = true;
                }
                BlockState next = now.setValue(CharterHookBlock.OPEN, isOpen)
                        .setValue(CharterHookBlock.HUNG, !charter.isEmpty());
                // Only a changed state is written, which keeps block updates off the tick path.
                if (next != now) level.setBlockAndUpdate(at, next);
            }
            kept.add(hook);
        }
        // The list is rewritten only when a record was dropped or corrected. Block state changes
        // alone do not touch it.
        if (changed) VisitorsState.get(server).update(data -> data.withHooks(kept));
    }

    /** The hook list with the hook at {@code hook} holding {@code charter}; a new hook is appended. */
    private static List<VisitorsData.Hook> record(List<VisitorsData.Hook> hooks, GlobalPos hook, String charter) {
        VisitorsData.PosRef ref = ref(hook);
        List<VisitorsData.Hook> out = new ArrayList<>();
        boolean found = false;
        for (VisitorsData.Hook h : hooks) {
            if (h.pos().equals(ref)) {
                found = true;
                out.add(new VisitorsData.Hook(ref, charter));
            } else {
                out.add(h);
            }
        }
        // A new hook goes at the end, which keeps the list order that open-hook indexing counts
        // by.
        if (!found) out.add(new VisitorsData.Hook(ref, charter));
        return out;
    }

    private static @Nullable CharterHookBlockEntity hookAt(MinecraftServer server, GlobalPos hook) {
        ServerLevel level = server.getLevel(hook.dimension());
        // An unloaded hook reads as missing rather than loading its chunk.
        if (level == null || !level.isLoaded(hook.pos())) return null;
        // Both the block and its entity must be a hook. An entity under any other block is
        // refused.
        return level.getBlockState(hook.pos()).getBlock() instanceof CharterHookBlock
                && level.getBlockEntity(hook.pos()) instanceof CharterHookBlockEntity entity ? entity : null;
    }

    private static VisitorsData.PosRef ref(GlobalPos pos) {
        return new VisitorsData.PosRef(pos.dimension().identifier().toString(),
                pos.pos().getX(), pos.pos().getY(), pos.pos().getZ());
    }

    private static @Nullable ServerLevel level(MinecraftServer server, VisitorsData.PosRef pos) {
        Identifier dim = Identifier.tryParse(pos.dim());
        return dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
    }

    private static long dist2(VisitorsData.PosRef hook, BlockPos post) {
        long dx = hook.x() - post.getX();
        long dy = hook.y() - post.getY();
        long dz = hook.z() - post.getZ();
        // Kept squared to skip a square root. long keeps large coordinate differences from
        // overflowing when squared.
        return dx * dx + dy * dy + dz * dz;
    }
}
