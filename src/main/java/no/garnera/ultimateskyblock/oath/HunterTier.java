/*
 * Pays out mob heads and tracks the Hunter oath's vow deeds from mob deaths, and shows boss bars
 * on marked quarry. Each non-player death credited to a real player may hand over a head: a marked
 * quarry pays the hunter who laid the mark, and an unmarked kill is a chance roll for the killer.
 * The same death may also count toward the killer's Slaying oath-tier vow deeds. Marks laid by a
 * grown hunter open a boss bar kept in BARS, which the end-of-tick handler sweeps every fifth
 * tick. BARS and the per-player skeleton tally in NIGHTS are static, process-wide state that is
 * emptied when the server stops, and none of the handlers fire until register has hooked them.
 */
package no.garnera.ultimateskyblock.oath;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.bestiary.Bestiary;
import no.garnera.ultimateskyblock.bestiary.BestiaryData;
import no.garnera.ultimateskyblock.credit.KillCredit;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skill;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.skill.Trophies;
import no.garnera.ultimateskyblock.skill.perks.SlayingPerks;
import no.garnera.ultimateskyblock.skill.perks.SlayingRules;
import no.garnera.ultimateskyblock.ui.BossBars;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * The Hunter oath's tier: headhunting, the vow's deeds, the quarry's boss bars and the
 * oath's banner.
 */
public final class HunterTier {
    private HunterTier() {}

    /** Whether a perk is held back for later; currently none is. */
    public static boolean later(Perk perk) {
        // Always false, so refuses returns false for every perk and never sends its message.
        return false;
    }

    /** Tells the player the perk comes later and returns true, if it does. */
    public static boolean refuses(ServerPlayer player, Perk perk) {
        if (!later(perk)) return false;
        Overlay.send(player, Component.translatable("message.ultimateskyblock.perk_later", perk.displayName())
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Registers the heirloom, the banner and the tier's event handlers. */
    public static void register() {
        // The supplier builds a fresh horn stack on every call.
        OathTier.heirloom(Oath.HUNTER, HuntersHorn::stack);
        // The banner is registered only once the server has started, because banner() needs that
        // server's registry access to look up patterns.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.register(
                server -> OathTier.banner(Oath.HUNTER, () -> banner(server)));
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH
                .register(HunterTier::afterDeath);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK
                .register(HunterTier::tick);
        // Only the stop clears every bar at once.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Each bar is hidden before the list is dropped so no player keeps a stale bar. NIGHTS
            // is emptied too, so static tallies don't carry into the next server run in the same
            // process.
            BARS.forEach(bar -> BossBars.hide(bar.event()));
            BARS.clear();
            NIGHTS.clear();
        });
        PackLeader.register();
        HuntersHorn.register();
    }

    // --- Headhunting ---

    /** A non-player death credited to a real player, while skills are active. */
    private static void afterDeath(LivingEntity entity, DamageSource source) {
        // Kills outside a server level, or while skills are inactive, are ignored, and so are
        // deaths of players.
        if (!(entity.level() instanceof ServerLevel level) || !Skills.active(level.getServer())) return;
        if (entity instanceof Player) return;
        // The last player to hurt the mob takes the credit when that player is a server player.
        // Otherwise KillCredit is asked, and a null answer ends the handler.
        Player recent = entity.getLastHurtByPlayer();
        ServerPlayer killer = recent instanceof ServerPlayer s ? s : KillCredit.killer(entity);
        if (killer == null || (Object) killer instanceof net.fabricmc.fabric.api.entity.FakePlayer) return;
        // Headhunting and the vow deeds are checked independently, so one kill can do both.
        headhunter(level, entity, killer);
        vowDeed(level, entity, source, killer);
    }

    /**
     * Oaths.quarry gives the UUID of the hunter who marked the mob. A marked mob routes the head
     * to that hunter, and an unmarked one goes to trophyHunter for the killer.
     */
    private static void headhunter(ServerLevel level, LivingEntity entity, ServerPlayer killer) {
        UUID hunter = Oaths.quarry(entity);
        if (hunter == null) {
            // Unmarked mobs only reach the chance roll when the bestiary counts their kind.
            if (BestiaryData.counts(entity)) trophyHunter(level, entity, killer);
            return;
        }
        // A marked kill pays the hunter who laid the mark, if they made it or have honed Headhunter.
        if (!BestiaryData.counts(entity)) return;
        // The hunter must be online, since getPlayer gives null for an offline UUID; no head is
        // given then.
        ServerPlayer hunterPlayer = level.getServer().getPlayerList().getPlayer(hunter);
        if (hunterPlayer == null || !Perk.HEADHUNTER.has(hunterPlayer) || !Skills.earning(hunterPlayer)) return;
        // Example: if someone else kills the quarry, the hunter is paid only with honed
        // Headhunter. If the hunter kills it themselves, plain Headhunter is enough.
        if (!killer.getUUID().equals(hunter) && !Honed.has(hunterPlayer, Perk.HEADHUNTER)) return;
        String kind = BestiaryData.kind(entity);
        // The rank checked is the hunter's bestiary rank for this kind, not the killer's. Below
        // headhunterRank, nothing is paid.
        if (Bestiary.rank(level.getServer(), hunter, kind) < SkyblockConfig.get().headhunterRank) return;
        give(hunterPlayer, kind);
    }

    /**
     * An unmarked kill: a chance per kill, once the kind reaches the trick rank, for a player
     * with Headhunter.
     */
    private static void trophyHunter(ServerLevel level, LivingEntity entity, ServerPlayer killer) {
        SkyblockConfig cfg = SkyblockConfig.get();
        if (!Perk.HEADHUNTER.has(killer) || !Skills.earning(killer)) return;
        // nextDouble()*100 falls in [0,100). With headhunterFarmChance 5, a roll of 4.9 passes and
        // 5.0 fails; a chance of 0 never pays, and 100 or more always passes the roll.
        if (level.getRandom().nextDouble() * 100 >= cfg.headhunterFarmChance) return;
        String kind = BestiaryData.kind(entity);
        // The killer's own rank must reach bestiaryTrickRank. This is checked after the roll, so a
        // kill below that rank still draws a random number.
        if (Bestiary.rank(level.getServer(), killer.getUUID(), kind) < cfg.bestiaryTrickRank) return;
        give(killer, kind);
    }

    /** Drops the kind's head and says so over the action bar; returns whether a mob's head was handed over. */
    static boolean give(ServerPlayer hunter, String kind) {
        ItemStack head = Trophies.head(kind);
        // Anything outside the SKULLS tag, and the wither skeleton skull in particular, is refused
        // with false before any side effect.
        if (!head.is(net.minecraft.tags.ItemTags.SKULLS) || head.is(net.minecraft.world.item.Items.WITHER_SKELETON_SKULL)) return false;
        // The name is read before the stack goes into the inventory, because add may shrink the
        // stack it is given to empty.
        var name = head.getHoverName();
        // Whatever doesn't fit in the inventory is dropped at the player instead.
        if (!hunter.getInventory().add(head)) hunter.drop(head, false, net.minecraft.util.Prediction.SERVER_ONLY);
        hunter.level().playSound(null, hunter.getX(), hunter.getY(), hunter.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 0.8F);
        Overlay.send(hunter, Component.translatable("message.ultimateskyblock.headhunter", name)
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    // --- The vow's deeds ---

    private static void vowDeed(ServerLevel level, LivingEntity entity, DamageSource source, ServerPlayer killer) {
        Perk vow = vowPerk(killer);
        // Deed 0 needs the killer to be the direct damage entity, so a projectile kill doesn't
        // count. Its key is the mob's registry id, for example minecraft:blaze.
        if (vow == null) return;
        // Deed 0: a Blaze or Witch slain directly, with a weapon in the main hand
        if ((entity instanceof Blaze || entity instanceof Witch)
                && source.getDirectEntity() == killer && SlayingPerks.weapon(killer.getMainHandItem()))
            Deeds.kind(killer, vow, 0, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        // Deed 1: skeletons slain in one night
        if (entity instanceof AbstractSkeleton) {
            // A negative night number ends the handler, so such skeleton kills neither count nor
            // reset the tally.
            long night = SlayingRules.night(level.getServer().overworld().getOverworldClockTime());
            if (night < 0) return;
            Night counted = NIGHTS.get(killer.getUUID());
            // The tally continues only within the same night. For example, a stored (12, 3) and a
            // kill on night 12 gives 4, while a kill on night 13 restarts at 1.
            int slain = counted != null && counted.night() == night ? counted.skeletons() + 1 : 1;
            NIGHTS.put(killer.getUUID(), new Night(night, slain));
            Deeds.atLeast(killer, vow, 1, slain);
        }
    }

    /**
     * Returns the first Slaying oath-tier perk the player holds, in Perk.of's order, or null when
     * none is held; that perk keys the deeds.
     */
    private static @org.jspecify.annotations.Nullable Perk vowPerk(ServerPlayer player) {
        for (Perk perk : Perk.of(Skill.SLAYING, Perk.Tier.OATH))
            if (perk.has(player)) return perk;
        return null;
    }

    private record Night(long night, int skeletons) {}
    /**
     * Holds one entry per player with only the latest night. Entries are never removed until the
     * server stops.
     */
    private static final java.util.Map<UUID, Night> NIGHTS = new java.util.HashMap<>();

    // --- Marks ---

    public static int marks(ServerPlayer hunter) {
        // The count depends on whether the hunter's oath has grown; the config's hunterGrownMarks
        // is passed along with it.
        return SlayingRules.marks(OathTier.grown(hunter, Oath.HUNTER), SkyblockConfig.get().hunterGrownMarks);
    }

    // --- The boss-bar ---

    private record Bar(LivingEntity mob, no.garnera.ultimateskyblock.ui.BossBars.Bar event, long until) {}
    /**
     * Holds one entry per laid mark. Marking the same mob twice adds a second bar, and barViewers
     * reports the first one.
     */
    private static final List<Bar> BARS = new ArrayList<>();
    /**
     * The expiry sweep runs every fifth server tick, so a bar may outlast its mob by up to four
     * ticks.
     */
    private static final int BAR_TICKS = 5;

    /** A mark was laid: shows the quarry's boss bar, once the hunter's oath has grown. */
    public static void marked(ServerPlayer hunter, LivingEntity mob, long until) {
        // Before the hunter's oath has grown, no bar is shown.
        if (!OathTier.grown(hunter, Oath.HUNTER)) return;
        no.garnera.ultimateskyblock.ui.BossBars.Bar event = no.garnera.ultimateskyblock.ui.BossBars.show(hunter.level(), mob,
                no.garnera.ultimateskyblock.ui.BossBars.Style.QUARRY,
                Component.translatable("bossbar.ultimateskyblock.quarry", mob.getDisplayName(), hunter.getDisplayName()));
        BARS.add(new Bar(mob, event, until));
    }

    private static void tick(MinecraftServer server) {
        // Returns at once when no bar is shown, and on every tick not divisible by BAR_TICKS.
        if (BARS.isEmpty() || server.getTickCount() % BAR_TICKS != 0) return;
        var it = BARS.iterator();
        while (it.hasNext()) {
            Bar bar = it.next();
            LivingEntity mob = bar.mob();
            // until is compared with the mob's own level game time, so the deadline must be in
            // that level's ticks. Losing the mark also ends the bar early.
            if (!mob.isAlive() || mob.isRemoved() || mob.level().getGameTime() > bar.until()
                    || !Quarry.marked(mob)) {
                no.garnera.ultimateskyblock.ui.BossBars.hide(bar.event());
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the sweep.
                it.remove();
            }
        }
    }

    /** Who can see this mob's bar. */
    public static java.util.Set<ServerPlayer> barViewers(LivingEntity mob) {
        // Returns an unmodifiable copy, so callers can't change the bar's viewers through it. A
        // mob with no bar gets an empty set.
        for (Bar bar : BARS) if (bar.mob() == mob) return java.util.Set.copyOf(bar.event().players());
        return java.util.Set.of();
    }

    /**
     * Builds a black banner layered with a red cross, a white skull and a red border, in that
     * order. lookupOrThrow and getOrThrow throw if the registry or a pattern is missing.
     */
    public static ItemStack banner(MinecraftServer server) {
        net.minecraft.core.Registry<net.minecraft.world.level.block.entity.BannerPattern> patterns =
                server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BANNER_PATTERN);
        net.minecraft.world.level.block.entity.BannerPatternLayers layers =
                new net.minecraft.world.level.block.entity.BannerPatternLayers.Builder()
                        .add(patterns.getOrThrow(net.minecraft.world.level.block.entity.BannerPatterns.CROSS), net.minecraft.world.item.DyeColor.RED)
                        .add(patterns.getOrThrow(net.minecraft.world.level.block.entity.BannerPatterns.SKULL), net.minecraft.world.item.DyeColor.WHITE)
                        .add(patterns.getOrThrow(net.minecraft.world.level.block.entity.BannerPatterns.BORDER), net.minecraft.world.item.DyeColor.RED)
                        .build();
        ItemStack banner = new ItemStack(net.minecraft.world.item.Items.BANNER.black());
        banner.set(net.minecraft.core.component.DataComponents.BANNER_PATTERNS, layers);
        // Italic is turned off so the name and lore don't render in the italic that custom names
        // get by default.
        banner.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                Component.translatable("oath.ultimateskyblock.hunter.banner")
                        .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.RED)));
        banner.set(net.minecraft.core.component.DataComponents.LORE,
                new net.minecraft.world.item.component.ItemLore(java.util.List.of(
                        Component.translatable("oath.ultimateskyblock.hunter.banner.lore")
                                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)))));
        banner.set(net.minecraft.core.component.DataComponents.RARITY, net.minecraft.world.item.Rarity.RARE);
        return banner;
    }
}
