package no.garnera.ultimateskyblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mobs and visitors from the start: a zombie closes in on the player and hits it, and its swing opens the mod's melee
 * tell (through the MeleeAttackGoal hook) and a critical hit in that tell staggers it; a spider's leap is held as a crouch (the LeapAtTargetGoal hook) and a hit in
 * that window lands the flip trick; the visitor docks at the hitching post when its countdown ends, with its stall's
 * offers laid through the trader's updateTrades hook, and a trade taken at its stall reaches the mod through notifyTrade.
 */
class MobsStartTest {
    @TempDir
    Path dir;

    @Test
    void aZombieHitsWithItsSwingTellIsStaggeredAndASpiderIsFlipped() throws Exception {
        // The player has the ranks that show tells and tricks (an operator's setting, in place of kills).
        Files.createDirectories(dir.resolve("run/config"));
        // The current VERSION keeps the file from being migrated, which would reset the keys a
        // migration does not carry.
        Files.writeString(dir.resolve("run/config/ultimateskyblock.json"),
                "{\"configVersion\": " + SkyblockConfig.VERSION + ", \"bestiaryTellRank\": 0, \"bestiaryTrickRank\": 0}");
        // A walkway from the island, and a wall at its end that holds the player against the hits' knockback.
        String walkway = "/fill 10 63 9 13 63 9 minecraft:stone\n/fill 14 64 9 14 65 9 minecraft:stone\n";
        // 60 sprinted ticks let the zombie close in and swing before the hits start; the final
        // attack kills it so it is gone before the spider.
        String out = Launch.run(dir, walkway
                + "/summon minecraft:zombie\n/tp 13 64 9\n/tick sprint 60\n"
                // Hits while falling from a block up land critical; one in the zombie's swing tell staggers it.
                + "/tp 13 65 9\n/tick sprint 2\n@attack zombie\n".repeat(6) + "@attack zombie kill\n"
                // The spider is held three blocks off by a wall, within leaping range.
                + "/tp 9 64 9\n/summon minecraft:spider\n/setblock 11 64 9 minecraft:stone\n/tp 13 64 9\n/tick sprint 20\n"
                + "@attack spider\n".repeat(6), "--server");
        // The swing tell opens only once the zombie has hit and its cooldown runs down beside the player.
        assertTrue(out.contains("kind=SWING"), out);
        // The entity shows as its translation key, as the host prints it.
        assertTrue(out.contains("[actionbar] You staggered the entity.minecraft.zombie!"), out);
        // CROUCH is the spider's held leap, the window the flip trick needs.
        assertTrue(out.contains("kind=CROUCH"), out);
        assertTrue(out.contains("[actionbar] You flipped the entity.minecraft.spider!"), out);
    }

    @Test
    void theVisitorDocksWithItsStallLaidAndATradeIsTaken() throws Exception {
        // 6100 ticks run the visitor's countdown to its end with the hitching post already placed.
        String out = Launch.run(dir, "/setblock 10 64 9 ultimateskyblock:hitching_post\n/tick sprint 6100\n"
                // The visitor used opens its stall; offer 1 (one of its goods, for an emerald) is picked and taken.
                + "/give minecraft:emerald 8\n@use minecraft:wandering_trader\n@menu trade 1\n@menu 2\n@menu 30\n", "--server");
        assertTrue(out.contains("VisitorPayload[persona=tamsin"), out);
        // The arrival names the stall's rare, read from the offers the trader laid when first asked for them.
        assertTrue(out.contains("[actionbar] Tamsin: ") && out.contains(" Rare today: "), out);
        assertTrue(out.contains("[menu] MerchantMenu Tamsin"), out);
        // The result's count and name are captured so the next two checks follow the same item.
        Matcher picked = Pattern.compile("\\[menu] offer 1 picked; result: (\\d+ \\S+)").matcher(out);
        assertTrue(picked.find(), out);
        // The result taken onto the cursor and put down in the player's slot 0 (menu slot 30), the emerald paid.
        assertTrue(out.contains("[menu] carried: " + picked.group(1)), out);
        assertTrue(out.contains("[inventory] slot 0: " + picked.group(1)), out);
        // The trader was told (notifyTrade): the mod marks the deed and credits the reputation of a first trade.
        try (var in = new GZIPInputStream(Files.newInputStream(dir.resolve("run/world/data/ultimateskyblock/onboarding.dat")))) {
            // ISO-8859-1 maps each byte to one char, so the ASCII key can be found in the raw NBT
            // bytes.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("trade_done"));
        }
        CompoundTag trader = NbtIo.readCompressed(dir.resolve("run/world/data/ultimateskyblock/trader.dat"), NbtAccounter.unlimitedHeap());
        // A first trade credits 2 reputation; a missing key reads as 0 and fails.
        assertEquals(2, trader.getCompoundOrEmpty("data").getIntOr("reputation", 0));
    }
}
