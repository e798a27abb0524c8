package no.garnera.ultimateskyblock.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.toast.ClassedToast;
import no.garnera.ultimateskyblock.client.toast.ToastKind;
import no.garnera.ultimateskyblock.network.ToastPayload;

/** Server-sent toasts: level, discovery and warning notices. */
public class ServerToast extends ClassedToast {

    private final ItemStack icon;
    private final Component title;
    private final Component line;
    private final ToastKind kind;

    /**
     * Listens for toast packets: remembers the latest title and line, passes them to the hints,
     * and queues the toast.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ToastPayload.TYPE, (payload, context) -> {
            // Overwritten on every packet, so only the latest toast survives; volatile because it
            // is written from the receiver thread and may be read elsewhere.
            lastWords = Component.empty().append(payload.title()).append(" | ").append(payload.line());
            ClientHints.seen(payload.title(), payload.line());
            ToastQueue.add(new ServerToast(payload));
        });
    }

    private final ToastPayload.Sound sound;

    private ServerToast(ToastPayload payload) {
        this.icon = payload.icon();
        this.title = payload.title();
        this.line = payload.line();
        this.sound = payload.sound();
        // Maps the packet's kind one to one; a new packet kind will not compile here until it is
        // added.
        this.kind = switch (payload.kind()) {
            case LEVEL -> ToastKind.LEVEL;
            case DISCOVERY -> ToastKind.DISCOVERY;
            case WARNING -> ToastKind.WARNING;
        };
    }

    @Override protected ToastPayload.Sound sound() { return this.sound; }

    @Override protected ToastKind kind() { return this.kind; }

    @Override
    protected Component title() {
        return this.title;
    }

    @Override
    protected Component line() {
        return this.line;
    }

    @Override
    protected ItemStack icon() {
        return this.icon;
    }

    // Title and line of the most recent server toast, joined with " | ".
    private static volatile Component lastWords = Component.empty();

    /** The most recent server toast's title and line, or empty before any arrived. */
    public static Component lastWords() {
        return lastWords;
    }
}
