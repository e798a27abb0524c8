/*
 * Turns a barrel into a feeding trough and, on a fixed tick interval, breeds the herd around it
 * from the barrel's stock. A sneaking player holding hay and having the Herdsman perk marks a
 * barrel through the block-use callback. Marking attaches the owner's UUID and records the
 * position in FarmPlaces; later uses of a marked barrel only show its status. The server tick
 * walks the recorded troughs, drops records whose barrel is gone or unmarked, and runs a feeding
 * round on the rest. state and round apply the same checks in the same order: the owner's perk,
 * the herd-size gate, then food for ready animals.
 */
package no.garnera.ultimateskyblock.skill.perks.farming;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import no.garnera.ultimateskyblock.SkyblockConfig;
import no.garnera.ultimateskyblock.place.Signals;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.skill.Skills;
import no.garnera.ultimateskyblock.ui.Overlay;

import org.jspecify.annotations.Nullable;

/**
 * Trough: a barrel a sneaking Herdsman marks with a hay block, from which the herd
 * around it is fed:
 * <ul>
 *   <li>{@link State#FEEDING} — there is a ready animal and food for it in the barrel:
 *       on each interval the trough pairs ready adults of the same type.</li>
 *   <li>{@link State#FULL} — the herd in reach is too large: nothing is fed.</li>
 *   <li>{@link State#NO_FEED} — no ready animal has food in the barrel.</li>
 *   <li>{@link State#SLEEPING} — the owner does not have the Herdsman perk.</li>
 * </ul>
 */
public final class Trough {
    /** Marks a barrel as a trough; the value is its maker's UUID. Serialized with the BE. */
    public static final AttachmentType<UUID> TROUGH = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "trough"),
            builder -> builder.persistent(UUIDUtil.CODEC));

    /** Vertical reach of the herd search, in blocks. */
    private static final int PEN_HEIGHT = 3;

    private Trough() {}

    public enum State {FEEDING, FULL, NO_FEED, SLEEPING}

    /**
     * Nothing happens until this runs; each call adds both listeners again.
     */
    public static void register() {
        UseBlockCallback.EVENT.register(Trough::useBlock);
        ServerTickEvents.END_SERVER_TICK.register(Trough::tick);
    }

    /**
     * The instanceof test is false for null, so a missing block entity reads as no trough.
     */
    public static boolean is(@Nullable BlockEntity entity) {
        return entity instanceof BarrelBlockEntity && entity.hasAttached(TROUGH);
    }

    /**
     * Predicate for FarmPlaces.count, so only positions whose barrel still carries the attachment
     * are counted.
     */
    private static boolean stands(ServerLevel level, BlockPos pos) {
        return is(level.getBlockEntity(pos));
    }

    /** Number of troughs an owner has standing. */
    public static int count(MinecraftServer server, UUID owner) {
        return FarmPlaces.get(server).count(server, FarmPlaces.TROUGH, owner, Trough::stands);
    }

    private static InteractionResult useBlock(Player who, Level world, InteractionHand hand, BlockHitResult hit) {
        // Only real server players using the main hand act, and only while skills are active.
        // Everything else returns PASS, so normal handling goes on.
        if (!(who instanceof ServerPlayer player) || !(world instanceof ServerLevel level)
                || player instanceof FakePlayer || player.isSpectator() || hand != InteractionHand.MAIN_HAND
                || !Skills.active(level.getServer())) {
            return InteractionResult.PASS;
        }
        BlockPos pos = hit.getBlockPos();
        if (!(level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // Sneaking with a hay block turns a plain barrel into a trough.
        if (held.is(Items.HAY_BLOCK) && player.isShiftKeyDown() && !barrel.hasAttached(TROUGH)
                && Honed.has(player, Perk.HERDSMAN)) {
            // A non-PASS result here ends the interaction, so the barrel does not open on the
            // click that makes the trough.
            return make(player, level, pos, barrel, held);
        }
        // A marked barrel shows its status but still returns PASS, so it opens as usual.
        if (barrel.hasAttached(TROUGH)) {
            Overlay.send(player, status(level, pos, barrel));
        }
        return InteractionResult.PASS;
    }

    private static InteractionResult make(
            ServerPlayer player, ServerLevel level, BlockPos pos, BarrelBlockEntity barrel, ItemStack hay) {
        // The cap is checked before anything changes: with troughMax 3 and 3 standing, the player
        // gets the limit message and FAIL, and keeps the hay.
        int max = SkyblockConfig.get().troughMax;
        int kept = count(level.getServer(), player.getUUID());
        if (kept >= max) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.trough_max", kept, max)
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        // setChanged makes the new attachment get saved with the block entity. The FarmPlaces
        // entry is what tick and count iterate, while is reads the attachment, so both are needed.
        barrel.setAttached(TROUGH, player.getUUID());
        barrel.setChanged();
        FarmPlaces.get(level.getServer()).add(FarmPlaces.TROUGH, level, pos, player.getUUID());
        hay.consume(1, player);
        level.playSound(null, pos, SoundEvents.COMPOSTER_FILL_SUCCESS, SoundSource.BLOCKS, 1f, 0.8f);
        Signals.emit(level, pos.above(), Signals.Tier.NOTABLE, Signals.cue("farm.trough"));
        SkyblockConfig cfg = SkyblockConfig.get();
        Overlay.send(player, Component.translatable("message.ultimateskyblock.trough_made",
                cfg.troughReach, cfg.troughAdults).withStyle(ChatFormatting.GOLD));
        return InteractionResult.SUCCESS;
    }

    /** Describes the trough's current state for the player. */
    public static Component status(ServerLevel level, BlockPos pos, BarrelBlockEntity barrel) {
        SkyblockConfig cfg = SkyblockConfig.get();
        // The shown adult count excludes babies. It comes from its own herd scan, separate from
        // the one state makes.
        int adults = adults(herd(level, pos));
        return switch (state(level, pos, barrel)) {
            case FEEDING -> Component.translatable("message.ultimateskyblock.trough_feeding",
                    adults, cfg.troughAdults, cfg.troughReach).withStyle(ChatFormatting.GOLD);
            case FULL -> Component.translatable("message.ultimateskyblock.trough_full",
                    adults, cfg.troughAdults).withStyle(ChatFormatting.GOLD);
            case NO_FEED -> Component.translatable("message.ultimateskyblock.trough_no_feed",
                    adults, cfg.troughAdults).withStyle(ChatFormatting.GRAY);
            case SLEEPING -> Component.translatable("message.ultimateskyblock.trough_sleeping")
                    .withStyle(ChatFormatting.GRAY);
        };
    }

    /** Read-only reading of the trough's state; feeds nothing. */
    public static State state(ServerLevel level, BlockPos pos, BarrelBlockEntity barrel) {
        // The perk is checked for the stored owner, not for whoever clicked, so a trough sleeps
        // while its maker lacks Herdsman.
        if (!FarmingHoned.honed(level.getServer(), barrel.getAttached(TROUGH), Perk.HERDSMAN)) {
            return State.SLEEPING;
        }
        List<Animal> herd = herd(level, pos);
        // FarmingRules judges the adult count against troughAdults; when it refuses, the state is
        // FULL before any food is looked at.
        if (!FarmingRules.troughFeeds(adults(herd), SkyblockConfig.get().troughAdults)) {
            return State.FULL;
        }
        for (Animal animal : herd) {
            // One ready animal with any matching item is enough for FEEDING; slot 0 is a real
            // slot, hence the test is >= 0.
            if (ready(animal) && feed(barrel, animal) >= 0) {
                return State.FEEDING;
            }
        }
        return State.NO_FEED;
    }

    private static void tick(MinecraftServer server) {
        // Clamped to 1 so a zero or negative interval runs every tick instead of dividing by zero
        // in the modulo.
        int every = Math.max(1, SkyblockConfig.get().troughIntervalTicks);
        if (server.getTickCount() % every != 0 || !Skills.active(server)) return;
        FarmPlaces places = FarmPlaces.get(server);
        for (FarmPlaces.Place place : places.of(FarmPlaces.TROUGH)) {
            ServerLevel level = server.getLevel(place.dimension());
            // Troughs in a missing dimension, an unloaded chunk or a non-entity-ticking area are
            // skipped but kept, so they resume once loaded.
            if (level == null || !level.isLoaded(place.pos()) || !level.isPositionEntityTicking(place.pos())) continue;
            if (level.getBlockEntity(place.pos()) instanceof BarrelBlockEntity barrel
                    && barrel.hasAttached(TROUGH)) {
                round(level, place.pos(), barrel);
            } else {
                // The chunk is loaded but the block is no longer a marked barrel, so the stale
                // record is dropped.
                places.remove(level, place.pos());
            }
        }
    }

    /** One feeding round: the fullness gate, then each type's ready animals are fed in pairs. Returns animals fed. */
    public static int round(ServerLevel level, BlockPos pos, BarrelBlockEntity barrel) {
        // Same owner-perk gate as state; a sleeping trough feeds nothing and shows no smoke.
        if (!FarmingHoned.honed(level.getServer(), barrel.getAttached(TROUGH), Perk.HERDSMAN)) {
            return 0;
        }
        SkyblockConfig cfg = SkyblockConfig.get();
        List<Animal> herd = herd(level, pos);
        if (!FarmingRules.troughFeeds(adults(herd), cfg.troughAdults)) {
            // Herd too large: nothing is fed, smoke shows the trough is idle.
            level.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    3, 0.2, 0.05, 0.2, 0.01);
            return 0;
        }
        // Ready animals grouped by type, in the order they were found.
        Map<EntityType<?>, List<Animal>> ready = new LinkedHashMap<>();
        for (Animal animal : herd) {
            if (ready(animal)) {
                // Grouping by type keeps each pair of the same species, since only matching
                // animals can breed.
                ready.computeIfAbsent(animal.getType(), t -> new ArrayList<>()).add(animal);
            }
        }
        int size = herd.size(); // each pair counts its coming baby toward the herd size
        int fed = 0;
        for (List<Animal> kind : ready.values()) {
            // Servings are the smaller of the FarmingRules allowance and the matching food rounded
            // down to even: 5 wheat gives 5 / 2 * 2 = 4, so at most two pairs. Food is counted
            // against the first animal of the type.
            int servings = Math.min(FarmingRules.troughServings(kind.size(), size, cfg.troughAdults),
                    portions(barrel, kind.getFirst()) / 2 * 2);
            // Animals are taken two at a time. With an odd servings value the last one is left
            // out: servings 3 feeds only indices 0 and 1.
            for (int i = 0; i + 1 < servings; i += 2) {
                for (int j = 0; j < 2; j++) {
                    Animal animal = kind.get(i + j);
                    // feed finds the first matching slot again for each animal and take removes a
                    // single item from it.
                    take(barrel, feed(barrel, animal));
                    // Love mode starts with no player recorded as its cause.
                    animal.setInLove(null);
                    Signals.emit(level, animal.blockPosition().above(), Signals.Tier.MINOR,
                            Signals.cue("farm.love"), 1);
                }
                fed += 2;
                // size only reaches FarmingRules for later types: a herd of 6 whose first type
                // feeds two pairs passes 8 for the next type.
                size++;
            }
        }
        if (fed > 0) {
            // Marked dirty only when items were taken, so the emptied slots are saved.
            barrel.setChanged();
            level.playSound(null, pos, SoundEvents.GENERIC_EAT.value(), SoundSource.BLOCKS, 0.6f, 1f);
        }
        return fed;
    }

    /** Forgets every registered trough. */
    public static void reset(MinecraftServer server) {
        // Only the FarmPlaces records go; barrels keep their attachment. Records whose dimension
        // has no level stay.
        for (FarmPlaces.Place place : FarmPlaces.get(server).of(FarmPlaces.TROUGH)) {
            ServerLevel level = server.getLevel(place.dimension());
            if (level != null) {
                FarmPlaces.get(server).remove(level, place.pos());
            }
        }
    }

    /** The living, herdable animals within the trough's reach. */
    static List<Animal> herd(ServerLevel level, BlockPos pos) {
        int reach = SkyblockConfig.get().troughReach;
        // The trough's block box grows by troughReach sideways and PEN_HEIGHT up and down: reach 4
        // gives a 9×7×9 area centred on the barrel.
        return level.getEntitiesOfClass(Animal.class, new AABB(pos).inflate(reach, PEN_HEIGHT, reach),
                animal -> animal.isAlive() && Herding.herdable(animal));
    }

    static int adults(List<Animal> herd) {
        int adults = 0;
        // Babies add nothing, so the FULL gate weighs adults alone.
        for (Animal animal : herd) adults += animal.isBaby() ? 0 : 1;
        return adults;
    }

    private static boolean ready(Animal animal) {
        // Age 0 rules out breeding cooldown. Animals already in love are excluded so they are not
        // fed a second time.
        return !animal.isBaby() && animal.getAge() == 0 && animal.canFallInLove() && !animal.isInLove();
    }

    private static int feed(Container barrel, Animal animal) {
        // Slots are scanned in order and the first matching one is used; -1 means the barrel holds
        // no food for this animal.
        for (int i = 0; i < barrel.getContainerSize(); i++) {
            ItemStack stack = barrel.getItem(i);
            if (!stack.isEmpty() && animal.isFood(stack)) {
                return i;
            }
        }
        return -1;
    }

    private static int portions(Container barrel, Animal animal) {
        int portions = 0;
        for (int i = 0; i < barrel.getContainerSize(); i++) {
            ItemStack stack = barrel.getItem(i);
            // Sums every matching stack, so food split over several slots counts in full.
            portions += !stack.isEmpty() && animal.isFood(stack) ? stack.getCount() : 0;
        }
        return portions;
    }

    private static void take(Container barrel, int slot) {
        // A -1 slot from feed is ignored, so nothing is taken when no food matched.
        if (slot >= 0) barrel.removeItem(slot, 1);
    }
}
