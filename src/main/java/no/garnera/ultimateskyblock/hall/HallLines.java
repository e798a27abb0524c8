/*
 * Supplies look-at lines for the block under a player's cursor. A ledger with a known room gives a
 * room line showing its state and bundles done against the room's need, plus one line for the
 * first active bundle not yet finished. Any other block is tried first as an alcove bed, then as a
 * codex shelf. Anything that matches none of these gives an empty list. The state is read from
 * Hall, HallState and CodexWall on each call.
 */
package no.garnera.ultimateskyblock.hall;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;

import no.garnera.ultimateskyblock.home.Homes;
import no.garnera.ultimateskyblock.trader.Persona;
import no.garnera.ultimateskyblock.ui.LookAt;
import no.garnera.ultimateskyblock.ui.LookLine;
import no.garnera.ultimateskyblock.ui.Notes;

/** The hall's look-at lines: room ledgers, alcove beds and codex shelves. */
public final class HallLines implements LookAt.Provider {
    private static final String KEY = "hall.ultimateskyblock.";

    @Override
    public List<LookLine> lines(ServerPlayer player, ServerLevel level, Notes.Target target) {
        // A target without a block position gets no lines.
        return target.pos() == null ? List.of() : provide(level, target.pos(), player);
    }

    /** The hall's look-at lines for a block the cursor rests on. */
    public static List<LookLine> provide(ServerLevel level, BlockPos pos, ServerPlayer player) {
        MinecraftServer server = level.getServer();
        if (!(level.getBlockState(pos).getBlock() instanceof HallLedgerBlock)) {
            // A bed in an alcove returns a non-empty list, so the shelf check only runs when the
            // alcove check finds nothing.
            List<LookLine> alcove = alcoveLines(level, pos);
            return alcove.isEmpty() ? shelfLines(server, pos, level) : alcove;
        }
        // A missing block entity, or a room id that is empty or unknown, gives no lines, so
        // HallCatalog.room is only reached with a listed id.
        if (!(level.getBlockEntity(pos) instanceof HallLedgerBlockEntity ledger)
                || !HallCatalog.ROOM_IDS.contains(ledger.room())) {
            return List.of();
        }
        HallData.Room room = HallCatalog.room(ledger.room());
        // Restored takes priority over pending, and ruin is the fallback. The chosen word
        // completes the key, as in "hall.ultimateskyblock.state.pending".
        String state = Hall.restored(server, room.id()) ? "restored"
                : Hall.pending(server, room.id()) ? "pending" : "ruin";
        List<String> active = Hall.activeBundles(server, room);
        // Counts the finished active bundles. For example, 1 of 3 active bundles finished and a
        // need of 2 shows 1 against 2.
        int done = (int) active.stream().filter(b -> Hall.bundleDone(server, b)).count();
        List<LookLine> lines = new ArrayList<>();
        lines.add(new LookLine(ItemStack.EMPTY, Component.translatable(KEY + "look.room",
                Component.translatable(KEY + "room." + room.id()), done, room.need()),
                Component.translatable(KEY + "state." + state)));
        /* Shows the first active bundle not yet done. */
        HallStateData data = HallState.peek(server).data();
        for (String id : active) {
            if (!Hall.bundleDone(server, id)) {
                HallData.Bundle bundle = HallCatalog.bundle(id);
                lines.add(LookLine.of(Component.translatable(KEY + "look.bundle",
                        Component.translatable("bundle.ultimateskyblock." + id),
                        HallRules.slotsDone(bundle, data.countsOf(id), data.bests()), bundle.need())));
                // Stopping here keeps the list to at most one bundle line.
                break;
            }
        }
        return lines;
    }

    /** A bed in an alcove names its lodger, or shows the alcove line when nobody lives there. */
    private static List<LookLine> alcoveLines(ServerLevel level, BlockPos pos) {
        // Both tests must pass: the block is a bed and AlcoveStands places it in an alcove.
        if (!level.getBlockState(pos).is(BlockTags.BEDS) || !AlcoveStands.inAlcove(level, pos)) {
            return List.of();
        }
        Persona lodger = AlcoveStands.lodger(level, pos);
        return List.of(LookLine.of(lodger == null
                ? Component.translatable(KEY + "look.alcove")
                : Component.translatable("home.ultimateskyblock.line.lives",
                Homes.name(lodger))));
    }

    /** A shelf with a codex category shows the category and whether it is sealed. */
    private static List<LookLine> shelfLines(MinecraftServer server, BlockPos pos, ServerLevel level) {
        HallStateData data = HallState.peek(server).data();
        // Until the hall is placed, or when the block holds no shelf entity, codex lines are
        // skipped.
        if (!data.placed() || !(level.getBlockEntity(pos) instanceof ShelfBlockEntity)) {
            return List.of();
        }
        // No category at this position gives an empty list. Otherwise the icon item is looked up
        // from the identifier that CodexRules.icon gives for the category.
        return CodexWall.categoryAt(data, pos).<List<LookLine>>map(category -> List.of(new LookLine(
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(CodexRules.icon(category)))),
                Component.translatable(KEY + "codex." + category),
                Component.translatable(KEY + (CodexWall.isSealed(server, category)
                        ? "state.sealed" : "state.unsealed"))))).orElse(List.of());
    }
}
