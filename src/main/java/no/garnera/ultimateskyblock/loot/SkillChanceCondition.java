/*
 * A loot-table condition, decoded from a skill id and a bonus name, that passes at random with the
 * probability SkillBonuses.chance gives for the loot context. Registering it under
 * ultimateskyblock:skill_chance lets loot tables name it by that id. A passing SPOILS roll also
 * calls SkillBonuses.spoilsPop as a side effect, so the condition is not a pure test for that
 * bonus.
 */
package no.garnera.ultimateskyblock.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillBonuses;

/** Loot condition that passes with the chance a skill bonus gives in this loot context. */
public record SkillChanceCondition(Skill skill, Bonus bonus) implements LootItemCondition {
    public enum Bonus implements StringRepresentable {
        DOUBLE,
        APPLE,
        SAPLING,
        RARE,
        SPOILS,
        GRUB;

        /**
         * Names come from getSerializedName, so loot JSON writes each bonus in lowercase, e.g.
         * SPOILS as "spoils".
         */
        public static final Codec<Bonus> CODEC = StringRepresentable.fromEnum(Bonus::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Unknown skill ids fail decoding with "no skill <id>" rather than producing a condition with
     * a null skill.
     */
    private static final Codec<Skill> SKILL_CODEC = Codec.STRING.comapFlatMap(
            id -> {
                final Skill skill = Skill.byId(id);
                return skill == null ? DataResult.error(() -> "no skill " + id) : DataResult.success(skill);
            },
            Skill::id);
    public static final MapCodec<SkillChanceCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(
                            SKILL_CODEC.fieldOf("skill").forGetter(SkillChanceCondition::skill),
                            Bonus.CODEC.fieldOf("bonus").forGetter(SkillChanceCondition::bonus))
                    .apply(i, SkillChanceCondition::new));

    public static void register() {
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "skill_chance"), MAP_CODEC);
    }

    @Override
    public MapCodec<SkillChanceCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public boolean test(final LootContext context) {
        final double chance = SkillBonuses.chance(context, skill, bonus);
        // A chance of 0 or below never passes and skips the random draw. A chance of 1 or more
        // always passes, since nextDouble is below 1. With a chance of 0.25, a draw of 0.1 passes
        // and 0.3 fails.
        final boolean rolled = chance > 0.0D && context.getRandom().nextDouble() < chance;
        // spoilsPop runs only on a passing SPOILS roll; failed rolls and other bonuses leave it
        // alone.
        if (rolled && bonus == Bonus.SPOILS) {
            SkillBonuses.spoilsPop();
        }
        return rolled;
    }
}
