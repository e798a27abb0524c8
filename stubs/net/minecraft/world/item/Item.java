// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type; it keeps the properties the mod gives it.
package net.minecraft.world.item;

import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    public static final StreamCodec<RegistryFriendlyByteBuf, Holder<Item>> STREAM_CODEC =
            ByteBufCodecs.registry(Registries.ITEM).map(BuiltInRegistries.ITEM::wrapAsHolder, Holder::value);

    private final @Nullable ResourceKey<Item> id;
    private final DataComponentMap components;
    private final @Nullable Item craftingRemainder;
    private final String descriptionId;

    public Item(Properties properties) {
        this.id = properties.id;
        this.descriptionId = properties.descriptionId();
        this.craftingRemainder = properties.craftingRemainder;
        DataComponentMap.Builder b = DataComponentMap.builder();
        b.set(DataComponents.MAX_STACK_SIZE, 64);
        b.set(DataComponents.LORE, ItemLore.EMPTY);
        b.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        b.set(DataComponents.REPAIR_COST, 0);
        b.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        b.set(DataComponents.RARITY, Rarity.COMMON);
        b.set(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
        b.set(DataComponents.ITEM_NAME, Component.translatable(descriptionId));
        if (id != null) b.set(DataComponents.ITEM_MODEL, id.identifier());
        b.addAll(properties.components.build());
        this.components = b.build();
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        Integer n = components.get(DataComponents.MAX_STACK_SIZE);
        return n == null ? 1 : n;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        if (BuiltInRegistries.ITEM.wrapAsHolder(this) instanceof Holder.Reference<Item> ref) return ref;
        // Not registered (yet): a holder of its own, with its id if it has one.
        return new Holder.Reference<>(id != null ? id : ResourceKey.create(Registries.ITEM,
                Identifier.withDefaultNamespace("unregistered")), this);
    }

    /** Whether this item is in the tag (as bound in the item registry). */
    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(this).is(tag);
    }

    public boolean is(Item item) {
        return this == item;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        Component name = components.get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(descriptionId);
    }

    public Component getName(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        return name != null ? name : getName();
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public ItemStack getCraftingRemainder() {
        return craftingRemainder == null ? ItemStack.EMPTY : new ItemStack(craftingRemainder);
    }

    /**
     * Used in the air: food or drink starts being eaten (food only when the player may eat), a shield is raised; they are
     * used on over the following ticks (see getUseDuration).
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && !food.canAlwaysEat() && !player.getFoodData().needsFood() && !player.isCreative()) return InteractionResult.FAIL;
        // Equippable items are not swapped into their slot here; the game's use does that for a
        // swappable equippable before it falls through to PASS.
        if (!stack.has(DataComponents.CONSUMABLE) && !stack.has(DataComponents.BLOCKS_ATTACKS)) return InteractionResult.PASS;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Used for its whole duration: food or drink is eaten. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable == null ? stack : consumable.onConsume(level, entity, stack);
    }

    /** Let go before its time is up (the use key released): whether the item acted on it (a plain item does not). */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        // Always NONE here, while the game gives a consumable's own animation and BLOCK for an
        // item that blocks attacks.
        return ItemUseAnimation.NONE;
    }

    /** Each tick the item is in use, with the ticks of its use left (a brush brushes). */
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {
    }

    /** The ticks the item is used for: food by its eating time, a shield as long as it is held up. */
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable != null) return (int) (consumable.consumeSeconds() * 20.0F);
        return stack.has(DataComponents.BLOCKS_ATTACKS) ? 72000 : 0;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
    }

    public void onDestroyed(ItemEntity entity) {
    }

    /** The stack, carried, is clicked onto the slot: whether the item handles it (a plain item does not). */
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        return false;
    }

    /** The other stack is clicked onto this one in the slot: whether the item handles it (a plain item does not). */
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess carried) {
        return false;
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    @Override
    public String toString() {
        return id == null ? "Item@" + Integer.toHexString(hashCode()) : id.identifier().toString();
    }

    /** What the tooltip code can look things up in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        default HolderLookup.@Nullable Provider registries() {
            return null;
        }

        default float tickRate() {
            return 20.0F;
        }

        static TooltipContext of(@Nullable Level level) {
            if (level == null) return EMPTY;
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() {
                    return level.registryAccess();
                }
            };
        }
    }

    /** The settings of an item; each call sets a default data component. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        private @Nullable ResourceKey<Item> id;
        private @Nullable Item craftingRemainder;
        private @Nullable String descriptionPrefix;

        public Properties() {
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        /** The value is computed at once, with no registries (the stand-in has no late binding). */
        public <T> Properties delayedComponent(DataComponentType<T> type, Function<HolderLookup.Provider, T> value) {
            try {
                // Applied once with a null lookup and dropped silently if that throws, while the
                // game resolves the value later with the real registries, so a component that
                // needs them is missing here.
                components.set(type, value.apply(null));
            } catch (RuntimeException ignored) {
                // needs registries the stand-in does not have at this point
            }
            return this;
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainder = item;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties fireResistant() {
            // Does nothing here, while the game sets a damage resistance component so the item
            // survives fire and lava.
            return this;
        }

        /** Food is also eaten: it gets the default food consumable. */
        public Properties food(FoodProperties food) {
            component(DataComponents.FOOD, food);
            return component(DataComponents.CONSUMABLE, net.minecraft.world.item.component.Consumable.DEFAULT_FOOD);
        }

        public Properties enchantable(int value) {
            return component(DataComponents.ENCHANTABLE, new Enchantable(value));
        }

        public Properties repairable(Item item) {
            return component(DataComponents.REPAIRABLE, new Repairable(java.util.Set.of(item)));
        }

        public Properties equippable(EquipmentSlot slot) {
            return component(DataComponents.EQUIPPABLE, new Equippable(slot));
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            // Only durability comes from the material, while the game also sets its repair items
            // and enchantability and gives a sword's tool rules for cobwebs and sword-efficient
            // blocks.
            durability(material.durability());
            component(DataComponents.TOOL, new Tool(java.util.List.of(), 1.0F, 2, false));
            attackModifiers(material, attackDamage, attackSpeed);
            return component(DataComponents.WEAPON, new Weapon(1));
        }

        public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) {
            durability(material.durability());
            // No rule denies drops for the material's incorrect blocks, so any pickaxe here counts
            // as correct for every block in the tag, unlike the game.
            component(DataComponents.TOOL, new Tool(java.util.List.of(
                    Tool.Rule.minesAndDrops(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE, material.speed())), 1.0F, 1, true));
            attackModifiers(material, attackDamage, attackSpeed);
            return component(DataComponents.WEAPON, new Weapon(2));
        }

        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) {
            durability(material.durability());
            component(DataComponents.TOOL, new Tool(java.util.List.of(
                    Tool.Rule.minesAndDrops(net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE, material.speed())), 1.0F, 1, true));
            attackModifiers(material, attackDamage, attackSpeed);
            // The game's axe weapon also disables a raised shield for a few seconds, while this
            // one only wears the item.
            return component(DataComponents.WEAPON, new Weapon(2));
        }

        public Properties hoe(ToolMaterial material, float attackDamage, float attackSpeed) {
            // Unlike the game's hoe, this one has no mining rule for hoe-mineable blocks and no
            // weapon component, so it mines at base speed and hits do not wear it.
            durability(material.durability());
            attackModifiers(material, attackDamage, attackSpeed);
            return component(DataComponents.TOOL, new Tool(java.util.List.of(), 1.0F, 1, true));
        }

        /** The main hand's attack damage (the material's bonus added to the item's) and attack speed, as a tool's are. */
        Properties attackModifiers(ToolMaterial material, float attackDamage, float attackSpeed) {
            return attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                            BASE_ATTACK_DAMAGE_ID, attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE),
                            EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                            BASE_ATTACK_SPEED_ID, attackSpeed, AttributeModifier.Operation.ADD_VALUE),
                            EquipmentSlotGroup.MAINHAND)
                    .build());
        }

        public Properties trimMaterial(ResourceKey<?> material) {
            // Ignores the material, while the game stores it as a component so the item can act as
            // a trim material.
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.descriptionPrefix = "block";
            return this;
        }

        String descriptionId() {
            // A missing id gives item.unknown here, while the game throws when an item is built
            // without one.
            if (id == null) return "item.unknown";
            Identifier loc = id.identifier();
            return (descriptionPrefix == null ? "item" : descriptionPrefix) + "." + loc.getNamespace() + "." + loc.getPath().replace('/', '.');
        }
    }
}
