package no.garnera.ultimateskyblock.skill;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.fishing.AnglingPerks;
import no.garnera.ultimateskyblock.fishing.VoidFishing;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.perks.MiningPerks;
import no.garnera.ultimateskyblock.ui.Hints;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Capstone charges per skill and their invocation: charging sources, the charged feedback,
 * and dispatch to the effect registered through {@link #effect}.
 */
public final class Capstones {
    /**
     * Horizontal sapling search radius; vertical reach is fixed at 2 in saplingNear.
     */
    private static final int SAPLING_REACH = 6;
    public static final int BREEDING_UNITS = 4;

    /** Invoked on the server thread. True if the perk went off (charge spent). */
    public interface Effect {
        boolean invoke(ServerPlayer player, ItemStack held);
    }

    private static final Map<Capstone, Effect> EFFECTS = new EnumMap<>(Capstone.class);

    private Capstones() {}

    /** Hooks the angling and slaying charge sources. Server thread. */
    public static void register() {
        // ANGLING: a Void catch outside the perk's own call.
        VoidFishing.listen((player, category, stack) -> {
            // Catches made by the angling perk itself do not refill its own charge.
            if (!AnglingPerks.inOwnCall(player)) Capstones.add(player, Skill.ANGLING, 1);
        });

        // SLAYING: a player's kill of an enemy mob.
        ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
            // Only hostile mobs last hurt by a player count, not passive animals or kills by other
            // causes.
            if (dead instanceof Mob mob && mob instanceof Enemy
                    && dead.getLastHurtByPlayer() instanceof ServerPlayer hunter) {
                Capstones.add(hunter, Skill.SLAYING, 1);
            }
        });
    }

    /** Register an effect for a capstone. */
    public static void effect(final Capstone capstone, final Effect effect) {
        EFFECTS.put(capstone, effect);
    }

    public static int charges(final ServerPlayer player, final Skill skill) {
        return SkillState.get(player.level().getServer()).of(player.getUUID()).charges(skill);
    }

    public static int units(final ServerPlayer player, final Skill skill) {
        return SkillState.get(player.level().getServer()).of(player.getUUID()).units(skill);
    }

    /* ------------------------------------------------------------------
     * Charging
     * ------------------------------------------------------------------ */

    /** Bank {@code amount} units; each full {@link Capstone#units()} mints a charge (capped by oath tier). */
    public static void add(final ServerPlayer player, final Skill skill, final int amount) {
        // Non-positive amounts are ignored so units never go down here.
        if (amount <= 0) return;
        if (!Skills.earning(player)) return;
        if (Skills.level(player, skill) < Capstone.level()) return; // capstone not unlocked yet

        final Capstone capstone = Capstone.of(skill);
        final int max = OathTier.maxCharges(player, skill);
        int charges = charges(player, skill);
        // At the cap, incoming units are discarded rather than saved for later.
        if (charges >= max) return; // full: units are not banked

        int units = units(player, skill) + amount;
        final int per = capstone.units();
        boolean charged = false;
        // One large amount can mint several charges, e.g. 9 units at 4 per charge gives 2 charges
        // with 1 left over.
        while (units >= per && charges < max) {
            units -= per;
            charges++;
            charged = true;
        }
        SkillState.get(player.level().getServer())
                .setCharges(player.getUUID(), skill, charges, charges >= max ? 0 : units);
        if (charged) {
            SkillSync.sendPerkState(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.capstone_charged",
                    capstone.displayName(), charges, max, Component.keybind("key.ultimateskyblock.perk"))
                    .withStyle(ChatFormatting.GOLD));
            player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.8F, 1.4F);
            Hints.on(player, "capstone_ready");
            Signals.emitTo(player, player.blockPosition(), Signals.Tier.MINOR, Signals.cue("capstone.charge"));
        } else {
            // No new charge, so only a marked update instead of an immediate send and feedback.
            SkillSync.markPerkState(player); // only the units changed
        }
    }

    /* ------------------------------------------------------------------
     * Sources
     * ------------------------------------------------------------------ */

    /** Post-break credit by the resolved source. Server thread. */
    static void onHarvest(final ServerPlayer player, final BlockPos pos, final BlockState state,
            final SkillSources.BlockSource source) {
        switch (source.skill()) {
            case MINING -> {
                // Stone-type breaks only charge when the mining perk allows it.
                if (state.is(Perks.STONE_TYPE) && MiningPerks.chargesFrom(player)) {
                    add(player, Skill.MINING, 1);
                }
            }
            case WOODCUTTING -> {
                if (state.is(BlockTags.LOGS) && lastLog(player.level(), pos, state.getBlock())) {
                    add(player, Skill.WOODCUTTING, 1);
                }
            }
            case FARMING -> {
                // Only mature crops, melons and pumpkins charge.
                if (source.mature() || state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN)) {
                    add(player, Skill.FARMING, 1);
                }
            }
            default -> { /* other skills bank nothing here */ }
        }
    }

    /**
     * The last-log rule: no other unplaced log of the same kind touches {@code pos},
     * so only the last log of a natural trunk charges.
     */
    private static boolean lastLog(final ServerLevel level, final BlockPos pos, final Block kind) {
        // Checks all 26 neighbours, including diagonals.
        for (final BlockPos d : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (d.equals(pos)) continue;
            // Placed logs are ignored, so player-built log walls don't stop a natural trunk's last
            // log from charging.
            if (level.getBlockState(d).is(kind) && !PlacedBlocks.isPlaced(level, d)) return false;
        }
        return true;
    }

    /* ------------------------------------------------------------------
     * Invocation
     * ------------------------------------------------------------------ */

    /** Gate → empty-charge feedback → effect → spend → sync. Server thread. */
    public static void invoke(final ServerPlayer player) {
        final ItemStack held = player.getMainHandItem();
        // An axe grows (Timber) near a sapling, or when Slaying hasn't reached the capstone level.
        final boolean woodcutter = Skills.level(player, Skill.WOODCUTTING) >= Capstone.level();
        // Without the woodcutting capstone an axe always maps to Reaping Arc.
        final boolean axeGrows = woodcutter
                && (saplingNear(player) || Skills.level(player, Skill.SLAYING) < Capstone.level());
        final Capstone capstone = Capstone.forTool(held, axeGrows);
        // A tool whose capstone skill is below the level gets the locked message; a non-tool just
        // dulls.
        if (capstone == null || Skills.level(player, capstone.skill()) < Capstone.level()) {
            PerkKey.dull(player);
            if (capstone != null) {
                Overlay.send(player, Component.translatable("message.ultimateskyblock.capstone_locked",
                        capstone.displayName(), capstone.skill().displayName(), Capstone.level())
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        final Skill skill = capstone.skill();
        // Charges are checked before the effect runs, so an effect never fires on an empty pool.
        if (charges(player, skill) < 1) {
            PerkKey.dull(player);
            Overlay.send(player, Component.translatable("message.ultimateskyblock.capstone_empty",
                    capstone.displayName(), units(player, skill), capstone.units()).withStyle(ChatFormatting.GRAY));
            return;
        }
        final Effect effect = EFFECTS.get(capstone);
        if (effect == null) { // no effect registered yet
            Overlay.send(player, Component.translatable("message.ultimateskyblock.capstone_soon",
                    capstone.displayName()).withStyle(ChatFormatting.GRAY));
            player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 0.6F, 1.0F);
            return;
        }
        // Called before the effect, so it runs even when the effect declines.
        Chords.invoked(player);
        if (effect.invoke(player, held)) {
            Signals.emit(player.level(), player.blockPosition(), Signals.Tier.MAJOR, Signals.cue("capstone.fire"));
            SkillState.get(player.level().getServer())
                    .setCharges(player.getUUID(), skill, charges(player, skill) - 1, units(player, skill));
            SkillSync.sendPerkState(player);
            Hints.deed(player, "capstone_used");
        } else {
            PerkKey.dull(player); // the effect declined: the charge is kept
        }
    }

    /** Any sapling within reach of the player. */
    private static boolean saplingNear(final ServerPlayer player) {
        final BlockPos at = player.blockPosition();
        // Scans a 13 by 5 by 13 box, 845 blocks, each time the perk key is used.
        for (final BlockPos d : BlockPos.betweenClosed(at.offset(-SAPLING_REACH, -2, -SAPLING_REACH),
                at.offset(SAPLING_REACH, 2, SAPLING_REACH))) {
            if (player.level().getBlockState(d).is(BlockTags.SAPLINGS)) return true;
        }
        return false;
    }
}
