// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemArgument: an item id argument, with components in
// brackets after it as the game's command takes them (id[enchantments={name:level,...}], any other saved component in
// its saved form: id[container=[{slot:0,item:{id:"minecraft:diamond"}}]]).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.Optional;

public class ItemArgument implements ArgumentType<ItemInput> {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown item"));
    private static final SimpleCommandExceptionType UNKNOWN_COMPONENT = new SimpleCommandExceptionType(new LiteralMessage("Unknown item component"));
    private static final SimpleCommandExceptionType MALFORMED_COMPONENT = new SimpleCommandExceptionType(new LiteralMessage("Malformed item component"));
    private static final SimpleCommandExceptionType UNKNOWN_ENCHANTMENT = new SimpleCommandExceptionType(new LiteralMessage("Unknown enchantment"));

    private final CommandBuildContext context;

    public ItemArgument(CommandBuildContext context) {
        this.context = context;
    }

    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument(context);
    }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != '[') reader.skip();
        Identifier id = Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
        Optional<Holder.Reference<Item>> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.get(id);
        if (item.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader);
        }
        DataComponentPatch.Builder components = DataComponentPatch.builder();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            // Every entry here sets a component, and a repeated one replaces the earlier value;
            // the game rejects a component given twice and also reads !name entries that remove a
            // component, which this stub does not.
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int at = reader.getCursor();
                while (reader.canRead() && reader.peek() != '=') reader.skip();
                Identifier component = Identifier.tryParse(reader.getString().substring(at, reader.getCursor()).trim());
                reader.expect('=');
                DataComponentType<?> type = component == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(component);
                if (type == null || type.codec() == null) {
                    reader.setCursor(at);
                    throw UNKNOWN_COMPONENT.createWithContext(reader);
                }
                if (type == DataComponents.ENCHANTMENTS) components.set(DataComponents.ENCHANTMENTS, enchantments(reader));
                else saved(components, type, reader);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        return new ItemInput(item.get(), components.build());
    }

    /** The enchantments component's value: a compound of enchantment ids (the default namespace if none) and levels. */
    private ItemEnchantments enchantments(StringReader reader) throws CommandSyntaxException {
        int at = reader.getCursor();
        CompoundTag levels = TagParser.parseCompoundFully(value(reader));
        ItemEnchantments.Mutable out = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (String name : levels.keySet()) {
            Identifier enchantment = Identifier.tryParse(name);
            Optional<Holder.Reference<Enchantment>> holder = enchantment == null ? Optional.empty()
                    : context.lookupOrThrow(Registries.ENCHANTMENT).get(ResourceKey.create(Registries.ENCHANTMENT, enchantment));
            if (holder.isEmpty()) {
                reader.setCursor(at);
                throw UNKNOWN_ENCHANTMENT.createWithContext(reader);
            }
            // A level that is not a number reads as 0 here, and setting level 0 drops the
            // enchantment, while the game's codec reports such a level as an error.
            out.set(holder.get(), levels.getIntOr(name, 0));
        }
        return out.toImmutable();
    }

    /** Any other component's value, read from its SNBT through its codec and the registries. */
    private <T> void saved(DataComponentPatch.Builder components, DataComponentType<T> type, StringReader reader) throws CommandSyntaxException {
        int at = reader.getCursor();
        Optional<T> parsed = type.codec().parse(RegistryOps.create(NbtOps.INSTANCE, context), TagParser.parseTag(value(reader))).result();
        if (parsed.isEmpty()) {
            reader.setCursor(at);
            throw MALFORMED_COMPONENT.createWithContext(reader);
        }
        components.set(type, parsed.get());
    }

    /** A component's SNBT value: up to the next comma or closing bracket outside braces, brackets and quotes. */
    private static String value(StringReader reader) {
        int start = reader.getCursor(), depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.peek();
            if (quote != 0) {
                if (c == '\\') reader.skip();
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') quote = c;
            else if (c == '{' || c == '[') depth++;
            else if (depth > 0 && (c == '}' || c == ']')) depth--;
            else if (depth == 0 && (c == ',' || c == ']')) break;
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
