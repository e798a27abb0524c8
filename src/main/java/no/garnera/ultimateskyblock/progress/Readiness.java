package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.Ghosts;

import org.jspecify.annotations.Nullable;

/**
 * Whether the crew is fit for a gate fight: armour sets per player, something to shoot, enough food, and for the wither something that saves a life. The permit tells you what you are short instead of "not ready".
 */
public final class Readiness {
    public enum Fight {ELDER, RAID, DRAGON, WITHER}

    /**
     * One player's tally: armour pieces per slot, ranged weapons, food points and life savers.
     */
    public record Pack(int helmets, int chestplates, int leggings, int boots, int ranged, int food,
                       int life) {
        public int sets() {
            // A set needs one piece in every slot, so the scarcest slot decides; 3 helmets, 2
            // chestplates, 2 leggings and 1 boots make 1 set.
            return Math.min(Math.min(helmets, chestplates), Math.min(leggings, boots));
        }
    }

    /**
     * One way you are short - a key for the permit's words, and the two numbers it says.
     */
    public record Need(String key, int have, int need) {
    }

    private Readiness() {
    }

    /**
     * The slot an iron, diamond or netherite armour piece is worn in (0–3, armour's order), or -1 for everything else.
     */
    public static int slotOf(String itemPath) {
        // Leather, chainmail and gold pieces fall out here, so they never count towards a set.
        if (!itemPath.startsWith("iron_") && !itemPath.startsWith("diamond_") && !itemPath.startsWith("netherite_")) {
            return -1;
        }
        if (itemPath.endsWith("_helmet")) return 0;
        if (itemPath.endsWith("_chestplate")) return 1;
        if (itemPath.endsWith("_leggings")) return 2;
        // Anything else with a tier prefix, such as a sword or pickaxe, is not armour and gets -1.
        return itemPath.endsWith("_boots") ? 3 : -1;
    }

    /**
     * The fight an advancement stands for, or null.
     */
    public static @Nullable Fight fightOf(String advancementId) {
        // The namespace before the first colon is dropped, so "x:challenges/t6/withered" and the
        // bare path both match; with no colon, indexOf gives -1 and the whole id is used.
        return switch (advancementId.substring(advancementId.indexOf(':') + 1)) {
            case "challenges/t5/dragon_slayer" -> Fight.DRAGON;
            // ELDER has no advancement here, so fightOf never returns it.
            case "challenges/t6/withered" -> Fight.WITHER;
            case "challenges/t4/hero_of_the_void" -> Fight.RAID;
            default -> null;
        };
    }

    /**
     * What the crew is short of for this fight, pooled over all members.
     */
    public static List<Need> missing(Fight fight, List<Pack> crew, SkyblockConfig cfg) {
        List<Need> out = new ArrayList<>();
        // An empty crew gets no shortfalls at all, since every per-player need would be zero.
        if (crew.isEmpty()) {
            return out;
        }
        int sets = 0;
        int ranged = 0;
        int food = 0;
        int life = 0;
        // Everything is pooled, so one member's spare sets or food cover another who has none.
        for (Pack p : crew) {
            sets += p.sets();
            ranged += p.ranged();
            food += p.food();
            life += p.life();
        }
        // Scales with the crew: 2 sets per player and 3 players need 6 sets in all.
        int armourNeed = cfg.readyArmourSetsPerPlayer * crew.size();
        if (sets < armourNeed) {
            out.add(new Need("armour", sets, armourNeed));
        }
        // One ranged weapon for the whole crew is enough, however large it is.
        if (ranged < 1) {
            out.add(new Need("ranged", ranged, 1));
        }
        // The dragon has its own food figure; with 20 points per player and 2 players the need is
        // 40.
        int foodNeed = (fight == Fight.DRAGON ? cfg.readyFoodPointsDragon : cfg.readyFoodPoints) * crew.size();
        if (food < foodNeed) {
            out.add(new Need("food", food, foodNeed));
        }
        // Only the wither asks for a life saver.
        if (fight == Fight.WITHER && life < 1) {
            out.add(new Need("life", life, 1));
        }
        return out;
    }

    /**
     * The shortfalls of the online crew, leaving out spectators and ghosts.
     */
    public static List<Need> missing(MinecraftServer server, Fight fight) {
        List<Pack> crew = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Spectators and ghosts neither add gear nor raise the per-player needs.
            if (!p.isSpectator() && !Ghosts.isGhost(p)) {
                crew.add(packOf(p));
            }
        }
        return missing(fight, crew, SkyblockConfig.get());
    }

    private static Pack packOf(ServerPlayer player) {
        int[] pieces = new int[4];
        int ranged = 0;
        int food = 0;
        int life = 0;
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        // Walks every container slot, so worn armour and the offhand count alongside the hotbar
        // and main inventory.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (s.isEmpty()) {
                continue;
            }
            int slot = slotOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath());
            if (slot >= 0) {
                // Stack counts are added, so a stack of 2 helmets counts as 2.
                pieces[slot] += s.getCount();
            }
            if (s.is(net.minecraft.world.item.Items.BOW) || s.is(net.minecraft.world.item.Items.CROSSBOW) || s.is(net.minecraft.world.item.Items.TRIDENT)) {
                ranged += s.getCount();
            }
            if (s.is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING) || s.is(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE)) {
                life += s.getCount();
            }
            net.minecraft.world.food.FoodProperties fp = s.get(net.minecraft.core.component.DataComponents.FOOD);
            if (fp != null) {
                // Food is nutrition times count: 5 bread at 5 points each give 25.
                food += fp.nutrition() * s.getCount();
            }
        }
        return new Pack(pieces[0], pieces[1], pieces[2], pieces[3], ranged, food, life);
    }

    /**
     * The shortfalls as the permit tells them: one key per way you are short, numbers attached.
     */
    public static net.minecraft.network.chat.Component text(List<Need> needs) {
        net.minecraft.network.chat.MutableComponent line = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < needs.size(); i++) {
            Need n = needs.get(i);
            // No separator before the first entry; an empty list gives an empty line.
            line.append(i == 0 ? "" : ", ");
            // Each key gets the have and need numbers as its two arguments, in that order.
            line.append(net.minecraft.network.chat.Component.translatable("gate.ultimateskyblock." + n.key(), n.have(), n.need()));
        }
        return line;
    }
}
