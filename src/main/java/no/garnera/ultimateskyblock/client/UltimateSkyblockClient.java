/*
 * Client entry point for the skyblock mod. It declares nine key mappings in one shared category,
 * registers them, loads the client config, and then registers each client subsystem in a fixed
 * sequence. It also wires three network receivers and an end-of-tick listener that drains key
 * presses into commands, payloads and screens. An item-decoration hook marks favourites, dims
 * items the chest search hides, and labels graded items. The config is loaded before any listener
 * that reads it can run, because listeners registered here only fire on later ticks.
 */
package no.garnera.ultimateskyblock.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.client.echo.EchoBed;
import no.garnera.ultimateskyblock.client.echo.EchoSettings;
import no.garnera.ultimateskyblock.client.fishing.AnglingPerksClient;
import no.garnera.ultimateskyblock.client.ghost.ClientGhost;
import no.garnera.ultimateskyblock.client.hud.LookAtHud;
import no.garnera.ultimateskyblock.client.hud.PlinthHud;
import no.garnera.ultimateskyblock.client.hud.SkyblockHud;
import no.garnera.ultimateskyblock.client.jade.ClientJade;
import no.garnera.ultimateskyblock.client.knowledge.BossPane;
import no.garnera.ultimateskyblock.client.knowledge.ClientCodex;
import no.garnera.ultimateskyblock.client.knowledge.NotTriedPane;
import no.garnera.ultimateskyblock.client.oath.ClientOath;
import no.garnera.ultimateskyblock.client.skill.ClientCrew;
import no.garnera.ultimateskyblock.client.skill.ClientMastery;
import no.garnera.ultimateskyblock.client.skill.ClientSkills;
import no.garnera.ultimateskyblock.client.skill.PerkHud;
import no.garnera.ultimateskyblock.client.skill.SkillXpHud;
import no.garnera.ultimateskyblock.client.skill.SkillsScreen;
import no.garnera.ultimateskyblock.client.sound.Ambience;
import no.garnera.ultimateskyblock.client.sound.VoidhomeMusic;
import no.garnera.ultimateskyblock.inventory.Favorites;
import no.garnera.ultimateskyblock.network.InventoryPayload;
import no.garnera.ultimateskyblock.ui.HudMode;

import org.lwjgl.glfw.GLFW;

public class UltimateSkyblockClient implements ClientModInitializer {

    /**
     * Every mapping below is built with this category, so they appear together under one heading
     * in the Controls screen.
     */
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("ultimateskyblock", "skyblock"));

    /**
     * Default keys are GLFW key codes; the SORT, FIND_NEARBY, INFO_HUD and RELEASE_CATCH mappings
     * start unbound.
     */
    public static final KeyMapping QUICK_STACK = new KeyMapping("key.ultimateskyblock.quick_stack",
            GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping SORT = new KeyMapping("key.ultimateskyblock.sort",
            InputConstants.UNKNOWN.getValue(), CATEGORY); // unbound; set it in Controls to enable
    /**
     * FAVORITE uses the mouse constructor, so its code is read as the middle mouse button rather
     * than as a keyboard key.
     */
    public static final KeyMapping FAVORITE = new KeyMapping("key.ultimateskyblock.favorite",
            InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, CATEGORY);
    public static final KeyMapping FIND_NEARBY = new KeyMapping("key.ultimateskyblock.find_nearby",
            InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping INFO_HUD = new KeyMapping("key.ultimateskyblock.info_hud",
            InputConstants.UNKNOWN.getValue(), CATEGORY); // cycles the HUD mode
    public static final KeyMapping SKILLS = new KeyMapping("key.ultimateskyblock.skills",
            GLFW.GLFW_KEY_K, CATEGORY);
    public static final KeyMapping PERK = new KeyMapping("key.ultimateskyblock.perk",
            GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping RELEASE_CATCH = new KeyMapping("key.ultimateskyblock.release_catch",
            InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping NOTES = new KeyMapping("key.ultimateskyblock.notes",
            GLFW.GLFW_KEY_N, CATEGORY);

    /**
     * The mappings are registered first, so they exist in the options before any subsystem or tick
     * listener looks at them.
     */
    @Override
    public void onInitializeClient() {
        KeyMappingHelper.registerKeyMapping(QUICK_STACK);
        KeyMappingHelper.registerKeyMapping(SORT);
        KeyMappingHelper.registerKeyMapping(FAVORITE);
        KeyMappingHelper.registerKeyMapping(FIND_NEARBY);
        KeyMappingHelper.registerKeyMapping(INFO_HUD);
        KeyMappingHelper.registerKeyMapping(SKILLS);
        KeyMappingHelper.registerKeyMapping(PERK);
        KeyMappingHelper.registerKeyMapping(RELEASE_CATCH);
        KeyMappingHelper.registerKeyMapping(NOTES);
        // This must run before the INFO_HUD handler below, which reads and rewrites
        // ClientConfig.get().hudMode.
        no.garnera.ultimateskyblock.client.ClientConfig.load();
        no.garnera.ultimateskyblock.client.boss.HarpoonRenderer.register();
        EchoSettings.register();
        ClientAccessibility.register();
        EchoBed.register();
        no.garnera.ultimateskyblock.client.echo.EchoLocal.register();
        no.garnera.ultimateskyblock.client.ledger.GuideScreen.register();
        Ambience.register();
        VoidhomeMusic.register();
        ClientParticles.register();
        ClientSession.register();
        SkyblockHud.register();
        ClientSkills.register();
        ClientMastery.register();
        ClientCrew.register();
        SkillXpHud.register();
        // PERK is handed to PerkHud here and is not drained in the tick loop below, so its presses
        // are left to that class.
        PerkHud.register(PERK);
        no.garnera.ultimateskyblock.client.skill.ClientSlaying.register();
        ToastQueue.register();
        ChatMoments.register();
        ClientGhost.register();
        ClientGlow.register();
        no.garnera.ultimateskyblock.client.fx.CameraShake.register();
        no.garnera.ultimateskyblock.client.eater.EaterModel.register();
        no.garnera.ultimateskyblock.client.eater.EaterPartRenderer.register();
        no.garnera.ultimateskyblock.client.eater.EaterClient.register();
        // The crosshair HUD stays quiet while Jade is showing.
        LookAtHud.suppressWhen(ClientJade::showing);
        LookAtHud.register();
        PlinthHud.register();
        no.garnera.ultimateskyblock.client.skill.ClientRedMoon.register();
        ClientVisitors.register();
        ClientCodex.register();
        NotTriedPane.register();
        BossPane.register();
        ServerToast.register();
        ClientSources.register();
        ClientOath.register();
        no.garnera.ultimateskyblock.client.boss.BossEyesLayer.register();
        no.garnera.ultimateskyblock.client.boss.ClientCharms.register();
        no.garnera.ultimateskyblock.client.skill.perks.MiningPerksClient.register();
        AnglingPerksClient.register();
        no.garnera.ultimateskyblock.client.fishing.ClientFishing.register();

        // Container titles from the server are forwarded straight to ChestRename.
        ClientPlayNetworking.registerGlobalReceiver(
                no.garnera.ultimateskyblock.network.ContainerTitlePayload.TYPE,
                (payload, context) -> ChestRename.onTitle(payload));

        // A finished run replaces whatever screen is open with a RunOverScreen built from the
        // payload.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
                no.garnera.ultimateskyblock.network.RunOverPayload.TYPE,
                (payload, context) -> context.client().gui.setScreen(
                        new no.garnera.ultimateskyblock.client.run.RunOverScreen(payload)));

        no.garnera.ultimateskyblock.client.ledger.LedgerClient.register();

        // The restart request is only recorded here; RunRestarter carries it out on its tick.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(
                no.garnera.ultimateskyblock.network.RestartPayload.TYPE,
                (payload, context) -> no.garnera.ultimateskyblock.client.run.RunRestarter.request(payload));
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(
                no.garnera.ultimateskyblock.client.run.RunRestarter::tick);

        // Each while loop drains every click queued since the last tick, so two presses of
        // QUICK_STACK within one tick send two payloads. A press that fails its guard is still
        // consumed and dropped, not kept for later.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (RELEASE_CATCH.consumeClick()) {
                // The release command goes only when no screen is open and the session is a
                // skyblock one. sendCommand takes the command text without a leading slash.
                if (client.player != null && client.gui.screen() == null
                        && ClientSession.skyblock()) {
                    client.player.connection.sendCommand("skyblock release");
                }
            }
            while (NOTES.consumeClick()) {
                if (client.player != null && client.gui.screen() == null
                        && ClientSession.skyblock()) {
                    // The HUD is touched before the notes key is handled, so both happen on the
                    // same press.
                    SkyblockHud.touch();
                    NotesKey.press(client);
                }
            }
            while (QUICK_STACK.consumeClick()) {
                if (client.player != null && client.gui.screen() == null) {
                    send(InventoryPayload.Action.QUICK_STACK_NEARBY);
                }
            }
            while (SORT.consumeClick()) {
                // Not gated on an open screen.
                if (client.player != null) {
                    send(InventoryPayload.Action.SORT_INVENTORY);
                }
            }
            // FIND_NEARBY only signals that it was pressed. What happens next is left to
            // FindNearby.
            while (FIND_NEARBY.consumeClick()) {
                if (client.player != null && client.gui.screen() == null) {
                    FindNearby.held();
                }
            }
            while (SKILLS.consumeClick()) {
                if (client.player != null && client.gui.screen() == null
                        && ClientSession.skyblock()) {
                    // The skills screen opens only from the world view. If a screen is already
                    // open, the press is swallowed.
                    client.gui.setScreen(SkillsScreen.forKey());
                }
            }
            // INFO_HUD has no player or screen guard, so it cycles the HUD mode even in menus. The
            // config is saved on every press, so two presses in one tick advance the mode twice
            // and write twice.
            while (INFO_HUD.consumeClick()) {
                no.garnera.ultimateskyblock.client.ClientConfig.get().hudMode =
                        HudMode.next(no.garnera.ultimateskyblock.client.ClientConfig.get().hudMode);
                no.garnera.ultimateskyblock.client.ClientConfig.save();
            }
            // The durability check runs once per tick after all keys are drained, whatever the
            // player state.
            DurabilityPing.tick(client);
        });

        // Favorited items get an outline and a small star in the top-left corner.
        net.fabricmc.fabric.api.client.rendering.v1.ExtractItemDecorationsCallback
                .EVENT.register((graphics, font, stack, x, y) -> {
            // Each call draws over one 16x16 slot whose top-left corner is (x, y). The colours are
            // ARGB, so 0xC0 gives the outline partial opacity.
            if (Favorites.is(stack)) {
                graphics.outline(x, y, 16, 16, 0xC0FFC83D);
                graphics.text(font, "★", x, y - 1, 0xFFFFC83D, true);
            }
            // items the chest search dims
            if (ChestSearch.dims(stack)) {
                // The dimming fill is drawn after the favourite outline and star, so it darkens
                // them too.
                graphics.fill(x, y, x + 16, y + 16, 0xC0181818);
            }
            // the grade's first letter, in its journal colour, in the top-right corner
            var journalGrade = stack.get(no.garnera.ultimateskyblock.fishing.Grade.COMPONENT);
            // Only stacks carrying the fishing Grade component get a letter. Every other stack
            // skips this step.
            if (journalGrade != null) {
                String letter = journalGrade.displayName().getString();
                letter = letter.substring(0, 1);
                // The letter is right-aligned: a letter 5 pixels wide starts at x + 12, so it ends
                // one pixel past the slot's right edge.
                graphics.text(font, letter, x + 17 - font.width(letter), y - 1,
                        no.garnera.ultimateskyblock.client.fishing.JournalView.colour(journalGrade), true);
            }
        });

        // Inventory buttons are registered last, after every other hook in this method.
        InventoryButtons.register();
    }

    /**
     * This helper is shared by the quick-stack and sort handlers.
     */
    public static void send(InventoryPayload.Action action) {
        // Only send when the server accepts the payload.
        if (ClientPlayNetworking.canSend(InventoryPayload.TYPE)) {
            ClientPlayNetworking.send(InventoryPayload.of(action));
        }
    }
}
