package no.garnera.ultimateskyblock.skill.perks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.fishing.Horror;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillSources;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * The Sea Horrors' duo perks.
 *
 * Kill credit is decided from the hooked entity: the angler a Horror is hooked
 * to is the one who is credited.
 *
 * {@link #shoved} records whose Horror it was at the moment of the shove, and
 * the kill only pays out if the death was actually the void.
 */
public final class HorrorDuos {
    private HorrorDuos() {
    }

    static void register() {
        // Runs ahead of the default phase, so the drops are taken before the
        // other drop handlers see them.
        LootTableEvents.MODIFY_DROPS.addPhaseOrdering(FIRST, Event.DEFAULT_PHASE);
        LootTableEvents.MODIFY_DROPS.register(FIRST, (table, context, drops) -> curio(context, drops));
        ServerLivingEntityEvents.AFTER_DEATH.register(HorrorDuos::afterDeath);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Pruning runs only once every 200 ticks and only while something is waiting; between
            // passes an expired entry may linger, so afterDeath checks the window again itself.
            if (server.getTickCount() % 200 != 0 || CAUGHT.isEmpty()) {
                return;
            }
            long now = server.overworld().getGameTime();
            // Window is measured in overworld game time, while shoved and afterDeath read the
            // mob's own level time.
            CAUGHT.values().removeIf(caught -> now - caught.tick() > SkyblockConfig.get().voidShoveCreditTicks);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> CAUGHT.clear());
    }

    private static final Identifier FIRST =
            Identifier.fromNamespaceAndPath("ultimateskyblock", "catch_and_release");

    /** A shove that has been made and now only waits to find out if it killed. */
    private record Caught(UUID angler, long tick) {
    }

    // Keyed by the shoved mob. Entries older than the credit window are pruned
    // every 200 ticks, and the map is cleared when the server stops.
    private static final Map<UUID, Caught> CAUGHT = new HashMap<>();

    /** The player whose baited water this entity is hooked to, if they count. */
    private static @Nullable ServerPlayer angler(Entity entity) {
        Horrors.Hooked hooked = Horrors.of(entity);
        if (hooked == null || !(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        ServerPlayer angler = level.getServer().getPlayerList().getPlayer(hooked.angler());
        // Only a real, living, non-spectator, non-ghost angler in the same level
        // who has Night Line counts.
        return angler != null && !(angler instanceof FakePlayer) && angler.isAlive()
                && !angler.isSpectator() && !Ghosts.isGhost(angler)
                && angler.level() == level && Perk.NIGHT_LINE.has(angler) ? angler : null;
    }

    /** May this player knock the entity in front of them down? */
    static boolean welcome(ServerPlayer player, LivingEntity target) {
        // Only a Horror hooked to an angler who counts, and only with the
        // Executioner perk.
        return Perk.EXECUTIONER.has(player) && angler(target) != null;
    }

    /** Tags both players for kill credit and remembers the angler for a void death. */
    static void shoved(ServerPlayer shover, LivingEntity mob) {
        if (!Perk.VOID_SHOVE.has(shover)) {
            return;
        }
        ServerPlayer angler = angler(mob);
        if (angler == null) {
            return;
        }
        KillCredit.tag(mob, angler);
        KillCredit.tag(mob, shover);
        // A second shove of the same mob overwrites the entry, so the latest shove's angler and
        // tick are the ones that count.
        CAUGHT.put(mob.getUUID(), new Caught(angler.getUUID(), mob.level().getGameTime()));
    }

    /**
     * Moves a shoved Horror's void-death drops to its angler. The drops are
     * emptied in place rather than replaced.
     */
    private static void curio(LootContext context, List<ItemStack> drops) {
        // Nothing is touched unless the victim was shoved, died to the void, and is still hooked
        // to that same angler; every other death keeps its normal drops.
        if (CAUGHT.isEmpty() || drops.isEmpty()
                || !(context.getOptional(LootContextParams.THIS_ENTITY) instanceof LivingEntity victim)) {
            return;
        }
        Caught caught = CAUGHT.get(victim.getUUID());
        DamageSource source = context.getOptional(LootContextParams.DAMAGE_SOURCE);
        if (caught == null || source == null || !source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || !(victim.level() instanceof ServerLevel)) {
            return;
        }
        ServerPlayer angler = angler(victim);
        // The angler must still count at the moment of death and be the same one recorded at the
        // shove; a change of angler in between pays nothing.
        if (angler == null || !angler.getUUID().equals(caught.angler())) {
            return;
        }
        // Into the angler's own inventory; whatever does not fit is dropped
        // at their feet.
        Iterator<ItemStack> iterator = drops.iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            // Removing before adding means each stack goes to exactly one place: the inventory, or
            // the angler's feet.
            iterator.remove();
            // A failed add can leave part of the stack behind, so only the remainder is dropped; a
            // stack fully absorbed is empty and skipped.
            if (!angler.getInventory().add(stack) && !stack.isEmpty()) {
                angler.drop(stack, false, Prediction.SERVER_ONLY);
            }
        }
        // Without a known Horror kind, the message falls back to the victim's own display name.
        Horror kind = Horror.byId(Horrors.of(victim) == null ? "" : Horrors.of(victim).horror());
        angler.level().playSound(null, angler.getX(), angler.getY(), angler.getZ(),
                SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 1.0f, 1.2f);
        Overlay.send(angler, Component.translatable("message.ultimateskyblock.catch_and_release",
                kind == null ? victim.getDisplayName() : kind.displayName())
                .withStyle(ChatFormatting.AQUA));
    }

    private static void afterDeath(LivingEntity entity, DamageSource source) {
        // Removed on every death, paid or not, so the entry never outlives its mob.
        Caught caught = CAUGHT.remove(entity.getUUID());
        if (caught == null || !source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        level.getServer();
        ServerPlayer angler = angler(entity);
        // The window is checked here too, because the tick prune may not have run yet.
        if (angler == null || !angler.getUUID().equals(caught.angler())
                || level.getGameTime() - caught.tick() > SkyblockConfig.get().voidShoveCreditTicks
                // Not when the angler already holds the kill credit.
                || angler.getUUID().equals(KillCredit.killerId(entity))) {
            return;
        }
        // The angler gets the whole mob's worth of Slaying XP.
        Skills.award(angler, Skill.SLAYING,
                SkillSources.killXp(entity, entity.getExperienceReward(level, angler)));
    }
}
