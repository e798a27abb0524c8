package no.garnera.ultimateskyblock.skill;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import no.garnera.ultimateskyblock.ui.Overlay;

public final class PerkToggles {
    /** The perks the player can switch. */
    private static final Set<Perk> TOGGLES = EnumSet.of(
            Perk.BRIDGEWRIGHT,
            Perk.SMELTING_TOUCH,
            Perk.VOID_SHOVE,
            Perk.SOUL_JAR,
            Perk.NIGHT_LINE);

    /**
     * The opt-in toggles: for these the stored flag means the player has opted in rather than
     * switched the perk off.
     */
    private static final Set<Perk> OPT_IN = EnumSet.of(Perk.NIGHT_LINE);

    private PerkToggles() {}

    public static boolean toggleable(Perk perk) {
        return TOGGLES.contains(perk);
    }

    /** Whether the perk is opt-in, i.e. its stored flag means consented instead of switched off. */
    public static boolean optIn(Perk perk) {
        return OPT_IN.contains(perk);
    }

    /** Has the perk, and is it not switched off? Opt-in perks count as on whenever owned. */
    public static boolean on(ServerPlayer player, Perk perk) {
        // For opt-in perks the stored flag means consent, not off, so owning the perk is enough to
        // count as on here.
        return perk.has(player)
                && (optIn(perk) || !SkillState.get(player.level().getServer()).of(player.getUUID()).off(perk));
    }

    /** Whether the player owns an opt-in perk and has opted in. */
    public static boolean opted(ServerPlayer player, Perk perk) {
        // Opted in is the stored "off" flag read the other way round, and only for opt-in perks.
        return optIn(perk) && perk.has(player)
                && SkillState.get(player.level().getServer()).of(player.getUUID()).off(perk);
    }

    /** Whether a switchable, non-opt-in perk shows dimmed for the given flag. */
    public static boolean dimmed(Perk perk, boolean laid) {
        // Opt-in perks never dim, whatever their flag, because their flag does not mean switched
        // off.
        return toggleable(perk) && !optIn(perk) && laid;
    }

    /** The switch line's lang key for the current flag. */
    public static String switchLine(Perk perk, boolean off) {
        // Opt-in perks read the flag as consent: true shows "opted in", false "opted out".
        return optIn(perk)
                ? (off ? "screen.ultimateskyblock.perks.opted_in" : "screen.ultimateskyblock.perks.opted_out")
                : (off ? "screen.ultimateskyblock.perks.switched_off" : "screen.ultimateskyblock.perks.switched_on");
    }

    /** Flip a toggle; an opt-in toggle's "off" flag means opted in. */
    public static boolean toggle(ServerPlayer player, Perk perk) {
        // Refuses without touching state for perks that cannot be switched or that the player does
        // not own, so no flag is stored for them.
        if (!toggleable(perk) || !perk.has(player)) return false;
        SkillState state = SkillState.get(player.level().getServer());
        boolean off = !state.of(player.getUUID()).off(perk);
        // The new flag is saved before the client is synced, so the synced state matches what was
        // just stored.
        state.setOff(player.getUUID(), perk, off);
        SkillSync.sendPerkState(player);
        // Gold = the perk is now active (switched on, or opted in); grey = dormant.
        boolean lit = optIn(perk) == off;
        Component line = optIn(perk)
                ? Component.translatable(
                        off ? "message.ultimateskyblock.perk_opted_in" : "message.ultimateskyblock.perk_opted_out",
                        perk.displayName(), Component.translatable("perk.ultimateskyblock." + perk.id() + ".opt"))
                : Component.translatable(
                        off ? "message.ultimateskyblock.perk_switched_off" : "message.ultimateskyblock.perk_switched_on",
                        perk.displayName());
        Overlay.send(player, line.copy().withStyle(lit ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        // A click, pitched higher when the perk becomes active and lower when it goes dormant.
        player.level().playSound(null, player.blockPosition(), SoundEvents.STONE_BUTTON_CLICK_ON,
                SoundSource.PLAYERS, 0.5F, lit ? 1.2F : 0.8F);
        return true;
    }
}
