// Stand-in for Fabric API's net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags: the shared "c:" block tags.
package net.fabricmc.fabric.api.tag.convention.v2;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ConventionalBlockTags {
    private ConventionalBlockTags() {}

    public static final TagKey<Block> GOLD_ORES = tag("ores/gold");
    public static final TagKey<Block> DIAMOND_ORES = tag("ores/diamond");
    public static final TagKey<Block> EMERALD_ORES = tag("ores/emerald");
    public static final TagKey<Block> NETHERITE_SCRAP_ORES = tag("ores/netherite_scrap");

    static {
        // The members are bound with the vanilla block tags (see BlockTags), as the tag files load together.
        try {
            Class.forName("net.minecraft.tags.BlockTags");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TagKey<Block> tag(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", path));
    }
}
