package no.garnera.ultimateskyblock.boss.encounter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.boss.BossRise;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.fishing.Horrors;
import no.garnera.ultimateskyblock.fishing.VoidFishing;

import org.jspecify.annotations.Nullable;

/**
 * The shared catch beat of the fishing bosses: the boss comes up as the catch, placed where
 * {@link Horrors} lands its catches, dazed, raised through {@link BossRise}, and announced to the angler.
 * Anything that fails snaps the line instead.
 */
final class HauledBoss {
    /** The amplifier of the slowness and weakness the landed boss starts with. */
    private static final int DAZE_AMPLIFIER = 4;

    private HauledBoss() {}

    /**
     * Lands a boss as the catch, or snaps the line. On a landing, {@code spend} is run and the angler is
     * sent {@code message} with the boss's name. Returns no loot either way.
     */
    static java.util.List<net.minecraft.world.item.ItemStack> land(VoidFishing.Line line,
            Bosses.@Nullable Def def, net.minecraft.world.entity.EntityType<?> fallback, int size,
            boolean stillQualifies, java.util.function.Consumer<ServerLevel> spend, String message) {
        ServerLevel level = line.level();
        ServerPlayer angler = line.angler();
        if (def == null || !stillQualifies) {
            Horrors.snap(level, angler, line.bobber());
            return java.util.List.of();
        }
        // Scale is applied to the landing box too, so the spot found fits the boss at her raised
        // size.
        double scale = def.scale();
        // The row's mob, or the fallback when the row names none or one this game does not know.
        net.minecraft.world.entity.EntityType<?> type = def.mob() == null ? fallback
                : BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(def.mob())).orElse(fallback);
        Mob mob = (type.create(level, EntitySpawnReason.TRIGGERED) instanceof Mob m) ? m : null;
        // Cube mobs take the requested size before placement; a size of 0 or less keeps the
        // default.
        if (mob instanceof AbstractCubeMob cube && size > 0) cube.setSize(size, true);
        Vec3 spot = mob == null ? null : Horrors.landing(level, angler, line.bobber(),
                at -> mob.getDimensions(mob.getPose()).scale((float) scale).makeBoundingBox(at), false);
        if (mob == null || spot == null) {
            Horrors.snap(level, angler, line.bobber());
            return java.util.List.of();
        }
        // Face the angler; the factor converts radians to degrees.
        float yaw = (float) (net.minecraft.util.Mth.atan2(angler.getZ() - spot.z, angler.getX() - spot.x)
                * 57.2957763671875) - 90f;
        mob.snapTo(spot.x, spot.y, spot.z, yaw, 0f);
        mob.setPersistenceRequired();
        int daze = SkyblockConfig.get().horrorDazeTicks;
        // Amplifier 4 is level five; both effects last horrorDazeTicks, giving the angler time to
        // react.
        mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, daze, DAZE_AMPLIFIER));
        mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, daze, DAZE_AMPLIFIER));
        level.addFreshEntity(mob);
        // A vetoed raise removes the body and snaps the line.
        BossRise.raise(level, def, mob);
        if (Bosses.of(mob).isEmpty()) {
            mob.discard();
            Horrors.snap(level, angler, line.bobber());
            return java.util.List.of();
        }
        // spend runs only after a raise that held, so a snapped line never stamps the boss's
        // cooldown.
        spend.accept(level);
        Horrors.haul(level, net.minecraft.world.phys.Vec3.atCenterOf(line.bobber()), spot);
        // Tell the angler what came up, by the boss's name.
        no.garnera.ultimateskyblock.ui.Overlay.send(angler,
                net.minecraft.network.chat.Component.translatable(message, def.name())
                        .withStyle(net.minecraft.ChatFormatting.RED));
        // The catch is the boss itself, so no items are ever returned.
        return java.util.List.of();
    }

}
