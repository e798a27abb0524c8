// Stand-in for Minecraft's net.minecraft.tags.ItemTags: the vanilla Item tags the mod names.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Binds a few items to each tag when the class loads, whereas the game's ItemTags only declares
 * keys and its data packs fill them. Several tags hold fewer items than in the game, and WOOL,
 * SPEARS and PLANKS beyond oak are left short or empty.
 */
public final class ItemTags {
    public static final TagKey<Item> ARROWS = create("arrows");
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> LECTERN_BOOKS = create("lectern_books");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> SKULLS = create("skulls");
    public static final TagKey<Item> SPEARS = create("spears");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> WOOL = create("wool");

    static {
        // The vanilla members among the items the stand-in Items holds, bound as a loaded tag file would.
        bind(PICKAXES, Items.IRON_PICKAXE, Items.DIAMOND_PICKAXE, Items.NETHERITE_PICKAXE);
        bind(AXES, Items.IRON_AXE, Items.DIAMOND_AXE, Items.NETHERITE_AXE);
        bind(SHOVELS, Items.DIAMOND_SHOVEL, Items.NETHERITE_SHOVEL);
        bind(HOES, Items.WOODEN_HOE, Items.STONE_HOE, Items.IRON_HOE, Items.GOLDEN_HOE, Items.DIAMOND_HOE, Items.NETHERITE_HOE);
        // Stone and golden swords are left out, unlike the game's tag.
        bind(SWORDS, Items.WOODEN_SWORD, Items.IRON_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD);
        bind(ARROWS, Items.ARROW);
        bind(COALS, Items.COAL, Items.CHARCOAL);
        bind(LECTERN_BOOKS, Items.WRITABLE_BOOK, Items.WRITTEN_BOOK);
        bind(LOGS, Items.OAK_LOG);
        bind(PLANKS, Items.OAK_PLANKS);
        // Spruce and acacia saplings are missing, though the game's saplings tag includes them.
        bind(SAPLINGS, Items.OAK_SAPLING, Items.BIRCH_SAPLING, Items.JUNGLE_SAPLING, Items.DARK_OAK_SAPLING,
                Items.CHERRY_SAPLING, Items.PALE_OAK_SAPLING, Items.MANGROVE_PROPAGULE, Items.AZALEA,
                Items.FLOWERING_AZALEA);
        bind(SKULLS, Items.SKELETON_SKULL, Items.WITHER_SKELETON_SKULL, Items.ZOMBIE_HEAD, Items.CREEPER_HEAD,
                Items.DRAGON_HEAD, Items.PIGLIN_HEAD);
    }

    private ItemTags() {
    }

    private static void bind(TagKey<Item> tag, Item... items) {
        List<Holder<Item>> holders = new ArrayList<>();
        for (Item item : items) holders.add(BuiltInRegistries.ITEM.wrapAsHolder(item));
        BuiltInRegistries.ITEM.bindTag(tag, holders);
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
