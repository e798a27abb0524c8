/*
 * Defines the Hunter oath's horn item and keeps the horn from being lost for good. Using it spends
 * a config-set number of marks from HuntState to call elites through Elites.call, with a callback
 * that refunds the marks if the call falls through. Event hooks make dropped horns never despawn,
 * remember the Oathstone a player uses on a skyblock world, and catch horns discarded far below
 * the world. Those horns, and destroyed ones, are queued in the static LOST list. The end-of-tick
 * handler drains that queue and respawns each horn at its owner's Oathstone or on the island.
 */
package no.garnera.ultimateskyblock.oath;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;

import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.place.Signals;

import org.jspecify.annotations.Nullable;

/**
 * The hunter's heirloom horn: a rare, fire-resistant item that doesn't stack, and that
 * spends marks to call the elites.
 *
 * <p>A horn destroyed or fallen into the void is brought back: to its owner's Oathstone
 * when one is known, else to the island.</p>
 */
public class HuntersHorn extends Item {
    /**
     * With a world floor at -64, a discarded horn counts as lost only below -128; discards higher
     * up are left alone.
     */
    private static final int BELOW_WORLD = 64;   // how far under the world's floor a horn counts as lost to the void
    /**
     * Filled by lose from entity events and emptied each server tick; it is cleared at server stop
     * so queued horns aren't carried into the next run.
     */
    private static final java.util.List<Lost> LOST = new java.util.ArrayList<>();

    /** A lost horn, and who it goes back to, if known. */
    private record Lost(ItemStack stack, java.util.@Nullable UUID owner) {}

    public HuntersHorn(Properties properties) {
        // Every horn stack starts with both lore lines as a default component, and stacksTo(1)
        // keeps each horn in its own slot.
        super(properties.stacksTo(1).rarity(Rarity.RARE).fireResistant().component(
                DataComponents.LORE, new ItemLore(List.of(
                        lore("quarry.ultimateskyblock.horn"),
                        lore("item.ultimateskyblock.hunters_horn.lore_heirloom")))));
    }

    private static Component lore(String key) {
        return Component.translatable(key).withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY));
    }

    public static ItemStack stack() { return new ItemStack(ModItems.HUNTERS_HORN); }

    /**
     * Spends the hunter's marks to call the elites; the marks are handed back if the call
     * falls through.
     */
    public InteractionResult use(net.minecraft.world.level.Level level, Player player,
            net.minecraft.world.InteractionHand hand) {
        // On the client, the use reports success without doing anything; only the server side
        // checks and spends marks.
        if (!(player instanceof ServerPlayer s)) return InteractionResult.SUCCESS;
        net.minecraft.server.MinecraftServer server = s.level().getServer();
        no.garnera.ultimateskyblock.bestiary.HuntState state =
                no.garnera.ultimateskyblock.bestiary.HuntState.get(server);
        int cost = no.garnera.ultimateskyblock.SkyblockConfig.get().hunterHornMarks;
        java.util.UUID id = s.getUUID();
        // With too few marks, the message shows the cost and the current count, and nothing is
        // spent.
        if (state.marks(id) < cost) {
            no.garnera.ultimateskyblock.ui.Overlay.send(s, net.minecraft.network.chat.Component
                    .translatable("quarry.ultimateskyblock.horn_marks", cost, state.marks(id))
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        // If the call falls through, the marks are handed back.
        boolean called = no.garnera.ultimateskyblock.bestiary.Elites.call(s,
                no.garnera.ultimateskyblock.SkyblockConfig.get().hunterHornCallTicks, () -> {
                    // The callback looks HuntState and the player up again and tolerates the
                    // player being offline. The marks are restored either way; only the message is
                    // skipped.
                    no.garnera.ultimateskyblock.bestiary.HuntState.get(server).addMarks(id, cost);
                    no.garnera.ultimateskyblock.bestiary.Bestiary.refresh(server);
                    net.minecraft.server.level.ServerPlayer back = server.getPlayerList().getPlayer(id);
                    if (back != null) no.garnera.ultimateskyblock.ui.Overlay.send(back, net.minecraft.network.chat.Component
                            .translatable("message.ultimateskyblock.hunters_horn_refund", cost)
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                });
        // A false call means nothing was spent, so the player is told to wait and the use fails.
        if (!called) {
            no.garnera.ultimateskyblock.ui.Overlay.send(s, net.minecraft.network.chat.Component
                    .translatable("message.ultimateskyblock.hunters_horn_waiting")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        // Marks are spent only after Elites.call accepted the call. Bestiary.refresh follows every
        // change of marks, both here and in the refund.
        state.spendMarks(id, cost);
        no.garnera.ultimateskyblock.bestiary.Bestiary.refresh(server);
        level.playSound(null, s.getX(), s.getY(), s.getZ(), net.minecraft.sounds.SoundEvents.RAID_HORN.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.3F);
        s.getCooldowns().addCooldown(s.getItemInHand(hand), 100);   // 5s
        no.garnera.ultimateskyblock.ui.Overlay.send(s, net.minecraft.network.chat.Component
                .translatable("message.ultimateskyblock.hunters_horn_blown").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onDestroyed(net.minecraft.world.entity.item.ItemEntity item) {
        // A destroyed horn is brought back too.
        if (item.level() instanceof ServerLevel level && !item.getItem().isEmpty()) lose(level, item);
    }

    static void register() {
        // A horn lying in the world never despawns.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // This runs whenever a horn entity loads, which covers both a fresh drop and a horn in
            // a chunk being reloaded.
            if (entity instanceof net.minecraft.world.entity.item.ItemEntity item
                    && item.getItem().is(no.garnera.ultimateskyblock.content.ModItems.HUNTERS_HORN))
                item.setUnlimitedLifetime();
        });
        // Using an Oathstone on a skyblock world remembers it as the player's stone.
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only real, non-fake players count, and only on a skyblock server; the position is
            // stored with its dimension as a GlobalPos.
            if (player instanceof ServerPlayer s && !(s instanceof net.fabricmc.fabric.api.entity.FakePlayer)
                    && world instanceof ServerLevel level
                    && level.getBlockState(hit.getBlockPos()).is(no.garnera.ultimateskyblock.content.ModBlocks.OATHSTONE)
                    && no.garnera.ultimateskyblock.world.SkyblockState.isSkyblock(level.getServer()))
                no.garnera.ultimateskyblock.skill.perks.SlayingState.get(level.getServer()).setStone(s.getUUID(),
                        net.minecraft.core.GlobalPos.of(level.dimension(), hit.getBlockPos().immutable()));
            // PASS lets normal block interaction go on, so recording the stone never stops the
            // player using it.
            return net.minecraft.world.InteractionResult.PASS;
        });
        // A horn discarded below the world has fallen into the void.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_UNLOAD
                .register((entity, level) -> {
                    // Only a horn item entity that was removed as DISCARDED and lies more than
                    // BELOW_WORLD blocks under the level's minimum Y is treated as lost.
                    if (!(entity instanceof net.minecraft.world.entity.item.ItemEntity item)
                            || !item.getItem().is(no.garnera.ultimateskyblock.content.ModItems.HUNTERS_HORN)
                            || item.getRemovalReason() != net.minecraft.world.entity.Entity.RemovalReason.DISCARDED
                            || item.getY() >= level.getMinY() - BELOW_WORLD) return;
                    // Take this tick's record of the horn back out of the void ledger.
                    var ledger = VoidLedger.get(level.getServer());
                    var entries = ledger.entries();
                    // Scans newest first and takes only the first entry with this tick's game time
                    // and an identical stack, so at most one entry is taken per lost horn.
                    for (int i = entries.size() - 1; i >= 0; i--) {
                        var e = entries.get(i);
                        if (e.time() == level.getGameTime()
                                && net.minecraft.world.item.ItemStack.isSameItemSameComponents(e.stack(), item.getItem())) {
                            ledger.take(e);
                            break;
                        }
                    }
                    // The horn is queued whether or not a ledger entry was found.
                    lose(level, item);
                });
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK
                .register(HuntersHorn::tick);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(server -> LOST.clear());
    }

    private static void lose(ServerLevel level, net.minecraft.world.entity.item.ItemEntity item) {
        // It goes back to the Hunter oath's holder, else to the owner the void ledger knows.
        java.util.UUID hunter = no.garnera.ultimateskyblock.skill.SkillState.get(level.getServer())
                .holderOf(Oath.HUNTER.id());
        // The stack is copied so the queued horn doesn't depend on the removed entity's stack. The
        // owner may be null when neither source knows one.
        LOST.add(new Lost(item.getItem().copy(), hunter != null ? hunter : VoidLedger.owner(item)));
    }

    private static void tick(net.minecraft.server.MinecraftServer server) {
        if (LOST.isEmpty()) return;
        // The queue is copied and cleared before the loop, so anything queued while horns are
        // brought back waits for the next tick instead of changing the list mid-loop.
        java.util.List<Lost> back = java.util.List.copyOf(LOST);
        LOST.clear();
        for (Lost lost : back) bringBack(server, lost);
    }

    private static void bringBack(net.minecraft.server.MinecraftServer server, Lost lost) {
        // No owner, an owner with no stored stone, a dimension the server doesn't have, or a stone
        // that is no longer an Oathstone all send the horn to the island.
        net.minecraft.core.GlobalPos stone = lost.owner() == null ? null
                : no.garnera.ultimateskyblock.skill.perks.SlayingState.get(server).stone(lost.owner());
        ServerLevel level = stone == null ? null : server.getLevel(stone.dimension());
        boolean home = level != null && level.getBlockState(stone.pos())
                .is(no.garnera.ultimateskyblock.content.ModBlocks.OATHSTONE);
        net.minecraft.core.BlockPos at;
        if (home) {
            // The horn is placed on the block above the stone.
            at = stone.pos().above();
        } else {
            // No Oathstone: onto the top of the island, or of the overworld's respawn point.
            level = server.overworld();
            net.minecraft.core.BlockPos island = no.garnera.ultimateskyblock.world.SkyblockState.get(server).island();
            // The MOTION_BLOCKING heightmap puts the horn on top of the highest blocking block in
            // that column. With no island recorded, the overworld respawn point's column is used.
            at = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    island != null ? island : level.getRespawnData().pos());
        }
        // Centred on the block and 0.1 above it, with zero velocity so it stays put.
        var echo = new net.minecraft.world.entity.item.ItemEntity(level,
                at.getX() + 0.5, at.getY() + 0.1, at.getZ() + 0.5, lost.stack(), 0, 0, 0);
        echo.setUnlimitedLifetime();
        level.addFreshEntity(echo);
        level.playSound(null, at, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.7F);
        Signals.emit(level, at, Signals.Tier.NOTABLE, Signals.cue("horn.call"));
        // The owner is told only when online, and the message says whether the horn went back to
        // the stone or to the island.
        net.minecraft.server.level.ServerPlayer owner = lost.owner() == null ? null
                : server.getPlayerList().getPlayer(lost.owner());
        if (owner != null) no.garnera.ultimateskyblock.ui.Overlay.send(owner,
                net.minecraft.network.chat.Component.translatable(home ? "message.ultimateskyblock.hunters_horn_back"
                        : "message.ultimateskyblock.hunters_horn_island")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
    }
}
