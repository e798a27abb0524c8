package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.network.CrewPayload;
import no.garnera.ultimateskyblock.progress.Feats;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.run.Telemetry;

/**
 * Honing: once all of a perk's deeds are done, the perk is marked honed; a capstone is honed once
 * its master deeds are all done.
 */
public final class Honed {

    /** Tells other classes when a perk or capstone is honed. */
    public interface Listener {
        /**
         * The id is the perk id, or for a capstone the value from key.
         */
        void onHoned(ServerPlayer player, String id);
    }

    private static final List<Listener> LISTENERS = new ArrayList<>();

    private Honed() {
    }

    public static void register() {
        // a skill fully honed earns the feat
        listen((player, id) -> {
            for (Skill skill : Skill.values())
                if (fully(player, skill)) { Feats.fullyHoned(player); return; }
        });
        // on join, catch deeds that came true while away, and refresh the crew
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> { checkAll(handler.player); CrewPayload.broadcast(server); }));
        // on leave, refresh the crew
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                server.execute(() -> CrewPayload.broadcast(server)));
    }

    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /** The key a honed capstone is stored under. */
    public static String key(Capstone capstone) {
        return "capstone/" + capstone.id();
    }

    public static boolean has(ServerPlayer player, Perk perk) {
        // A honed perk whose perk is no longer held does not count.
        return perk.has(player) && honed(player.level().getServer(), player.getUUID()).contains(perk.id());
    }

    public static boolean has(ServerPlayer player, Capstone capstone) {
        // A capstone counts only while the skill level is still at the capstone level or above.
        return Skills.level(player, capstone.skill()) >= Capstone.level()
                && honed(player.level().getServer(), player.getUUID()).contains(key(capstone));
    }

    private static Set<String> honed(MinecraftServer server, UUID player) {
        return SkillState.get(server).of(player).honed();
    }

    /** Hone a perk from its deed tallies, the moment they are all done. */
    public static void check(ServerPlayer player, Perk perk) {
        MinecraftServer server = player.level().getServer();
        int deeds = PerkDeeds.count(perk);
        // A perk with no deeds can never be honed; fake players and inactive skills are left out.
        if (deeds == 0 || !Skills.active(server) || player instanceof FakePlayer
                || !perk.has(player) || honed(server, player.getUUID()).contains(perk.id())) return;
        for (int i = 0; i < deeds; i++)
            if (!Deeds.done(server, player.getUUID(), perk, i)) return;
        hone(player, perk.id());
    }

    /** Hone a capstone once its master deeds are all done. */
    public static void check(ServerPlayer player, Capstone capstone) {
        MinecraftServer server = player.level().getServer();
        if (!Skills.active(server) || player instanceof FakePlayer) return;
        if (honed(server, player.getUUID()).contains(key(capstone))) return;
        if (!MasterDeeds.allDone(server, player.getUUID(), capstone)) return;
        hone(player, key(capstone));
    }

    /** Checks every perk and capstone at once. */
    public static void checkAll(ServerPlayer player) {
        if (!Skills.active(player.level().getServer())) return;
        for (Perk perk : Perk.values()) check(player, perk);
        for (Capstone capstone : Capstone.values()) check(player, capstone);
    }

    public static void hone(ServerPlayer player, String id) {
        SkillState state = SkillState.get(player.level().getServer());
        // Returns early so a repeat hone never fires telemetry, triggers or listeners twice.
        if (state.of(player.getUUID()).honed().contains(id)) return;
        state.hone(player.getUUID(), id);
        Telemetry.note(player.level().getServer(), "perk_hone", id, player);
        Perk perk = Perk.byId(id);
        if (perk != null) SkyTriggers.PERK_HONED.trigger(player, perk.id(), perk.tier().id());
        // State is synced before the listeners run, so the client holds the new honed set first.
        SkillSync.sendState(player);
        for (Listener listener : LISTENERS) listener.onHoned(player, id);
    }

    public static boolean fully(ServerPlayer player, Skill skill) {
        if (!has(player, Capstone.of(skill))) return false;
        // Fully honed needs the capstone and at least one honed perk in each of the three lower
        // tiers.
        for (Perk.Tier tier : new Perk.Tier[]{Perk.Tier.NOVICE, Perk.Tier.JOURNEYMAN, Perk.Tier.EXPERT}) {
            boolean any = false;
            for (Perk perk : Perk.values())
                if (perk.skill() == skill && perk.tier() == tier && has(player, perk)) { any = true; break; }
            if (!any) return false;
        }
        return true;
    }

}
