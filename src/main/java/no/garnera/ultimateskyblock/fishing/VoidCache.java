/*
 * Decides and delivers void caches on table catches. roll tests a percent chance built from config
 * plus magnet, oath and Tackle Box bonuses. land picks a tier from the Angling level plus the
 * rod's DeepLine levels, draws that tier's loot, uses up magnets, and sends cues, sounds and an
 * overlay. glint and slipped give feedback before and after a cache. Every call reads
 * SkyblockConfig afresh, so config changes apply at once.
 */
package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.ability.DeepLine;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.Oaths;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.sound.Sfx;
import no.garnera.ultimateskyblock.ui.Overlay;

// Void caches: a chance roll on table catches that lands tiered loot, with a
// golden variant that adds a roll from the next tier up.
public final class VoidCache {

    /**
     * land appends "tier_1" to "tier_3" or "golden" to this prefix to name a loot table.
     */
    private static final String TABLE = "gameplay/void_cache/";

    /**
     * land always stores an unmodifiable copy of the items.
     */
    public record Cache(List<ItemStack> items, boolean golden) {}

    private VoidCache() {}

    /**
     * Returns 0 to 3, one for each magnet source: the angler's bait, the rod's tackle box and the
     * bag. useMagnets checks the same three sources.
     */
    public static int magnets(ServerPlayer angler, ItemStack rod) {
        return (Bait.of(angler) == Bait.MAGNET ? 1 : 0)
                + (TackleBox.working(angler, rod) == Bait.MAGNET ? 1 : 0)
                + (TackleBox.bagWorking(angler, rod) == Bait.MAGNET ? 1 : 0);
    }

    // Percent chance of a cache, clamped between 0 and the configured maximum.
    public static double chance(ServerPlayer angler, ItemStack rod) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // With cacheChance 2, two magnets and cacheMagnetBonus 1.5, this starts at 5 before the
        // oath and perk bonuses.
        double chance = cfg.cacheChance + magnets(angler, rod) * cfg.cacheMagnetBonus;
        if (Oaths.sworn(angler, Oath.ANGLER)) {
            chance += cfg.cacheAnglerBonus;
        }
        if (Perk.TACKLE_BOX.has(angler)) {
            // The honed bonus only counts when the angler already has the perk.
            chance += cfg.cacheTackleBonus
                    + (Honed.has(angler, Perk.TACKLE_BOX) ? cfg.cacheTackleHonedBonus : 0.0);
        }
        return Math.max(0.0, Math.min(cfg.cacheChanceMax, chance));
    }

    public static boolean roll(ServerPlayer angler, ItemStack rod, VoidFishing.Outcome outcome, RandomSource random) {
        // nextDouble() * 100 lies in [0, 100), so a chance of 0 never passes and a chance of 100
        // always passes. Only table categories are rolled at all.
        return outcome.category().table() && random.nextDouble() * 100.0 < chance(angler, rod);
    }

    /**
     * The first glint sends a larger cue and plays a chime. Later glints send a smaller cue and no
     * sound.
     */
    public static void glint(ServerLevel level, Entity bobber, boolean first) {
        Signals.emit(level, bobber.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("cache.glint"), first ? 8 : 2);
        if (first) {
            level.playSound(null, bobber.getX(), bobber.getY(), bobber.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.0F, 1.6F);
        }
    }

    // Extra tiers from a honed Tackle Box; negative steps count as none.
    public static int tierStep(boolean tackleBag, int step) {
        return tackleBag ? Math.max(0, step) : 0;
    }

    // Cache tier 1 to 3 from Angling level plus the rod's DeepLine levels.
    public static int tier(ServerPlayer angler) {
        return tier(angler, ItemStack.EMPTY);
    }

    public static int tier(ServerPlayer angler, ItemStack rod) {
        int[] levels = SkyblockConfig.get().cacheTierLevels;
        int level = Skills.level(angler, Skill.ANGLING) + DeepLine.levels(rod);
        int tier = 1;
        // Each threshold reached adds one, whatever the array order. With cacheTierLevels {10,
        // 25}, a total of 12 gives tier 2 and a total of 30 gives tier 3.
        for (int from : levels) {
            if (level >= from) {
                tier++;
            }
        }
        // A honed Tackle Box adds the configured step; the tier caps at 3.
        boolean bag = Perk.TACKLE_BOX.has(angler) && Honed.has(angler, Perk.TACKLE_BOX);
        return Math.min(3, tier + tierStep(bag, SkyblockConfig.get().tackleHonedTierStep));
    }

    public static Cache land(VoidFishing.Line line) {
        SkyblockConfig cfg = SkyblockConfig.get();
        ServerPlayer angler = line.angler();
        ServerLevel level = line.level();
        int tier = tier(angler, line.rod());
        // cacheGoldenShare is a percent of landed caches.
        boolean golden = level.getRandom().nextDouble() * 100.0 < cfg.cacheGoldenShare;
        List<ItemStack> items = new ArrayList<>(
                VoidFishing.loot(level, TABLE + "tier_" + tier, line.params()));
        if (golden) {
            // Below tier 3 the golden extra comes from the next tier's table, so tier 1 adds
            // tier_2. At tier 3 it comes from the golden table.
            items.addAll(VoidFishing.loot(level, tier >= 3 ? TABLE + "golden" : TABLE + "tier_" + (tier + 1),
                    line.params()));
        }

        // A free reel spares the magnets.
        if (!TackleBox.freeReel(angler, true)) {
            // Magnets are only used up here, so a failed roll or a slipped cache costs nothing.
            useMagnets(angler, line.rod());
        }

        BlockPos at = line.bobber();
        if (golden) {
            Signals.emit(level, at, Signals.Tier.MAJOR, Signals.cue("cache.golden"));
        } else {
            Signals.emit(level, at, Signals.Tier.NOTABLE, Signals.cue("cache.open"));
        }
        // This cue goes to the angler, split between the angler's position and the bobber.
        Signals.emitToSplit(angler, angler.blockPosition(), at, Signals.Tier.NOTABLE, Signals.cue("catch.cache"));
        if (golden) {
            level.playSound(null, angler.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
                    0.4F, 1.6F);
        }
        Overlay.send(angler, Component.translatable(golden
                ? "message.ultimateskyblock.void_cache_golden" : "message.ultimateskyblock.void_cache")
                .withStyle(golden ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        return new Cache(List.copyOf(items), golden);
    }

    // Feedback when a cache got away: bubbles at the bobber, a sound and an
    // overlay message.
    public static void slipped(ServerPlayer angler, ServerLevel level, BlockPos bobber) {
        // Adding 0.5 centres the bubbles in the bobber's block, and adding 0.4 lifts them above
        // its base.
        level.sendParticles(ParticleTypes.BUBBLE_POP, bobber.getX() + 0.5, bobber.getY() + 0.4,
                bobber.getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0.02);
        level.playSound(null, angler.blockPosition(), Sfx.CACHE_SLIP, SoundSource.PLAYERS, 1.0F, 1.0F);
        Overlay.send(angler, Component.translatable("message.ultimateskyblock.void_cache_slipped")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Each source is checked on its own, so up to three magnets are used, matching the count from
     * magnets.
     */
    private static void useMagnets(ServerPlayer angler, ItemStack rod) {
        if (Bait.of(angler) == Bait.MAGNET) {
            Bait.MAGNET.use(angler);
        }
        if (TackleBox.working(angler, rod) == Bait.MAGNET) {
            TackleBox.useOne(angler, rod);
        }
        if (TackleBox.bagWorking(angler, rod) == Bait.MAGNET) {
            TackleBox.useBag(angler, rod);
        }
    }
}
