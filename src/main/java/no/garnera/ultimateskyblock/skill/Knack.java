/*
 * Ties each skill to one knack. Translation keys are built from the lowercased constant name, and
 * a player holds a knack purely by skill level against the configured threshold. of does the
 * reverse lookup from skill to knack.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.progress.FieldText;

/**
 * One small gift per skill, held by anyone whose level in that skill reaches the configured knack
 * level. It needs no choice.
 */
public enum Knack {

    SURE_HANDS(Skill.MINING),
    CLEAN_CUT(Skill.WOODCUTTING),
    LIGHT_STEP(Skill.FARMING),
    BRIGHT_BOBBER(Skill.ANGLING),
    CLEAN_KILL(Skill.SLAYING);

    private final Skill skill;
    private final String id;

    Knack(Skill skill) {
        this.skill = skill;
        this.id = name().toLowerCase(Locale.ROOT);
    }

    public Skill skill() { return skill; }
    public String id() { return id; }

    /**
     * Read from the current config on each call rather than stored in the enum.
     */
    public static int level() { return SkyblockConfig.get().skillKnackLevel; }

    public Component displayName() {
        return Component.translatable("knack.ultimateskyblock." + id);
    }

    public Component description() {
        return Component.literal(PerkText.render(FieldText.text(Component.translatable("knack.ultimateskyblock." + id + ".desc"))));
    }

    public Component wins() {
        return Component.translatable("knack.ultimateskyblock." + id + ".wins");
    }

    public boolean has(ServerPlayer player) {
        return Skills.level(player, skill) >= level();
    }

    /**
     * Searches all constants in order and throws IllegalArgumentException for a skill with no
     * knack.
     */
    public static Knack of(Skill skill) {
        for (Knack knack : values()) if (knack.skill == skill) return knack;
        throw new IllegalArgumentException("no Knack for " + skill);
    }
}
