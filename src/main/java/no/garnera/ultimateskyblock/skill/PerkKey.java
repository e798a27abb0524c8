/*
 * Receives perk-key packets on the server and turns them into actions: a hold tries a quarry mark
 * and then a capstone, and a tap runs registered verbs. Verbs are appended through verb, and their
 * order is their priority. onTap runs only the first verb whose predicate accepts the player and
 * main-hand item. If no verb matches, or the matching action returns false, the player hears a
 * quiet dispenser-fail sound and gets a hint chosen by the held item. register must run for any of
 * this to happen; packets from spectators, dead players or servers with skills off are dropped.
 */
package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.network.PerkKeyPayload;
import no.garnera.ultimateskyblock.oath.Quarry;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.ui.Overlay;

// Server side of the perk key: a tap runs the first matching verb, a hold a quarry mark or capstone.
public final class PerkKey {
    /**
     * run returns true when it acted. On false, onTap plays the failure sound and shows the hint.
     */
    public interface Action {
        boolean run(ServerPlayer player, ItemStack held);
    }

    private record Verb(BiPredicate<ServerPlayer, ItemStack> when, Action action) {}

    /**
     * Nothing checks for duplicates, so registering the same verb twice adds a second copy that
     * can never run, since the first always matches first.
     */
    private static final List<Verb> VERBS = new ArrayList<>();

    private PerkKey() {}

    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(PerkKeyPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (player.isSpectator() || !player.isAlive() || !Skills.active(player.level().getServer())) {
                return;
            }
            // Any press other than HOLD is handled as a tap.
            if (payload.press() == PerkKeyPayload.Press.HOLD) {
                onHold(player);
            } else {
                onTap(player);
            }
        });
    }

    public static void verb(BiPredicate<ServerPlayer, ItemStack> when, Action action) {
        VERBS.add(new Verb(when, action));
    }

    // A quarry mark takes the hold first; otherwise it fires a capstone.
    public static void onHold(ServerPlayer player) {
        // A successful quarry mark uses up the hold, so no capstone fires in the same press.
        if (Quarry.tryKeyMark(player)) {
            return;
        }
        Capstones.invoke(player);
    }

    public static void onTap(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        for (Verb verb : VERBS) {
            // The first matching predicate ends the search even when its action fails, so a later
            // verb for the same item is never tried as a fallback.
            if (verb.when().test(player, held)) {
                if (!verb.action().run(player, held)) {
                    dull(player);
                    feedback(player);
                }
                return;
            }
        }
        dull(player);
        feedback(player);
    }

    // Hint for a failed tap, chosen by the held item.
    public static String failureHint(ServerPlayer p) {
        ItemStack held = p.getMainHandItem();
        // For a fishing rod, the hint depends on whether the player has a hook out, which
        // player.fishing reflects.
        if (held.getItem() instanceof FishingRodItem) {
            return p.fishing == null
                ? "Cast a void line first. Use reels in; the perk key uses your selected offhand offering."
                : "Keep the line hanging; check the selected perk and offhand offering in /skyblock inspect.";
        }
        if (held.is(ItemTags.HOES)) {
            return "Aim at a supported plant with tool durability remaining. Select Blessed Hoe, or swing before an Iridium Scythe tap.";
        }
        if (held.has(DataComponents.FOOD)) {
            return "Batch cooking needs raw food, a placed cooking station nearby and fuel. Check /skyblock inspect.";
        }
        if (held.is(ItemTags.PICKAXES)) {
            return "Wide mode needs Hammer or Rockfall selected. Hold the key for a charged capstone; crouching alone does not activate it.";
        }
        // The tests run in this order, so an item matching an earlier test never reaches the
        // Warcry preview, and the last line is the catch-all.
        if (Perk.WARCRY.has(p) && SlayingPerks.weapon(held)) {
            return SlayingPerks.warcryPreview(p);
        }
        return "No perk action for this setup. Check the held item and selected perk in /skyblock notes.";
    }

    private static void feedback(ServerPlayer p) {
        Overlay.send(p, Component.literal(failureHint(p)));
    }

    public static void dull(ServerPlayer player) {
        // Passing null as the player sends the sound to everyone nearby, including the player.
        // Volume 0.25 and pitch 1.8 keep it quiet and high.
        player.level().playSound(null, player.blockPosition(),
            SoundEvents.DISPENSER_FAIL, SoundSource.PLAYERS, 0.25f, 1.8f);
    }
}
