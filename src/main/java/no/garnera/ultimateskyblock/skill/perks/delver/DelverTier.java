package no.garnera.ultimateskyblock.skill.perks.delver;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BannerPatterns;

import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.core.Leaving;
import no.garnera.ultimateskyblock.credit.VoidLedger;
import no.garnera.ultimateskyblock.oath.Oath;
import no.garnera.ultimateskyblock.oath.OathTier;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.perks.MiningState;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.Catalyst;
import no.garnera.ultimateskyblock.world.SkyblockState;
import no.garnera.ultimateskyblock.world.StarterIsland;
import no.garnera.ultimateskyblock.world.StonecallerState;
import no.garnera.ultimateskyblock.world.VeinClock;

import org.jspecify.annotations.Nullable;

/**
 * The Delver oath's tier: its heirloom lamp and banner, oathstone tracking, the vow deed counted from
 * running vein rolls, and the regrowth flecks shown over the player's faces.
 */
public final class DelverTier {

    /** Age in ticks a rolled face still counts as running. */
    static final int RUNNING_TICKS = 600;

    /** How far from the player a rolled face counts as running. */
    static final int RUNNING_RANGE = 32;

    /** How far from the player regrowth flecks are shown. */
    private static final int CLOCK_RANGE = 24;
    /** Fleck colours, blended from grey to amber as a face regrows. */
    private static final int CLOCK_GREY = 0x8C8C8C;
    /**
     * CLOCK_GREY and CLOCK_AMBER are the two ends blended by regrowth in clocks.
     */
    private static final int CLOCK_AMBER = 0xFFD27A;

    /** Ticket that loads the oathstone's chunk when a lamp is sent home. */
    private static final TicketType TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "heirloom"), new TicketType(40L, 2));

    private DelverTier() { }

    public static void register() {
        OathTier.heirloom(Oath.DELVER, DelverTier::lamp);
        ServerLifecycleEvents.SERVER_STARTED.register(server -> OathTier.banner(Oath.DELVER,
                () -> banner(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> Blueprint.clear());
        Leaving.register("blueprint", player -> Blueprint.forget(player.getUUID()));
        Blueprint.register();
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only real server players count here. Fake players and client-side calls never move a
            // player's oathstone.
            if (player instanceof ServerPlayer server && !(server instanceof FakePlayer)
                    && world instanceof ServerLevel level && level.getBlockState(hit.getBlockPos()).is(ModBlocks.OATHSTONE)) {
                MiningState.get(level.getServer()).setOathstone(server.getUUID(),
                        GlobalPos.of(level.dimension(), hit.getBlockPos().immutable()));
            }
            // Always passes, so the normal use of the block still runs after the position is
            // recorded.
            return InteractionResult.PASS;
        });
        ServerEntityEvents.ENTITY_UNLOAD.register(DelverTier::unloaded);
        ServerTickEvents.END_SERVER_TICK.register(DelverTier::tick);
    }

    /** Ticks the blueprints, then, while skills are active, the vow deeds and the regrowth flecks. */
    private static void tick(MinecraftServer server) {
        Blueprint.tick(server);
        if (!Skills.active(server)) return;
        // Both cadences read the same server tick, so on ticks divisible by 20 both the deeds and
        // the flecks run.
        int now = server.getTickCount();
        if (now % 20 == 0) {  // deed cadence: every 20 ticks (1 s)
            for (ServerPlayer player : server.getPlayerList().getPlayers()) vowDeed(player);
        }
        if (now % 10 == 0) {  // clock cadence: every 10 ticks (0.5 s)
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player instanceof FakePlayer || !OathTier.grown(player, Oath.DELVER)) continue;
                clocks(player);
            }
        }
    }

    /**
     * @return how many faces rolled within {@link #RUNNING_RANGE} of {@code player} in the last
     * {@link #RUNNING_TICKS} ticks are loaded and still catalyst faces (see {@link Catalyst#isCatalystFace})
     */
    public static int running(ServerPlayer player) {
        ServerLevel level = player.level();
        List<BlockPos> rolled = VeinClock.rolledSince(level, player.blockPosition(), RUNNING_RANGE,
                level.getGameTime() - RUNNING_TICKS);
        int running = 0;
        for (BlockPos face : rolled) {
            // unloaded faces and faces that are no longer catalysts do not count
            if (level.isLoaded(face) && Catalyst.isCatalystFace(level, face)) running++;
        }
        return running;
    }

    /** Records the running count as the deed of the first mining oath perk the player has
     *  ({@link Deeds#atLeast}). */
    private static void vowDeed(ServerPlayer player) {
        if (player instanceof FakePlayer) return;
        for (Perk node : Perk.of(Skill.MINING, Perk.Tier.OATH)) {
            // Only the first oath perk the player holds is credited, and the loop stops there.
            if (node.has(player)) {
                // atLeast records the running count as a floor, so a drop in running faces does
                // not lower a deed already reached.
                Deeds.atLeast(player, node, 0, running(player));
                return;
            }
        }
    }

    /** The Delver's heirloom: a rare lamp with its lore line. */
    public static ItemStack lamp() {
        ItemStack stack = new ItemStack(ModBlocks.DELVERS_LAMP);
        stack.set(DataComponents.RARITY, Rarity.RARE);
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable("block.ultimateskyblock.delvers_lamp.lore")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)))));
        return stack;
    }

    /** Whether the lamp is awake: the Delver oath has a holder, skills are active, and the holder's
     *  mining level is at least 12. */
    public static boolean lampAwake(MinecraftServer server) {
        UUID delver = SkillState.get(server).holderOf(Oath.DELVER.id());
        return delver != null && Skills.active(server) && Skills.level(server, delver, Skill.MINING) >= 12;
    }

    /**
     * A lamp item discarded below the level's minimum height on a skyblock server is taken out of the
     * void ledger and sent home to the oath holder, or to the ledger's owner when there is no holder.
     */
    private static void unloaded(Entity entity, ServerLevel level) {
        if (!(entity instanceof ItemEntity item)) return;
        if (!item.getItem().is(ModBlocks.DELVERS_LAMP.asItem())) return;
        // Only a lamp discarded below the minimum height is sent home. Despawns, pickups and chunk
        // unloads pass through unhandled.
        if (item.getRemovalReason() != Entity.RemovalReason.DISCARDED || item.getY() >= level.getMinY()) return;
        if (!SkyblockState.isSkyblock(level.getServer())) return;

        MinecraftServer server = level.getServer();
        // the oath holder owns it; the ledger is asked only when there is none
        UUID owner = SkillState.get(server).holderOf(Oath.DELVER.id());
        // The owner may still be null here. In that case home falls back to the island.
        if (owner == null) owner = VoidLedger.owner(item);

        // The lamp is copied because the entity being unloaded still holds the original stack.
        ItemStack lamp = item.getItem().copy();
        forgetInLedger(server, lamp);
        home(server, owner, lamp);
    }

    /**
     * Delivers a lamp home: onto the owner's oathstone if it still stands, else into the owner's
     * inventory if they are online (dropped at their feet if it does not fit), else onto the island's
     * spawn, or the overworld respawn point when there is no island.
     */
    static void home(MinecraftServer server, @Nullable UUID owner, ItemStack lamp) {
        GlobalPos stone = owner == null ? null : MiningState.get(server).oathstone(owner);
        ServerLevel at = stone == null ? null : server.getLevel(stone.dimension());
        ServerPlayer player = owner == null ? null : server.getPlayerList().getPlayer(owner);

        if (at != null) {
            // The ticket and the direct chunk load make sure the oathstone block state can be read
            // even if nobody is nearby.
            at.getChunkSource().addTicketWithRadius(TICKET, ChunkPos.containing(stone.pos()), 0);
            at.getChunkAt(stone.pos());  // load the chunk holding the stone
        }
        if (at != null && at.getBlockState(stone.pos()).is(ModBlocks.OATHSTONE)) {
            drop(at, stone.pos().above(), lamp);
            tell(player, "message.ultimateskyblock.lamp_home_stone");
            return;
        }
        if (player != null) {
            // add can partly consume the stack. Whatever is left over is dropped at the player's
            // feet.
            if (!player.getInventory().add(lamp) && !lamp.isEmpty()) player.drop(lamp, false, Prediction.SERVER_ONLY);
            tell(player, "message.ultimateskyblock.lamp_home_pack");
            return;
        }
        // nobody to hand it to: it goes to the island
        BlockPos island = SkyblockState.get(server).island();
        // With no owner online and no standing stone, the lamp goes to the island spawn, or to the
        // overworld respawn point when there is no island. No one is told.
        drop(server.overworld(), island == null ? server.overworld().getRespawnData().pos() : StarterIsland.spawnFor(island), lamp);
    }

    /** Drops the stack motionless at the block's centre, never despawning. */
    private static void drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // Zero velocity keeps the lamp where it is placed. The 0.25 height lifts it slightly above
        // the block surface.
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack, 0, 0, 0);
        item.setUnlimitedLifetime();
        level.addFreshEntity(item);
    }

    private static void tell(@Nullable ServerPlayer player, String key) {
        if (player != null) {
            Overlay.send(player, Component.translatable(key, Component.translatable("block.ultimateskyblock.delvers_lamp"))
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** Takes the newest ledger entry matching the lamp out of the void ledger. */
    private static void forgetInLedger(MinecraftServer server, ItemStack lamp) {
        VoidLedger ledger = VoidLedger.get(server);
        List<VoidLedger.Entry> entries = ledger.entries();
        // Walks from newest to oldest, so only the most recent matching entry is taken.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (ItemStack.isSameItemSameComponents(entries.get(i).stack(), lamp)) {
                ledger.take(entries.get(i));
                return;
            }
        }
    }

    /**
     * Shows the player one fleck over each of their loaded faces within {@link #CLOCK_RANGE}, coloured
     * from grey to amber by the face's regrowth and larger once it has fully regrown.
     */
    private static void clocks(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        for (BlockPos face : StonecallerState.get(level.getServer()).faces(player.getUUID(), level.dimension())) {
            // Only loaded faces are checked, so counting flecks never forces a chunk to load.
            if (!face.closerThan(at, CLOCK_RANGE) || !level.isLoaded(face)) continue;
            double regrown = VeinClock.regrowth(level, face);
            DustParticleOptions fleck = new DustParticleOptions(blend(CLOCK_GREY, CLOCK_AMBER, regrown),
                    regrown >= 1 ? 1.2f : 0.7f);
            level.sendParticles(player, fleck, true, false,
                    face.getX() + 0.5, face.getY() + 1.1, face.getZ() + 0.5, 1, 0.15, 0.0, 0.15, 0.0);
        }
    }

    /** Linear blend between two RGB colours, {@code share} clamped to [0, 1]. */
    static int blend(int from, int to, double share) {
        double t = Math.max(0, Math.min(1, share));
        // Each channel is interpolated on its own. For example, red at share 0.5 goes from 0x8C
        // (140) to 0xFF (255): 140 + 115 × 0.5 = 197.5, which rounds to 198.
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** The Delver's banner: a black banner with grey bricks, orange rhombus, yellow circle and light grey border. */
    public static ItemStack banner(MinecraftServer server) {
        Registry<BannerPattern> patterns = server.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers layers = new BannerPatternLayers.Builder()
                .add(patterns.getOrThrow(BannerPatterns.BRICKS), DyeColor.GRAY)
                .add(patterns.getOrThrow(BannerPatterns.RHOMBUS_MIDDLE), DyeColor.ORANGE)
                .add(patterns.getOrThrow(BannerPatterns.CIRCLE_MIDDLE), DyeColor.YELLOW)
                .add(patterns.getOrThrow(BannerPatterns.BORDER), DyeColor.LIGHT_GRAY)
                .build();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("black_banner")));
        stack.set(DataComponents.BANNER_PATTERNS, layers);
        stack.set(DataComponents.ITEM_NAME, Component.translatable("item.ultimateskyblock.delver_banner"));
        stack.set(DataComponents.RARITY, Rarity.RARE);
        return stack;
    }
}
