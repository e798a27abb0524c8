package no.garnera.ultimateskyblock.eater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;

import no.garnera.ultimateskyblock.progress.Chronicle;
import no.garnera.ultimateskyblock.progress.Deliveries;
import no.garnera.ultimateskyblock.progress.FieldText;
import no.garnera.ultimateskyblock.run.Telemetry;

/**
 * The dragon egg of the Eater's war: scheduled after a dragon dies, placed on the End's portal
 * column, marked with a lore line while the war stands, and sent back as a delivery at the dawn
 * after it is lost.
 */
public final class Egg {
    /** Translation key of the egg's lore line. */
    public static final String LORE_KEY = "eater.ultimateskyblock.egg.lore";

    /** Keys in the saved nights map: when the egg is due to be placed, and when it was lost. */
    static final String EGG_AT = "egg_at";
    static final String EGG_LOST = "egg_lost";

    /** Egg states. */
    static final String HELD = "HELD";
    static final String RETURN_DUE = "RETURN_DUE";

    /** Ticks between a dragon's death and the egg's placement. */
    static final int AFTER_DEATH_TICKS = 220;

    private Egg() {
    }

    public static boolean isEgg(ItemStack stack) {
        return stack.is(Items.DRAGON_EGG);
    }

    /** Marks a held egg as lost and due for return, recording the clock time of the loss. */
    static void lost(MinecraftServer server) {
        EaterData.Egg egg = EaterState.peek(server).data().egg();
        // Only a held egg can be lost; calling this in any other state changes nothing.
        if (!HELD.equals(egg.state())) {
            return;
        }
        Map<String, Long> nights = with(EaterState.peek(server).data().nights(), EGG_LOST,
                server.overworld().getOverworldClockTime());
        EaterState.get(server).update(b -> b.egg(new EaterData.Egg(RETURN_DUE, egg.attempts())).nights(nights));
    }

    /** Returns a lost egg once the dawn after its loss has come. */
    static void returnAtDawn(MinecraftServer server) {
        EaterData data = EaterState.peek(server).data();
        EaterData.Egg egg = data.egg();
        // A newer save is checked here because update would silently drop the change anyway.
        if (!RETURN_DUE.equals(egg.state()) || data.newer()) {
            return;
        }
        long clock = server.overworld().getOverworldClockTime();
        Long lostAt = data.nights().get(EGG_LOST);
        if (lostAt == null) {
            // No loss time saved: start counting from now.
            EaterState.get(server).update(b -> b.nights(with(data.nights(), EGG_LOST, clock)));
            return;
        }
        // The egg comes back once the clock has crossed time 23000 after the loss; before that
        // this does nothing.
        if (!EaterClock.crossed(lostAt, clock, EaterClock.DAWN)) {
            return;
        }
        returnNow(server);
    }

    /**
     * Returns a lost egg now, as a delivery with its chronicle book, and clears the loss time.
     * Returns whether an egg was returned.
     */
    static boolean returnNow(MinecraftServer server) {
        EaterData data = EaterState.peek(server).data();
        EaterData.Egg egg = data.egg();
        if (!RETURN_DUE.equals(egg.state()) || data.newer()) {
            return false;
        }
        Map<String, Long> rest = new LinkedHashMap<>(data.nights());
        rest.remove(EGG_LOST);
        // The delivery key includes the attempt count, so each attempt's return gets its own key.
        Deliveries.queue(server, "eater/egg_" + egg.attempts(),
                FieldText.tr("eater.ultimateskyblock.egg.parcel"),
                List.of(new ItemStack(Items.DRAGON_EGG), Chronicle.book("tamsin_egg")));
        // The state goes to NONE with the attempt count kept, so the egg cannot be returned twice.
        EaterState.get(server).update(b -> b.egg(new EaterData.Egg("NONE", egg.attempts())).nights(rest));
        Telemetry.note(server, "eater_egg", "returned", null);
        return true;
    }

    public static boolean held(ServerPlayer player) {
        return isEgg(player.getItemInHand(InteractionHand.OFF_HAND));
    }

    /** The line itself: translatable, gray and not italic. */
    public static Component loreLine() {
        return Component.translatable(LORE_KEY)
                .withStyle((UnaryOperator<Style>) style -> style.withItalic(false).withColor(ChatFormatting.GRAY));
    }

    private static boolean isLine(Component line) {
        // Matched by translation key, so the line is found whatever its style or language.
        return line.getContents() instanceof TranslatableContents translatable
                && LORE_KEY.equals(translatable.getKey());
    }

    /** Whether the line is already present. */
    public static boolean hasLoreLine(ItemStack stack) {
        ItemLore lore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
        return lore.lines().stream().anyMatch(Egg::isLine);
    }

    /**
     * Adds or removes the line on an egg and leaves any other lore as it is. Returns whether it
     * changed.
     */
    static boolean setLoreLine(ItemStack stack, boolean want) {
        // Returns early when the stack is not an egg or already matches, so a watch pass over
        // unchanged inventories writes nothing.
        if (!isEgg(stack) || hasLoreLine(stack) == want) {
            return false;
        }
        List<Component> lines = new ArrayList<>(stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
        if (want) {
            lines.add(loreLine());
        } else {
            // Removes every copy of the line, not just one.
            lines.removeIf(Egg::isLine);
        }
        if (lines.isEmpty()) {
            // The lore component is removed rather than left as an empty list, so a stripped egg
            // carries no empty lore.
            stack.remove(DataComponents.LORE);
        } else {
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return true;
    }

    /**
     * Schedules the egg a short while after a dragon dies while the Eater is active; an egg
     * already scheduled keeps its time. Returns false when no egg is due.
     */
    static boolean newEgg(MinecraftServer server, int dragonsBefore, Eater.Stage stageBefore) {
        // No egg is due before any dragon has died, once the Eater is gone, or while it is
        // inactive.
        if (dragonsBefore < 1 || stageBefore == Eater.Stage.GONE || !Eater.active(server)) {
            return false;
        }
        // Due 220 game ticks after now; for example at game time 1000 the egg is due at 1220.
        long due = server.overworld().getGameTime() + AFTER_DEATH_TICKS;
        Map<String, Long> nights = new LinkedHashMap<>(EaterState.peek(server).data().nights());
        // putIfAbsent keeps an earlier schedule, so a second dragon death does not push the egg
        // later.
        if (nights.putIfAbsent(EGG_AT, due) == null) {
            EaterState.get(server).update(b -> b.nights(nights));
        }
        // True even when an egg was already scheduled, since one is still due.
        return true;
    }

    static Map<String, Long> with(Map<String, Long> nights, String key, long value) {
        Map<String, Long> out = new LinkedHashMap<>(nights);
        out.put(key, value);
        return out;
    }

    /**
     * The free block on top of the End's portal column, or the heightmap position there when the
     * column is all air.
     */
    public static BlockPos portalTop(ServerLevel end) {
        // The podium column at the End's origin, where the exit portal stands.
        BlockPos column = EnderDragonFight.getPodiumLocation(BlockPos.ZERO);
        BlockPos top = columnTop(end, column.getX(), column.getZ());
        return top != null ? top : end.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, column);
    }

    /** The empty block on top of a column's highest non-air block, or null if there is none. */
    private static BlockPos columnTop(ServerLevel end, int x, int z) {
        // Scans from the top down, so the first non-air block found is the highest one.
        for (int y = end.getMaxY(); y >= end.getMinY(); y--) {
            if (!end.getBlockState(new BlockPos(x, y, z)).isAir()) {
                // The block above may be past the build limit when the column reaches the top;
                // place handles that case.
                return new BlockPos(x, y + 1, z);
            }
        }
        return null;
    }

    /** Places a due egg, keeps the lore line current and returns a lost egg at dawn. */
    static void pass(MinecraftServer server) {
        // Placing comes first, then lore, then the dawn return; each reads the state afresh.
        place(server);
        watch(server);
        returnAtDawn(server);
    }

    /**
     * Adds the line to the eggs of every online player while the Eater is answered or fighting,
     * and strikes it once the Eater is gone.
     */
    private static void watch(MinecraftServer server) {
        Eater.Stage stage = Eater.stage(server);
        boolean want = stage == Eater.Stage.ANSWERED || stage == Eater.Stage.FIGHT;
        // Other stages leave lore untouched, so the line neither appears nor goes away before the
        // Eater is answered.
        if (!want && stage != Eater.Stage.GONE) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Inventory inventory = player.getInventory();
            // Every inventory slot, so eggs in armor and offhand slots are covered as well.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                setLoreLine(inventory.getItem(slot), want);
            }
        }
    }

    /**
     * Once the egg is due, clears its schedule and, unless the Eater is gone, sets it on the
     * portal column or drops it there as an item that never despawns.
     */
    private static void place(MinecraftServer server) {
        Long due = EaterState.peek(server).data().nights().get(EGG_AT);
        // Game time, not clock time, matching how newEgg set the due time.
        if (due == null || server.overworld().getGameTime() < due) {
            return;
        }
        Map<String, Long> rest = new LinkedHashMap<>(EaterState.peek(server).data().nights());
        rest.remove(EGG_AT);
        // The schedule is cleared before placing, so a missing End or a gone Eater drops the egg
        // for good rather than retrying.
        EaterState.get(server).update(b -> b.nights(rest));
        ServerLevel end = server.getLevel(Level.END);
        if (end == null || Eater.gone(server)) {
            return;
        }
        BlockPos top = portalTop(end);
        // A free spot within the build limit takes the block; otherwise the egg drops as an item,
        // beside the column or at the ceiling when the column reaches past the build limit.
        if (top.getY() <= end.getMaxY() && end.getBlockState(top).isAir()) {
            end.setBlockAndUpdate(top, Blocks.DRAGON_EGG.defaultBlockState());
        } else {
            BlockPos at = top;
            if (top.getY() > end.getMaxY()) {
                // Two blocks east of the column, for a spot beside it when the column itself is
                // too tall.
                BlockPos next = columnTop(end, top.getX() + 2, top.getZ());
                at = next != null && next.getY() <= end.getMaxY() ? next : top.atY(end.getMaxY());
            }
            // Centered in the block so the item does not start on a block edge.
            ItemEntity item = new ItemEntity(end, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                    new ItemStack(Items.DRAGON_EGG));
            // Never despawns, so an egg dropped out of reach is still there later.
            item.setUnlimitedLifetime();
            end.addFreshEntity(item);
        }
        Telemetry.note(server, "eater_egg", "granted", null);
    }
}
