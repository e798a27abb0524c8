/*
 * Keeps experience points in placed jar blocks and lets players spend them. Each player's one jar
 * position is recorded in the server's SlayingState, and each jar block entity holds its own point
 * count. Players move XP in and out by hand, and kill XP flows into the hunter's jar. Trap kills
 * flow into the nearest jar whose owner has the honed perk. The points in loaded jars within pay
 * range pay for mending and for enchanting, anvil and wake costs, drawn from the nearest jar
 * first. register must run so that wake costs can be priced and paid through the jars.
 */
package no.garnera.ultimateskyblock.skill.perks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.hardcore.Wake;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Deeds;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Kill;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.PerkChoices;
import no.garnera.ultimateskyblock.skill.PerkKey;
import no.garnera.ultimateskyblock.skill.PerkToggles;
import no.garnera.ultimateskyblock.skill.SkillState;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

public final class SoulJars {
    /**
     * Says what a payment was for; every value except WAKE is lowercased and recorded as the deed
     * kind in pay.
     */
    public enum Use {ENCHANT, ANVIL, WAKE}

    private SoulJars() {}

    /**
     * Wires the wake feature's level bank to levels and pay, so wake costs are always charged as
     * Use.WAKE and never record a deed.
     */
    public static void register() {
        Wake.levelBank(new Wake.LevelBank() {
            @Override
            public int levels(ServerPlayer p, int ecoPrice) {return SoulJars.levels(p, ecoPrice);}
            @Override
            public int pay(ServerPlayer p, int ecoPrice) {return SoulJars.pay(p, ecoPrice, Use.WAKE);}
        });
    }

    // perk required, and at most one standing jar per player
    static boolean mayPlace(ServerPlayer player) {
        // Creative players, and servers where skills are inactive, skip both the perk check and
        // the one-jar limit.
        if (player.isCreative() || !Skills.active(player.level().getServer())) return true;
        if (!(Perk.SOUL_JAR.has(player) && !(player instanceof FakePlayer))) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.jar_perk").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The recorded jar only blocks placement if it still stands; a recorded position whose jar
        // has been broken lets a new jar be placed.
        var standing = SlayingState.get(player.level().getServer()).jar(player.getUUID());
        if (standing != null && stands(player.level().getServer(), standing)) {
            BlockPos p = standing.pos();
            Overlay.send(player, Component.translatable("message.ultimateskyblock.jar_one", p.getX(), p.getY(), p.getZ())
                .withStyle(ChatFormatting.GRAY));
            return false;
        }
        return true;
    }

    static void placed(ServerPlayer player, SoulJarBlockEntity be) {
        be.setOwner(player.getUUID());
        SlayingState.get(player.level().getServer())
            .setJar(player.getUUID(), GlobalPos.of(player.level().dimension(), be.getBlockPos()));
    }

    /**
     * A jar in an unloaded chunk counts as standing, since its block entity cannot be checked;
     * only a missing dimension or a loaded position without a jar counts as gone.
     */
    private static boolean stands(MinecraftServer server, GlobalPos pos) {
        ServerLevel level = server.getLevel(pos.dimension());
        return level != null && (!level.isLoaded(pos.pos()) || level.getBlockEntity(pos.pos()) instanceof SoulJarBlockEntity);
    }

    /**
     * Unlike stands, an unloaded position gives null here, so only a jar in a loaded chunk can be
     * used.
     */
    private static @Nullable SoulJarBlockEntity jarAt(MinecraftServer server, GlobalPos pos) {
        ServerLevel level = server.getLevel(pos.dimension());
        return level != null && level.isLoaded(pos.pos())
            && level.getBlockEntity(pos.pos()) instanceof SoulJarBlockEntity be ? be : null;
    }

    public static @Nullable SoulJarBlockEntity own(ServerPlayer player) {
        var pos = SlayingState.get(player.level().getServer()).jar(player.getUUID());
        return pos == null ? null : jarAt(player.level().getServer(), pos);
    }

    // moves the partial level of carried XP (or one whole level if there is none) into the jar
    static void deposit(ServerPlayer player, SoulJarBlockEntity jar) {
        long points = JarMath.pointsOf(player.experienceLevel, player.experienceProgress);
        if (points <= 0 || player instanceof FakePlayer) {PerkKey.dull(player); return;}
        // Subtracting one picks the level that holds the last carried point. With partial progress
        // that is the current level, so only the progress moves. At an exact level boundary it is
        // the level below, so that whole level moves.
        long kept = JarMath.pointsFor(JarMath.levelFor(points - 1));
        setPoints(player, kept);
        jar.add(points - kept);
        banked(player.level().getServer(), jar);
        Level level = player.level();
        level.playSound(null, jar.getBlockPos(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.4F,
            0.6F + level.getRandom().nextFloat() * 0.2F);
        shown(player, jar);
    }

    // damaged items with an XP-repair enchantment can mend from stored jar points
    public static boolean mendable(ItemStack stack) {
        return stack.isDamaged() && EnchantmentHelper.has(stack, EnchantmentEffectComponents.REPAIR_WITH_XP);
    }

    static boolean mend(ServerPlayer player, ItemStack stack) {
        // A player who is not a ServerPlayer counts as active.
        if (!mendable(stack) || player instanceof FakePlayer || !active(player)) return false;
        var level = player.level();
        List<SoulJarBlockEntity> near = near(player);
        long banked = 0;
        for (var jar : near) banked += jar.points();
        // Durability restored per XP point, taken as at least 1 so the division below cannot be by
        // zero.
        int perPoint = Math.max(1, EnchantmentHelper.modifyDurabilityToRepairFromXp(level, stack, 1));
        // Points needed, rounded up: damage 7 with 2 per point asks 4 points.
        long asked = (stack.getDamageValue() + perPoint - 1) / perPoint;
        long take = Math.min(banked, asked);
        if (take <= 0) {PerkKey.dull(player); return false;}
        // Caps the repair at the actual damage: 4 points times 2 gives 8, but only 7 is restored,
        // while all 4 points are still charged.
        int restored = (int) Math.min(stack.getDamageValue(), take * perPoint);
        stack.setDamageValue(stack.getDamageValue() - restored);
        long left = take;
        // Draws from the jars nearest first, leaving farther jars untouched once the cost is met.
        for (var jar : near) {
            long draw = Math.min(left, jar.points());
            jar.add(-draw);
            if ((left -= draw) <= 0) break;
        }
        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.4F, 1.4F);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.jar_mended", restored, take)
            .withStyle(ChatFormatting.GREEN));
        Deeds.kind(player, Perk.SOUL_JAR, 1, "mend");
        return true;
    }

    // tops the player up to the next level from the jar, never past it
    static void withdraw(ServerPlayer player, SoulJarBlockEntity jar) {
        long carried = JarMath.pointsOf(player.experienceLevel, player.experienceProgress);
        // Points at the start of the next level; the gap between this and the carried points is
        // the most one withdrawal can give.
        long onward = JarMath.pointsFor(JarMath.levelFor(carried) + 1);
        long want = Math.min(jar.points(), onward - carried);
        // Also shows the jar's total when nothing moves, so an empty jar or a full level still
        // reports its points.
        if (want <= 0 || player instanceof FakePlayer) {PerkKey.dull(player); shown(player, jar); return;}
        jar.add(-want);
        setPoints(player, carried + want);
        Level level = player.level();
        level.playSound(null, jar.getBlockPos(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.4F,
            1.1F + level.getRandom().nextFloat() * 0.3F);
        shown(player, jar);
    }

    private static void shown(ServerPlayer player, SoulJarBlockEntity jar) {
        // Computes how many levels the stored points could buy from the player's level, with
        // 65,536 passed as the price; the points are shown with grouping commas in the ROOT
        // locale.
        int worth = JarMath.affordable(player.experienceLevel, jar.points(), 65_536);
        Overlay.send(player, Component.translatable("message.ultimateskyblock.jar_points",
            String.format(Locale.ROOT, "%,d", jar.points()), worth).withStyle(ChatFormatting.GREEN));
    }

    // keeps totalExperience in step with the points moved
    static void setPoints(ServerPlayer player, long total) {
        long current = JarMath.pointsOf(player.experienceLevel, player.experienceProgress);
        int level = JarMath.levelFor(total);
        player.setExperienceLevels(level);
        // Keeps the remainder above the level's start as in-level points; the long is narrowed to
        // int here.
        player.setExperiencePoints((int) (total - JarMath.pointsFor(level)));
        // Shifts totalExperience by the same change as the carried points, clamped to 0 through
        // Integer.MAX_VALUE, so a large deposit cannot wrap it negative.
        player.totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, player.totalExperience + total - current));
    }

    // records the levels the jar holds as a deed for its online owner
    private static void banked(MinecraftServer server, SoulJarBlockEntity jar) {
        // An offline owner or a jar without an owner records nothing.
        UUID owner = jar.owner();
        ServerPlayer player = owner == null ? null : server.getPlayerList().getPlayer(owner);
        if (player != null) Deeds.atLeast(player, Perk.SOUL_JAR, 0, JarMath.levelFor(jar.points()));
    }

    // routes kill XP into the hunter's own jar when it is within flow range
    public static boolean absorb(LivingEntity victim, int points) {
        Kill kill = Kill.current();
        // The XP only counts if a kill is in progress and it belongs to this exact victim on a
        // server level.
        if (points <= 0 || kill == null || kill.victim() != victim || !(victim.level() instanceof ServerLevel level)) return false;
        ServerPlayer hunter = kill.hunter();
        if (!Skills.earning(hunter) || !Perk.SOUL_JAR.has(hunter) || !PerkToggles.on(hunter, Perk.SOUL_JAR)) return false;
        SoulJarBlockEntity jar = own(hunter);
        SkyblockConfig cfg = SkyblockConfig.get();
        // Players with the honed perk use the honed flow range from config; other players use the
        // plain flow range.
        int flow = Honed.has(hunter, Perk.SOUL_JAR) ? cfg.jarHonedFlowRange : cfg.jarFlowRange;
        // own returns null for an unloaded jar. The jar must also be in the victim's level and
        // within flow range, compared as squared distance to the block centre.
        if (jar == null || jar.getLevel() != level || jar.getBlockPos().distToCenterSqr(victim.position()) > (double) flow * flow) {
            return false;
        }
        pour(level, jar, victim, points);
        return true;
    }

    private static void pour(ServerLevel level, SoulJarBlockEntity jar, LivingEntity victim, int points) {
        jar.add(points);
        banked(level.getServer(), jar);
        // Emits a notable signal at the victim's position with the pour cue, then shows soul
        // particles and plays a sound at the jar.
        Signals.emit(level, victim.blockPosition(), Signals.Tier.NOTABLE, Signals.cue("souljar.pour"));
        BlockPos jp = jar.getBlockPos();
        level.sendParticles(ParticleTypes.SCULK_SOUL, jp.getX() + 0.5, jp.getY() + 0.9, jp.getZ() + 0.5, 2, 0.15, 0.1, 0.15, 0.01);
        level.playSound(null, jp, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.2F, 0.5F);
    }

    // trap kills pour a fixed share into the nearest loaded jar of an owner with the honed perk
    public static boolean trapKill(ServerLevel level, LivingEntity victim) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // Only the configured trap share of the victim's usual reward is poured; a share that
        // rounds to zero ends early.
        int points = SlayingRules.wellPoints(victim.getExperienceReward(level, null), cfg.soulWellTrapShare);
        if (points <= 0) return false;
        MinecraftServer server = level.getServer();
        double range = (double) cfg.jarHonedFlowRange * cfg.jarHonedFlowRange;
        SoulJarBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans every recorded jar on the server, keyed by owner UUID string, and keeps the
        // closest one in this dimension that is loaded.
        for (var entry : SlayingState.get(server).jars().entrySet()) {
            BlockPos pos = entry.getValue().pos();
            if (!entry.getValue().dimension().equals(level.dimension()) || !level.isLoaded(pos)) continue;
            // The owner must have chosen the perk and honed it; this is checked from saved state,
            // so the owner can be offline.
            if (!well(server, UUID.fromString(entry.getKey()))) continue;
            double d = pos.distToCenterSqr(victim.position());
            // Ties keep the jar found first, since a later jar must be strictly closer to replace
            // it.
            if (d <= range && d < bestDist && level.getBlockEntity(pos) instanceof SoulJarBlockEntity jar) {
                best = jar;
                bestDist = d;
            }
        }
        if (best == null) return false;
        pour(level, best, victim, points);
        return true;
    }

    private static boolean well(MinecraftServer server, UUID owner) {
        return PerkChoices.has(server, owner, Perk.SOUL_JAR)
            && SkillState.get(server).of(owner).honed().contains(Perk.SOUL_JAR.id());
    }

    // loaded jars with points within pay range, nearest first
    static List<SoulJarBlockEntity> near(Player player) {
        Level level = player.level();
        int range = SkyblockConfig.get().jarPayRange;
        BlockPos at = player.blockPosition();
        List<SoulJarBlockEntity> out = new ArrayList<>();
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding down for
        // negative values too, so the chunk square covers the whole range.
        for (int cx = (at.getX() - range) >> 4; cx <= (at.getX() + range) >> 4; cx++) {
            for (int cz = (at.getZ() - range) >> 4; cz <= (at.getZ() + range) >> 4; cz++) {
                // Chunks that are not loaded are skipped rather than loaded.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Removed or empty jars are left out, so every jar returned has points to
                    // give.
                    if (!(be instanceof SoulJarBlockEntity jar) || jar.isRemoved() || jar.points() <= 0) continue;
                    if (jar.getBlockPos().distToCenterSqr(player.position()) <= (double) range * range) out.add(jar);
                }
            }
        }
        Vec3 eye = player.position();
        // Sorted by squared distance to the player's position; mend and pay rely on this order to
        // drain the nearest jars first.
        out.sort(Comparator.comparingDouble(j -> j.getBlockPos().distToCenterSqr(eye)));
        return out;
    }

    public static int levels(Player player, int ecoPrice) {
        // A zero or negative price, a player with infinite materials, or inactive skills gives 0,
        // which means no levels are covered.
        if (ecoPrice <= 0 || player.hasInfiniteMaterials() || !active(player)) return 0;
        long banked = 0;
        for (var jar : near(player)) banked += jar.points();
        return JarMath.affordable(player.experienceLevel, banked, ecoPrice);
    }

    public static int pay(Player player, int ecoPrice, Use use) {
        int price = levels(player, ecoPrice);
        // A player who is not a ServerPlayer gets the price back but nothing is drawn from any
        // jar.
        if (price <= 0 || !(player instanceof ServerPlayer sp)) return price;
        // Turns the covered level count into a point cost at the player's current level, then
        // draws it from the jars nearest first.
        long left = JarMath.price(player.experienceLevel, price);
        for (var jar : near(player)) {
            long draw = Math.min(left, jar.points());
            jar.add(-draw);
            if ((left -= draw) <= 0) break;
        }
        if (use != Use.WAKE) Deeds.kind(sp, Perk.SOUL_JAR, 1, use.name().toLowerCase(Locale.ROOT));
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.4F, 0.5F);
        Overlay.send(sp, Component.translatable("message.ultimateskyblock.jar_paid", price).withStyle(ChatFormatting.GREEN));
        return price;
    }

    private static boolean active(Player player) {
        // Only a ServerPlayer can make this false, when its server has skills inactive.
        return !(player instanceof ServerPlayer sp) || Skills.active(sp.level().getServer());
    }
}
