/*
 * Builds and opens the skyblock menu page for one player. Outside a skyblock world it sends an
 * overlay message and opens nothing. Otherwise it gathers text lines (the crew goal, key bindings
 * and an optional waiting-reward note) and a list of half-width cards that each run a skyblock
 * command, then hands both to Pages.hub. The int result follows command convention: 1 when the
 * page opened, 0 when refused.
 */
package no.garnera.ultimateskyblock.progress;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.network.TrackerPayload;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** The {@code /skyblock menu} front door: one small page with the crew's current goal and key bindings, then
 *  every way forward as a clickable card. */
public final class Menu {

    private Menu() {
    }

    /** i18n shortcut: every menu label/tip lives under {@code menu.ultimateskyblock.*}. */
    private static net.minecraft.network.chat.MutableComponent tr(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable("menu.ultimateskyblock." + key, args);
    }

    /** Opens the menu page; returns 0 outside a skyblock world. */
    public static int show(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // The guard runs before any page work, so callers get 0 and the player sees only the
        // overlay text.
        if (!SkyblockState.isSkyblock(server)) {
            Overlay.send(player, tr("not_skyblock"));
            return 0;
        }

        // The guide entrance is one of the cards.
        TrackerPayload now = Goals.tracked(player, Tracker.current(server));
        java.util.List<PageBlock> body = new java.util.ArrayList<>();
        // An empty advancement id means no goal is left, so the all-done line shows instead. With
        // need above zero the counted form shows progress: have 3 and need 10 give the title with
        // 3 and 10; need 0 shows the bare title.
        body.add(Pages.line(now.advancement().isEmpty()
                ? Component.translatable("goals.ultimateskyblock.all_done").withStyle(ChatFormatting.GOLD)
                : Component.translatable("goals.ultimateskyblock.crew_goal",
                        now.need() > 0
                                ? Component.translatable("goals.ultimateskyblock.counted",
                                        now.title(), now.have(), now.need())
                                : now.title())
                        .withStyle(ChatFormatting.GOLD)));
        body.add(Pages.line(tr("keys",
                Component.keybind("key.ultimateskyblock.skills"),
                Component.keybind("key.ultimateskyblock.notes"),
                Component.keybind("key.advancements")).withStyle(ChatFormatting.GRAY)));
        // The reward hint appears only while at least one reward is waiting; it points at the
        // notes key binding.
        if (no.garnera.ultimateskyblock.progress.RewardService.waiting(server) > 0) {
            body.add(Pages.line(Component.translatable("notes.ultimateskyblock.reward_menu_waiting",
                    Component.keybind("key.ultimateskyblock.notes")).withStyle(ChatFormatting.GREEN)));
        }

        java.util.List<PageButton> actions = new java.util.ArrayList<>();
        actions.add(Pages.half(tr("goals"),
                Component.translatable("projects.ultimateskyblock.goals.tip"), "skyblock goals")
                .withDress(icon("writable_book")));
        // The hand card exists only when something is held, and it uses the held item's registry
        // id as its icon.
        if (!player.getMainHandItem().isEmpty()) {
            actions.add(Pages.half(tr("how"),
                        tr("how.tip", player.getMainHandItem().getHoverName()), "skyblock how hand")
                    .withDress(PageButton.Dress.row(BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()), 0, Component.empty())));
        }
        actions.add(Pages.half(tr("guide"),
                tr("guide.tip"), "skyblock guide")
                .withDress(icon("written_book")));
        actions.add(Pages.half(tr("runs"),
                tr("runs.tip"), "skyblock runs")
                .withDress(icon("clock")));
        // The abandon card is drawn with the danger look, and its dress carries a confirmation
        // text alongside the command.
        actions.add(Pages.half(tr("abandon"), tr("abandon.tip"),
                "skyblock run abandon").withLook(PageButton.Look.DANGER)
                .withDress(icon("white_banner").withConfirm(net.minecraft.network.chat.Component
                        .translatable("screen.ultimateskyblock.ledger.menu.abandon_confirm"))));
        // The hub lays the cards out in two columns under the body, with a Done footer, under the
        // page kind "menu".
        Pages.hub(player, "menu", tr("title"), body, actions);
        return 1;
    }

    /**
     * Builds a vanilla-namespace item icon with an empty caption, in the same row shape the hand
     * card uses for its own icon.
     */
    private static PageButton.Dress icon(String item) {
        return PageButton.Dress.row(net.minecraft.resources.Identifier.withDefaultNamespace(item), 0,
                net.minecraft.network.chat.Component.empty());
    }
}
