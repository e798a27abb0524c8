package no.garnera.ultimateskyblock.skill.perks;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.core.Perf;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.SkillState;

/**
 * Reach: a block-interaction-range bonus, with a larger honed amount.
 *
 * The bonus is conditioned on a pick or a block in hand -- holding anything
 * else keeps normal reach. Whether the bonus was what reached is judged on the
 * whole block's box against the base reach.
 *
 * Rides {@link Attributes#BLOCK_INTERACTION_RANGE}, so breaking and placing
 * reach together.
 */
public final class LongArm {
    /** The reach modifier, added to the base range. */
    public static final Identifier MODIFIER = Identifier.fromNamespaceAndPath(
            "ultimateskyblock", "long_arm");
    public static final String TICK_LABEL = "longarm.tick";

    private LongArm() {
    }

    /** Does this tool or block qualify for the reach bonus? */
    public static boolean qualifies(boolean pickaxe, Item item) {
        return pickaxe || item instanceof BlockItem;
    }

    public static boolean qualifies(ItemStack stack) {
        // An empty stack never qualifies, even though the pickaxe tag check on it would be false
        // anyway.
        return !stack.isEmpty() && qualifies(stack.is(ItemTags.PICKAXES), stack.getItem());
    }

    /**
     * The blocks added to reach. A pure truth table -- the booleans come from
     * the player.
     */
    public static int amount(boolean on, boolean has, boolean honed,
            boolean qualifying, int reach, int honedReach) {
        if (!on || !has || !qualifying) {
            return 0;
        }
        // A negative configured reach is turned into 0, which refresh then treats as no modifier
        // at all.
        return Math.max(0, honed ? honedReach : reach);
    }

    /** Whether a squared distance is beyond the given range. */
    public static boolean beyond(double distanceSqr, double vanillaRange) {
        return distanceSqr > vanillaRange * vanillaRange;
    }

    public static int wanted(ServerPlayer player) {
        // Fake players and dead players never get reach.
        if (player instanceof FakePlayer || !player.isAlive()) {
            return 0;
        }
        // Either hand counts. Nothing qualifying in either hand is nothing
        // earned.
        if (!(qualifies(player.getMainHandItem()) || qualifies(player.getOffhandItem()))) {
            return 0;
        }
        // Off when Leads are disabled in config.
        if (!SkyblockConfig.get().leadsEnabled) {
            return 0;
        }
        boolean level = Perk.LONG_ARM.has(player);
        boolean honed = false;
        if (level) {
            // Honing is only looked up for players who have the perk; without it, honed reach
            // cannot apply.
            honed = SkillState.get(player.level().getServer()).of(player.getUUID())
                    .honed().contains(Perk.LONG_ARM.id());
        }
        // The hand check and the config check have already passed, so the on and qualifying inputs
        // are fixed at true here.
        return amount(true, level, honed, true,
                SkyblockConfig.get().longArmReach, SkyblockConfig.get().longArmHonedReach);
    }

    /**
     * Grow or lose the modifier to match the player. Read fresh each tick, so a
     * level-down or a lost pick takes the reach back the same tick.
     */
    public static void refresh(ServerPlayer player) {
        int want = wanted(player);
        AttributeInstance reach = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        // A player without the attribute is left alone.
        if (reach == null) {
            return;
        }
        AttributeModifier had = reach.getModifier(MODIFIER);
        if (want <= 0) {
            if (had != null) {
                reach.removeModifier(MODIFIER);
            }
            return;
        }
        // Only a change in the amount rewrites the modifier, so a steady state costs nothing per
        // tick.
        if (had != null && had.amount() == want) {
            return;
        }
        // Transient, so the modifier is not saved with the player; the tick adds it back.
        reach.addOrUpdateTransientModifier(
                new AttributeModifier(MODIFIER, want, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Drop the reach. For a leave or a death. */
    public static void clear(ServerPlayer player) {
        AttributeInstance reach = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        if (reach != null && reach.getModifier(MODIFIER) != null) {
            reach.removeModifier(MODIFIER);
        }
    }

    /** The reach the modifier is currently adding. */
    public static double bonus(ServerPlayer player) {
        AttributeInstance reach = player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        AttributeModifier had = reach == null ? null : reach.getModifier(MODIFIER);
        return had == null ? 0.0 : had.amount();
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try (Perf.Timer ignored = Perf.time(TICK_LABEL)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    refresh(player);
                }
            }
        });
        Leaving.register("long_arm", LongArm::clear);
        // Cleared on death as well, so the reach is not kept through a respawn before the next
        // tick sees the player.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                clear(player);
            }
        });
    }

    private static boolean farther(ServerPlayer player, BlockPos pos) {
        double bonus = bonus(player);
        if (bonus <= 0) {
            // No bonus, so nothing can have been reached because of one.
            return false;
        }
        // Distance is measured from the eye to the nearest point of the block's box, not to its
        // centre, so a block is counted only when even its closest face lies past the base reach.
        double dist = new AABB(pos).distanceToSqr(player.getEyePosition());
        // Base reach is the current range minus the bonus. For example, a range of 7.5 with a
        // bonus of 3 gives a base of 4.5, so only a box more than 4.5 blocks away counts.
        return beyond(dist, player.blockInteractionRange() - bonus);
    }

    /** Count a broken block that only the bonus reached, weighed against the base reach. */
    public static void mined(ServerPlayer player, BlockPos pos) {
        if (farther(player, pos)) {
            Deeds.add(player, Perk.LONG_ARM, 0, 1);
        }
    }

    /** Count a placement that only the bonus reached, judged from the clicked block. */
    public static void placed(ServerPlayer player, BlockPos clicked) {
        if (farther(player, clicked)) {
            Deeds.add(player, Perk.LONG_ARM, 1, 1);
        }
    }
}
