// Stand-in for Minecraft's net.minecraft.world.entity.monster.Witch: a raider that targets the nearest player (but
// does not close in to hit) and, in its step (aiStep), now and then
// drinks a potion when it needs one (healing when hurt, fire resistance when burning, swiftness when its target is far):
// the bottle in hand for 32 ticks, slowed while it drinks, then the potion's effect.
package net.minecraft.world.entity.monster;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Witch extends Raider {
    private static final Identifier SPEED_MODIFIER_DRINKING_ID = Identifier.withDefaultNamespace("drinking");
    private static final AttributeModifier SPEED_MODIFIER_DRINKING =
            new AttributeModifier(SPEED_MODIFIER_DRINKING_ID, -0.25, AttributeModifier.Operation.ADD_VALUE);

    private boolean usingItem;
    private int usingTime;
    /** The effect of the potion being drunk; none for healing. */
    private Holder<MobEffect> drinking;

    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    /** A witch keeps to its target without closing in to hit. */
    @Override
    protected void registerGoals() {
        // Unlike Minecraft's witch, this one throws no potions at its target.
        addPlayerTarget();
    }

    public boolean isDrinkingPotion() {
        return usingItem;
    }

    public void setUsingItem(boolean using) {
        this.usingItem = using;
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide() && isAlive()) {
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            if (isDrinkingPotion()) {
                if (usingTime-- <= 0) {
                    setUsingItem(false);
                    setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    if (drinking == null) heal(4.0F);
                    else addEffect(new MobEffectInstance(drinking, 3600));
                    speed.removeModifier(SPEED_MODIFIER_DRINKING_ID);
                }
            } else {
                boolean pick = false;
                float roll = random.nextFloat();
                // Minecraft's witch also drinks water breathing under water; this stub never does.
                if (roll < 0.15F && isOnFire() && !hasEffect(MobEffects.FIRE_RESISTANCE)) {
                    drinking = MobEffects.FIRE_RESISTANCE;
                    pick = true;
                } else if (roll < 0.05F && getHealth() < getMaxHealth()) {
                    drinking = null;
                    pick = true;
                } else if (roll < 0.5F && getTarget() != null && !hasEffect(MobEffects.SPEED) && getTarget().distanceToSqr(this) > 121.0) {
                    drinking = MobEffects.SPEED;
                    pick = true;
                }
                if (pick) {
                    setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GLASS_BOTTLE));
                    usingTime = 32;
                    setUsingItem(true);
                    speed.removeModifier(SPEED_MODIFIER_DRINKING_ID);
                    speed.addTransientModifier(SPEED_MODIFIER_DRINKING);
                }
            }
        }
        super.aiStep();
    }
}
