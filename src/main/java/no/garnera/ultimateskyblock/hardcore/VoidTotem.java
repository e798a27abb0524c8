package no.garnera.ultimateskyblock.hardcore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.pact.Pacts;
import no.garnera.ultimateskyblock.progress.SkyTriggers;
import no.garnera.ultimateskyblock.ui.Overlay;
import no.garnera.ultimateskyblock.world.SkyblockState;

/**
 * The void guard: a player who falls out of a skyblock world is set back on
 * the solid ground he last stood on in that dimension, or on the island if
 * none is remembered, with slow falling and the pact's health toll.
 */
public final class VoidTotem {

  /** Remembered ground, per player per dimension. */
  private static final Map<UUID, Map<ResourceKey<Level>, Safe>> SAFE = new HashMap<>();

  private record Safe(Vec3 pos, BlockPos ground) {}

  private VoidTotem() {}

  /** Samples every player's ground every ten ticks in a skyblock world. */
  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      if (server.getTickCount() % 10 != 0 || !SkyblockState.isSkyblock(server)) {
        return;
      }
      for (ServerPlayer player : server.getPlayerList().getPlayers()) {
        sample(player);
      }
    });
  }

  /** Remembers {@code player}'s ground, if he stands on solid ground now. */
  public static void sample(ServerPlayer player) {
    // Only standing on dry solid ground is remembered, so a player mid-jump or swimming keeps his
    // last real footing.
    if (player.isSpectator() || !player.onGround() || player.isInLiquid()) {
      return;
    }
    // The block supporting a thin slab just below the player's feet.
    var box = player.getBoundingBox();
    // A 0.001-thick slab below the feet finds the block actually carrying the player, even when
    // standing on an edge.
    player.level().findSupportingBlock(
        player, new AABB(box.minX, box.minY - 0.001, box.minZ,
            box.maxX, box.minY, box.maxZ))
        .filter(ground -> solid(player.level(), ground))
        .ifPresent(ground -> SAFE
            .computeIfAbsent(player.getUUID(), id -> new HashMap<>())
            .put(player.level().dimension(), new Safe(player.position(), ground)));
  }

  /** Whether the guard lets this player survive falling out of the world. */
  public static boolean saves(LivingEntity entity, DamageSource source) {
    return entity instanceof ServerPlayer player
        && source.is(DamageTypes.FELL_OUT_OF_WORLD)
        && SkyblockState.isSkyblock(player.level().getServer());
  }

  /** Sets {@code player} back on his remembered ground, or on the island. */
  public static void rescue(ServerPlayer player) {
    ServerLevel level = player.level();
    Safe remembered = SAFE.getOrDefault(player.getUUID(), Map.of()).get(level.dimension());
    // The remembered ground is rechecked, since it may have been broken since it was sampled.
    Vec3 to = remembered != null && solid(level, remembered.ground()) ? remembered.pos() : null;
    if (to == null) {
      MinecraftServer server = level.getServer();
      BlockPos island = SkyblockState.get(server).island();
      // The fallback is always the overworld, even when the player fell out of another dimension.
      level = server.overworld();
      to = island == null
          ? Vec3.atBottomCenterOf(level.getRespawnData().pos())
          : Vec3.atBottomCenterOf(island.above());
    }
    player.teleportTo(
        level, to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot(), true);
    // Resetting position, motion and fall distance keeps the void fall's speed from carrying over
    // into fall damage at the new spot.
    player.connection.resetPosition();
    player.setDeltaMovement(Vec3.ZERO);
    player.resetFallDistance();
    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200));
    int toll = Pacts.voidTotemHealth(level.getServer());
    if (toll > 0) {
      Hearts.lose(player, toll);
      Overlay.send(player, Component.translatable(
          "message.ultimateskyblock.hungry_void",
          toll / 2, (int) (player.getMaxHealth() / 2f)));
    }
    SkyTriggers.VOID_TOTEM.trigger(player);
  }

  /** Whether {@code ground} has a collision shape to stand on. */
  private static boolean solid(ServerLevel level, BlockPos ground) {
    return !level.getBlockState(ground).getCollisionShape(level, ground).isEmpty();
  }

  /** Forgets every player's ground. */
  static void clear() {
    SAFE.clear();
  }

  /** Remembers {@code pos} as {@code player}'s ground in his current dimension. */
  public static void remember(ServerPlayer player, Vec3 pos) {
    SAFE.computeIfAbsent(player.getUUID(), id -> new HashMap<>())
        .put(player.level().dimension(), new Safe(pos, BlockPos.containing(pos).below()));
  }
}
