package no.garnera.ultimateskyblock.skill;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Progress on a perk's GOAL DEEDS. The counter lives in the per-player ledger; the moment a
 * counted deed crosses its threshold the client is sent fresh state and honing is checked.
 */
public final class Deeds {
    private Deeds() {
    }

    /** Counts {@code amount} toward one of a perk's goal deeds (index into its deed rows). */
    public static void add(ServerPlayer player, Perk perk, int index, int amount) {
        // Zero or negative amounts are ignored, so a counter never goes down here.
        if (amount <= 0 || !counts(player, perk, index)) {
            return;
        }
        SkillState state = SkillState.get(player.level().getServer());
        // The value before adding is read first, so reached can tell whether this addition crossed
        // the target.
        int before = state.of(player.getUUID()).deed(key(perk, index));
        reached(player, perk, index, before,
                state.addDeed(player.getUUID(), key(perk, index), amount));
    }

    /**
     * Counts ONE of a deed's {@code kind}s, at most once ever per player — for goals that read
     * "N different kinds of X". Each kind is marked under {@code perk#index/kind}; the counter
     * itself is credited with plain {@link #add}.
     */
    public static void kind(ServerPlayer player, Perk perk, int index, String kind) {
        if (!counts(player, perk, index)) {
            return;
        }
        SkillState state = SkillState.get(player.level().getServer());
        String seen = key(perk, index) + "/" + kind;
        // Zero means this kind is unseen. A kind is marked once and never counted again.
        if (state.of(player.getUUID()).deed(seen) == 0) {
            state.setDeed(player.getUUID(), seen, 1);
            add(player, perk, index, 1);
        }
    }

    /**
     * Raises a deed's counter TO {@code value} if it is not there yet — for record deeds where
     * only beating the standing number counts.
     */
    public static void atLeast(ServerPlayer player, Perk perk, int index, int value) {
        if (!counts(player, perk, index)) {
            return;
        }
        SkillState state = SkillState.get(player.level().getServer());
        int before = state.of(player.getUUID()).deed(key(perk, index));
        // Only a higher value raises the record. Equal or lower values change nothing.
        if (value > before) {
            state.setDeed(player.getUUID(), key(perk, index), value);
            reached(player, perk, index, before, value);
        }
    }

    public static int count(MinecraftServer server, UUID player, Perk perk, int index) {
        return SkillState.get(server).of(player).deed(key(perk, index));
    }

    /** Whether the deed's counter has reached its (positive) target. */
    public static boolean done(MinecraftServer server, UUID player, Perk perk, int index) {
        int target = PerkDeeds.target(perk, index);
        // A target of zero or less means the deed can never be done.
        return target > 0 && count(server, player, perk, index) >= target;
    }

    public static String key(Perk perk, int index) {
        // Deed keys are stored in the ledger in the form "perkId#index". Changing this format
        // orphans stored progress.
        return perk.id() + "#" + index;
    }

    private static boolean counts(ServerPlayer player, Perk perk, int index) {
        // Deeds count only while the player holds the perk. Indices outside the perk's deed rows
        // are rejected.
        return index >= 0 && index < PerkDeeds.count(perk)
                && !(player instanceof FakePlayer)
                && perk.has(player);
    }

    private static void reached(ServerPlayer player, Perk perk, int index, int before, int after) {
        int target = PerkDeeds.target(perk, index);
        // Fires only on the crossing itself, so sync and honing run once per deed, not on every
        // later addition.
        if (before < target && after >= target) {
            SkillSync.sendState(player);
            Honed.check(player, perk);
        }
    }
}
