// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemArgument: an item id argument.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import java.util.Optional;

public class ItemArgument implements ArgumentType<ItemInput> {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown item"));

    public ItemArgument(CommandBuildContext context) {}

    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument(context);
    }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        Identifier id = Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
        Optional<Holder.Reference<Item>> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.get(id);
        if (item.isEmpty()) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader);
        }
        return new ItemInput(item.get());
    }
}
