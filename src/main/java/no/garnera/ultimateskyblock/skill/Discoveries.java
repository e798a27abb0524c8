package no.garnera.ultimateskyblock.skill;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import no.garnera.ultimateskyblock.network.SkillFirstPayload;
import no.garnera.ultimateskyblock.oath.OathPathFeeds;
import no.garnera.ultimateskyblock.progress.Progress;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * The discovery economy: one-time XP for each fresh find, amounts from {@link SkillSources}.
 * The notification rides {@link SkillFirstPayload} when the client accepts it, and a gold
 * overlay line otherwise.
 */
public final class Discoveries {
    private Discoveries() {
    }

    /** Woodcutting — each sapling species planted once. */
    public static void tree(ServerPlayer planter, BlockState sapling) {
        Block block = sapling.getBlock();
        first(planter, Skill.WOODCUTTING,
                "tree:" + BuiltInRegistries.BLOCK.getKey(block), SkillSources.firstTreeXp(),
                Component.translatable("toast.ultimateskyblock.first_tree"),
                block.getName(), new ItemStack(block.asItem()));
    }

    /**
     * Farming — each crop species harvested once; fully grown wheat also feeds the
     * wheat-harvested counter on every harvest.
     */
    public static void harvest(ServerPlayer player, BlockState crop) {
        Block block = crop.getBlock();
        // Age 7 is the fully grown stage for wheat. Unripe wheat is not counted.
        if (crop.is(Blocks.WHEAT) && crop.getValue(CropBlock.AGE) == 7 && Skills.earning(player)) {
            Progress.addCounter(player, "ultimateskyblock:wheat_harvested", 1L);
        }
        // Oath feeds run on every harvest, whether or not the XP gate below passes.
        OathPathFeeds.crop(player, crop);
        first(player, Skill.FARMING,
                "harvest:" + BuiltInRegistries.BLOCK.getKey(block), SkillSources.firstHarvestXp(),
                Component.translatable("toast.ultimateskyblock.first_harvest"),
                block.getName(), new ItemStack(block.asItem()));
    }

    /** Farming — each animal kind bred once. */
    public static void bred(ServerPlayer player, Animal parent) {
        EntityType<?> type = parent.getType();
        first(player, Skill.FARMING,
                "bred:" + BuiltInRegistries.ENTITY_TYPE.getKey(type), SkillSources.firstBreedingXp(),
                Component.translatable("toast.ultimateskyblock.first_breeding"),
                type.getDescription(), new ItemStack(Skill.FARMING.icon()));
    }

    /** Awards a discovery's XP once per player and key: the claimed ledger enforces it. */
    private static void first(ServerPlayer player, Skill skill, String key, int xp,
                              Component title, Component what, ItemStack icon) {
        if (xp <= 0 || !Skills.earning(player)) {
            return;
        }
        // The key is claimed before XP is awarded. A second call with the same key returns here
        // and never awards twice.
        if (!SkillState.get(player.level().getServer()).addFirst(player.getUUID(), key)) {
            return;
        }
        long added = Skills.award(player, skill, xp);
        // An award that adds nothing sends no notification, but the discovery stays used up.
        if (added <= 0) {
            return; // nothing awarded: the find still stays claimed
        }
        // Clients without the payload channel get the overlay line instead.
        if (ServerPlayNetworking.canSend(player, SkillFirstPayload.TYPE)) {
            ServerPlayNetworking.send(player,
                    new SkillFirstPayload(skill.ordinal(), title, what, (int) added, icon));
        } else {
            Overlay.send(player, Component.translatable(
                    "message.ultimateskyblock.skill_first", title, what, added, skill.displayName())
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
