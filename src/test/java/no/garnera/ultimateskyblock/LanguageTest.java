package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every translation key the code names as a literal has its text in the language file, so no line prints as its key. */
class LanguageTest {
    /**
     * Matches only whole keys inside double quotes: a lower-case namespace, then
     * ".ultimateskyblock.", then any path.
     */
    private static final Pattern KEY = Pattern.compile("\"([a-z_]+\\.ultimateskyblock\\.[A-Za-z0-9_.\\-/]*)\"");

    @Test
    void everyLiteralKeyHasItsText() throws IOException {
        JsonObject lang = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/ultimateskyblock/lang/en_us.json"))).getAsJsonObject();
        // Sorted, so a failure lists the missing keys in a stable order.
        Set<String> missing = new TreeSet<>();
        List<Path> sources;
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path source : sources) {
            // Comments are left out: a key named in one is not shown.
            String code = Files.readString(source).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*//.*$", "")
                    .replaceAll("(?m)\\s//[^\"\\n]*$", "");
            // The trailing-comment strip above removes "//" text only when no quote follows it, so
            // a "//" inside a string literal stays in the code.
            Matcher m = KEY.matcher(code);
            while (m.find()) {
                String key = m.group(1);
                // A key ending in "." or "_" is a prefix the code completes with an id.
                if (!key.endsWith(".") && !key.endsWith("_") && !lang.has(key)) missing.add(key + " (" + source.getFileName() + ")");
            }
        }
        // Comparing with an empty set prints every missing key and its file on failure.
        assertEquals(Set.of(), missing);
    }
}
