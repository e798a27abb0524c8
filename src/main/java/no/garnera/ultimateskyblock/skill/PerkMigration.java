/*
 * Rewrites saved perk id lists from older formats. migrate maps each oldest-format pick to a
 * carried-over perk or to a free re-pick key. migrate30 drops retired perks and re-checks
 * Trapper's tier. Both return a Result with the new ids, the free-pick keys and a flag: migrate
 * sets the flag when a notice is due, and migrate30 sets it when anything changed. register hooks
 * player join so greet runs later on the server thread and shows the notice once.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Moves saved perk picks from older formats into the current tree.
public final class PerkMigration {
    public static final int OLD = 1;
    public static final int V23 = 2;
    public static final int VERSION = 3;

    private record Old(Skill skill, int tier) {}

    /**
     * Each old pick id mapped to its skill and old tier, which is 1 or 2.
     */
    private static final Map<String, Old> OLD_PICKS = Map.ofEntries(
        Map.entry("straight_to_pack", new Old(Skill.MINING, 1)),
        Map.entry("deep_lamp", new Old(Skill.MINING, 1)),
        Map.entry("stone_shaper", new Old(Skill.MINING, 2)),
        Map.entry("tunneler", new Old(Skill.MINING, 2)),
        Map.entry("replant", new Old(Skill.WOODCUTTING, 1)),
        Map.entry("feller", new Old(Skill.WOODCUTTING, 1)),
        Map.entry("clean_cut", new Old(Skill.WOODCUTTING, 2)),
        Map.entry("deep_roots", new Old(Skill.WOODCUTTING, 2)),
        Map.entry("light_step", new Old(Skill.FARMING, 1)),
        Map.entry("dry_farming", new Old(Skill.FARMING, 1)),
        Map.entry("reap", new Old(Skill.FARMING, 2)),
        Map.entry("broadcast_sowing", new Old(Skill.FARMING, 2)),
        Map.entry("salvage_sense", new Old(Skill.ANGLING, 1)),
        Map.entry("weather_eye", new Old(Skill.ANGLING, 1)),
        Map.entry("void_reader", new Old(Skill.ANGLING, 2)),
        Map.entry("void_hook", new Old(Skill.ANGLING, 2)),
        Map.entry("danger_sense", new Old(Skill.SLAYING, 1)),
        Map.entry("edge_fighter", new Old(Skill.SLAYING, 1)),
        Map.entry("clean_kill", new Old(Skill.SLAYING, 2)),
        Map.entry("second_wind", new Old(Skill.SLAYING, 2)));

    // Old picks that carry over to a new perk once the skill reaches that perk's level.
    private static final Map<String, Perk> CARRIED = Map.of(
        "tunneler", Perk.HAMMER,
        "broadcast_sowing", Perk.BROAD_HAND,
        "edge_fighter", Perk.VOID_SHOVE,
        "replant", Perk.FELLER,
        "feller", Perk.FELLER,
        "reap", Perk.REAP,
        "dry_farming", Perk.DRY_FARMING);

    public record Result(List<String> perks, Set<String> freePicks, boolean notice) {}

    private PerkMigration() {}

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            server.execute(() -> greet(handler.player)));
    }

    /**
     * level supplies the player's current level in each skill, which decides whether a carried
     * pick is already unlocked.
     */
    public static Result migrate(List<String> oldPerks, ToIntFunction<Skill> level) {
        List<String> perks = new ArrayList<>();
        Set<String> free = new LinkedHashSet<>();
        Map<Skill, int[]> seen = new EnumMap<>(Skill.class);
        for (String id : oldPerks) {
            Old old = OLD_PICKS.get(id);
            // Ids missing from the old table are kept only if they name a current perk whose skill
            // and tier are still empty; anything else is dropped.
            if (old == null) {
                Perk perk = Perk.byId(id);
                if (perk != null && tierFree(perks, perk)) {
                    perks.add(perk.id());
                }
                continue;
            }
            // Only the first old pick per skill and tier counts.
            if (++seen.computeIfAbsent(old.skill(), s -> new int[2])[old.tier() - 1] > 1) {
                continue;
            }
            Perk carried = CARRIED.get(id);
            // A carried pick becomes its new perk only if the skill already reaches that perk's
            // level and no kept pick holds that tier. Otherwise it falls through to a free
            // re-pick.
            if (carried != null && level.applyAsInt(carried.skill()) >= carried.level()
                && tierFree(perks, carried)) {
                perks.add(carried.id());
                continue;
            }
            // Old tier 1 becomes a NOVICE free pick and old tier 2 an EXPERT free pick. The
            // LinkedHashSet merges duplicate keys and keeps first-seen order.
            free.add(SkillState.freeKey(old.skill(),
                old.tier() == 1 ? Perk.Tier.NOVICE : Perk.Tier.EXPERT));
        }
        // The notice is due if there were any old picks, or if any skill already reaches the
        // NOVICE level.
        boolean notice = !oldPerks.isEmpty();
        for (Skill skill : Skill.values()) {
            notice |= level.applyAsInt(skill) >= Perk.Tier.NOVICE.level();
        }
        return new Result(perks, free, notice);
    }

    // Drops retired perks; Trapper is kept only if no other pick holds its tier.
    public static Result migrate30(List<String> perks) {
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (String id : perks) {
            Perk perk = Perk.byId(id);
            if (perk != null && perk.retired()) {
                changed = true;
                continue;
            }
            // Trapper is held back from the loop so that, after the loop, it can be re-added at
            // the end only if no other kept pick shares its skill and tier.
            if (perk != Perk.TRAPPER) {
                out.add(id);
            }
        }
        if (perks.contains(Perk.TRAPPER.id())) {
            // Having Trapper in the input always counts as a change, even when it is re-added.
            changed = true;
            if (tierFree(out, Perk.TRAPPER)) {
                out.add(Perk.TRAPPER.id());
            }
        }
        // This step never grants free picks.
        return new Result(out, Set.of(), changed);
    }

    /**
     * True when no id in the list resolves to a perk of the same skill and tier. Ids that resolve
     * to nothing are ignored.
     */
    private static boolean tierFree(List<String> perks, Perk perk) {
        for (String id : perks) {
            Perk held = Perk.byId(id);
            if (held != null && held.skill() == perk.skill() && held.tier() == perk.tier()) {
                return false;
            }
        }
        return true;
    }

    public static void greet(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        SkillState state = SkillState.get(server);
        // Skips the greeting when skills are off or the player has no pending notice.
        if (!Skills.active(server) || !state.of(player.getUUID()).perkNotice()) {
            return;
        }
        // The flag is cleared before the message is sent, so a later join does not repeat the
        // notice.
        state.setPerkNotice(player.getUUID(), false);
        // Adds up waiting picks across all skills so the message can give a single total.
        int waiting = 0;
        for (Skill skill : Skill.values()) {
            waiting += PerkChoices.pending(server, player.getUUID(), skill);
        }
        player.sendSystemMessage(Component.translatable(
            "message.ultimateskyblock.perks_remade", waiting,
            Component.keybind("key.ultimateskyblock.skills")).withStyle(ChatFormatting.YELLOW));
    }
}
