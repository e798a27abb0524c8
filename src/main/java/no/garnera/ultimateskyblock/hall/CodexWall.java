package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.trader.Cues;

/** The Codex wall: one displayed icon on the gallery's shelves per codex category the team
 *  has sealed, read and written against the shelves themselves. */
public final class CodexWall {

    /** The shelf's display slot. */
    private static final int MIDDLE = 1;

    private CodexWall() {}

    /** Whether the team has earned this category's codex advancement. */
    public static boolean isSealed(MinecraftServer server, String category) {
        // A category counts as sealed only once the team holds the matching codex advancement id.
        return TeamState.get(server).distinct("advancements")
                .contains("ultimateskyblock:codex/" + category);
    }

    private static Set<String> sealedSet(MinecraftServer server) {
        Set<String> out = new HashSet<>();
        for (String category : no.garnera.ultimateskyblock.hall.CodexRules.CATEGORIES) {
            if (isSealed(server, category)) out.add(category);
        }
        return out;
    }

    /** One category just gained its seal: place the shelf display if the gallery is live. */
    public static void sealed(MinecraftServer server, String category) {
        if (!SkyblockConfig.get().hallEnabled) return;
        HallStateData data = HallState.peek(server).data();
        if (!data.placed() || !Hall.restored(server, "gallery")
                || no.garnera.ultimateskyblock.hall.CodexRules.shelf(category) < 0) return;
        var level = server.overworld();
        var at = HallLayout.codexShelves(data).get(no.garnera.ultimateskyblock.hall.CodexRules.shelf(category));
        placeOnce(server, level, category, at, no.garnera.ultimateskyblock.hall.CodexRules.icon(category));
    }

    /** The bests key marking that a category's shelf has been filled once. */
    private static String markKey(String category) {
        return "codex_placed_" + category;
    }

    /** Whether the category's shelf was ever filled. */
    static boolean placed(HallStateData data, String category) {
        // The mark is kept in bests with value 1, so a shelf is filled at most once and a later
        // removal by players is not undone.
        return data.bests().getOrDefault(markKey(category), 0) > 0;
    }

    private static void placeOnce(MinecraftServer server, ServerLevel level, String category,
                          net.minecraft.core.BlockPos at, String itemId) {
        if (placed(HallState.peek(server).data(), category)) return;
        // Returns before marking, so an unloaded or missing shelf is tried again by tidy later.
        if (!level.isLoaded(at) || !(level.getBlockEntity(at) instanceof net.minecraft.world.level.block.entity.ShelfBlockEntity)) return;
        boolean changed = put(level, at, itemId);
        // Marked even when put changed nothing, since the icon was already showing.
        HallState.get(server).update(d -> d.withBest(markKey(category), 1));
        // Announce only when the shelf actually changed.
        if (changed) Cues.emit(level, at, "MAJOR", "hall.wall");
    }

    /** Places any sealed category's icon that is missing from its loaded shelf. */
    public static void tidy(MinecraftServer server) {
        HallStateData data = HallState.peek(server).data();
        if (!data.placed()) return;
        var level = server.overworld();
        var shelves = HallLayout.codexShelves(data);
        List<String> onShelf = new ArrayList<>();
        for (var at : shelves) {
            onShelf.add(level.isLoaded(at)
                    && level.getBlockEntity(at) instanceof net.minecraft.world.level.block.entity.ShelfBlockEntity shelf
                    ? idOf(shelf.getItems().get(MIDDLE)) : "?");
        }
        for (int i : no.garnera.ultimateskyblock.hall.CodexRules.missing(sealedSet(server), onShelf,
                Hall.restored(server, "gallery"))) {
            if (onShelf.get(i).equals("?")) continue; // unloaded shelf: skipped
            placeOnce(server, level, no.garnera.ultimateskyblock.hall.CodexRules.CATEGORIES.get(i),
                    shelves.get(i), no.garnera.ultimateskyblock.hall.CodexRules.ICONS.get(i));
        }
    }

    /** The registry id of a stack's item, or "" for an empty stack. */
    private static String idOf(ItemStack stack) {
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Displays one item on the shelf's display slot, settling any occupant.
     *  False when nothing changed: not a loaded shelf, or the icon already showing. */
    private static boolean put(ServerLevel level, net.minecraft.core.BlockPos at, String itemId) {
        if (!level.isLoaded(at)
                || !(level.getBlockEntity(at) instanceof net.minecraft.world.level.block.entity.ShelfBlockEntity shelf)) {
            return false;
        }
        ItemStack want = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId)));
        ItemStack have = shelf.getItems().get(MIDDLE);
        // An occupant of the same item is kept as it stands, including its count and components.
        if (!have.isEmpty() && have.is(want.getItem())) return false; // already showing: no churn
        // A copy is moved out because the display slot is overwritten next.
        if (!have.isEmpty()) displace(level, at, shelf, have.copy());
        shelf.getItems().set(MIDDLE, want);
        shelf.setChanged();
        BlockState state = level.getBlockState(at);
        // Sends the change to clients so the displayed item refreshes without a block change.
        level.sendBlockUpdated(at, state, state, Block.UPDATE_ALL);
        return true;
    }

    /** Moves a covered occupant to another empty slot; otherwise pops it out of the shelf's front. */
    private static void displace(ServerLevel level, net.minecraft.core.BlockPos at,
                         net.minecraft.world.level.block.entity.ShelfBlockEntity shelf, ItemStack stack) {
        for (int slot = 0; slot < shelf.getItems().size(); slot++) {
            if (slot == MIDDLE) continue; // the display slot is the icon's to hold
            if (shelf.getItems().get(slot).isEmpty()) {
                shelf.getItems().set(slot, stack);
                return;
            }
        }
        BlockState state = level.getBlockState(at);
        Direction front = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.UP;
        Block.popResourceFromFace(level, at, front, stack);
    }

    /** Which category a gallery shelf belongs to, or empty off the walls. */
    public static Optional<String> categoryAt(HallStateData data, net.minecraft.core.BlockPos at) {
        int i = HallLayout.codexShelves(data).indexOf(at);
        return i < 0 ? Optional.empty() : Optional.of(no.garnera.ultimateskyblock.hall.CodexRules.CATEGORIES.get(i));
    }
}
