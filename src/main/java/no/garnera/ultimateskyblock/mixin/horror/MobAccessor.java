/*
 * Generated setters for Mob's private lootTable and persistenceRequired fields; mod code casts a
 * Mob to this interface to change its loot table or mark it persistent.
 */
package no.garnera.ultimateskyblock.mixin.horror;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobAccessor {
    @Accessor("lootTable")
    void ultimateskyblock$setLootTable(Optional<ResourceKey<LootTable>> table);

    @Accessor("persistenceRequired")
    void ultimateskyblock$setPersistenceRequired(boolean value);
}
