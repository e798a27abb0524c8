package no.garnera.ultimateskyblock.skill.perks;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;

import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.network.MiningPayload;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.perks.delver.DelverTier;
import no.garnera.ultimateskyblock.world.GeneratorSpeed;

/**
 * Mining perks: the hub that hooks the building perks, the Stone Cache, the Grindstone, Smelting
 * Touch, Long Arm, the Delver oath and the Overdrive capstone into the game, hears of every mined
 * block, and keeps the client's Skyward range and Overdrive ring in step.
 */
public final class MiningPerks {
    /**
     * Loot phase that runs before the default MODIFY_DROPS phase, so the mining perks have the drops
     * before Sure Hands packs them.
     */
    public static final Identifier EARLY = Identifier.fromNamespaceAndPath("ultimateskyblock", "mining_early");

    private MiningPerks() {}

    public static void register() {
        MiningBuild.register();
        StoneCache.register();
        Grindstone.register();
        SmeltingTouch.register();
        Overdrive.register();
        LongArm.register();
        DelverTier.register();
        LootTableEvents.MODIFY_DROPS.addPhaseOrdering(EARLY, Event.DEFAULT_PHASE);
        LootTableEvents.MODIFY_DROPS.register(EARLY, (table, context, drops) -> drops(context, drops));
        ServerTickEvents.END_SERVER_TICK.register(MiningPerks::tick);
        // The client learns its Skyward range on joining, and again once the perk is honed.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> send(handler.player)));
        Honed.listen((player, id) -> {
            if (id.equals(Perk.SKYWARD_HAND.id())) send(player);
        });
        // A burst ends with its driver's death.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) Overdrive.stop(player);
        });
        Leaving.register("mining", player -> forget(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    /**
     * A mined block's drops, in turn: ground on the bound anvil, smelted by Smelting Touch, then
     * sent to a crate, the Overdrive's first.
     */
    private static void drops(LootContext context, java.util.List<ItemStack> drops) {
        Grindstone.grind(context, drops);
        SmeltingTouch.smelt(context, drops);
        Overdrive.crate(context, drops);
        StoneCache.atOnce(context, drops);
        StoneCache.port(context, drops);
    }

    private static void tick(MinecraftServer server) {
        MiningBuild.tick(server);
        StoneCache.refills(server);
        SmeltingTouch.tick(server);
        Bellows.tick(server);
        Overdrive.tick(server);
        MiningDig.tick(server);
    }

    /** Drops every per-player record; the maps are static, so they outlive any one server. */
    private static void clear() {
        MiningBuild.clear();
        StoneCache.clear();
        SmeltingTouch.clear();
        Bellows.clear();
        Overdrive.clear();
        MiningDig.clear();
    }

    private static void forget(UUID player) {
        MiningBuild.forget(player);
        StoneCache.forget(player);
        SmeltingTouch.forget(player);
        Overdrive.forget(player);
    }

    /** The mining xp a mined block pays: its source's. */
    public static int minedXp(ServerPlayer player, BlockPos pos, BlockState state, int xp) {
        return xp;
    }

    /**
     * A counted mining break: Long Arm and the Overdrive hear of it, and a generator face dug out in
     * an Overdrive's range re-forms on the next tick.
     */
    public static void mined(ServerPlayer player, BlockPos pos, BlockState state) {
        ServerLevel level = player.level();
        LongArm.mined(player, pos);
        Overdrive.mined(player);
        if (!GeneratorSpeed.justRemoved(level, pos)) return;
        UUID driver = Overdrive.near(level, pos);
        if (driver != null) {
            Overdrive.sped(driver, pos);
            MiningDig.due(level, pos, 1);
        }
    }

    /** Whether stone broken now charges the Overdrive: not while the player's own burst runs. */
    public static boolean chargesFrom(ServerPlayer player) {
        return !Overdrive.running(player);
    }

    /** A removed generator face re-forms {@code ticks} from now rather than at the generator's pace. */
    public static void bringForward(ServerLevel level, BlockPos pos, int ticks) {
        MiningDig.due(level, pos, ticks);
    }

    /** Sends the player their Skyward range and the state of their Overdrive. */
    public static void send(ServerPlayer player) {
        // Fake players have no client, and a client without the channel is left alone.
        if (player instanceof FakePlayer || !ServerPlayNetworking.canSend(player, MiningPayload.TYPE)) return;
        ServerPlayNetworking.send(player, new MiningPayload(MiningBuild.skywardRange(player),
                Overdrive.left(player), Overdrive.total(player)));
    }
}
