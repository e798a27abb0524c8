// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: really holds its item, count and data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public final class ItemStack implements DataComponentGetter, ItemInstance {
    /** Components written under their registered id; types without a codec or id stay out. */
    private static final Codec<Map<DataComponentType<?>, Object>> COMPONENTS_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<DataComponentType<?>, Object> input) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : input.entrySet()) {
                Codec<Object> codec = (Codec<Object>) e.getKey().codec();
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                if (codec == null || id == null) continue;
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.isSuccess()) out.put(id.toString(), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<Map<DataComponentType<?>, Object>> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).map(fields -> {
                Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
                fields.forEach((key, value) -> {
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(key));
                    if (type == null || type.codec() == null) return;
                    type.codec().parse(ops, value).result().ifPresent(v -> out.put(type, v));
                });
                return out;
            });
        }
    };

    /** Item ids; reading one first makes sure the vanilla items are registered. */
    private static final Codec<Item> ITEM_CODEC = Identifier.CODEC.xmap(id -> {
        Objects.requireNonNull(Items.AIR);
        return BuiltInRegistries.ITEM.getValue(id);
    }, BuiltInRegistries.ITEM::getKey);

    /**
     * Here the count may be any int, and components holds only values that differ from the item's
     * defaults: removed defaults are not written, and unknown ids are skipped on read. The game
     * limits the count to 1 to 99, writes removals with a ! prefix and fails on unknown ids.
     */
    private static final Codec<ItemStack> ANY_CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            COMPONENTS_CODEC.optionalFieldOf("components", Map.of()).forGetter(ItemStack::changedComponents))
            .apply(i, ItemStack::new));
    /** A stack that is not empty: an empty one (air, or a count below 1) is an error both ways, as in the game. */
    public static final Codec<ItemStack> CODEC = ANY_CODEC.validate(stack -> stack.isEmpty()
            ? DataResult.error(() -> "Item must not be minecraft:air or an empty stack") : DataResult.success(stack));
    /** Any stack: the empty one is written as an empty map, and an empty map (or an empty stack) reads as EMPTY. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            return input.isEmpty() ? DataResult.success(ops.createMap(Map.<String, T>of())) : CODEC.encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> fields = ops.getMap(input);
            if (fields.isSuccess() && fields.getOrThrow().isEmpty()) return DataResult.success(EMPTY);
            return ANY_CODEC.parse(ops, input).map(stack -> stack.isEmpty() ? EMPTY : stack);
        }
    };
    /**
     * Sent through the codec above, so removed components are lost on the wire too, while the
     * game's network form carries the full patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC).mapStream(b -> b);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.fromCodec(OPTIONAL_CODEC).mapStream(b -> b);

    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(@Nullable Void empty) {
        this.item = null;
        this.count = 0;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item == null ? Map.of() : this.item.components().asMap());
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count);
        patch.applyTo(components);
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> changed) {
        this(item, count);
        components.putAll(changed);
    }

    private Map<DataComponentType<?>, Object> changedComponents() {
        if (item == null) return Map.of();
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        DataComponentMap proto = item.components();
        components.forEach((type, value) -> {
            if (!Objects.equals(proto.get(type), value)) out.put(type, value);
        });
        return out;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    @Override
    public int count() {
        return getCount();
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Shrinks the stack unless the entity is a creative player. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p && p.isCreative())) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.components.clear();
        out.components.putAll(components);
        return out;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(count);
        return out;
    }

    /** A stack of another item that keeps this stack's count and changed components. */
    public ItemStack transmuteCopy(ItemLike item) {
        return transmuteCopy(item, getCount());
    }

    public ItemStack transmuteCopy(ItemLike item, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.components.putAll(changedComponents());
        return out;
    }

    @Override
    public boolean is(Item item) {
        return getItem() == item;
    }

    @Override
    public boolean is(TagKey<Item> tag) {
        return getItem().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    // --- data components ---

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        return (T) components.remove(type);
    }

    public <T> @Nullable T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        T current = getOrDefault(type, fallback);
        return set(type, change.apply(current));
    }

    public <T, U> @Nullable T update(DataComponentType<T> type, T fallback, U argument,
            java.util.function.BiFunction<T, U, T> change) {
        return set(type, change.apply(getOrDefault(type, fallback), argument));
    }

    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        components.forEach((type, value) -> setRaw(b, type, value));
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentMap.Builder b, DataComponentType<T> type, Object value) {
        b.set(type, (T) value);
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        if (item == null) return DataComponentPatch.EMPTY;
        DataComponentMap proto = item.components();
        components.forEach((type, value) -> {
            if (!Objects.equals(proto.get(type), value)) setRaw(b, type, value);
        });
        for (DataComponentType<?> type : proto.keySet()) {
            if (!components.containsKey(type)) b.remove(type);
        }
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentPatch.Builder b, DataComponentType<T> type, Object value) {
        b.set(type, (T) value);
    }

    public void applyComponents(DataComponentPatch patch) {
        if (this != EMPTY) patch.applyTo(components);
    }

    public void applyComponents(DataComponentMap map) {
        if (this != EMPTY) components.putAll(map.asMap());
    }

    // --- stacking, damage, names ---

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Adds damage; at the maximum the stack breaks (shrinks by one) and onBreak hears of it. */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable ServerPlayer player, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (player != null && player.isCreative()) return;
        // The raw amount is added, while the game first lets enchantments such as Unbreaking lower
        // it and reports the change to advancement triggers.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item was = getItem();
            shrink(1);
            onBreak.accept(was);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player p && p.isCreative()) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        // Breaking only shrinks the stack here, while the game also calls back to the entity for
        // the break sound and particles and skips all of this on the client.
        if (damage >= getMaxDamage()) shrink(1);
    }

    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        hurtAndBreak(amount, entity, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Breaking a block (one that is not broken at once) wears a tool by its damage per block. */
    public void mineBlock(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos, Player miner) {
        Tool tool = get(DataComponents.TOOL);
        if (tool != null && state.getDestroySpeed(level, pos) != 0.0F) hurtAndBreak(tool.damagePerBlock(), miner, EquipmentSlot.MAINHAND);
    }

    /** A hit that landed on the target wears a weapon by its wear per attack. */
    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) {
        net.minecraft.world.item.component.Weapon weapon = get(DataComponents.WEAPON);
        if (weapon != null) hurtAndBreak(weapon.itemDamagePerAttack(), attacker, EquipmentSlot.MAINHAND);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    /** The damage source of an attack made with this stack: a player or mob attack by the attacker. */
    public DamageSource getDamageSource(LivingEntity attacker) {
        return attacker.damageSources().source(attacker instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK,
                attacker);
    }

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public Rarity getRarity() {
        return getOrDefault(DataComponents.RARITY, Rarity.COMMON);
    }

    public @Nullable Component getCustomName() {
        return get(DataComponents.CUSTOM_NAME);
    }

    public Component getItemName() {
        return getItem().getName(this);
    }

    public Component getHoverName() {
        Component custom = getCustomName();
        return custom != null ? custom : getItemName();
    }

    public Component getDisplayName() {
        // Plain brackets here, while the game colors the name by rarity, italicizes a custom name
        // and attaches a hover event that shows the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    // --- comparison ---

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** This stack, carried, is clicked onto the slot: whether its item took the click over. */
    public boolean overrideStackedOnOther(net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action, Player player) {
        return getItem().overrideStackedOnOther(this, slot, action, player);
    }

    /** The carried stack is clicked onto this one in the slot: whether this item took the click over. */
    public boolean overrideOtherStackedOnMe(ItemStack other, net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action,
            Player player, net.minecraft.world.entity.SlotAccess carried) {
        return getItem().overrideOtherStackedOnMe(this, other, slot, action, player, carried);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
