/*
 * Queues a level toast with a fixed honed title, the honed thing's name as its line, and the
 * skill's icon.
 */
package no.garnera.ultimateskyblock.client.skill;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ToastQueue;
import no.garnera.ultimateskyblock.client.toast.ClassedToast;
import no.garnera.ultimateskyblock.client.toast.ToastKind;
import no.garnera.ultimateskyblock.skill.Skill;

/**
 * A honed level: the name of what was honed, under the skill's icon.
 */
public class HonedToast extends ClassedToast {
    private final Component name;
    private final ItemStack icon;

    private HonedToast(Component name, Skill skill) {
        this.name = name;
        // The icon stack is built once, so drawing does not create a new one each time.
        this.icon = new ItemStack(skill.icon());
    }

    public static void show(Component name, Skill skill) {
        ToastQueue.add(new HonedToast(name, skill));
    }

    @Override
    protected ToastKind kind() {return ToastKind.LEVEL;}

    @Override
    protected Component title() {return Component.translatable("toast.ultimateskyblock.honed");}

    @Override
    protected Component line() {return name;}

    @Override
    protected ItemStack icon() {return icon;}
}
