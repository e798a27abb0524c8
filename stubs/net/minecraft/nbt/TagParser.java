// Stand-in for Minecraft's net.minecraft.nbt.TagParser: reads SNBT text (as CompoundTag.toString writes it).
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;

public final class TagParser {
    private static final SimpleCommandExceptionType BAD = new SimpleCommandExceptionType(new LiteralMessage("Invalid SNBT"));
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skip();
        Tag t = p.value();
        p.skip();
        if (p.i != text.length() || !(t instanceof CompoundTag c)) throw p.fail("Expected a single compound");
        return c;
    }

    public static Tag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skip();
        Tag t = p.value();
        p.skip();
        if (p.i != text.length()) throw p.fail("Trailing data");
        return t;
    }

    private CommandSyntaxException fail(String why) {
        return new CommandSyntaxException(BAD, new LiteralMessage("Invalid SNBT: " + why), s, i);
    }

    private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private boolean eat(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException { if (!eat(c)) throw fail("Expected '" + c + "'"); }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) throw fail("Expected value");
        char c = s.charAt(i);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return primitive(unquoted());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag out = new CompoundTag();
        if (eat('}')) return out;
        do {
            skip();
            String key = i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw fail("Expected key");
            expect(':');
            out.put(key, value());
        } while (eat(','));
        expect('}');
        return out;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            List<Number> nums = new ArrayList<>();
            if (!eat(']')) {
                do {
                    Tag t = primitive(unquoted());
                    if (!(t instanceof NumericTag n)) throw fail("Expected number");
                    nums.add(n.box());
                } while (eat(','));
                expect(']');
            }
            return switch (kind) {
                case 'B' -> { byte[] a = new byte[nums.size()]; for (int k = 0; k < a.length; k++) a[k] = nums.get(k).byteValue(); yield new ByteArrayTag(a); }
                case 'I' -> new IntArrayTag(nums.stream().mapToInt(Number::intValue).toArray());
                default -> new LongArrayTag(nums.stream().mapToLong(Number::longValue).toArray());
            };
        }
        ListTag out = new ListTag();
        if (eat(']')) return out;
        do out.add(value()); while (eat(','));
        expect(']');
        return out;
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(i++);
        StringBuilder sb = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            // Keeps any character after a backslash literally, so backslash-n yields the letter n,
            // which Minecraft's SNBT parser does not do.
            if (c == '\\' && i < s.length()) sb.append(s.charAt(i++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw fail("Unclosed string");
    }

    private String unquoted() {
        skip();
        int start = i;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') i++;
            else break;
        }
        return s.substring(start, i);
    }

    private Tag primitive(String t) throws CommandSyntaxException {
        if (t.isEmpty()) throw fail("Expected value");
        if (t.equals("true")) return ByteTag.ONE;
        if (t.equals("false")) return ByteTag.ZERO;
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
                    if (t.contains(".") || t.contains("e") || t.contains("E")) return DoubleTag.valueOf(Double.parseDouble(t));
                    return IntTag.valueOf(Integer.parseInt(t));
            }
        } catch (NumberFormatException e) {
            return StringTag.valueOf(t);
        }
    }
}
