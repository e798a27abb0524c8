/*
 * Turns a reward option into fixed items on its first hand-over and stores it as JSON in the book
 * state under a slot key, so later hand-overs give the same result. materialize swaps a wanted
 * effect for a wanted note and a loot table for rolled stacks, then archives the result through
 * put, and for tome_lag fixes a recipient. read decodes what put wrote. fits checks beforehand
 * whether stacks would fit in a player's inventory.
 */
package no.garnera.ultimateskyblock.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.trader.Visitors;

/**
 * Materialised reward options kept in the book's state, so a rolled gift is rolled once and later hand-overs give the same items.
 */
public final class RewardArchive {
    private RewardArchive() {
    }

    /**
     * The archived option for this slot, or null while none is kept.
     */
    public static RewardService.Option read(MinecraftServer server, String slotKey) {
        String saved = BookState.get(server).archived(slotKey);
        // Null when nothing is archived under this key; otherwise the saved string is parsed back
        // through RewardService.option.
        return saved == null ? null : RewardService.option(net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, server.registryAccess()), com.google.gson.JsonParser.parseString(saved).getAsJsonObject());
    }

    public static void put(MinecraftServer server, String slotKey, RewardService.Option option) {
        var ops = net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, server.registryAccess());
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        // Only the label, items, loot table id and effect are written. getOrThrow throws if
        // encoding fails, and then nothing is archived.
        json.add("label", net.minecraft.network.chat.ComponentSerialization.CODEC.encodeStart(ops, option.label()).getOrThrow());
        json.add("items", net.minecraft.world.item.ItemStack.CODEC.listOf().encodeStart(ops, option.items()).getOrThrow());
        option.lootTable().ifPresent(key -> json.addProperty("loot_table", key.identifier().toString()));
        option.effect().ifPresent(effect -> json.addProperty("effect", effect));
        BookState.get(server).archive(slotKey, json.toString());
    }

    /**
     * The option this slot stands for: a wanted note or a loot roll is turned into fixed items and archived.
     */
    public static RewardService.Option materialize(net.minecraft.server.level.ServerPlayer player, net.minecraft.resources.Identifier popKey, RewardService.Reward reward, int index) {
        MinecraftServer server = player.level().getServer();
        // The slot key is the pop key plus the option index, for example popKey/option/2.
        String slot = popKey + "/option/" + index;
        RewardService.Option option = RewardService.resolved(server, popKey, reward, index);
        if (option.effect().orElse("").equals("wanted")) {
            // This replacement has no loot table and no effect, so both later branches skip it.
            option = new RewardService.Option(option.label(), List.of(Visitors.wantedNote()), Optional.empty(), Optional.empty(), Optional.empty(), false, List.of());
            put(server, slot, option);
        }
        if (option.lootTable().isPresent()) {
            net.minecraft.server.level.ServerLevel overworld = server.overworld();
            BlockPos island = no.garnera.ultimateskyblock.world.SkyblockState.get(server).island();
            // Loot is rolled at the player's position in the overworld. Elsewhere it is rolled
            // just above the island, or at the world respawn point when no island is recorded.
            Vec3 origin = player.level() == overworld ? player.position() : Vec3.atBottomCenterOf(island == null ? overworld.getRespawnData().pos() : island.above());
            List<net.minecraft.world.item.ItemStack> stacks = new ArrayList<>();
            option.items().forEach(s -> stacks.add(s.copy()));
            stacks.addAll(server.reloadableRegistries().getLootTable(option.lootTable().get())
                    .getRandomItems(new LootParams.Builder(overworld).withParameter(LootContextParams.THIS_ENTITY, player).withParameter(LootContextParams.ORIGIN, origin).create(LootContextParamSets.ADVANCEMENT_REWARD)));
            // The stored result drops the loot table but keeps the effect, so it holds only fixed
            // items and tome_lag can still apply.
            option = new RewardService.Option(option.label(), List.copyOf(stacks), java.util.Optional.empty(), option.effect(), java.util.Optional.empty(), false, List.of());
            put(server, slot, option);
        }
        if (option.effect().orElse("").equals("tome_lag")) {
            // the recipient is chosen once: the member lagging furthest behind in their favoured skill, else the player opening it
            String holder = slot + "/recipient";
            if (BookState.get(server).archived(holder) == null) {
                // bookReadSkillLag sets how many levels behind counts as lagging.
                UUID laggard = Readings.laggard(server, no.garnera.ultimateskyblock.SkyblockConfig.get().bookReadSkillLag);
                BookState.get(server).archive(holder, (laggard == null ? player.getUUID() : laggard).toString());
            }
        }
        return option;
    }

    /**
     * Whether all of these stacks can be stored right now.
     */
    public static boolean fits(net.minecraft.server.level.ServerPlayer player, List<net.minecraft.world.item.ItemStack> incoming) {
        // Works on copies so the real inventory never changes. Equipment slots are not counted.
        List<net.minecraft.world.item.ItemStack> slots = player.getInventory().getNonEquipmentItems().stream().map(net.minecraft.world.item.ItemStack::copy).toList();
        for (net.minecraft.world.item.ItemStack s : incoming) {
            int left = s.getCount();
            for (net.minecraft.world.item.ItemStack slot : slots) {
                if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot, s)) {
                    // Tops up partial stacks of the same item and components first. Math.max keeps
                    // an overfull slot from giving a negative amount.
                    int n = Math.min(left, Math.max(0, slot.getMaxStackSize() - slot.getCount()));
                    slot.grow(n);
                    left -= n;
                }
            }
            // Then fills empty slots up to the stack limit: 70 of a 64-stack item with no partial
            // stack takes 64 in one slot and 6 in another.
            for (int i = 0; left > 0 && i < slots.size(); i++) {
                if (slots.get(i).isEmpty()) {
                    int n = Math.min(left, s.getMaxStackSize());
                    // Stream.toList returns an unmodifiable list, so a copy is made before a slot
                    // is set. Placed stacks stay in the simulation for the incoming stacks that
                    // follow.
                    List<net.minecraft.world.item.ItemStack> copy = new ArrayList<>(slots);
                    copy.set(i, s.copyWithCount(n));
                    slots = copy;
                    left -= n;
                }
            }
            if (left > 0) {
                return false;
            }
        }
        return true;
    }
}
