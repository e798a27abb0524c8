package no.garnera.ultimateskyblock.boss;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Moonmaw-harpoon tracking: a thrown entity that came from a harpoon carries the
 * harpoon's grade name in a persistent, synced attachment.
 */
public final class ThrownHarpoon {
    /** Registry path of the moonmaw harpoon item. Default content id is {@code ultimateskyblock:moonmaw_harpoon}. */
    public static final String ITEM = "moonmaw_harpoon";

    /** Grade name (e.g. {@code "OVERHAULED"}) of the harpoon a thrown entity came from. */
    private static final AttachmentType<String> GRADE = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "thrown_harpoon"),
            builder -> builder.persistent(Codec.STRING)
                    .syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.all()));

    private ThrownHarpoon() {}

    /** Registers the persistent attachment - call once at startup. */
    public static void register() {
        // class-load triggers AttachmentRegistry.create
    }

    /**
     * Stamps {@code e} with the grade of {@code source} (plain when it has none) when
     * {@code source} is a moonmaw harpoon.
     */
    public static void mark(Entity e, ItemStack source) {
        // An empty stack or any other item leaves the entity unmarked, so grade() returns null for
        // it later.
        if (source.isEmpty() || !isHarpoon(source)) return;
        // A harpoon without a grade is stamped as plain, so every marked entity carries some grade
        // name.
        BossItems.Grade grade = BossItems.gradeOrPlain(source);
        e.setAttached(GRADE, grade.name());
    }

    /** Returns the grade stamped onto {@code e}, or {@code null} if none or unknown. */
    public static BossItems.@Nullable Grade grade(Entity e) {
        // The attachment is persistent and synced to all clients, so the stamp survives saves and
        // reads the same on both sides.
        String name = e.getAttached(GRADE);
        if (name == null) return null;
        // A saved name that no longer matches a Grade constant comes back as null instead of
        // throwing.
        try {
            return BossItems.Grade.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean isHarpoon(ItemStack stack) {
        // Matches on namespace and path, so an item with the same path from another namespace is
        // not a harpoon.
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key.getNamespace().equals("ultimateskyblock") && key.getPath().equals(ITEM);
    }
}
