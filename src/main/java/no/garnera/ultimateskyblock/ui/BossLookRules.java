package no.garnera.ultimateskyblock.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.garnera.ultimateskyblock.boss.Bosses;

/** The rules a boss look row has to meet: the scale it may stand at, the particles it may name, and the art sources that have to exist. */
public final class BossLookRules {

  /** The bounds a look's scale must stay within. */
  public static final double MIN_SCALE = 1.0;
  public static final double MAX_SCALE = 3.0;

  /** The art source tree, tools/art relative to the working directory. */
  public static final Path ART = Path.of("tools/art");

  /** Particle ids a look may name directly, Minecraft's or ours; anything else is reported as a problem. */
  static final Set<String> VOCABULARY = Set.of(
      "minecraft:happy_villager", "minecraft:end_rod", "minecraft:reverse_portal",
      "minecraft:portal", "minecraft:enchant", "minecraft:soul", "minecraft:soul_fire_flame",
      "minecraft:totem_of_undying", "minecraft:wax_on", "minecraft:wax_off", "minecraft:heart",
      "minecraft:note", "minecraft:electric_spark", "minecraft:composter",
      "minecraft:small_flame", "minecraft:crit", "minecraft:enchanted_hit",
      "minecraft:angry_villager",
      "ultimateskyblock:mote", "ultimateskyblock:rune", "ultimateskyblock:spray");

  /** Particles a look may name with the {@code physical:} prefix. */
  static final Set<String> PHYSICAL = Set.of(
      "minecraft:smoke", "minecraft:large_smoke", "minecraft:ash",
      "minecraft:white_ash", "minecraft:dust", "minecraft:falling_dust",
      "minecraft:dripping_water", "minecraft:falling_water", "minecraft:splash",
      "minecraft:bubble", "minecraft:cloud", "minecraft:flame",
      "minecraft:dripping_lava", "minecraft:campfire_cosy_smoke");

  private BossLookRules() {}

  /** The text source for a skin. */
  public static Path skinSource(String skin) {
    return ART.resolve("skin").resolve(skin + ".txt");
  }

  /** The text source for an eyes layer. */
  public static Path eyesSource(String eyes) {
    return ART.resolve("layer").resolve(eyes + ".txt");
  }

  /** The problems a look row has, in the order they are checked; empty when the row is valid. */
  public static List<String> problems(JsonObject row) {
    List<String> out = new ArrayList<>();
    String boss = text(row, "boss");
    // Every later message is prefixed with the boss id, so a row without one stops here.
    if (boss == null) {
      out.add("no boss id");
      return out;
    }
    if (!row.has("scale") || !row.get("scale").isJsonPrimitive()) {
      out.add(boss + ": no scale");
    } else {
      double scale = row.get("scale").getAsDouble();
      // Both bounds are inclusive, so 1.0 and 3.0 pass.
      if (scale < MIN_SCALE || scale > MAX_SCALE) {
        out.add(boss + ": scale " + scale + " is outside " + MIN_SCALE + " to " + MAX_SCALE);
      }
    }
    String particle = text(row, "particle");
    if (particle != null) {
      // A physical particle must carry the prefix. A bare "minecraft:smoke" is not in VOCABULARY
      // and is reported.
      boolean physical = particle.startsWith("physical:") && PHYSICAL.contains(particle.substring("physical:".length()));
      if (!physical && !VOCABULARY.contains(particle)) {
        out.add(boss + ": particle " + particle + " is neither in the vocabulary nor a physical particle");
      }
    }
    String eyes = text(row, "eyes");
    // The path resolves against the working directory, so this check depends on where the process
    // was started.
    if (eyes != null && !Files.exists(eyesSource(eyes))) {
      out.add(boss + ": eyes layer " + eyes + " has no source " + eyesSource(eyes));
    }
    String skin = text(row, "skin");
    if (skin != null && !Files.exists(skinSource(skin))) {
      out.add(boss + ": skin " + skin + " has no source " + skinSource(skin));
    }
    String mob = text(row, "mob");
    String encounterMob = Bosses.def(boss).map(Bosses.Def::mob).orElse(null);
    // The check runs only when both sides are known. An unknown boss id or a row without a mob
    // passes silently.
    if (mob != null && encounterMob != null && !mob.equals(encounterMob)) {
      out.add(boss + ": look mob " + mob + " is not encounters.json's " + encounterMob);
    }
    return out;
  }

  private static String text(JsonObject row, String key) {
    JsonElement e = row.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }
}
