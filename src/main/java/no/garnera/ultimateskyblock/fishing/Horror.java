package no.garnera.ultimateskyblock.fishing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.content.ModItems;

import org.jspecify.annotations.Nullable;

/**
 * The horrors that can be fished up: the mob each one is, the dimension it rises in, how many rise,
 * its curio and its loot table.
 */
public enum Horror {

    WRECK_DIVER(EntityTypes.DROWNED, Level.OVERWORLD, 1),

    VOID_GULPER(EntityTypes.SLIME, Level.OVERWORLD, 1),

    HOOKED_PHANTOM(EntityTypes.PHANTOM, Level.OVERWORLD, 1),

    MAGMA_MAW(EntityTypes.MAGMA_CUBE, Level.NETHER, 1),

    /**
     * The only swarm here: a count above one switches memberName to the ".one" key.
     */
    VOID_MITES(EntityTypes.ENDERMITE, Level.END, 3);

    /** Scale applied to the bounding box of cube-shaped horrors. */
    public static final int CUBE_SIZE = 2;

    /** The loot table shared by swarms. */
    public static final ResourceKey<LootTable> SWARM_LOOT = table("swarm");

    private final EntityType<? extends Mob> type;
    private final ResourceKey<Level> dimension;
    private final int count;
    private final String id;

    Horror(EntityType<? extends Mob> type, ResourceKey<Level> dimension, int count) {
        // The id is the lower-cased constant name, so VOID_MITES gives "void_mites"; loot tables,
        // translation keys and byId all build on it.
        this.id = name().toLowerCase(Locale.ROOT);
        this.type = type;
        this.dimension = dimension;
        this.count = count;
    }

    public String id() {
        return this.id;
    }

    public EntityType<? extends Mob> type() {
        return this.type;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public int count() {
        return this.count;
    }

    /** Slime-like horrors, whose bounding box is scaled up. */
    public boolean cube() {
        // This list must be kept in step with the constants; a new slime-like horror left out here
        // gets an unscaled box.
        return this == VOID_GULPER || this == MAGMA_MAW;
    }

    /** The bounding box this horror takes up at the given position. */
    public AABB box(Vec3 at) {
        EntityDimensions size = this.type.getDimensions();
        // Only slime-like horrors are scaled, by CUBE_SIZE in each dimension, so a box one unit
        // wide becomes two wide.
        return (cube() ? size.scale(CUBE_SIZE) : size).makeBoundingBox(at);
    }

    /** The curio item that belongs to this horror. */
    public Item curio() {
        // The switch has no default, so adding a constant without a curio here stops the enum from
        // compiling.
        return switch (this) {
            case WRECK_DIVER -> ModItems.BARNACLED_LANTERN;
            case VOID_GULPER -> ModItems.GULPER_JELLY;
            case HOOKED_PHANTOM -> ModItems.PHANTOM_BARB;
            case MAGMA_MAW -> ModItems.MAW_EMBER;
            case VOID_MITES -> ModItems.MITE_CARAPACE;
        };
    }

    public ResourceKey<LootTable> lootTable() {
        // Each horror gets its own table under entities/horror/, for example
        // entities/horror/wreck_diver; SWARM_LOOT sits at entities/horror/swarm.
        return table(this.id);
    }

    public Component displayName() {
        return Component.translatable("horror.ultimateskyblock." + this.id);
    }

    public Component memberName() {
        // Swarms have a separate name for a single member.
        return this.count > 1 ? Component.translatable("horror.ultimateskyblock." + this.id + ".one") : displayName();
    }

    private static ResourceKey<LootTable> table(String name) {
        return ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath("ultimateskyblock", "entities/horror/" + name));
    }

    /**
     * The list keeps declaration order and is empty, never null, when no horror rises in the
     * dimension.
     */
    public static List<Horror> in(ResourceKey<Level> dimension) {
        List<Horror> out = new ArrayList<>();
        for (Horror horror : values()) {
            if (horror.dimension.equals(dimension)) {
                out.add(horror);
            }
        }
        return out;
    }

    /** A random horror of the given dimension, or null if none rises there. */
    @Nullable
    public static Horror pick(ResourceKey<Level> dimension, RandomSource random) {
        List<Horror> here = in(dimension);
        // The empty check comes first because nextInt needs a positive bound. Each horror of the
        // dimension is equally likely, so the three overworld ones each have a one in three
        // chance.
        return here.isEmpty() ? null : here.get(random.nextInt(here.size()));
    }

    @Nullable
    public static Horror byCurio(ItemStack stack) {
        // The first horror whose curio matches wins; null for an empty stack or an item no horror
        // owns.
        for (Horror horror : values()) {
            if (stack.is(horror.curio())) {
                return horror;
            }
        }
        return null;
    }

    @Nullable
    public static Horror byId(String id) {
        for (Horror horror : values()) {
            // The match is exact and case-sensitive against the lower-cased id, so "WRECK_DIVER"
            // returns null.
            if (horror.id.equals(id)) {
                return horror;
            }
        }
        return null;
    }
}
