/*
 * Builds a server and a bare client in one process, records the options payloads the server
 * receives, then fires the client's use-item event with a Guide Book in hand. It checks both the
 * screen that opens and the GUIDE_READ payload the server hears. It then pushes a server page
 * through LedgerClient and expects a LedgerScreen to replace the guide. The after-each hook undoes
 * the global networking and client state this sets up.
 */
package no.garnera.ultimateskyblock.client.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

import no.garnera.ultimateskyblock.network.OptionsPayload;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Guards the guide: using the Guide Book on the client opens the guide screen and tells the server it was read, and a
 * server page then opens over it.
 */
class GuideScreenTest {

    @TempDir
    Path world;

    @AfterEach
    void leave() {
        // Receivers, the connected player and the client singleton are process-wide, and leaving
        // them set would carry over into the next test.
        ServerPlayNetworking.unregisterGlobalReceiver(OptionsPayload.TYPE);
        ClientPlayNetworking.connectedAs = null;
        Minecraft.setInstance(null);
    }

    @Test
    void usingTheGuideBookOpensTheGuideAndSendsGuideRead() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Ann");
        MinecraftServer server = new MinecraftServer(world);
        // Payloads the client sends arrive at the server as from this player.
        ClientPlayNetworking.connectedAs = new ServerPlayer(server, server.overworld(), profile);
        // The payload registry outlives a single test, so the type is registered only when it is
        // not already present.
        if (!PayloadTypeRegistry.serverboundPlay().contains(OptionsPayload.TYPE)) {
            PayloadTypeRegistry.serverboundPlay().register(OptionsPayload.TYPE, OptionsPayload.CODEC);
        }
        List<OptionsPayload.Action> heard = new ArrayList<>();
        ServerPlayNetworking.registerGlobalReceiver(OptionsPayload.TYPE, (payload, context) -> heard.add(payload.action()));

        // Clearing the instance first makes getInstance hand back a fresh client.
        Minecraft.setInstance(null);
        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(Level.OVERWORLD);
        client.player = new LocalPlayer(client.level, profile, new ClientPacketListener());
        ItemStack guide = new ItemStack(Items.WRITTEN_BOOK);
        // The book carries the guide's own title and author, taken from GuideScreen's constants.
        guide.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough(GuideScreen.TITLE),
                GuideScreen.AUTHOR, 0, List.of(Filterable.passThrough(Component.literal("Skyblock Guide\nWelcome."))), true));
        client.player.setItemInHand(InteractionHand.MAIN_HAND, guide);

        // The use-item listener has to be registered before the event fires, or nothing opens.
        GuideScreen.register();
        UseItemCallback.EVENT.invoker().interact(client.player, client.level, InteractionHand.MAIN_HAND);
        assertInstanceOf(GuideScreen.class, client.gui.screen());
        assertEquals(List.of(OptionsPayload.Action.GUIDE_READ), heard);

        // A server page arriving over the guide opens as a ledger page of its own: the guide's buttons only turn pages.
        LedgerClient.show(client, new no.garnera.ultimateskyblock.ui.page.PageModel(1, "menu", "", Component.empty(),
                Items.WRITTEN_BOOK.builtInRegistryHolder().key().identifier(), Component.empty(), List.of(), List.of(),
                List.of(), 1, List.of()));
        // An exact class check: a screen of a LedgerScreen subclass would fail here.
        assertEquals(LedgerScreen.class, client.gui.screen().getClass());
    }
}
