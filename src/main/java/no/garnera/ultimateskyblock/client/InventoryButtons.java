/*
 * After each container screen initializes, wires up the favorite and find-nearby handlers. The
 * player inventory then gets a bottom row with sort and quick-stack-nearby buttons, and chest and
 * shulker box screens get a column of chest actions plus rename and search. Each button sends its
 * action through UltimateSkyblockClient.send. The button list and the rowOnBottom flag are
 * captured by a before-extract listener, which reruns ButtonLayout every frame so the buttons keep
 * to the panel.
 */
package no.garnera.ultimateskyblock.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.ShulkerBoxScreen;
import net.minecraft.network.chat.Component;

import no.garnera.ultimateskyblock.client.mixin.AbstractContainerScreenAccessor;
import no.garnera.ultimateskyblock.client.mixin.AbstractRecipeBookScreenAccessor;
import no.garnera.ultimateskyblock.inventory.ButtonLayout;
import no.garnera.ultimateskyblock.network.InventoryPayload;

/**
 * The vanilla-styled buttons the mod adds to the player inventory and to chest and shulker box
 * screens.
 */
public final class InventoryButtons {

    /**
     * Inventory row buttons are ROW_WIDTH wide and chest column buttons CHEST_WIDTH wide, all
     * HEIGHT tall and spaced by GAP.
     */
    private static final int ROW_WIDTH = 72;
    private static final int CHEST_WIDTH = 66;
    private static final int HEIGHT = 14;
    private static final int GAP = 2;
    /**
     * Checked once at class load, and passed to ButtonLayout.column so the chest column can allow
     * for the "jei" mod.
     */
    private static final boolean RECIPE_VIEWER = FabricLoader.getInstance().isModLoaded("jei");

    /** Translation key and packet action for one chest button. */
    private record Spec(String key, InventoryPayload.Action action) {}

    /**
     * List order is column order, since layout gives places.get(i) to buttons.get(i).
     */
    private static final List<Spec> CHEST = List.of(
            new Spec("loot_all", InventoryPayload.Action.LOOT_ALL),
            new Spec("deposit_all", InventoryPayload.Action.DEPOSIT_ALL),
            new Spec("quick_stack", InventoryPayload.Action.QUICK_STACK),
            new Spec("restock", InventoryPayload.Action.RESTOCK),
            new Spec("sort_chest", InventoryPayload.Action.SORT_CHEST));

    private InventoryButtons() {}

    /**
     * Adds the buttons after a screen initializes. Every container screen except the creative
     * inventory gets the favorite and find-nearby handlers; only the player inventory, generic
     * container and shulker box screens get buttons.
     */
    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The creative inventory returns before any handler attaches.
            if (!(screen instanceof AbstractContainerScreen<?>)
                    || screen instanceof CreativeModeInventoryScreen) {
                return;
            }
            AbstractContainerScreen<?> containerScreen = (AbstractContainerScreen<?>) screen;
            FavoriteClicks.attach(containerScreen);
            FindNearby.attach(containerScreen);
            List<Button> buttons = new ArrayList<>();
            boolean rowOnBottom;
            if (screen instanceof InventoryScreen) {
                rowOnBottom = true;
                buttons.add(button("sort_inventory", InventoryPayload.Action.SORT_INVENTORY, ROW_WIDTH,
                        Component.translatable("button.ultimateskyblock.sort_inventory.tooltip")));
                buttons.add(button("quick_stack_nearby", InventoryPayload.Action.QUICK_STACK_NEARBY, ROW_WIDTH,
                        Component.translatable("button.ultimateskyblock.quick_stack_nearby.tooltip",
                                UltimateSkyblockClient.QUICK_STACK.getTranslatedKeyMessage())));
            } else if (screen instanceof ContainerScreen || screen instanceof ShulkerBoxScreen) {
                rowOnBottom = false;
                for (Spec spec : CHEST) {
                    buttons.add(button(spec.key(), spec.action(), CHEST_WIDTH,
                            Component.translatable("button.ultimateskyblock." + spec.key() + ".tooltip")));
                }
                if (ChestRename.supports(screen)) {
                    // The rename button joins the same list, so it is laid out last in the column
                    // with the others.
                    buttons.add(ChestRename.attach(containerScreen, CHEST_WIDTH, HEIGHT));
                }
                ChestSearch.attach(containerScreen);
            } else {
                // Other container screens, such as a furnace, keep the favorite and find-nearby
                // handlers but get no buttons or per-frame listener.
                return;
            }
            // Widgets are added first, then placed, so they never show at the builder's default
            // position.
            Screens.getWidgets(screen).addAll(buttons);
            layout(containerScreen, buttons, rowOnBottom);
            // leftPos shifts when the recipe book opens or closes, so placement from init alone
            // would drift.
            ScreenEvents.beforeExtract(screen).register((s, graphics, mouseX, mouseY, delta) -> {
                layout(containerScreen, buttons, rowOnBottom);
                ChestRename.layout(s);
                ChestSearch.layout(s);
            });
        });
    }

    /**
     * Anchors the buttons to the gui rectangle, re-run in beforeExtract so they follow recipe-book
     * shifts and any other relayout. When no places come back, all buttons are hidden.
     */
    private static void layout(AbstractContainerScreen<?> screen, List<Button> buttons, boolean rowOnBottom) {
        AbstractContainerScreenAccessor acc = (AbstractContainerScreenAccessor) screen;
        ButtonLayout.Rect panel = new ButtonLayout.Rect(acc.ultimateskyblock$leftPos(),
                acc.ultimateskyblock$topPos(), acc.ultimateskyblock$imageWidth(), acc.ultimateskyblock$imageHeight());
        // An open recipe book on a screen too narrow for both covers the panel, so every button hides.
        boolean bookCoversPanel = screen instanceof AbstractRecipeBookScreen
                && ((AbstractRecipeBookScreenAccessor) screen).ultimateskyblock$recipeBook().isVisible()
                && ((AbstractRecipeBookScreenAccessor) screen).ultimateskyblock$widthTooNarrow();

        // The inventory row steers clear of the HUD rectangle, while the chest column gets no
        // extra areas to avoid. Either call must return one place per button, or an empty list.
        List<ButtonLayout.Rect> places = bookCoversPanel ? List.of()
                : rowOnBottom
                        ? ButtonLayout.row(panel, screen.width, screen.height, buttons.size(),
                                ROW_WIDTH, HEIGHT, GAP, List.of(ButtonLayout.hud(screen.width, screen.height)))
                        : ButtonLayout.column(panel, screen.width, screen.height, buttons.size(),
                                CHEST_WIDTH, HEIGHT, GAP, List.of(), RECIPE_VIEWER);
        for (int i = 0; i < buttons.size(); i++) {
            Button b = buttons.get(i);
            // Visibility is all or nothing: an empty list hides every button, and otherwise get(i)
            // needs a place for each index.
            b.visible = !places.isEmpty();
            if (b.visible) {
                b.setPosition(places.get(i).x(), places.get(i).y());
            }
        }
    }

    private static Button button(String key, InventoryPayload.Action action, int width, Component tooltip) {
        // The label key is built from the spec key, so "loot_all" reads
        // button.ultimateskyblock.loot_all, and the tooltip is fixed when the button is built.
        return Button.builder(Component.translatable("button.ultimateskyblock." + key),
                        b -> UltimateSkyblockClient.send(action))
                .size(width, HEIGHT)
                .tooltip(Tooltip.create(tooltip))
                .build();
    }
}
