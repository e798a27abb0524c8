/*
 * Round-trips one full PageModel through PagePayload.CODEC on a RegistryFriendlyByteBuf tied to
 * the server's registry access. It then checks that an over-long block list makes encoding throw.
 * The page fills a tab, a rail, text, toggle and stack blocks, a dressed button with a cost and a
 * confirm text, and a close button. Optional fields appear both present and empty. The decoded
 * payload must equal the original, and no bytes may remain unread.
 */
package no.garnera.ultimateskyblock.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import no.garnera.ultimateskyblock.ui.page.PageBlock;
import no.garnera.ultimateskyblock.ui.page.PageButton;
import no.garnera.ultimateskyblock.ui.page.PageModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guards the page payload, which every server-drawn screen rides on: a full page survives the wire, and an over-long list is refused. */
class PagePayloadTest {

    @TempDir
    Path world;

    @Test
    void aPageRoundTripsFieldForFieldAndOverlongListsFailToEncode() {
        // The server is only built, not started; it is needed just for its registry access.
        MinecraftServer server = new MinecraftServer(world);
        Identifier crest = Identifier.fromNamespaceAndPath("ultimateskyblock", "crest/home");
        // The tooltip is a translatable component with an argument, and the Dress mixes present
        // and empty Optionals, so both encodings of an Optional are exercised.
        PageModel.Button go = new PageModel.Button(Component.literal("Go"), Optional.of(Component.translatable("tip.go", Component.literal("3"))),
                120, 4, PageButton.Look.DANGER, false,
                new PageButton.Dress(PageButton.Shape.CARD, Optional.of(crest), 2, Component.literal("d"),
                        Component.literal("n"), List.of(new PageButton.Cost(crest, 5, 1)), Optional.of(Component.literal("sure?")),
                        Optional.empty(), true));
        PageModel page = new PageModel(7, "menu", "home", Component.translatable("title.home", "Ann"), crest,
                Component.literal("ok"),
                List.of(new PageModel.Tab(Component.literal("Tab"), Component.literal("more"), crest, 2, true)),
                new PageModel.Rail(Component.literal("Rail"), 3, Component.literal("note")),
                List.of(new PageBlock.Text(Component.literal("body"), 300),
                        new PageBlock.Toggle("k", Component.literal("toggle"), true, "yes", "no"),
                        new PageBlock.Stack(crest, 12, Component.literal("label"), Component.empty())),
                List.of(go), 2,
                List.of(new PageModel.Button(Component.literal("Close"), Optional.empty(), 60, PageModel.CLOSE,
                        PageButton.Look.NORMAL, true)));

        // The buffer carries the server's registry access, which the codec can use when writing
        // components and identifiers.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        PagePayload.CODEC.encode(buf, new PagePayload(page));
        assertEquals(new PagePayload(page), PagePayload.CODEC.decode(buf));
        // Zero readable bytes shows decode consumed exactly what encode wrote, no more and no
        // less.
        assertEquals(0, buf.readableBytes());

        // MAX_ITEMS + 1 Lede blocks put the block list one past its limit; everything else is
        // minimal.
        PageModel tooMany = new PageModel(1, "menu", "home", Component.empty(), crest, Component.empty(), List.of(),
                Collections.nCopies(PageModel.MAX_ITEMS + 1, new PageBlock.Lede(Component.literal("x"))), List.of(), 1, List.of());
        // Encoding must throw; any RuntimeException subclass passes.
        assertThrows(RuntimeException.class, () -> PagePayload.CODEC.encode(
                new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess()), new PagePayload(tooMany)));
    }
}
