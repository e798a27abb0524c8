/*
 * Pushes skill data to clients over Fabric networking. register() hooks four events: a Skills xp
 * listener that gathers one Pending delta per player, a server-tick handler that flushes those
 * deltas on ticks where the count modulo 10 is 0 and resends queued perk state where it is 5, a
 * join handler that sends rules, state and perk state, and a stop handler that empties both static
 * queues. Payloads are built fresh from SkillState at send time, and each send first checks
 * canSend, so clients without the channel get nothing.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.network.PerkStatePayload;
import no.garnera.ultimateskyblock.network.SkillRulesPayload;
import no.garnera.ultimateskyblock.network.SkillsPayload;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.oath.Oaths;

/**
 * Keeps the skills panel in sync with the server.
 *
 * <p>A full {@code SkillsPayload} goes out on join. During play the panel updates from
 * {@link Skills#listen} deltas instead. Grants are coalesced: one delta per player per 10
 * ticks, and a level-up flushes immediately.
 */
public final class SkillSync {
    /**
     * Skill ordinal, gain summed since the last flush, and whether any grant in that span levelled
     * up.
     */
    private record Pending(int skill, int gained, boolean levelUp) {}

    /**
     * Pending deltas per player, removed by flush or dropped once the player is offline.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /** Players owed a perk-state resend at the next coalesce tick. */
    private static final java.util.Set<UUID> PERK_STATE = new HashSet<>();

    private SkillSync() {}

    public static void register() {
        Skills.listen((player, skill, xp, gained, levelUp) -> {
            Pending pending = PENDING.get(player.getUUID());
            // Gains add only while the skill matches; a grant for another skill replaces the
            // pending gain. E.g. pending (2, 5, false) plus gain 3 on skill 2 gives (2, 8, false);
            // a later gain 1 on skill 4 gives (4, 1, false). Negative gains count as 0, and
            // levelUp stays true once set.
            int sum = Math.max(0, gained) + (pending != null && pending.skill() == skill.ordinal() ? pending.gained() : 0);
            PENDING.put(player.getUUID(), new Pending(skill.ordinal(), sum, levelUp || pending != null && pending.levelUp()));
            // A level-up sends the delta at once instead of waiting for the tick.
            if (levelUp) flush(player);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % 10 == 0 && !PENDING.isEmpty()) {
                // The keys are copied because flush removes entries while the loop runs.
                for (UUID id : java.util.List.copyOf(PENDING.keySet())) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    // Deltas for players no longer online are discarded.
                    if (player == null) PENDING.remove(id);
                    else flush(player);
                }
            }
            // Perk resends fall on different ticks from delta flushes; the queue is cleared after
            // the loop, so offline players are dropped too.
            if (server.getTickCount() % 10 == 5 && !PERK_STATE.isEmpty()) {
                for (UUID id : java.util.List.copyOf(PERK_STATE)) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    if (player != null) sendPerkState(player);
                }
                PERK_STATE.clear();
            }
        });
        // On join, announce rules + state
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> sendAll(handler.player)));
        // Pending state clears with the server
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { PENDING.clear(); PERK_STATE.clear(); });
    }

    /** Resync everything: rules, state and perk state. */
    public static void sendAll(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // The whole resend, rules and perk state included, is gated on the skills channel.
        if (!ServerPlayNetworking.canSend(player, SkillsPayload.TYPE)) return;
        SkyblockConfig cfg = SkyblockConfig.get();
        // Config int arrays are boxed into lists for the rules payload.
        ServerPlayNetworking.send(player, new SkillRulesPayload(Skills.active(server),
                cfg.skillDoubleDropPerLevel, cfg.skillApplePerLevel, cfg.skillSaplingPerLevel,
                java.util.stream.IntStream.of(cfg.skillPerkLevels).boxed().toList(),
                cfg.skillOathPerkLevel, cfg.skillCapstoneLevel, cfg.skillKnackLevel,
                java.util.stream.IntStream.of(cfg.capstoneCharge).boxed().toList(),
                cfg.capstoneMaxCharges, cfg.skillRechooseLevels, SkillCurve.steep(),
                cfg.masonFarmLevel));
        sendState(player);
        sendPerkState(player);
    }

    /** The full state, without a delta. */
    public static void sendState(ServerPlayer player) {
        // A last skill of -1 with gain 0 and no level-up marks a payload that carries no delta.
        if (ServerPlayNetworking.canSend(player, SkillsPayload.TYPE))
            ServerPlayNetworking.send(player, payload(player, -1, 0, false));
    }

    /** Ask for a perk-state resend at the next coalesce tick. */
    public static void markPerkState(ServerPlayer player) { PERK_STATE.add(player.getUUID()); }

    public static void sendPerkState(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, PerkStatePayload.TYPE)) return;
        // Uses of(), so a player without a record is sent zero charges and progress and nothing is
        // stored.
        SkillState.PlayerSkills builds = SkillState.get(player.level().getServer()).of(player.getUUID());
        java.util.List<Integer> charges = new java.util.ArrayList<>();
        java.util.List<Integer> units = new java.util.ArrayList<>();
        // Both lists follow Skill.values() order, so index i belongs to the skill with ordinal i.
        for (Skill skill : Skill.values()) {
            charges.add(builds.charges(skill));
            units.add(builds.units(skill));
        }
        ServerPlayNetworking.send(player,
                new PerkStatePayload(charges, units, builds.wide(), java.util.List.copyOf(builds.offPerks())));
    }

    private static void flush(ServerPlayer player) {
        // The delta is removed before the canSend check, so it is consumed even when nothing can
        // be sent.
        Pending pending = PENDING.remove(player.getUUID());
        if (pending != null && ServerPlayNetworking.canSend(player, SkillsPayload.TYPE))
            ServerPlayNetworking.send(player, payload(player, pending.skill(), pending.gained(), pending.levelUp()));
    }

    /** The oath goal line for the favoured skill (empty without an oath or a goal). */
    private static String goalLine(MinecraftServer server, ServerPlayer player, SkillState.PlayerSkills builds) {
        Oath oath = Oaths.of(player);
        // No oath gives an empty line; a null goal from OathTier is also turned into an empty
        // line.
        if (oath == null) return "";
        String line = OathTier.goal(Skills.level(server, player.getUUID(), oath.favoured()), builds.xp(oath.favoured()));
        return line == null ? "" : line;
    }

    private static SkillsPayload payload(ServerPlayer player, int lastSkill, int gained, boolean levelUp) {
        MinecraftServer server = player.level().getServer();
        SkillState.PlayerSkills builds = SkillState.get(server).of(player.getUUID());
        java.util.List<Long> xp = new java.util.ArrayList<>();
        java.util.List<Integer> caps = new java.util.ArrayList<>();
        // The xp and cap lists are indexed by skill ordinal, the same order the perk-state payload
        // uses.
        for (Skill skill : Skill.values()) {
            xp.add(builds.xp(skill));
            caps.add(Skills.cap(server, player.getUUID(), skill));
        }
        // Only deed keys with a '#' and no '/' after it are sent
        java.util.Map<String, Integer> deeds = new java.util.HashMap<>();
        builds.deeds().forEach((key, count) -> {
            int hash = key.indexOf('#');
            // E.g. "a#b" is sent, while "a#b/c" and "ab" are not.
            if (hash >= 0 && key.indexOf('/', hash) < 0) deeds.put(key, count);
        });
        // Owed correction picks ride in freePicks as "correction:<skill>:<tier>"
        java.util.List<String> free = new java.util.ArrayList<>(builds.freePicks());
        // Each owned perk that PerkChoices.correction flags adds an entry to the free-pick list in
        // the payload only; the stored free picks are unchanged.
        for (String id : builds.perks()) {
            Perk perk = Perk.byId(id);
            if (PerkChoices.correction(server, player.getUUID(), perk))
                free.add("correction:" + perk.skill().id() + ":" + perk.tier().id());
        }
        return new SkillsPayload(xp, caps, builds.oath(), lastSkill, gained, levelUp,
                java.util.List.copyOf(builds.perks()), java.util.List.copyOf(builds.honed()),
                java.util.List.copyOf(free), deeds, goalLine(server, player, builds));
    }
}
