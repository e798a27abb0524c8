package no.garnera.ultimateskyblock.hardcore;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;

import no.garnera.ultimateskyblock.progress.RewardEffects;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * Lost max health, kept per player in the team state and applied as an attribute modifier.
 * Losses are capped at {@link #MAX_LOST}; enchanted golden apples and finished tiers give
 * some back.
 */
public final class Hearts {

    public static final Identifier PENALTY = Identifier.fromNamespaceAndPath(
            "ultimateskyblock", "revive_penalty");

    public static final int RESTORE = 4;
    public static final int PER_REVIVE = 4;
    public static final int MAX_LOST = 12;

    private Hearts() {}

    /** Health lost after one more wake-up, capped at {@link #MAX_LOST}. */
    public static int lostAfterWake(int lostNow) {
        // For example, 8 lost becomes 12, and 12 stays 12.
        return Math.min(MAX_LOST, lostNow + PER_REVIVE);
    }

    /** Health lost after the given number of revives, capped at {@link #MAX_LOST}. */
    public static int lostAfterRevive(int revivesUsed) {
        // Three revives give 12 lost; any more stay capped at 12.
        return Math.min(MAX_LOST, revivesUsed * PER_REVIVE);
    }

    /** Reapplies the modifier from persisted state and clamps current health to the new
     *  maximum. */
    public static void apply(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MAX_HEALTH);
        if (attribute == null) return;
        // Removing by id first keeps reapplying idempotent, so modifiers never stack across calls.
        attribute.removeModifier(PENALTY);
        int lost = TeamState.get(player.level().getServer()).heartsLost(player.getUUID());
        // Zero lost leaves no modifier at all rather than a -0 one.
        if (lost > 0) {
            attribute.addPermanentModifier(new AttributeModifier(
                    PENALTY, -lost, AttributeModifier.Operation.ADD_VALUE));
        }
        // Lowering the maximum does not by itself lower current health, so it is clamped here.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    public static void lose(ServerPlayer player, int amount) {
        TeamState team = TeamState.get(player.level().getServer());
        // Adding to the stored loss, capped at MAX_LOST, so repeated losses never push past 12.
        team.setHeartsLost(player.getUUID(), Math.min(MAX_LOST,
                team.heartsLost(player.getUUID()) + amount));
        RewardEffects.afterHeartsLost(player.level().getServer(), player.getUUID());
        apply(player);
    }

    public static boolean restore(MinecraftServer server, UUID player, int amount) {
        TeamState team = TeamState.get(server);
        int lost = team.heartsLost(player);
        // Returns false when there is nothing to restore, so the caller can tell whether anything
        // happened.
        if (lost <= 0) return false;
        team.setHeartsLost(player, Math.max(0, lost - amount));
        // An offline player only has the stored value changed; the modifier is reapplied through
        // apply when they are next seen.
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            apply(online);
            Overlay.sendQueued(online, Component.translatable(
                    "message.ultimateskyblock.hearts_back",
                    (int) (online.getMaxHealth() / 2f)));
        }
        return true;
    }

    /** Using an enchanted golden apple, as seen through the item-used stat, restores hearts. */
    public static void onStat(ServerPlayer player, Stat<?> stat) {
        if (stat.getType() == Stats.ITEM_USED && stat.getValue() == Items.ENCHANTED_GOLDEN_APPLE) {
            restore(player.level().getServer(), player.getUUID(), RESTORE);
        }
    }

    /** Clearing a tier gives every member some of their hearts back. */
    public static void tierFinished(MinecraftServer server) {
        for (String member : TeamState.get(server).members()) {
            restore(server, UUID.fromString(member), RESTORE);
        }
    }
}
