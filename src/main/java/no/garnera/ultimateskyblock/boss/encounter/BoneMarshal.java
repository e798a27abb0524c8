package no.garnera.ultimateskyblock.boss.encounter;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.NaturalSpawner;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Threat;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.BossRules;
import no.garnera.ultimateskyblock.boss.BossState;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The Bone Marshal: a wither skeleton spawning in a nether fortress may rise as this boss instead.
 *
 * <p>Fortress wither skeleton spawns are counted; once the count reaches {@code boneMarshalSpawns} and
 * the boss's roll, the alive check and the holder gate allow it, the skeleton is raised through
 * {@link BossRise}, given a black banner for a helm, and the count resets.
 */
public final class BoneMarshal {
    /** The boss id that rises here. */
    public static final String ID = "bone_marshal";
    /** The key this boss is rowed and counted under. */
    static final String KEY = ID;

    private BoneMarshal() {}

    /** When a fortress wither skeleton is due to rise as the Marshal. */
    public static final class Rules {
        private Rules() {}

        /** Is a fortress wither skeleton due to be a Marshal again? The count has reached the cadence. */
        public static boolean due(int count, int needed, boolean cadenceOk) {
            return cadenceOk && count >= needed;
        }

    }

    /**
     * Called as {@code mob} spawns; counts fortress wither skeletons and raises this one as the Marshal
     * when due. True when it rose.
     */
    public static boolean spawned(ServerLevel level, Mob mob) {
        if (!(mob instanceof WitherSkeleton skeleton) || !SkyblockConfig.get().bossesEnabled) return false;
        MinecraftServer server = level.getServer();
        // Row lookup comes after the cheap type check so non-skeleton spawns cost nothing.
        Bosses.Def def = Bosses.def(KEY).filter(Bosses.Def::live).orElse(null);
        if (def == null || !SkyblockState.isSkyblock(server)
                || !NaturalSpawner.isInNetherFortressBounds(skeleton.blockPosition(), level,
                MobCategory.MONSTER, level.structureManager())) {
            return false;
        }
        BossState state = BossState.get(server);
        // The count is capped at the cadence, so it cannot grow without bound while the boss is held back.
        int count = Math.min(state.count(KEY) + 1, SkyblockConfig.get().boneMarshalSpawns);
        state.setCount(KEY, count);
        // When the roll or alive check refuses, the count stays at the cadence, so the next
        // fortress skeleton is due again straight away.
        if (!Rules.due(count, SkyblockConfig.get().boneMarshalSpawns, Bosses.rolls(server, KEY))
                // No doubling: never a second Marshal while one is alive.
                || EncounterKit.alive(server, KEY)) return false;
        String holder = Threat.holder(server).orElse(null);
        if (!BossRules.mayRise(holder, def.ownEvent())) {
            // The blocked attempt is reported once per holder; the count is kept so she rises on
            // the first spawn after the holder clears.
            EncounterKit.waited(server, KEY, holder);
            return false;
        }
        EncounterKit.notWaiting(KEY);
        BossRise.raise(level, def, skeleton);
        // The banner and persistence apply only to a skeleton that actually became a boss, and the
        // count resets only then.
        if (Bosses.of(skeleton).isEmpty()) return false; // raise vetoed
        skeleton.setPersistenceRequired();
        skeleton.setItemSlot(EquipmentSlot.HEAD, new ItemStack((ItemLike) Items.BANNER.black()));
        // Zero drop chance keeps the banner helm from being looted off her.
        skeleton.setDropChance(EquipmentSlot.HEAD, 0f);
        state.setCount(KEY, 0);
        return true;
    }
}
