package no.garnera.ultimateskyblock.client.fishing;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.toast.ClassedToast;
import no.garnera.ultimateskyblock.client.toast.ToastKind;

/**
 * One note from a landing (a first cast, a new species, a crew record, a salvage card) as a
 * discovery toast; an empty icon leaves the item well bare.
 */
public class FishingToast extends ClassedToast {

    private final Component title;
    private final Component text;
    private final ItemStack icon;

    /**
     * The three values are kept as given, with no check. An empty icon passes straight through to
     * icon().
     */
    public FishingToast(Component title, Component text, ItemStack icon) {
        this.title = title;
        this.text = text;
        this.icon = icon;
    }

    @Override
    protected ToastKind kind() {
        // Every fishing note shows as a discovery, whatever kind of landing it comes from.
        return ToastKind.DISCOVERY;
    }

    @Override
    protected Component title() {
        return title;
    }

    @Override
    protected Component line() {
        return text;
    }

    @Override
    protected ItemStack icon() {
        return icon;
    }
}
