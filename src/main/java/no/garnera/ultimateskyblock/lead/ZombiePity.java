/*
 * Gives a hunter a guaranteed iron ingot after too many kills of tagged mobs that dropped none.
 * afterLoot first filters the kill by config, world, mob tag and elite state. It then checks
 * whether an ingot dropped naturally this tick and passes that result, with the hunter's counter
 * from LeadState, to Pity.afterKill. The new counter is written back, and when the step calls for
 * a guarantee an ingot is spawned and the lead and telemetry are recorded. The natural-drop check
 * only works if the kill's loot has already spawned.
 */
package no.garnera.ultimateskyblock.lead;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Elites;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.skill.Kill;
import no.garnera.ultimateskyblock.world.SkyblockState;

/** IRON_INGOT pity for kills of zombie_iron_pity-tagged mobs, kept on the lead pity counter with its
 *  own threshold (zombieIronPity). */
public final class ZombiePity {
    private static final TagKey<EntityType<?>> KINDS = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "zombie_iron_pity"));
    /**
     * Blocks added on every side of the victim's bounding box when looking for a fresh ingot; an
     * ingot thrown farther than this is not seen as a natural drop.
     */
    private static final double DROP_REACH = 1.0;

    private ZombiePity() {}

    /** Runs after the kill's loot has dropped; an ingot spawned this tick counts as a natural drop. */
    public static void afterLoot(final Kill kill) {
        final SkyblockConfig cfg = SkyblockConfig.get();
        final LivingEntity victim = kill.victim();
        // Any failed check returns with the counter untouched; a zombieIronPity of 0 or less turns
        // the pity off entirely.
        if (!(victim.level() instanceof final ServerLevel level) || !cfg.leadsEnabled || cfg.zombieIronPity <= 0 || !kill.counts() || !SkyblockState.isSkyblock(level.getServer())
                || !victim.is(KINDS) || Elites.hollow(victim)) {
            return;
        }
        // tickCount == 0 keeps only items spawned this tick, so ingots already lying near the
        // victim do not count as this kill's drop.
        final boolean dropped = !level.getEntitiesOfClass(ItemEntity.class, victim.getBoundingBox().inflate(DROP_REACH),
                e -> e.tickCount == 0 && e.getItem().is(Items.IRON_INGOT)).isEmpty();
        final LeadState state = LeadState.get(level.getServer());
        final UUID id = kill.hunter().getUUID();
        final Pity.Step step = Pity.afterKill(state.pity(id), dropped, cfg.zombieIronPity);
        // The counter is stored on every qualifying kill, whether or not a guarantee fires.
        state.setPity(id, step.counter());
        if (step.guarantee()) {
            // The guaranteed ingot spawns half a block above the victim's feet.
            level.addFreshEntity(new ItemEntity(level, victim.getX(), victim.getY() + 0.5, victim.getZ(),
                    new ItemStack(Items.IRON_INGOT)));
            Leads.record(level.getServer(), "L-IRON-2", 1, kill.hunter());
            Telemetry.note(level.getServer(), "leads_pity", "zombie", kill.hunter());
        }
    }
}
