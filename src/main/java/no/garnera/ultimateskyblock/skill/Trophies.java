package no.garnera.ultimateskyblock.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.bestiary.Trophy;
import no.garnera.ultimateskyblock.team.TeamState;

/**
 * Trophy payouts: heads and music discs for kill ranks, gilded trophies,
 * and the named trophies of Elites and Banes.
 */
public final class Trophies {
    private Trophies() {}

    /**
     * Vanilla mob heads by entity id. Other mobs get a curio trophy instead.
     */
    private static final Map<String, Item> HEADS = Map.ofEntries(
            Map.entry("minecraft:zombie", Items.ZOMBIE_HEAD),
            Map.entry("minecraft:husk", Items.ZOMBIE_HEAD),
            Map.entry("minecraft:drowned", Items.ZOMBIE_HEAD),
            Map.entry("minecraft:zombie_villager", Items.ZOMBIE_HEAD),
            Map.entry("minecraft:skeleton", Items.SKELETON_SKULL),
            Map.entry("minecraft:stray", Items.SKELETON_SKULL),
            Map.entry("minecraft:bogged", Items.SKELETON_SKULL),
            Map.entry("minecraft:creeper", Items.CREEPER_HEAD),
            Map.entry("minecraft:piglin", Items.PIGLIN_HEAD),
            Map.entry("minecraft:piglin_brute", Items.PIGLIN_HEAD));

    public static Map<String, Item> heads() {
        return HEADS;
    }

    /** The music discs a disc rank can pay out. */
    private static final List<Item> DISCS = List.of(
            Items.MUSIC_DISC_13, Items.MUSIC_DISC_CAT, Items.MUSIC_DISC_BLOCKS,
            Items.MUSIC_DISC_CHIRP, Items.MUSIC_DISC_FAR, Items.MUSIC_DISC_MALL,
            Items.MUSIC_DISC_MELLOHI, Items.MUSIC_DISC_STAL,
            Items.MUSIC_DISC_STRAD, Items.MUSIC_DISC_WARD,
            Items.MUSIC_DISC_11, Items.MUSIC_DISC_WAIT);

    /** Team set of disc ids already given out. */
    public static final String DISCS_GIVEN = "bestiary_discs";

    /** The rank that pays a head. */
    private static final int HEAD_RANK = 3;
    /** The rank that pays a disc. */
    private static final int DISC_RANK = 5;

    /**
     * Pays the trophy for this rank and returns a copy of what was given,
     * or an empty stack when the rank pays nothing.
     */
    public static ItemStack pay(ServerPlayer killer, String mob, int rank) {
        ItemStack trophy;
        if (rank == HEAD_RANK) {
            trophy = head(mob);
        } else if (rank == DISC_RANK) {
            // The random source is the killer's, so the disc choice follows the player's random
            // stream rather than the level's.
            trophy = disc(killer.level().getServer(), mob, killer.getRandom());
        } else {
            trophy = ItemStack.EMPTY;
        }
        // Only ranks 3 and 5 pay; any other rank returns the empty stack as it stands and gives
        // nothing.
        if (trophy.isEmpty()) {
            return trophy;
        }
        // The copy is taken before the inventory add, because add may shrink the stack it is
        // handed to zero once it is stored.
        ItemStack given = trophy.copy();
        // When the inventory is full, the drop carries whatever add left in the stack, so a
        // partial fit drops only the rest.
        if (!killer.getInventory().add(trophy)) {
            // Inventory full: the trophy lands at the player's feet.
            ItemEntity drop = new ItemEntity(killer.level(),
                    killer.getX(), killer.getY() + 0.5, killer.getZ(), trophy);
            // With no pickup delay, the player standing on the drop picks it up at once when room
            // frees.
            drop.setNoPickUpDelay();
            killer.level().addFreshEntity(drop);
        }
        return given;
    }

    /**
     * A random disc not given yet, preferring ones not in the codex;
     * a gilded trophy once every disc has been given.
     */
    public static ItemStack disc(MinecraftServer server, String mob, RandomSource random) {
        TeamState team = TeamState.get(server);
        Set<String> codex = team.distinct("codex");
        Set<String> given = team.distinct(DISCS_GIVEN);
        List<Item> pool = new ArrayList<>();
        for (Item disc : DISCS) {
            // A disc counts as fresh only when it is neither in the team codex nor in the given
            // set, compared by registry id string.
            if (!codex.contains(BuiltInRegistries.ITEM.getKey(disc).toString())
                    && !given.contains(BuiltInRegistries.ITEM.getKey(disc).toString())) {
                pool.add(disc);
            }
        }
        // The codex filter is dropped only when it empties the pool, so codex discs come out only
        // after all fresh ones are gone.
        if (pool.isEmpty()) {
            // No fresh disc left: allow ones already in the codex.
            for (Item disc : DISCS) {
                if (!given.contains(BuiltInRegistries.ITEM.getKey(disc).toString())) {
                    pool.add(disc);
                }
            }
        }
        // Both passes came up empty only when all twelve discs are in the given set, since the
        // second pass checks the given set alone.
        if (pool.isEmpty()) {
            // Every disc has been given already.
            return gilded(mob);
        }
        Item disc = pool.get(random.nextInt(pool.size()));
        // The disc is recorded as given before the stack is built, so the same team never draws it
        // again, even when the stack ends up dropped.
        team.addDistinct(DISCS_GIVEN, BuiltInRegistries.ITEM.getKey(disc).toString());
        return new ItemStack(disc);
    }

    /**
     * A gilded trophy of the mob: gold, non-italic name and an enchantment glint.
     */
    public static ItemStack gilded(String mob) {
        ItemStack trophy = Trophy.stack(mob, Trophy.Variant.GILDED, null, null, 0L);
        // The gilded name replaces whatever name Trophy.stack set and wraps the mob's bestiary
        // name in the gilded key.
        trophy.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "item.ultimateskyblock.trophy.gilded", BestiaryData.name(mob))
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GOLD)));
        trophy.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return trophy;
    }

    /** Sets a non-italic name and a gray lore line on the trophy. */
    private static ItemStack named(ItemStack trophy, Component name, Component slainBy) {
        trophy.set(DataComponents.CUSTOM_NAME,
                name.copy().withStyle(style -> style.withItalic(false)));
        // The lore is a single line, so any lore Trophy.stack had set is replaced rather than
        // added to.
        trophy.set(DataComponents.LORE, new ItemLore(java.util.List.of(slainBy.copy()
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)))));
        return trophy;
    }

    /** An Elite's named trophy, with who slew it and on which day. */
    public static ItemStack elite(String mob, String eliteName, String slainBy, long day) {
        return named(Trophy.stack(mob, Trophy.Variant.ELITE, eliteName, slainBy, day),
                Component.translatable("item.ultimateskyblock.trophy.elite", eliteName)
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("item.ultimateskyblock.trophy.slain_by", slainBy, day));
    }

    /** A Bane's named trophy, with who avenged it and on which day. */
    public static ItemStack bane(String mob, String eliteName, String slainBy, long day) {
        return named(Trophy.stack(mob, Trophy.Variant.BANE, eliteName, slainBy, day),
                Component.translatable("entity.ultimateskyblock.bane", eliteName)
                        .withStyle(ChatFormatting.RED),
                Component.translatable("item.ultimateskyblock.trophy.avenged_by",
                        slainBy, day));
    }

    /** Hands a stack to a player: inventory first, dropped if it's full. */
    public static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        if (!player.getInventory().add(stack)) {
            // Unlike pay, this drop uses the player's own drop with the default pickup delay.
            player.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }

    /** The vanilla head for this mob, or a curio trophy when it has none. */
    public static ItemStack head(String mob) {
        Item vanilla = HEADS.get(mob);
        // Mobs missing from the head map fall back to a curio trophy, so this never returns an
        // empty stack.
        return vanilla != null ? new ItemStack(vanilla) : Trophy.stack(mob, Trophy.Variant.CURIO, null, null, 0L);
    }
}
