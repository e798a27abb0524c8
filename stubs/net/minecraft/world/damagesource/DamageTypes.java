// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: keys of the damage types the mod and the stand-in
// name, and their vanilla entries with the vanilla damage type tags the mod reads.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> CACTUS = key("cactus");
    public static final ResourceKey<DamageType> CAMPFIRE = key("campfire");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FALLING_STALACTITE = key("falling_stalactite");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("fell_out_of_world");
    public static final ResourceKey<DamageType> FREEZE = key("freeze");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    public static final ResourceKey<DamageType> THORNS = key("thorns");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");

    /** Every key above, for the vanilla entries of the damage type registry. */
    public static final List<ResourceKey<DamageType>> ALL = List.of(CACTUS, CAMPFIRE, DROWN, FALL, FALLING_STALACTITE, FELL_OUT_OF_WORLD, FREEZE, GENERIC, HOT_FLOOR, IN_FIRE, IN_WALL, LAVA, ON_FIRE, STALAGMITE, SWEET_BERRY_BUSH, THORNS, THROWN, PLAYER_ATTACK, MOB_ATTACK);

    private DamageTypes() {
    }

    /**
     * The vanilla data pack's entries for these keys, by their path as message id, and the vanilla tags the mod reads with
     * those of their members the stand-in has (tag files can extend them).
     */
    public static void bootstrap(Registry<DamageType> registry) {
        for (ResourceKey<DamageType> key : ALL) registry.registerEntry(key, new DamageType(key.identifier().getPath()));
        bind(registry, DamageTypeTags.BYPASSES_INVULNERABILITY, FELL_OUT_OF_WORLD);
        bind(registry, DamageTypeTags.IS_FALL, FALL, STALAGMITE);
        bind(registry, DamageTypeTags.IS_FREEZING, FREEZE);
        bind(registry, DamageTypeTags.IS_PROJECTILE, THROWN);
    }

    @SafeVarargs
    private static void bind(Registry<DamageType> registry, TagKey<DamageType> tag, ResourceKey<DamageType>... members) {
        List<Holder<DamageType>> holders = new ArrayList<>();
        for (ResourceKey<DamageType> key : members) holders.add(registry.getOrThrow(key));
        registry.bindTag(tag, holders);
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
