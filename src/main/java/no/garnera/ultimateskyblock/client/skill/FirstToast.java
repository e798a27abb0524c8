/*
 * Shows a toast for each skill first the server reports and folds later firsts of the same skill
 * into it. show checks the skill index, counts each accepted payload and queues a toast. merge
 * adds counts and XP and takes the newest title, text and icon, so a merged toast switches to a
 * count title and an XP-only line.
 */
package no.garnera.ultimateskyblock.client.skill;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ToastQueue;
import no.garnera.ultimateskyblock.client.toast.ClassedToast;
import no.garnera.ultimateskyblock.client.toast.ToastKind;
import no.garnera.ultimateskyblock.network.SkillFirstPayload;
import no.garnera.ultimateskyblock.skill.Skill;

/**
 * A skill's firsts. Further firsts of the same skill merge into the toast already showing.
 */
public class FirstToast extends ClassedToast {
    /**
     * Counts every accepted first, merged or not; nothing here resets it.
     */
    private static int shown;

    private final Skill skill;
    private Component title;
    private Component what;
    private ItemStack icon;
    private int count = 1;
    private int xp;

    private FirstToast(Skill skill, Component title, Component what, int xp, ItemStack icon) {
        this.skill = skill;
        this.title = title;
        this.what = what;
        this.xp = xp;
        // An empty icon falls back to the skill's own icon.
        this.icon = icon.isEmpty() ? new ItemStack(skill.icon()) : icon;
    }

    public static void show(SkillFirstPayload payload) {
        // An out-of-range index from the server is dropped and not counted.
        if (payload.skill() < 0 || payload.skill() >= Skill.values().length) return;
        shown++;
        ToastQueue.add(new FirstToast(Skill.values()[payload.skill()], payload.title(), payload.what(),
                payload.xp(), payload.icon()));
    }

    public static int shown() {return shown;}

    @Override
    public boolean merge(Toast newer) {
        if (newer instanceof FirstToast toast && toast.skill == skill) {
            // Adding the newer toast's count rather than 1 keeps the total right if that toast had
            // already merged others.
            count += toast.count;
            xp += toast.xp;
            title = toast.title;
            what = toast.what;
            icon = toast.icon;
            refresh();
            return true;
        }
        return false;
    }

    @Override
    public Object getToken() {return skill;}

    @Override
    protected ToastKind kind() {return ToastKind.DISCOVERY;}

    @Override
    protected Component title() {
        return count > 1 ? Component.translatable("toast.ultimateskyblock.firsts", count) : title;
    }

    @Override
    protected Component line() {
        Component gain = Component.translatable("toast.ultimateskyblock.first_xp", xp, skill.displayName());
        return count > 1 ? gain
                : Component.translatable("toast.ultimateskyblock.first_line", what, gain);
    }

    @Override
    protected ItemStack icon() {return icon;}

}
