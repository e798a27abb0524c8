/*
 * Tracks every loaded trophy plinth in a shared identity set and, for each mob kind, elects one
 * anchor plinth whose position is stored in the persistent plinth state. Server ticks drive the
 * loops: once a second the anchors cue a sound and make mobs glow when a mob of their kind targets
 * a living crewmate nearby, and they refresh a kind-specific effect on nearby crewmates. Twice a
 * second each player gets the readout for the plinth under their crosshair. Mounting, taking back
 * and removal keep the set and the stored anchors in step, and non-player deaths feed the kill
 * records shown in the readout.
 */
package no.garnera.ultimateskyblock.bestiary;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.content.ModBlocks;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.hardcore.Ghosts;
import no.garnera.ultimateskyblock.network.Glow;
import no.garnera.ultimateskyblock.network.PlinthInfoPayload;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.team.TeamState;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Trophy plinths: mounting and taking back trophies, the home-ground boons near a kind's plinth,
 * the sentry cue and glow when a mounted kind hunts a crewmate, kill records, and the readout
 * a player sees when looking at a plinth.
 */
public final class Plinths {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Plinths() {
    }

    /** The block entity behind both plinth blocks. */
    public static final BlockEntityType<TrophyPlinthBlockEntity> TYPE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("ultimateskyblock", "trophy_plinth"),
            new BlockEntityType<>(TrophyPlinthBlockEntity::new, Set.of(ModBlocks.TROPHY_PLINTH, ModBlocks.GILDED_TROPHY_PLINTH)));

    /** Sentry and home-ground boons run once a second. */
    private static final int SENTRY_TICKS = 20;

    /** How long a home-ground boon lasts; it is refreshed every second. */
    private static final int HALL_TICKS = 60;

    /** Readouts are checked twice a second. */
    private static final int READOUT_TICKS = 10;

    /** The boon granted near a kind's plinth; unlisted kinds give LUCK. */
    private static final Map<String, Holder<MobEffect>> BOONS = Map.ofEntries(
            Map.entry("minecraft:zombie", MobEffects.RESISTANCE),
            Map.entry("minecraft:husk", MobEffects.RESISTANCE),
            Map.entry("minecraft:zombie_villager", MobEffects.RESISTANCE),
            Map.entry("minecraft:drowned", MobEffects.WATER_BREATHING),
            Map.entry("minecraft:skeleton", MobEffects.SPEED),
            Map.entry("minecraft:stray", MobEffects.SPEED),
            Map.entry("minecraft:bogged", MobEffects.SPEED),
            Map.entry("minecraft:wither_skeleton", MobEffects.STRENGTH),
            Map.entry("minecraft:creeper", MobEffects.HASTE),
            Map.entry("minecraft:spider", MobEffects.NIGHT_VISION),
            Map.entry("minecraft:cave_spider", MobEffects.NIGHT_VISION),
            Map.entry("minecraft:enderman", MobEffects.SLOW_FALLING),
            Map.entry("minecraft:phantom", MobEffects.SLOW_FALLING),
            Map.entry("minecraft:blaze", MobEffects.FIRE_RESISTANCE),
            Map.entry("minecraft:magma_cube", MobEffects.FIRE_RESISTANCE),
            Map.entry("minecraft:ghast", MobEffects.FIRE_RESISTANCE),
            Map.entry("minecraft:witch", MobEffects.REGENERATION),
            Map.entry("minecraft:slime", MobEffects.JUMP_BOOST),
            Map.entry("minecraft:breeze", MobEffects.JUMP_BOOST),
            Map.entry("minecraft:guardian", MobEffects.WATER_BREATHING),
            Map.entry("minecraft:elder_guardian", MobEffects.WATER_BREATHING),
            Map.entry("minecraft:silverfish", MobEffects.HASTE),
            Map.entry("minecraft:endermite", MobEffects.HASTE),
            Map.entry("minecraft:wither", MobEffects.STRENGTH),
            Map.entry("minecraft:ender_dragon", MobEffects.SLOW_FALLING),
            Map.entry("minecraft:warden", MobEffects.NIGHT_VISION));

    /**
     * Wires the plinth into the server lifecycle and must run once at startup. The load and unload
     * events keep the loaded set current, so the tick loops never have to scan chunks for plinths.
     */
    static void register() {
        Trophy.register();
        // The loaded set compares by identity, so a reloaded block entity is a new member even at
        // the same position.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof TrophyPlinthBlockEntity plinth) LOADED.add(plinth);
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof TrophyPlinthBlockEntity plinth) LOADED.remove(plinth);
        });
        // On tick 40 both checks pass, and sentry, hall and the readouts all run in that order. On
        // tick 30 only the readouts run.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % SENTRY_TICKS == 0) {
                sentry(server);
                hall(server);
            }
            if (server.getTickCount() % READOUT_TICKS == 0) readouts(server);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register(Plinths::died);
        // The loaded set, the sent readouts and the cue count are static, so they outlive a server
        // in the same process. Clearing them here lets the next server start empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LOADED.clear();
            SENT.clear();
            cues = 0;
        });
    }

    // ===== Home ground ============================================================================

    /** Called once a second: re-up the boon of whichever plinth now watches the ground. */
    public static int hall(MinecraftServer server) {
        // Returns how many effect grants were made in this pass, one per player and anchor pair. A
        // player near anchors of two kinds counts twice. With no taxidermist online, nothing is
        // granted.
        List<ServerPlayer> hunters = taxidermists(server);
        if (hunters.isEmpty() || LOADED.isEmpty() || !Skills.active(server)) return 0;
        var cfg = SkyblockConfig.get();
        int reach = reach(server);
        int given = 0;
        // Loops over a snapshot, so changes to the loaded set during the pass do not break the
        // iteration.
        for (TrophyPlinthBlockEntity plinth : List.copyOf(LOADED)) {
            String kind = plinth.kind();
            // Spare plinths of a kind are skipped, so each kind grants from its anchor alone,
            // wherever its duplicates stand.
            if (plinth.isRemoved() || kind == null || watch(server, kind) != plinth) continue;
            if (!(plinth.getLevel() instanceof ServerLevel level)) continue;
            // At least one online taxidermist must know this kind well enough.
            boolean known = false;
            // Any one taxidermist reaching the trick rank is enough, and the ranks are looked up
            // on the server by player ID.
            for (ServerPlayer hunter : hunters) known |= Bestiary.rank(server, hunter.getUUID(), kind) >= cfg.bestiaryTrickRank;
            if (!known) continue;
            Holder<MobEffect> boon = boon(kind);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level() != level || !crewmate(player) || !near(plinth, player, reach)) continue;
                // The effect has amplifier 0 and is ambient with particles shown. It lasts 60
                // ticks but is renewed every 20, so it never lapses while the player stays in
                // reach, and it fades within three seconds after they leave.
                player.addEffect(new MobEffectInstance(boon, HALL_TICKS, 0, true, true));
                given++;
            }
        }
        return given;
    }

    /**
     * Kinds missing from the boon table fall back to luck, so every mounted kind grants something.
     */
    public static Holder<MobEffect> boon(String kind) {
        return BOONS.getOrDefault(kind, MobEffects.LUCK);
    }

    /**
     * Starts from the base plinth radius and raises it to the best radius any online taxidermist
     * unlocks. With a base of 8, a taxidermist radius of 12 and a honed radius of 16, one honed
     * taxidermist online gives 16. Because of Math.max, a perk radius configured below the base
     * never shrinks the reach.
     */
    public static int reach(MinecraftServer server) {
        var cfg = SkyblockConfig.get();
        int reach = cfg.trophyPlinthRadius;
        for (ServerPlayer hunter : taxidermists(server)) {
            reach = Math.max(reach, no.garnera.ultimateskyblock.skill.Honed.has(hunter, no.garnera.ultimateskyblock.skill.Perk.TAXIDERMIST)
                    ? cfg.trophyPlinthHonedRadius : cfg.trophyPlinthTaxidermistRadius);
        }
        return reach;
    }

    /**
     * Fake players never count as taxidermists, so machines cannot unlock the boons or the wider
     * reach.
     */
    private static List<ServerPlayer> taxidermists(MinecraftServer server) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player instanceof FakePlayer) continue;
            if (no.garnera.ultimateskyblock.skill.Perk.TAXIDERMIST.has(player)) out.add(player);
        }
        return out;
    }

    /**
     * Compares squared distances to the block centre so no square root is needed. The cast to
     * double keeps reach * reach from overflowing an int. With reach 10 the limit is 100, so a
     * player 9.5 blocks away (90.25) passes. The level check comes first because distances across
     * dimensions mean nothing.
     */
    private static boolean near(TrophyPlinthBlockEntity plinth, ServerPlayer player, int reach) {
        return plinth.getLevel() == player.level()
                && player.distanceToSqr(Vec3.atCenterOf(plinth.getBlockPos())) <= (double) reach * reach;
    }

    // ===== Taxidermist trick ======================================================================

    /** Whether the player stands within reach of the plinth that speaks for this kind. */
    public static boolean homeGround(ServerPlayer player, String kind) {
        // Unlike lendsTrick, this needs no taxidermist rank, only the anchor and the current
        // reach.
        MinecraftServer server = player.level().getServer();
        TrophyPlinthBlockEntity plinth = Plinths.watch(server, kind);
        return plinth != null && Plinths.near(plinth, player, Plinths.reach(server));
    }

    /**
     * Whether the player is on this kind's home ground while an online taxidermist holds at least
     * the trick rank for the kind.
     */
    public static boolean lendsTrick(ServerPlayer player, String kind) {
        // Uses the same anchor and reach as homeGround, then requires at least one online
        // taxidermist at or above the configured trick rank for this kind.
        MinecraftServer server = player.level().getServer();
        TrophyPlinthBlockEntity plinth = Plinths.watch(server, kind);
        if (plinth == null || !near(plinth, player, reach(server))) return false;
        for (ServerPlayer hunter : taxidermists(server)) {
            if (Bestiary.rank(server, hunter.getUUID(), kind) >= SkyblockConfig.get().bestiaryTrickRank) return true;
        }
        return false;
    }

    // ===== Set pieces =============================================================================

    /**
     * Which plinth speaks for a kind: the stored anchor while it still holds that kind, otherwise
     * the loaded plinth with the lowest block position, which then becomes the anchor. Returns null
     * while the anchor's chunk is not loaded.
     */
    public static @Nullable TrophyPlinthBlockEntity watch(MinecraftServer server, String kind) {
        // The anchor persists in the saved plinth state, so the same plinth keeps speaking for a
        // kind across restarts until it is emptied, removed or changes kind.
        PlinthState state = PlinthState.get(server);
        GlobalPos anchored = state.watch(kind);
        if (anchored != null) {
            ServerLevel level = server.getLevel(anchored.dimension());
            // The anchor's dimension no longer exists, so the anchor is cleared and a new one is
            // elected from the loaded plinths.
            if (level == null) {
                state.setWatch(kind, null);
            } else if (!level.isLoaded(anchored.pos())) {
                return null;
            } else if (level.getBlockEntity(anchored.pos()) instanceof TrophyPlinthBlockEntity plinth
                    && kind.equals(plinth.kind())) {
                return plinth;
            } else {
                // The block at the anchor is gone or holds another kind, so the anchor is dropped
                // and a loaded plinth is elected.
                state.setWatch(kind, null);
            }
        }
        // Fall back to the loaded plinth of this kind with the lowest position.
        TrophyPlinthBlockEntity first = null;
        for (TrophyPlinthBlockEntity plinth : LOADED) {
            if (plinth.isRemoved() || !(plinth.getLevel() instanceof ServerLevel) || !kind.equals(plinth.kind())) continue;
            // The order follows the packed long value of the position, not any single axis. The
            // strict comparison keeps the first one met on ties, such as equal positions in
            // different dimensions.
            if (first == null || plinth.getBlockPos().asLong() < first.getBlockPos().asLong()) first = plinth;
        }
        // The elected plinth is stored as the anchor, so a lower-positioned plinth loading later
        // does not displace it.
        if (first != null) state.setWatch(kind, GlobalPos.of(first.getLevel().dimension(), first.getBlockPos()));
        return first;
    }

    // ===== Mount, take, sentry ====================================================================

    static void mount(ServerPlayer player, TrophyPlinthBlockEntity plinth, ItemStack stack) {
        // Mounting happens on the server only, so a client-side block entity is ignored.
        if (!(plinth.getLevel() instanceof ServerLevel level)) return;
        String kind = Trophy.kindOf(stack);
        if (kind == null) return;
        // A plinth holds one trophy, and when it is full the held stack is left untouched.
        if (!plinth.trophy().isEmpty()) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.plinth_full").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The name is read before the stack is consumed, while it still holds the trophy data.
        Component name = kindName(stack, kind);
        plinth.mount(stack);
        stack.consume(1, player);
        // Adds the plinth to the loaded set in case it is not tracked yet. The set ignores
        // duplicates.
        LOADED.add(plinth);
        // Runs after mount so the plinth already reports the new kind. If the kind has no anchor
        // yet, this call elects one, which may be this plinth.
        boolean watching = watch(level.getServer(), kind) == plinth;
        level.playSound(null, plinth.getBlockPos(), SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 1.0F, 0.8F);
        Overlay.send(player, (watching
                ? Component.translatable("message.ultimateskyblock.plinth_mounted", name).withStyle(ChatFormatting.GOLD)
                : Component.translatable("message.ultimateskyblock.plinth_spare", name).withStyle(ChatFormatting.GRAY)));
        SENT.remove(player.getUUID());             // forces the readout to be sent again
    }

    private static Component kindName(ItemStack trophy, String kind) {
        return Trophy.isBoss(trophy) ? Trophy.bossName(kind) : BestiaryData.name(kind);
    }

    /** Returns the mounted trophy to the player and frees the plinth's watch. */
    static void takeBack(ServerPlayer player, TrophyPlinthBlockEntity plinth) {
        // The kind is read before take empties the plinth, because release needs the kind to find
        // the anchor.
        if (!(plinth.getLevel() instanceof ServerLevel level)) return;
        String kind = plinth.kind();
        ItemStack taken = plinth.take();
        release(level.getServer(), plinth, kind);
        // Returning the stack through the trophy handler happens after the anchor is freed, so the
        // plinth is never an anchor while it sits empty.
        Trophies.give(player, taken);
        level.playSound(null, plinth.getBlockPos(), SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 1.0F, 1.0F);
        // Clearing this player's last readout makes the next readout pass send a fresh line even
        // if the payload looks the same.
        SENT.remove(player.getUUID());
    }

    /**
     * Called when the plinth block goes away. It leaves the loaded set and gives up the anchor, so
     * the next watch call elects a replacement.
     */
    static void removed(ServerLevel level, TrophyPlinthBlockEntity plinth) {
        LOADED.remove(plinth);
        release(level.getServer(), plinth, plinth.kind());
    }

    /**
     * Clears the stored anchor only when this plinth is the anchor. Removing a spare, or an empty
     * plinth with a null kind, leaves the state alone.
     */
    private static void release(MinecraftServer server, TrophyPlinthBlockEntity plinth, @Nullable String kind) {
        if (kind == null || plinth.getLevel() == null) return;
        PlinthState state = PlinthState.get(server);
        if (GlobalPos.of(plinth.getLevel().dimension(), plinth.getBlockPos()).equals(state.watch(kind))) {
            state.setWatch(kind, null);
        }
    }

    // ===== Sentry =================================================================================

    /** Plinth block entities currently loaded on the server. */
    private static final Set<TrophyPlinthBlockEntity> LOADED = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** How many sentry cues have sounded since the server started. */
    private static int cues;

    /**
     * The running total of sentry cues for this server, reset to zero when the server stops.
     */
    public static int cues() {
        return cues;
    }

    /** The sound a plinth plays when its kind hunts a crewmate; a bell for unlisted kinds. */
    public static SoundEvent cue(String kind) {
        // Any kind missing from the cue table rings a bell, so every anchored kind can still
        // sound.
        return CUES.getOrDefault(kind, SoundEvents.BELL_RESONATE);
    }

    private static final Map<String, SoundEvent> CUES = Map.ofEntries(
            Map.entry("minecraft:creeper", SoundEvents.CREEPER_PRIMED),
            Map.entry("minecraft:skeleton", SoundEvents.SKELETON_AMBIENT),
            Map.entry("minecraft:stray", SoundEvents.STRAY_AMBIENT),
            Map.entry("minecraft:bogged", SoundEvents.BOGGED_AMBIENT),
            Map.entry("minecraft:parched", SoundEvents.PARCHED_AMBIENT),
            Map.entry("minecraft:wither_skeleton", SoundEvents.WITHER_SKELETON_AMBIENT),
            Map.entry("minecraft:zombie", SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR),
            Map.entry("minecraft:husk", SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR),
            Map.entry("minecraft:zombie_villager", SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR),
            Map.entry("minecraft:drowned", SoundEvents.DROWNED_AMBIENT),
            Map.entry("minecraft:spider", SoundEvents.SPIDER_AMBIENT),
            Map.entry("minecraft:cave_spider", SoundEvents.SPIDER_AMBIENT),
            Map.entry("minecraft:witch", SoundEvents.WITCH_AMBIENT),
            Map.entry("minecraft:enderman", SoundEvents.ENDERMAN_STARE),
            Map.entry("minecraft:endermite", SoundEvents.ENDERMITE_AMBIENT),
            Map.entry("minecraft:phantom", SoundEvents.PHANTOM_SWOOP),
            Map.entry("minecraft:blaze", SoundEvents.BLAZE_AMBIENT),
            Map.entry("minecraft:ghast", SoundEvents.GHAST_WARN),
            Map.entry("minecraft:breeze", SoundEvents.BREEZE_IDLE_GROUND),
            Map.entry("minecraft:magma_cube", SoundEvents.MAGMA_CUBE_SQUISH),
            Map.entry("minecraft:slime", SoundEvents.SLIME_SQUISH),
            Map.entry("minecraft:piglin", SoundEvents.PIGLIN_ANGRY),
            Map.entry("minecraft:piglin_brute", SoundEvents.PIGLIN_ANGRY),
            Map.entry("minecraft:zombified_piglin", SoundEvents.ZOMBIFIED_PIGLIN_ANGRY),
            Map.entry("minecraft:hoglin", SoundEvents.HOGLIN_ANGRY),
            Map.entry("minecraft:zoglin", SoundEvents.ZOGLIN_ANGRY),
            Map.entry("minecraft:pillager", SoundEvents.PILLAGER_AMBIENT),
            Map.entry("minecraft:vindicator", SoundEvents.VINDICATOR_AMBIENT),
            Map.entry("minecraft:evoker", SoundEvents.EVOKER_AMBIENT),
            Map.entry("minecraft:vex", SoundEvents.VEX_CHARGE),
            Map.entry("minecraft:ravager", SoundEvents.RAVAGER_ROAR),
            Map.entry("minecraft:silverfish", SoundEvents.SILVERFISH_AMBIENT),
            Map.entry("minecraft:shulker", SoundEvents.SHULKER_AMBIENT),
            Map.entry("minecraft:guardian", SoundEvents.GUARDIAN_AMBIENT),
            Map.entry("minecraft:elder_guardian", SoundEvents.ELDER_GUARDIAN_AMBIENT),
            Map.entry("minecraft:creaking", SoundEvents.CREAKING_AMBIENT),
            Map.entry("minecraft:warden", SoundEvents.WARDEN_HEARTBEAT),
            Map.entry("minecraft:wither", SoundEvents.WITHER_AMBIENT),
            Map.entry("minecraft:ender_dragon", SoundEvents.ENDER_DRAGON_GROWL));

    /**
     * Also prunes removed or client-side entries from the loaded set, which the hall pass does
     * not.
     */
    private static void sentry(MinecraftServer server) {
        if (LOADED.isEmpty() || !Skills.active(server)) return;
        var cfg = SkyblockConfig.get();
        int reach = reach(server);
        for (TrophyPlinthBlockEntity plinth : List.copyOf(LOADED)) {
            if (plinth.isRemoved() || !(plinth.getLevel() instanceof ServerLevel level)) {
                LOADED.remove(plinth);
                continue;
            }
            String kind = plinth.kind();
            if (kind == null || watch(server, kind) != plinth) continue;     // spares are decoration
            long now = level.getGameTime();
            // Long.MIN_VALUE marks a plinth that has never cued. Testing for it first avoids now -
            // MIN_VALUE overflowing to a negative number that would hold the cooldown forever.
            // With a cooldown of 200, a cue at 1000 and now at 1150, the difference is 150, so the
            // plinth stays quiet.
            if (plinth.lastCue != Long.MIN_VALUE && now - plinth.lastCue < cfg.trophySentryCooldownTicks) continue;
            // Kinds with no known entity type cannot be matched, so they never cue.
            EntityType<?> type = BestiaryData.type(kind);
            if (type == null) continue;

            Vec3 at = Vec3.atCenterOf(plinth.getBlockPos());
            double within = (double) reach * reach;
            // The filter measures the target's distance to the plinth, not the mob's, so the box
            // is widened by 16 blocks to catch chasers outside the reach. With reach 12, a
            // skeleton 20 blocks out whose target stands 5 blocks from the plinth counts. A chaser
            // more than 28 blocks away along any axis is missed.
            List<Mob> hunting = level.getEntitiesOfClass(Mob.class, new AABB(plinth.getBlockPos()).inflate(reach + 16.0),
                    mob -> mob.isAlive() && mob.getType() == type
                            && mob.getTarget() instanceof ServerPlayer target
                            && crewmate(target) && target.distanceToSqr(at) <= within);
            if (hunting.isEmpty()) continue;

            // The cooldown is stamped before the sound plays, so each anchor cues at most once per
            // cooldown, however many mobs are hunting.
            plinth.lastCue = now;
            cues++;
            // A volume above 1 lets the cue carry further than a normal sound.
            level.playSound(null, plinth.getBlockPos(), cue(kind), SoundSource.HOSTILE, 1.4F, 1.0F);
            List<ServerPlayer> viewers = new ArrayList<>();
            // The view radius is separate from the plinth reach, so crewmates who are not being
            // hunted can still see the outlined mobs.
            double view = (double) cfg.trophySentryViewRadius * cfg.trophySentryViewRadius;
            for (ServerPlayer player : level.players()) {
                if (crewmate(player) && player.distanceToSqr(at) <= view) viewers.add(player);
            }
            // Only the selected crewmates see the hunting mobs outlined, for the configured number
            // of ticks.
            Glow.send(viewers, hunting, OUTLINE, cfg.trophySentryGlowTicks);
        }
    }

    // ===== Glow: the plinth SEES its bounty =======================================================

    /** Glow colour for the mobs a sentry plinth spots. */
    public static final int OUTLINE = 0xE8DCB0;

    /**
     * A crewmate must be a real player whom the ghost rules count as a living teammate.
     */
    private static boolean crewmate(ServerPlayer player) {
        return !(player instanceof FakePlayer) && Ghosts.isLivingTeammate(player);
    }

    // ===== Kill records ===========================================================================

    private static void died(LivingEntity victim, DamageSource source) {
        // Player deaths and client-side deaths are never recorded, and neither are entities the
        // bestiary does not count.
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel level)) return;
        if (!BestiaryData.counts(victim) || !Skills.active(level.getServer())) return;
        ServerPlayer killer = KillCredit.killer(victim);
        // Kill credit comes first. When there is none, the last player to hurt the victim gets the
        // kill.
        if (killer == null && victim.getLastHurtByPlayer() instanceof ServerPlayer struck) killer = struck;
        // Deaths caused by fake players are not recorded, so automated farms do not fill the
        // records.
        if (killer == null || killer instanceof FakePlayer) return;
        // The killer is stored by display name along with the day, so the readout can show the
        // first kill without a profile lookup.
        PlinthState.get(level.getServer()).slew(BestiaryData.kind(victim), killer.getName().getString(), Elites.day(level));
    }

    // ===== Readout: sync only on change ===========================================================

    /** One line a player can read by looking at a plinth: trophy, ranks, kill count, first kill. */
    public static Component line(MinecraftServer server, TrophyPlinthBlockEntity plinth) {
        // An empty plinth yields an empty line, and look sends NONE for it anyway.
        String kind = plinth.kind();
        if (kind == null) return Component.empty();
        List<Component> parts = new ArrayList<>();
        ItemStack trophy = plinth.trophy();
        var data = Trophy.of(trophy);
        Component name = kindName(trophy, kind);
        // Named and boss trophies show the item's own name beside the kind. A curio, or a stack
        // with no trophy data, shows the kind name only.
        parts.add(data != null && data.variant() != Trophy.Variant.CURIO
                ? Component.translatable("hud.ultimateskyblock.plinth.named", trophy.getHoverName(), name)
                : name);
        // A boss line skips the ranks and kill counts, and only marks a spare.
        if (data != null && data.variant() == Trophy.Variant.BOSS) {
            if (watch(server, kind) != plinth) parts.add(Component.translatable("hud.ultimateskyblock.plinth.spare", name));
            return ComponentUtils.formatList(parts, Component.literal(SEPARATOR));
        }
        // Team members first, then any other online player.
        Set<UUID> crew = new LinkedHashSet<>();
        // The linked set keeps the team's order first and drops duplicates, so an online team
        // member appears once, in team position.
        for (String member : TeamState.get(server).members()) crew.add(UUID.fromString(member));
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (!(online instanceof FakePlayer)) crew.add(online.getUUID());
        }
        for (UUID id : crew) {
            int rank = Bestiary.rank(server, id, kind);
            // Players with rank 0 are left off, so a kind nobody has studied shows only its name
            // and kill figures.
            if (rank > 0) parts.add(Component.translatable("hud.ultimateskyblock.plinth.rank", nameOf(server, id), Ledger.numeral(rank)));
        }
        PlinthState state = PlinthState.get(server);
        parts.add(Component.translatable("hud.ultimateskyblock.plinth.slain", state.slain(kind)));
        state.first(kind).ifPresent(fb -> parts.add(
                Component.translatable("hud.ultimateskyblock.plinth.first", fb.name(), fb.day())));
        // A spare says so at the end of its line, since it grants nothing and never cues.
        if (watch(server, kind) != plinth) parts.add(Component.translatable("hud.ultimateskyblock.plinth.spare", name));
        return ComponentUtils.formatList(parts, Component.literal(SEPARATOR));
    }

    /**
     * The parts are joined with a spaced middle dot.
     */
    private static final String SEPARATOR = " \u00b7 ";

    /**
     * Uses the live name when the player is online, then the server's name cache, and shows ? for
     * an unknown ID.
     */
    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        return online != null ? online.getName().getString() : server.services().nameToIdCache().get(id).map(p -> p.name()).orElse("?");
    }

    /** The plinth the player is looking at, with its line, or NONE. */
    public static PlinthInfoPayload look(ServerPlayer player) {
        // A player outside a server level gets NONE and no readout.
        if (!(player.level() instanceof ServerLevel level)) return PlinthInfoPayload.NONE;
        Vec3 eye = player.getEyePosition();
        // The ray reaches as far as the player could interact with a block, so the readout appears
        // only within use range.
        Vec3 reach = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        // Rays use block outlines and pass through fluids, so a plinth under water can still be
        // read.
        net.minecraft.world.phys.BlockHitResult hit = level.clip(new net.minecraft.world.level.ClipContext(eye, reach,
                net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && level.getBlockEntity(hit.getBlockPos()) instanceof TrophyPlinthBlockEntity plinth && plinth.kind() != null) {
            // The hit position is copied as an immutable block position before going into the
            // payload.
            return new PlinthInfoPayload(hit.getBlockPos().immutable(), line(level.getServer(), plinth));
        }
        return PlinthInfoPayload.NONE;
    }

    /**
     * Holds the last payload sent to each player, NONE included. That means looking away sends
     * NONE once and then nothing more until the payload changes.
     */
    private static final Map<java.util.UUID, PlinthInfoPayload> SENT = new java.util.HashMap<>();

    /** Sends each player's readout only when it differs from the last one sent. */
    private static void readouts(MinecraftServer server) {
        // Entries for players who have left are dropped, so a player who rejoins always gets the
        // current payload.
        SENT.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Clients without the readout channel are skipped, so no payload is sent that they
            // cannot receive.
            if (player instanceof FakePlayer || !ServerPlayNetworking.canSend(player, PlinthInfoPayload.TYPE)) continue;
            PlinthInfoPayload info = look(player);
            // When the payload equals the last one sent to this player, nothing is sent. Mount and
            // takeBack clear the entry to force a resend.
            if (info.equals(SENT.get(player.getUUID()))) continue;
            SENT.put(player.getUUID(), info);
            ServerPlayNetworking.send(player, info);
        }
    }
}
