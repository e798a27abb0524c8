// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: reads "ns:block[prop=value,...]",
// and where NBT is allowed a block entity's data after it in braces ("ns:block{Key:value}").
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class BlockStateParser {
    private static final SimpleCommandExceptionType BAD = new SimpleCommandExceptionType(new LiteralMessage("Invalid block state"));

    private BlockStateParser() {}

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        String s = text.strip();
        CompoundTag nbt = null;
        int brace = allowNbt ? s.indexOf('{') : -1;
        if (brace >= 0) {
            nbt = TagParser.parseCompoundFully(s.substring(brace));
            s = s.substring(0, brace).strip();
        }
        int bracket = s.indexOf('[');
        String name = bracket < 0 ? s : s.substring(0, bracket);
        Identifier id = Identifier.tryParse(name);
        if (id == null) throw fail("Invalid block id: " + name);
        Optional<Holder.Reference<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) throw fail("Unknown block: " + id);
        BlockState state = block.get().value().defaultBlockState();
        Map<Property<?>, Comparable<?>> set = new LinkedHashMap<>();
        if (bracket >= 0) {
            if (!s.endsWith("]")) throw fail("Unclosed properties in " + s);
            String body = s.substring(bracket + 1, s.length() - 1).strip();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) throw fail("Expected property=value in " + pair);
                    String key = pair.substring(0, eq).strip();
                    String value = pair.substring(eq + 1).strip();
                    Property<?> prop = block.get().value().getStateDefinition().getProperty(key);
                    if (prop == null) throw fail("Unknown property " + key + " of " + id);
                    BlockState next = with(state, prop, value);
                    if (next == null) throw fail("Invalid value " + value + " for " + key + " of " + id);
                    state = next;
                    // A property given twice here just takes its last value, while the game's
                    // parser rejects the repeated property.
                    set.put(prop, next.getValue(prop));
                }
            }
        }
        return new BlockResult(state, set, nbt);
    }

    static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> prop, String value) {
        Optional<T> v = prop.getValue(value);
        return v.isPresent() ? state.setValue(prop, v.get()) : null;
    }

    private static CommandSyntaxException fail(String why) {
        return new CommandSyntaxException(BAD, new LiteralMessage(why));
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}
