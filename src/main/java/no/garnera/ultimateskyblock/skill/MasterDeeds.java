package no.garnera.ultimateskyblock.skill;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Extra deeds a capstone asks for beyond its level. Progress is stored per player in
 * {@link SkillState}; each finished deed is followed by a {@link Honed} check.
 */
public final class MasterDeeds {
    /** Target progress of each deed, by capstone. */
    private static final Map<Capstone, int[]> TARGETS = new EnumMap<>(Capstone.class);

    static {
        TARGETS.put(Capstone.OVERDRIVE, new int[]{300});
        TARGETS.put(Capstone.TIMBER, new int[]{6});
        TARGETS.put(Capstone.HARVEST_FESTIVAL, new int[]{60});
        TARGETS.put(Capstone.TIDE_CALLER, new int[]{1});
        TARGETS.put(Capstone.REAPING_ARC, new int[]{5, 1});
    }

    private MasterDeeds() {}


    /** How many deeds the capstone has; none when it has no entry. */
    public static int count(Capstone capstone) {
        // A fresh empty array stands in for a missing entry, so callers never see null and get
        // zero deeds.
        return TARGETS.getOrDefault(capstone, new int[0]).length;
    }

    /** Progress a deed needs; 0 for an unknown capstone or deed. */
    public static int target(Capstone capstone, int deed) {
        int[] targets = TARGETS.get(capstone);
        // Out-of-range deeds give 0, which makes allDone treat them as already met; counts keeps
        // such deeds from ever being stored.
        return targets != null && deed >= 0 && deed < targets.length ? targets[deed] : 0;
    }

    /** The key a deed's progress is stored under. */
    public static String key(Capstone capstone, int deed) {
        // Deed keys share the capstone's Honed key as a prefix, e.g. deed 1 of a capstone keyed
        // "x" is stored as "x#1".
        return Honed.key(capstone) + "#" + deed;
    }

    /** Adds to one deed's progress, then checks whether the capstone is honed. */
    public static void add(ServerPlayer player, Capstone capstone, int deed, int into) {
        // Zero or negative amounts are dropped before touching state, so progress never goes down
        // through add.
        if (into <= 0 || !counts(player, capstone, deed)) return;
        SkillState.get(player.level().getServer())
                .addDeed(player.getUUID(), key(capstone, deed), into);
        Honed.check(player, capstone);
    }

    /** Counts each distinct kind only once toward a deed. */
    public static void kind(ServerPlayer player, Capstone capstone, int deed, String kind) {
        if (!counts(player, capstone, deed)) return;
        SkillState data = SkillState.get(player.level().getServer());
        // The per-kind mark sits under the deed key with a "/" suffix; a stored value of 1 means
        // this kind was already counted.
        String mark = key(capstone, deed) + "/" + kind;
        if (data.of(player.getUUID()).deed(mark) == 0) {
            // The mark is written before add, so a repeat call for the same kind stops at the
            // check above even if the progress update is refused.
            data.setDeed(player.getUUID(), mark, 1);
            add(player, capstone, deed, 1);
        }
    }

    /** Raises a deed's progress to at least this value. */
    public static void atLeast(ServerPlayer player, Capstone capstone, int deed, int to) {
        if (!counts(player, capstone, deed)) return;
        SkillState data = SkillState.get(player.level().getServer());
        // Only a strictly higher value is written and checked, so an equal or lower report leaves
        // progress and Honed untouched.
        if (to > data.of(player.getUUID()).deed(key(capstone, deed))) {
            data.setDeed(player.getUUID(), key(capstone, deed), to);
            Honed.check(player, capstone);
        }
    }


    /** A player's current progress on one deed. */
    public static int count(MinecraftServer server, UUID player, Capstone capstone, int deed) {
        return SkillState.get(server).of(player).deed(key(capstone, deed));
    }

    /** Whether every deed of the capstone is at its target; false when it has no deeds. */
    public static boolean allDone(MinecraftServer server, UUID player, Capstone capstone) {
        int count = count(capstone);
        for (int i = 0; i < count; i++) {
            if (count(server, player, capstone, i) < target(capstone, i)) return false;
        }
        // A capstone with no deeds skips the loop, and this keeps it from counting as done.
        return count > 0;
    }

    /** Deeds count only for a valid deed, a real player and a skill at the capstone level. */
    private static boolean counts(ServerPlayer player, Capstone capstone, int deed) {
        // Fake players never earn deed progress, and neither does anyone below the capstone level
        // in that skill.
        return deed >= 0 && deed < count(capstone)
                && !(player instanceof FakePlayer)
                && Skills.level(player, capstone.skill()) >= Capstone.level();
    }
}
