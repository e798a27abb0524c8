/*
 * Re-fires progress triggers from stored state so advancement criteria catch up with existing
 * skill, perk, oath and bestiary progress. register() fires SKILL_LEVEL from the skill listener
 * and queues replay on every player join. replay reads the stored skill, book and bestiary state,
 * fires the matching triggers, and runs a one-time perk notice whenever its archive key is still
 * missing.
 */
package no.garnera.ultimateskyblock.progress;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.bestiary.BestiaryState;
import no.garnera.ultimateskyblock.bestiary.CreatureStudies;
import no.garnera.ultimateskyblock.bestiary.Ledger;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.SkillSync;
import no.garnera.ultimateskyblock.skill.Skills;

public final class Standing {
    private Standing() {
    }

    static void register() {
        Skills.listen((player, skill, xp, gained, levelUp) -> {
            // Also fires when gained is zero, so a call reporting no XP still re-checks the
            // current level.
            if (levelUp || gained == 0) {
                SkyTriggers.SKILL_LEVEL.trigger(player, skill.id(), Skills.level(player, skill));
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            server.execute(() -> replay(handler.player)));
    }

    public static void replay(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Without active skills, replay fires nothing at all, including the perk and bestiary
        // triggers.
        if (!Skills.active(server)) {
            return;
        }
        UUID id = player.getUUID();
        for (Skill skill : Skill.values()) {
            SkyTriggers.SKILL_LEVEL.trigger(player, skill.id(), Skills.level(player, skill));
        }
        SkillState.PlayerSkills skills = SkillState.get(server).of(id);
        BookState book = BookState.get(server);
        // The key includes the UUID, so each player gets their own entry.
        String migration = "correction28/" + id;
        if (book.archived(migration) == null) {
            // Joins the player's perks that are "hammer" or "grove_tender", for example
            // "hammer,grove_tender", or an empty string. The key is archived even when the result
            // is empty, so the check does not repeat.
            String affected = String.join(",", skills.perks().stream()
                .filter(k -> k.equals("hammer") || k.equals("grove_tender")).toList());
            book.archive(migration, affected);
            SkillSync.sendState(player);
            if (!affected.isEmpty()) {
                player.sendSystemMessage(Component.translatable(
                    "notes.ultimateskyblock.msg.perk_changed",
                    affected.replace('_', ' '), "/skyblock perk rechoose <skill> <tier>"));
            }
        }
        // Perk and oath ids that do not resolve come back null and are skipped.
        for (String pick : skills.perks()) {
            Perk perk = Perk.byId(pick);
            if (perk != null) {
                SkyTriggers.PERK_TAKEN.trigger(player, perk.id(), perk.tier().id());
            }
        }
        for (String honed : skills.honed()) {
            Perk perk = Perk.byId(honed);
            if (perk != null) {
                SkyTriggers.PERK_HONED.trigger(player, perk.id(), perk.tier().id());
            }
        }
        Oath oath = Oath.byId(skills.oath());
        if (oath != null) {
            SkyTriggers.OATH_SWORN.trigger(player, oath.id());
        }
        for (Map.Entry<String, BestiaryState.Page> page : BestiaryState.peek(server).pages(id).entrySet()) {
            int rank = Ledger.rank(page.getValue().halves(), BestiaryData.thresholds(page.getKey()));
            if (rank > 0) {
                // Re-grants every rank from 1 up, so rank 3 calls earned with 1, 2 and 3.
                for (int earned = 1; earned <= rank; earned++) {
                    CreatureStudies.earned(player, page.getKey(), earned);
                }
                // The lambda lets kindless bestiary criteria count kinds across all of the
                // player's pages.
                SkyTriggers.BESTIARY_RANK.trigger(player, page.getKey(), rank,
                    r -> Bestiary.kindsAtLeast(server, id, r));
            }
        }
    }
}
