/*
 * Builds the /perk command tree on Brigadier and sends each branch to a handler that resolves the
 * typed id, then hands the real work to PerkChoices or PerkToggles. The bare command lists each
 * skill's level, held perks and waiting picks. The choose, rechoose and toggle handlers report an
 * unknown id with sendFailure and return 0; otherwise they return 1 or 0 from the delegate's
 * boolean. Tab suggestions come from Perk.active(), Skill.values() and Perk.Tier.values(), but
 * every argument is a free word, so the handlers still see and must reject ids outside those
 * lists.
 */
package no.garnera.ultimateskyblock.skill;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

public final class PerkCommands {
    private PerkCommands() {}

    /**
     * Returns an unregistered literal builder that the caller attaches under its own root. The
     * rechoose branch has two executes, one on the skill argument passing a null tier and one on
     * the tier argument, so both forms reach the same handler.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("perk")
            .executes(ctx -> list(ctx.getSource().getPlayerOrException()))
            .then(Commands.literal("choose")
                .then(Commands.argument("perk", StringArgumentType.word())
                    .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                        Perk.active().stream().map(Perk::id), b))
                    .executes(ctx -> choose(ctx.getSource(),
                        StringArgumentType.getString(ctx, "perk")))))
            // no tier: drop the tier you hold in the skill; several held, pass the tier
            .then(Commands.literal("rechoose")
                .then(Commands.argument("skill", StringArgumentType.word())
                    .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                        Arrays.stream(Skill.values()).map(Skill::id), b))
                    .executes(ctx -> rechoose(
                        ctx.getSource(), StringArgumentType.getString(ctx, "skill"), null))
                    .then(Commands.argument("tier", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(Perk.Tier.values()).map(Perk.Tier::id), b))
                        .executes(ctx -> rechoose(
                            ctx.getSource(), StringArgumentType.getString(ctx, "skill"),
                            StringArgumentType.getString(ctx, "tier"))))))
            // switch a chosen toggleable perk on/off
            .then(Commands.literal("toggle")
                .then(Commands.argument("perk", StringArgumentType.word())
                    .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                        Perk.active().stream().filter(PerkToggles::toggleable)
                            .map(Perk::id), b))
                    .executes(ctx -> toggle(ctx.getSource(),
                        StringArgumentType.getString(ctx, "perk")))));
    }

    // returns 1 only when the toggle went through
    private static int toggle(CommandSourceStack source, String id) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the console, so non-players fail before any lookup.
        ServerPlayer player = source.getPlayerOrException();
        Perk perk = Perk.byId(id);
        if (perk == null) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.perk_unknown", id));
            return 0;
        }
        return PerkToggles.toggle(player, perk) ? 1 : 0;
    }

    private static int list(ServerPlayer player) {
        // With skills switched off, the player only gets the skills_off overlay and the command
        // returns 0.
        MinecraftServer server = player.level().getServer();
        if (!Skills.active(server)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.skills_off"));
            return 0;
        }
        UUID id = player.getUUID();
        SkyblockConfig cfg = SkyblockConfig.get();
        // The header receives the four tier unlock levels and the configured rechoose levels as
        // translation arguments.
        player.sendSystemMessage(Component.translatable("message.ultimateskyblock.perk_header",
            Perk.Tier.NOVICE.level(), Perk.Tier.JOURNEYMAN.level(),
            Perk.Tier.EXPERT.level(), Perk.Tier.OATH.level(), cfg.skillRechooseLevels)
            .withStyle(ChatFormatting.WHITE));
        for (Skill skill : Skill.values()) {
            MutableComponent line = Component.empty().append(Component
                .translatable("message.ultimateskyblock.perk_skill", skill.displayName(),
                    Skills.level(server, id, skill))
                .withStyle(ChatFormatting.GRAY));
            for (Perk.Tier tier : Perk.Tier.values()) {
                // For each tier, this looks up the perk the player holds in this skill. A held
                // perk is shown gold when PerkChoices.has is true and dark gray otherwise. Tiers
                // with nothing held add nothing to the line.
                Perk held = PerkChoices.inTier(SkillState.get(server).of(id).perks(), skill, tier);
                if (held != null) {
                    line.append(" ").append(held.displayName().copy().withStyle(
                        PerkChoices.has(server, id, held) ? ChatFormatting.GOLD
                            : ChatFormatting.DARK_GRAY));
                }
            }
            // The count of waiting picks is appended in green only when it is above zero.
            int pending = PerkChoices.pending(server, id, skill);
            if (pending > 0) {
                line.append(" ").append(Component.translatable(
                    "message.ultimateskyblock.perk_waiting", pending)
                    .withStyle(ChatFormatting.GREEN));
            }
            player.sendSystemMessage(line);
        }
        // Returns 1 even when no skill holds any perk, because the listing itself succeeded.
        return 1;
    }

    // returns 1 only when a perk was actually chosen
    private static int choose(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Perk perk = Perk.byId(id);
        if (perk == null) {
            source.sendFailure(Component.translatable("message.ultimateskyblock.perk_unknown", id));
            return 0;
        }
        return PerkChoices.choose(player, perk) ? 1 : 0;
    }

    // without a tier, the tier you hold in that skill: several held leaves it ambiguous
    private static int rechoose(CommandSourceStack source, String skillId, @Nullable String tierId)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Skill skill = Skill.byId(skillId);
        if (skill == null) {
            source.sendFailure(Component.translatable(
                "message.ultimateskyblock.skill_unknown", skillId));
            return 0;
        }
        // tier is null in two cases: no tier was typed, or the typed word matched no tier. Only
        // the second case reaches the failure at the later null check.
        Perk.Tier tier = tierId == null ? null : Perk.Tier.byId(tierId);
        if (tierId == null) {
            // picked holds a pick count per tier ordinal for this skill. The loop keeps the first
            // held tier, and a second held tier fails with perk_name_tier so the player must name
            // one. For example, picks in NOVICE alone give NOVICE, while picks in NOVICE and
            // EXPERT fail.
            int[] picked = PerkChoices.picked(
                SkillState.get(source.getServer()).of(player.getUUID()).perks(), skill);
            for (Perk.Tier t : Perk.Tier.values()) {
                if (picked[t.ordinal()] > 0) {
                    if (tier != null) {
                        source.sendFailure(Component.translatable(
                            "message.ultimateskyblock.perk_name_tier", skill.id()));
                        return 0;
                    }
                    tier = t;
                }
            }
            // When no tier is held, this falls back to NOVICE and leaves it to
            // PerkChoices.rechoose to accept or refuse.
            if (tier == null) tier = Perk.Tier.NOVICE;
        }
        // Reached with a null tier only when a tier word was given and Perk.Tier.byId found no
        // match, because the no-tier path always ends with a tier set.
        if (tier == null) {
            source.sendFailure(Component.translatable(
                "message.ultimateskyblock.perk_tier_unknown", tierId));
            return 0;
        }
        return PerkChoices.rechoose(player, skill, tier) ? 1 : 0;
    }
}
