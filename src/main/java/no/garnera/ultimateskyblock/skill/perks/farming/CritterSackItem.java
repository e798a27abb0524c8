package no.garnera.ultimateskyblock.skill.perks.farming;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import no.garnera.ultimateskyblock.content.ModItems;
import no.garnera.ultimateskyblock.skill.Honed;
import no.garnera.ultimateskyblock.skill.Perk;
import no.garnera.ultimateskyblock.ui.Overlay;

/**
 * A sack holding one animal. An animal that fits is folded into a fresh sack in the main hand; sneak-using
 * the filled sack on a block releases the animal there.
 *
 * What fits is size-gated: small animals and babies always fit; the big farm animals (cows, mooshrooms,
 * sheep, pigs, goats) need the Rancher's Honing; anything else is up to {@link Menagerist}.
 */
public class CritterSackItem extends Item {

    /** The held animal: its type, its saved data and where it was taken from. */
    public record Critter(EntityType<?> type, CompoundTag data, GlobalPos from) {
        static final Codec<Critter> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(Critter::type),
            CompoundTag.CODEC.fieldOf("data").forGetter(Critter::data),
            GlobalPos.CODEC.fieldOf("from").forGetter(Critter::from)).apply(i, Critter::new));
        static final StreamCodec<RegistryFriendlyByteBuf, Critter> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.registry(Registries.ENTITY_TYPE), Critter::type,
            ByteBufCodecs.COMPOUND_TAG, Critter::data,
            GlobalPos.STREAM_CODEC, Critter::from,
            Critter::new);
    }

    /**
     * Registered in a static initializer; init() exists only to force this class to load before
     * the component is used.
     */
    public static final DataComponentType<Critter> CRITTER = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("ultimateskyblock", "critter"),
        DataComponentType.<Critter>builder().persistent(Critter.CODEC).networkSynchronized(Critter.STREAM_CODEC).build());

    public CritterSackItem(Properties properties) { super(properties); }

    public static void init() { /* loading the class registers CRITTER */ }

    /** Whether the player may sack animals at all: Rancher perk or the Menagerist. */
    static boolean sacker(ServerPlayer player) { return Perk.RANCHER.has(player) || Menagerist.holds(player); }

    /** Animals that fit the sack at any age. */
    private static final Set<EntityType<?>> SMALL = Set.of(
        EntityTypes.CHICKEN, EntityTypes.RABBIT, EntityTypes.FROG, EntityTypes.BEE);
    /** Grown farm animals that fit with the Rancher's Honing. */
    private static final Set<EntityType<?>> BIG = Set.of(
        EntityTypes.COW, EntityTypes.MOOSHROOM, EntityTypes.SHEEP, EntityTypes.PIG, EntityTypes.GOAT);

    /** A free, living animal that is not someone else's pet fits if it is small or a baby, big with the
     *  Rancher's Honing, or allowed by the Menagerist. */
    static boolean fits(Animal animal, ServerPlayer player) {
        // Leashed, ridden or riding animals never fit, so sacking cannot break a leash or unseat
        // anyone.
        if (!animal.isAlive() || animal.isLeashed() || animal.isVehicle() || animal.isPassenger()) return false;
        if (animal instanceof TamableAnimal pet && pet.isTame() && !pet.isOwnedBy(player)) return false;
        // Small types and any baby fit before the Rancher's Honing or Menagerist is consulted.
        if (SMALL.contains(animal.getType()) || animal.isBaby()) return true;
        return BIG.contains(animal.getType()) && Honed.has(player, Perk.RANCHER)
            || Menagerist.sacks(player, animal);
    }

    /** Fold the animal into a new sack and put that sack in the main hand. */
    static boolean sack(ServerPlayer player, Animal animal) {
        ServerLevel level = player.level();
        // Problems while saving are discarded; the sack keeps whatever data could be written.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        animal.saveWithoutId(out);
        ItemStack sack = new ItemStack(ModItems.CRITTER_SACK);
        sack.set(CRITTER, new Critter(animal.getType(), out.buildResult(),
            GlobalPos.of(level.dimension(), animal.blockPosition())));
        level.playSound(null, animal.blockPosition(), SoundEvents.BUNDLE_INSERT, SoundSource.PLAYERS, 0.9f, 0.9f);
        // The animal is saved before it is discarded, so its data is captured while it still
        // exists.
        animal.discard(); // removed, not killed: no drops
        // Replaces whatever was in the main hand with the new sack.
        player.setItemInHand(InteractionHand.MAIN_HAND, sack);
        return true;
    }

    @Override
    public Component getName(ItemStack stack) {
        Critter critter = stack.get(CRITTER);
        return critter == null ? super.getName(stack)
            : Component.translatable("item.ultimateskyblock.critter_sack.holding", critter.type().getDescription());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack sack = context.getItemInHand();
        Critter critter = sack.get(CRITTER);
        // Without a player there is nobody to check for sneaking, so nothing is released.
        if (critter == null || context.getPlayer() == null) return InteractionResult.PASS; // empty sack
        if (!context.getPlayer().isShiftKeyDown()) {
            if (context.getPlayer() instanceof ServerPlayer player) Overlay.send(player,
                    Component.translatable("message.ultimateskyblock.critter_sneak").withStyle(ChatFormatting.GRAY));
            return InteractionResult.PASS; // sneak to release
        }
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            // On the client, report success so the hand swings; the server does the actual
            // release.
            return InteractionResult.SUCCESS;
        }
        BlockPos clicked = context.getClickedPos();
        // A replaceable block such as grass is released into directly; otherwise the animal goes
        // on the clicked face's neighbour.
        BlockPos at = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        // No releasing over the void.
        if (Herding.voidBelow(level, at)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.critter_void").withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        Optional<Entity> made = EntityType.create(critter.type(),
            TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), critter.data()), level, EntitySpawnReason.BUCKET);
        // Every failure below returns before shrink, so the sack keeps its animal.
        if (made.isEmpty()) return InteractionResult.FAIL;   // could not be recreated; the sack keeps it
        Entity animal = made.get();
        // Centred on the block and turned to face the player (player yaw + 180°, wrapped into
        // -180..180).
        animal.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
            Mth.wrapDegrees(player.getYRot() + 180f), 0f);
        animal.setDeltaMovement(Vec3.ZERO);
        animal.resetFallDistance();
        // The collision test runs before adding, so an animal that would suffocate is never
        // spawned.
        if (!level.noCollision(animal)) {
            Overlay.send(player, Component.translatable("message.ultimateskyblock.critter_no_room").withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        if (!level.addFreshEntity(animal)) {
            // The saved data carries the old UUID; if that UUID is still in the world the add
            // fails, so one retry uses a new one.
            animal.setUUID(UUID.randomUUID()); // the saved UUID may still be taken; retry with a fresh one
            if (!level.addFreshEntity(animal)) return InteractionResult.FAIL;
        }
        animal.setAttached(Herding.CARRIED, player.getUUID());
        if (animal instanceof Mob mob) {
            ServerLevel from = level.getServer().getLevel(critter.from().dimension());
            // A missing source dimension counts as not taken from home.
            Herding.broughtHome(player, mob, from == null || !Herding.home(from, critter.from().pos()));
        }
        level.playSound(null, at, SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 0.9f, 1.0f);
        // Creative players keep the filled sack.
        if (!player.hasInfiniteMaterials()) sack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
