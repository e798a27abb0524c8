// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: name, inventory, abilities, food, experience,
// and a list of every message, title and action-bar text sent to the player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final List<String> messages = new ArrayList<>();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    /** A player's own attributes; its bare hand hits for 1. */
    @Override
    protected void addDefaultAttributes(AttributeMap map) {
        map.add(Attributes.ATTACK_DAMAGE);
        map.getInstance(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        map.add(Attributes.ATTACK_SPEED);
        map.add(Attributes.BLOCK_INTERACTION_RANGE);
        map.add(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /** The player's own data as the game saves it: inventory slots, the selected slot and experience. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        net.minecraft.world.level.storage.ValueOutput slots = output.child("Inventory");
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) slots.store(String.valueOf(i), ItemStack.CODEC, stack);
        }
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.store("XpP", com.mojang.serialization.Codec.FLOAT, experienceProgress);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        input.child("Inventory").ifPresent(slots -> {
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                final int slot = i;
                slots.read(String.valueOf(i), ItemStack.CODEC).ifPresent(stack -> inventory.setItem(slot, stack));
            }
        });
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        experienceProgress = input.read("XpP", com.mojang.serialization.Codec.FLOAT).orElse(0.0F);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isCreative() {
        // Always false here, so hasInfiniteMaterials is too, where the game's player answers by
        // its game mode.
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /** A player who may fly (creative) takes no fall damage. */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return !abilities.mayfly && super.causeFallDamage(fallDistance, multiplier, source);
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    /**
     * Throws the stack from the player's eyes as an item entity added to the level: scattered around (a death's drop), or
     * ahead where the player looks, with the player as its thrower.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (randomly) {
            double speed = random.nextFloat() * 0.5, angle = random.nextFloat() * Math.PI * 2.0;
            item.setDeltaMovement(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            item.setDeltaMovement(getViewVector(1.0F).scale(0.3).add(0.0, 0.1, 0.0));
            item.setThrower(this);
        }
        level().addFreshEntity(item);
        return item;
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // The flag is passed on as the scatter choice here, where the game's two-argument drop
        // throws ahead and its flag only names the thrower.
        return drop(stack, includeThrowerName, Prediction.SERVER_ONLY);
    }

    /** A stat counted for the player (a server player keeps its stats). */
    public void awardStat(net.minecraft.stats.Stat<?> stat, int count) {
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
        awardStat(stat, 1);
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /** Keeps a text shown to this player; kind is "chat", "actionbar", "title" or "subtitle". */
    public void record(String kind, Component text) {
        synchronized (messages) {
            messages.add("[" + kind + "] " + (text == null ? "" : text.getString()));
        }
    }

    /** Every text shown to this player so far, oldest first. */
    public List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    /** The texts shown since the last drain, oldest first; the list is emptied. */
    public List<String> drainMessages() {
        synchronized (messages) {
            List<String> out = List.copyOf(messages);
            messages.clear();
            return out;
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        record("chat", message);
    }

    public void displayClientMessage(Component message, boolean overlay) {
        record(overlay ? "actionbar" : "chat", message);
    }

    public void sendOverlayMessage(Component message) {
        record("actionbar", message);
    }

    public FishingHook fishing;
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory, true, this);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private int containerCounter;

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    /** Opens the provider's menu as this player's open container. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu (its removed runs) and goes back to the inventory's. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // The stack is not consulted here, where the game's player also allows an item whose
        // adventure-mode rules name the block.
        return abilities.mayBuild;
    }

    /** How far the attack has recharged since the last one (0 to 1), by the ticks it takes at the attack speed. */
    public float getAttackStrengthScale(float partialTick) {
        float delay = (float) (20.0 / Math.max(getAttributeValue(Attributes.ATTACK_SPEED), 0.01));
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / delay));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** A hit is critical while the player falls onto a living target (not on the ground, climbing, in water or riding). */
    protected boolean canCriticalAttack(Entity target) {
        return fallDistance > 0.0 && !onGround() && !onClimbable() && !isInWater() && !isPassenger() && target instanceof LivingEntity;
    }

    public void onUpdateAbilities() {
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    /** The tool's speed on the block, quickened by haste; off the ground a fifth of it. */
    public float getDestroySpeed(BlockState state) {
        float speed = getMainHandItem().getDestroySpeed(state);
        MobEffectInstance haste = getEffect(MobEffects.HASTE);
        if (haste != null) speed *= 1.0F + (haste.getAmplifier() + 1) * 0.2F;
        // Mining fatigue and the underwater slowdown are left out here, unlike the game's player.
        if (!onGround()) speed /= 5.0F;
        return speed;
    }

    /** Enchanting at a table costs the levels. */
    public void onEnchantmentPerformed(ItemStack stack, int levels) {
        giveExperienceLevels(-levels);
    }

    /** An invulnerable (creative) player does not freeze. */
    @Override
    public boolean canFreeze() {
        return !abilities.invulnerable && super.canFreeze();
    }

    /** A rider gets off when it sneaks. */
    protected boolean wantsToStopRiding() {
        return isShiftKeyDown();
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable) foodData.addExhaustion(exhaustion);
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public float getLuck() {
        // Always 0 here, where the game's player reads its luck attribute.
        return 0.0F;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        record(overlay ? "actionbar" : "chat", message);
    }

    /**
     * A melee hit on the target: AttackEntityCallback listeners may take it over, else it deals the attack damage; a hit
     * that lands on a living target wears the weapon (ItemStack.postHurtEnemy).
     */
    public void attack(Entity target) {
        InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, target, null);
        if (result != InteractionResult.PASS) return;
        if (level() instanceof ServerLevel server) {
            // A charged hit lands critical (half again) when the player can strike one.
            float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Only the critical bonus is applied here, where the game's attack also scales damage
            // by the charge and adds knockback, sweeping and enchantment damage.
            if (getAttackStrengthScale(0.5F) > 0.9F && canCriticalAttack(target)) damage *= 1.5F;
            resetAttackStrengthTicker();
            boolean hurt = target.hurtServer(server, server.damageSources().playerAttack(this), damage);
            if (hurt && target instanceof LivingEntity living) getMainHandItem().postHurtEnemy(living, this);
        }
    }

    /** Using a hand on an entity: UseEntityCallback listeners answer first; when none takes it, the entity's own use. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(this, level(), hand, target, null);
        // When the entity passes, the game's player also tries the held item on a living target,
        // where this stub stops.
        return result != InteractionResult.PASS ? result : target.interact(this, hand);
    }

    /** A death drops the whole inventory, unless the keep_inventory rule keeps it. */
    @Override
    protected void dropEquipment(ServerLevel level) {
        // Vanishing-cursed items are not destroyed before the drop here, where the game's player
        // destroys them first.
        if (!level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) inventory.dropAll();
    }

    /** A dying player's experience drop: seven points a level, at most 100 (none under keep_inventory). */
    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY) || isSpectator() ? 0
                : Math.min(experienceLevel * 7, 100);
    }

    /** Each tick a rider that wants to get off does, and a living player picks up the items and experience orbs it touches. */
    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (!level().isClientSide() && isPassenger() && wantsToStopRiding()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        if (isAlive() && !isSpectator()) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
                if (!item.isRemoved()) item.playerTouch(this);
            }
            for (net.minecraft.world.entity.ExperienceOrb orb : level().getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class,
                    getBoundingBox().inflate(1.0, 0.5, 1.0))) orb.playerTouch(this);
        }
    }

    /** The main hand is the selected hotbar slot of the inventory. */
    @Override
    public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? getInventory().getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) getInventory().setItem(getInventory().getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }
}
