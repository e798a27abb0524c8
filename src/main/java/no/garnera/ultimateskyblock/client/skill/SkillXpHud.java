package no.garnera.ultimateskyblock.client.skill;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.client.ClientSession;
import no.garnera.ultimateskyblock.client.fishing.ClientJournal;
import no.garnera.ultimateskyblock.skill.Skill;

/** The fading skill-XP popup, drawn beside the hotbar while a
 *  {@linkplain ClientSkills#popupSkill() freshly-gained skill's popup is
 *  alive}: icon, level, `+N`, and a miniature of the bar, all on a
 *  translucent plate that fades as the popup does. For Angling it also
 *  shows the clean-catch streak while it counts. */
public final class SkillXpHud {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("ultimateskyblock", "skill_xp");

    /** The mini XP bar's width, and the minimum width of the plate's text
     *  area. */
    private static final int BAR_WIDTH = 64;

    /** How many times the popup has been drawn. */
    private static int drawn;

    public static int drawn() {
        return drawn;
    }

    private SkillXpHud() {}

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, ID, SkillXpHud::extract);
    }

    /** The text a popup can afford: 0 for the full copy when it fits, 1 for
     *  the same numbers minus the words when that fits, and -1 to draw
     *  nothing at all. */
    static int pick(int fullWidth, int briefWidth, int space) {
        // Either text must fit, and so must the bar, since the plate is at least BAR_WIDTH wide.
        // Example: full 90, brief 40, space 70 gives 1.
        if (Math.max(BAR_WIDTH, fullWidth) <= space) return 0;
        if (Math.max(BAR_WIDTH, briefWidth) <= space) return 1;
        return -1;
    }

    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        var skill = ClientSkills.popupSkill();
        if (skill == null || !ClientSession.skyblock() || mc.player == null
                || mc.gui.hud.isHidden() || mc.debugEntries.isOverlayVisible()
                || mc.player.isSpectator()) {
            return;
        }
        float alpha = ClientSkills.popupAlpha();
        int a = (int) (alpha * 255f);
        // Below alpha 8 of 255 the popup is nearly invisible, so it is skipped and not counted as
        // drawn.
        if (a < 8) return;
        drawn++;

        var font = mc.font;
        // 91 is half the hotbar's width; the further 28 leaves a gap past its right end.
        int x = graphics.guiWidth() / 2 + 91 + 28; // right of the hotbar
        int y = graphics.guiHeight() - 22;
        int level = ClientSkills.level(skill);
        int gained = ClientSkills.popupGained();
        var full = Component.translatable("hud.ultimateskyblock.skill_xp", skill.displayName(), level, gained);
        var brief = Component.literal(level + "  +" + gained);
        // Space left for text after the 20-pixel icon column and a 2-pixel right margin.
        int space = graphics.guiWidth() - 2 - (x + 20);
        int pick = pick(font.width(full), font.width(brief), space);
        if (pick < 0) return;
        var label = pick == 0 ? full : brief;
        int width = Math.max(BAR_WIDTH, font.width(label));

        // The plate's alpha is three quarters of the text's, so it stays translucent while fading
        // in step.
        graphics.fill(x - 2, y - 2, x + 20 + width + 2, y + 20, ARGB.color((int) (a * 0.75f), 0, 0, 0));
        graphics.item(new ItemStack(skill.icon()), x, y + 1);
        graphics.text(font, label, x + 20, y + 1, ARGB.color(a, 0xFF, 0xFF, 0xFF), true);

        // Bar fill rounds to the nearest pixel; progress 0.5 fills 32 of 64.
        int filled = (int) Math.round(BAR_WIDTH * ClientSkills.progress(skill));
        graphics.fill(x + 20, y + 12, x + 20 + BAR_WIDTH, y + 15, ARGB.color(a, 0x40, 0x40, 0x40));
        graphics.fill(x + 20, y + 12, x + 20 + filled, y + 15, ARGB.color(a, 0x80, 0xFF, 0x20));

        // Only Angling has a streak; other skills use 0 so the line is never drawn.
        var streak = skill == Skill.ANGLING ? ClientJournal.cleanStreak() : 0;
        if (streak > 0) {
            graphics.text(font, Component.translatable("hud.ultimateskyblock.clean", streak),
                    x, y - 12, ARGB.color(a, 0x9C, 0xF2, 0xEC), true);
        }
    }
}
