package no.garnera.ultimateskyblock.raid;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.run.Telemetry;
import no.garnera.ultimateskyblock.team.Handout;

/**
 * Pays out the Totem of Undying when a flagged raid evoker dies: once per raid, to the killer, a
 * nearby player, or left floating at the raid centre.
 */
public final class RaidTotems {

    /**
     * Marks evokers whose totem belongs to the raid.
     */
    public static final AttachmentType<Boolean> FLAGGED = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "raid_totem"),
            b -> b.persistent(Codec.BOOL));

    private RaidTotems() {
    }

    static void register() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Evokers without the attachment are ignored entirely; their drops are left alone.
            if (entity.getAttached(FLAGGED) == null) return;
            if (entity.level() instanceof ServerLevel level) pay(level, entity);
        });
    }

    private static void pay(ServerLevel level, LivingEntity evoker) {
        RaidState state = RaidState.get(level.getServer());
        RaidState.Active active = state.active();
        // Only a flagged evoker pays, and only while a raid is live and its totem is still unpaid.
        boolean eligible = Boolean.TRUE.equals(evoker.getAttached(FLAGGED));
        // A flagged evoker that is not owed a totem still has its drop removed, so a raid pays at
        // most one totem.
        if (active == null || active.totemPaid() || !eligible) {
            // Not paying out: while a raid is live, the freshly dropped totems are removed.
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, evoker.getBoundingBox().inflate(3.0),
                    e -> e.tickCount == 0 && e.getItem().is(Items.TOTEM_OF_UNDYING))) {
                if (active != null) drop.discard();
            }
            return;
        }

        // Credit the killer, else the first nearby player; take the evoker's fresh totem drop if there is one.
        ServerPlayer who = KillCredit.killer(evoker);
        // Fallback is the first non-spectator player in the same level within 64 blocks; the
        // comparison uses the squared distance, 4096.
        if (who == null) who = level.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> !p.isSpectator() && p.level() == level && p.distanceToSqr(evoker) < 64.0 * 64.0)
                .findFirst().orElse(null);
        ItemStack totem = new ItemStack(Items.TOTEM_OF_UNDYING);
        var drops = level.getEntitiesOfClass(ItemEntity.class, evoker.getBoundingBox().inflate(3.0),
                e -> e.tickCount == 0 && e.getItem().is(Items.TOTEM_OF_UNDYING));
        // Only the first fresh drop is taken, reduced to one item; with no drop, a new totem is
        // given.
        for (ItemEntity drop : drops) {
            totem = drop.getItem().copyWithCount(1);
            drop.discard();
            break;
        }
        if (who != null) {
            Handout.give(who, totem);
        } else {
            ItemEntity lying = new ItemEntity(level, active.centre().getX() + 0.5, active.centre().getY() + 1.5, active.centre().getZ() + 0.5, totem);
            // With no player to receive it, the totem floats above the raid centre and never
            // despawns, so it can still be collected.
            lying.setUnlimitedLifetime();
            lying.setNoGravity(true);
            level.addFreshEntity(lying);
        }
        // Marking the raid paid stops any later flagged evoker death from paying again.
        state.setActive(active.withTotemPaid());
        Telemetry.note(level.getServer(), "raids_totem", String.valueOf(active.crew()), who);
    }
}
