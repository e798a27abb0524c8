// Stand-in for Minecraft's net.minecraft.commands.arguments.IdentifierArgument: a namespace:path argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowed(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        return id;
    }

    static boolean isAllowed(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
