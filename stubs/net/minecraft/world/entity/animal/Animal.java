// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: an animal follows a player holding its food
// (TemptGoal), is fed it to fall in love (mobInteract) and breeds with another in love (BreedGoal): a baby is born and
// the breeding player's bred-animals trigger fires.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Animal extends AgeableMob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addDefaultAttributes(net.minecraft.world.entity.ai.attributes.AttributeMap map) {
        super.addDefaultAttributes(map);
        map.add(net.minecraft.world.entity.ai.attributes.Attributes.TEMPT_RANGE);
    }

    /** Goats and frogs sense a tempting player through their brain's sensor; the other kinds have a TemptGoal. */
    private net.minecraft.world.entity.ai.sensing.TemptingSensor temptingSensor;

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.BreedGoal(this, 1.0));
        if (getType() == EntityTypes.GOAT || getType() == EntityTypes.FROG) temptingSensor = new net.minecraft.world.entity.ai.sensing.TemptingSensor(this::isFood);
        else goalSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.TemptGoal(this, 1.25, this::isFood, false));
    }

    /** A brain-driven animal follows the tempting player its sensor found, up to two and a half blocks away. */
    @Override
    protected void customServerAiStep(net.minecraft.server.level.ServerLevel level) {
        if (temptingSensor == null) return;
        temptingSensor.tick(level, this);
        getBrain().getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.TEMPTING_PLAYER).ifPresent(player -> {
            if (distanceToSqr(player) > 6.25) getNavigation().moveTo(player, 1.25);
            else getNavigation().stop();
        });
    }

    /** Fed its food as a grown animal that can fall in love: one is eaten and it is in love. */
    @Override
    protected net.minecraft.world.InteractionResult mobInteract(Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isFood(stack)) return super.mobInteract(player, hand);
        if (getAge() == 0 && canFallInLove() && !level().isClientSide()) {
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            setInLove(player);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // A baby fed its food gets nothing here; Minecraft's eats one item and grows up sooner.
        return net.minecraft.world.InteractionResult.PASS;
    }

    public net.minecraft.server.level.ServerPlayer getLoveCause() {
        if (loveCause == null || !(level() instanceof net.minecraft.server.level.ServerLevel server)) return null;
        return server.getPlayerByUUID(loveCause) instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
    }

    /** A baby of the kind between the two; both wait five minutes to breed again; the bred-animals trigger fires. */
    public void spawnChildFromBreeding(net.minecraft.server.level.ServerLevel level, Animal partner) {
        net.minecraft.world.entity.AgeableMob child = getBreedOffspring(level, partner);
        net.minecraft.server.level.ServerPlayer player = getLoveCause() != null ? getLoveCause() : partner.getLoveCause();
        setAge(6000);
        partner.setAge(6000);
        setInLoveTime(0);
        partner.setInLoveTime(0);
        // Minecraft's also makes the child a baby at this point; this stub does not.
        if (child != null) {
            child.snapTo(getX(), getY(), getZ(), 0.0F, 0.0F);
            level.addFreshEntity(child);
        }
        // Unlike Minecraft's, breeding drops no experience orbs and awards no animals-bred stat.
        if (player != null) net.minecraft.advancements.triggers.CriteriaTriggers.BRED_ANIMALS.trigger(player, this, partner, child);
    }

    private int inLove;
    private java.util.UUID loveCause;

    /** The breeding food of the animal kinds registered here; other kinds (bee, …) take none of these items. */
    public boolean isFood(ItemStack stack) {
        EntityType<?> t = getType();
        if (t == EntityTypes.COW || t == EntityTypes.MOOSHROOM || t == EntityTypes.SHEEP || t == EntityTypes.GOAT)
            return stack.is(Items.WHEAT);
        if (t == EntityTypes.PIG) return stack.is(Items.CARROT) || stack.is(Items.POTATO) || stack.is(Items.BEETROOT);
        if (t == EntityTypes.CHICKEN) return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.MELON_SEEDS)
                || stack.is(Items.PUMPKIN_SEEDS) || stack.is(Items.BEETROOT_SEEDS)
                || stack.is(Items.TORCHFLOWER_SEEDS) || stack.is(Items.PITCHER_POD);
        if (t == EntityTypes.RABBIT) return stack.is(Items.CARROT);
        if (t == EntityTypes.FROG) return stack.is(Items.SLIME_BALL);
        return false;
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public void setInLove(Player player) {
        this.inLove = 600;
        this.loveCause = player == null ? null : player.getUUID();
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public int getInLoveTime() {
        return inLove;
    }

    public void setInLoveTime(int ticks) {
        this.inLove = ticks;
    }

    @Override
    public void tick() {
        super.tick();
        if (inLove > 0) inLove--;
    }
}
