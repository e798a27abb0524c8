package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.skill.Chords;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;

import org.jspecify.annotations.Nullable;

/**
 * The Grower oath: its farming perks, the deeds for breeding animals and for
 * leading them over the void, full growth of nether wart, sugar cane and
 * cactus, the festival factor and the Grower banner.
 */
public final class GrowerOath {

    /**
     * Used both as the full nether wart age and as the maximum column height for sugar cane and
     * cactus.
     */
    private static final int FULL_HEIGHT = 3;

    /** Where each led follower stood, sampled by the sweep. */
    private static final Map<Mob, Vec3> LAST = new WeakHashMap<>();

    /** Horizontal distance each follower has been led over the void. */
    private static final Map<Mob, Double> BRIDGED = new WeakHashMap<>();

    /** Followers whose bridged distance already paid. */
    private static final Map<Mob, Boolean> COUNTED = new WeakHashMap<>();

    /** The live server, caught with lifecycle listeners, for banner pattern lookups. */
    private static @Nullable MinecraftServer server;

    private GrowerOath() {
    }

    /** Registers the heirloom, the banner and the server lifecycle listeners. */
    public static void register() {
        OathTier.heirloom(Oath.GROWER, HearthBell::heirloom);
        OathTier.banner(Oath.GROWER, GrowerOath::banner);
        // The server is cached so the banner pattern registry can be looked up from the banner
        // factory, which takes no arguments.
        ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
        // Stopping the server drops the cached server and all leading progress, so distances never
        // carry over from one server run to the next.
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> {
            server = null;
            LAST.clear();
            BRIDGED.clear();
            COUNTED.clear();
        });
    }

    /** The farming perks of the oath tier. */
    public static List<Perk> perks() {
        return Perk.of(Skill.FARMING, Perk.Tier.OATH);
    }

    /** Whether the player holds the given Grower oath perk. */
    public static boolean holds(ServerPlayer player, Perk perk) {
        // A perk from another skill or tier never counts, even if the player has it.
        return perk.skill() == Skill.FARMING && perk.tier() == Perk.Tier.OATH
                && OathTier.reached(player, Oath.GROWER, perk.level()) && perk.has(player);
    }

    /** Whether the player holds any Grower oath perk. */
    public static boolean sworn(ServerPlayer player) {
        for (Perk perk : perks()) {
            if (holds(player, perk)) {
                return true;
            }
        }
        return false;
    }

    /** A bred pair steps the first deed of every oath perk. */
    public static void bred(ServerPlayer player) {
        // Only a player holding at least one Grower perk earns the deed, and a single bred pair
        // then steps deed 0 of every oath perk, including ones not yet held.
        if (sworn(player)) {
            for (Perk perk : perks()) {
                Deeds.add(player, perk, 0, 1);
            }
        }
    }

    /** Sweeps the player's leashed mobs: once one has been led far enough over
     *  the void, the second deed of every oath perk steps. */
    public static void leading(ServerPlayer player, ServerLevel level) {
        if (!sworn(player)) {
            return;
        }
        for (Leashable follower : Leashable.leashableLeashedTo(player)) {
            // A follower already paid is skipped before sampling, so its entries in LAST and
            // BRIDGED stay frozen until the mob is unloaded or the server stops.
            if (!(follower instanceof Mob mob) || COUNTED.containsKey(mob)) {
                continue;
            }
            // Distance counts only while the follower stands on a solid block
            // with the void below it.
            Vec3 here = mob.position();
            // LAST is updated before the floor and void checks, so a step taken over solid ground
            // only moves the sample point and is never summed later; the first sweep of a follower
            // only seeds it.
            Vec3 last = LAST.put(mob, here);
            BlockPos floor = mob.blockPosition().below();
            if (last == null
                    || level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()
                    || !Herding.voidBelow(level, floor)) {
                continue;
            }
            double dx = here.x - last.x;
            double dz = here.z - last.z;
            // Each sweep adds the straight horizontal step since the previous sample, ignoring
            // height; a move from x 0, z 0 to x 3, z 4 adds 5.
            double bridged = BRIDGED.merge(mob, Math.sqrt(dx * dx + dz * dz), Double::sum);
            if (FarmingRules.bridged(bridged)) {
                // Paid once per follower.
                COUNTED.put(mob, true);
                for (Perk perk : perks()) {
                    Deeds.add(player, perk, 1, 1);
                }
            }
        }
    }

    /** Bone meal grows nether wart to full age and sugar cane or cactus to a
     *  full column. */
    public static InteractionResult fullGrowth(ServerPlayer player, ServerLevel level,
            BlockPos pos, BlockState state, ItemStack meal) {
        boolean grew = false;
        if (state.is(Blocks.NETHER_WART)) {
            if (state.getValue(NetherWartBlock.AGE) < FULL_HEIGHT) {
                level.setBlockAndUpdate(pos, state.setValue(NetherWartBlock.AGE, FULL_HEIGHT));
                grew = true;
            }
        } else if (state.is(Blocks.SUGAR_CANE) || state.is(Blocks.CACTUS)) {
            // Fill the column up to three blocks, stopping at anything in the
            // way or where the block cannot survive.
            BlockPos base = pos;
            // Walk down to the lowest block of the same kind, so a meal used on the middle or top
            // of a column measures from its real base.
            while (level.getBlockState(base.below()).is(state.getBlock())) {
                base = base.below();
            }
            BlockState full = state.getBlock().defaultBlockState();
            // The loop starts above the base and stops once a cell is three blocks above it, so
            // the column holds at most three blocks counting the base. A one-high cane gets at
            // most two new blocks.
            for (BlockPos cell = base.above(); cell.getY() - base.getY() < FULL_HEIGHT;
                    cell = cell.above()) {
                // Blocks already part of the column are passed over rather than ending the fill,
                // so gaps above them can still be filled.
                if (level.getBlockState(cell).is(state.getBlock())) {
                    continue;
                }
                if (!level.getBlockState(cell).isAir() || !full.canSurvive(level, cell)) {
                    break;
                }
                level.setBlockAndUpdate(cell, full);
                grew = true;
            }
        } else {
            return InteractionResult.PASS;
        }
        // Bone meal is consumed only when at least one block changed; nether wart already at full
        // age or a column that is full or blocked passes the interaction on.
        if (!grew) {
            return InteractionResult.PASS;
        }
        meal.consume(1, player);
        // The level event uses the position that was clicked, not the base of the column, for its
        // effect.
        level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, pos, 15);
        return InteractionResult.SUCCESS;
    }

    /** Whether the farming set-piece is oathforged. */
    public static boolean oathforged(ServerPlayer player) {
        return OathTier.oathforged(player, Oath.GROWER);
    }

    /** The festival factor from the player's crew boost and Oathforged state. */
    public static double festivalFactor(ServerPlayer player) {
        return FarmingRules.festivalFactor(Chords.crewBoost(player), oathforged(player),
                SkyblockConfig.get().festivalOathforgedFactor);
    }

    /** The Grower banner; patterned only while a server is running. */
    static ItemStack banner() {
        ItemStack banner = new ItemStack(Items.BANNER.yellow());
        // The field is read once into a local so a server stop between the null check and the
        // lookups cannot leave it null partway through.
        MinecraftServer running = server;
        // Without a running server the banner is plain yellow, but it still gets its name and
        // lore.
        if (running != null) {
            Registry<BannerPattern> patterns = running.registryAccess()
                    .lookupOrThrow(Registries.BANNER_PATTERN);
            banner.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
                    .add(patterns.getOrThrow(BannerPatterns.STRIPE_BOTTOM), DyeColor.GREEN)
                    .add(patterns.getOrThrow(BannerPatterns.FLOWER), DyeColor.WHITE)
                    .add(patterns.getOrThrow(BannerPatterns.BORDER), DyeColor.BROWN)
                    .build());
        }
        banner.set(DataComponents.CUSTOM_NAME,
                Component.translatable("item.ultimateskyblock.grower_banner")
                        .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        banner.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("oath.ultimateskyblock.grower.title.middle")
                        .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)))));
        return banner;
    }
}
