package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.boss.Drops;
import no.garnera.ultimateskyblock.core.WorkQueue;
import no.garnera.ultimateskyblock.place.Signals;

/**
 * Boss-kill drop toasts: one toast for the finder with the item's own icon, a delayed sound cue,
 * and for rare drops a toast to the other online players.
 */
public final class DropToasts {

    /** Ticks between the kill and the sound cue. */
    static final int CUE_DELAY_TICKS = 10;

    private DropToasts() {}

    /** What actually spawned: the stack and its drop rarity. */
    public record Drop(ItemStack stack, Drops.Rarity rarity) {}

    /**
     * Toast the finder and, for rare drops, the other online players; routing rules in
     * {@link DropToastRules}.
     */
    public static void show(ServerPlayer player, String bossId, List<Drop> drops) {
        List<Drops.Rarity> rarities = new ArrayList<>();
        drops.forEach(d -> rarities.add(d.rarity()));
        DropToastRules.Toast toast = DropToastRules.build(rarities);
        if (toast == null) return;
        // titleIndex refers to the rarities list, which was built in the same order as drops, so
        // it indexes drops directly.
        Drop title = drops.get(toast.titleIndex());
        // A boss id with no definition falls back to showing the raw id.
        String boss = Bosses.def(bossId).map(Bosses.Def::name).orElse(bossId);

        MutableComponent line = Component.translatable(lineKey(toast.rarity()), boss);
        int other = DropToastRules.other(rarities);
        if (other >= 0) {
            line.append(Component.literal(" ")).append(Component.translatable(
                    "toast.ultimateskyblock.drop.also", drops.get(other).stack().getHoverName()));
        }
        if (toast.more() > 0) {
            line.append(Component.literal(" "))
                    .append(Component.translatable("toast.ultimateskyblock.drop.more", toast.more()));
        }
        if (toast.plusTrophy())
            line.append(Component.literal(" ")).append(Component.translatable("toast.ultimateskyblock.drop.trophy"));
        // The finder's toast is sent before the crew's, and the cue is queued whether or not the
        // crew gets a toast.
        Signals.toast(player, Signals.Tier.NOTABLE, title.stack(), titleOf(title), line);
        cue(player, toast);

        if (toast.crew()) {
            Component crewTitle = Component.translatable(
                    "toast.ultimateskyblock.drop.crew", player.getDisplayName(), title.stack().getHoverName());
            // The finder is excluded and duplicate entries are dropped by
            // DropToastRules.crewmates.
            for (ServerPlayer mate : DropToastRules.crewmates(
                    player.level().getServer().getPlayerList().getPlayers(), player))
                Signals.toast(mate, Signals.Tier.NOTABLE, title.stack(), crewTitle,
                        Component.translatable("toast.ultimateskyblock.drop.crew_line", boss));
        }
    }

    private static void cue(ServerPlayer player, DropToastRules.Toast toast) {
        if (toast.cue() == null) return;
        // Look the player up again when the cue fires; they may have left by then.
        String id = toast.cue();
        UUID who = player.getUUID();
        MinecraftServer server = player.level().getServer();
        boolean queued = WorkQueue.submitLater(server,
                DropToasts.class, 20, CUE_DELAY_TICKS, () -> {
                    ServerPlayer now = server.getPlayerList().getPlayer(who);
                    if (now != null) ring(now, id);
                });
        // If the queue refuses the task, ring at once.
        if (!queued) ring(player, id);
    }

    private static void ring(ServerPlayer player, String cue) {
        switch (cue) {
            case "drop.ability" -> Signals.emitTo(player, player.blockPosition(), Signals.Tier.NOTABLE,
                    Signals.cue("drop.ability"));
            case "drop.plain" -> Signals.emitTo(player, player.blockPosition(), Signals.Tier.NOTABLE,
                    Signals.cue("drop.plain"));
            // Only the fine cue plays at the MAJOR tier; the others play at NOTABLE.
            case "drop.fine" -> Signals.emitTo(player, player.blockPosition(), Signals.Tier.MAJOR,
                    Signals.cue("drop.fine"));
            case "drop.pattern" -> Signals.emitTo(player, player.blockPosition(), Signals.Tier.NOTABLE,
                    Signals.cue("drop.pattern"));
            default -> {}
        }
    }

    /** Translation key for the toast's line, by the title drop's rarity. */
    static String lineKey(Drops.Rarity rarity) {
        return switch (rarity) {
            case FIRST_KILL -> "toast.ultimateskyblock.drop.first_kill";
            case RARE -> "toast.ultimateskyblock.drop.fine";
            case VERY_RARE -> "toast.ultimateskyblock.drop.pattern";
            case UNCOMMON -> "toast.ultimateskyblock.drop.plain";
            case SPARE -> "toast.ultimateskyblock.drop.spare";
            default -> "toast.ultimateskyblock.drop.trophy_only";
        };
    }

    private static Component titleOf(Drop drop) {
        Component name = drop.stack().getHoverName();
        MutableComponent title = switch (drop.rarity()) {
            case UNCOMMON -> Component.translatable("toast.ultimateskyblock.drop.title_plain", name);
            case RARE -> Component.translatable("toast.ultimateskyblock.drop.title_fine", name);
            // Other rarities show the bare name; copy() returns a mutable component, so withStyle
            // can be applied below.
            default -> name.copy();
        };
        // Tinted by the item's own rarity.
        var rarity = drop.stack().getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        return title.withStyle(rarity.color());
    }
}
