/*
 * Shows a toast when a skill levels up. Toasts go through ToastQueue, and a newer toast for the
 * same skill merges into the one already showing instead of adding another. The title is filled
 * from the skill and level, the line from the bonus, and the icon is built once from the skill.
 */
package no.garnera.ultimateskyblock.client.skill;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ToastQueue;
import no.garnera.ultimateskyblock.client.toast.ClassedToast;
import no.garnera.ultimateskyblock.client.toast.ToastKind;
import no.garnera.ultimateskyblock.skill.Skill;

/** Skill level-up toast. It **merges in place** so several level-ups of the
 *  same skill read as one announcement, not a stack of toasts. */
public class SkillToast extends ClassedToast {

    private final Skill skill;
    private final ItemStack icon;
    private int level;
    private Component bonus;

    private SkillToast(Skill skill, int level, Component bonus) {
        this.skill = skill;
        this.level = level;
        this.bonus = bonus;
        // The icon stack is built once here, so merges never replace it.
        this.icon = new ItemStack(skill.icon());
    }

    public static void show(Skill skill, int level, Component bonus) {
        ToastQueue.add(new SkillToast(skill, level, bonus));
    }

    @Override
    public boolean merge(Toast newer) {
        // Only a toast for the identical Skill instance is absorbed. Returning true tells the
        // caller that the newer toast needs no toast of its own.
        if (newer instanceof SkillToast up && up.skill == this.skill) {
            // Keeps the highest level seen. A toast at level 3 that absorbs level 5 shows 5, and a
            // later level-4 toast leaves it at 5.
            this.level = Math.max(this.level, up.level);
            // The bonus line always comes from the newest toast, even when its level was lower.
            this.bonus = up.bonus;
            // Redraws the merged toast with its new text.
            refresh();
            return true;
        }
        return false;
    }

    @Override
    public Object getToken() {
        // The skill itself serves as the token, so toasts for the same skill share one.
        return this.skill;
    }

    @Override
    protected ToastKind kind() {
        return ToastKind.LEVEL;
    }

    @Override
    protected Component title() {
        return Component.translatable("toast.ultimateskyblock.skill_level", this.skill.displayName(), this.level);
    }

    @Override
    protected Component line() {
        return this.bonus;
    }

    @Override
    protected ItemStack icon() {
        return this.icon;
    }
}
