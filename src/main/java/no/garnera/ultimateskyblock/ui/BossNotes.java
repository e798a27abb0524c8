package no.garnera.ultimateskyblock.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import no.garnera.ultimateskyblock.bestiary.Trophy;
import no.garnera.ultimateskyblock.boss.BossItems;
import no.garnera.ultimateskyblock.boss.Bosses;
import no.garnera.ultimateskyblock.boss.Drops;
import no.garnera.ultimateskyblock.progress.Pages;
import no.garnera.ultimateskyblock.ui.page.PageBlock;

import org.jspecify.annotations.Nullable;

/**
 * The bestiary's boss pages: a player looking at a boss, or at a dropped item that belongs to
 * one, can open a page listing what the boss drops and how rarely.
 *
 * <p>The page reads through the {@link BossOdds} view of this player, so what it shows depends
 * on what the player has learned; a boss the player has never seen gets a generic title.
 */
public final class BossNotes implements Notes.Provider {

  public static final String ID = "boss";

  public static void register() {
    Notes.register(new BossNotes());
  }

  /**
   * The boss an item belongs to, if any: a boss item, a boss trophy, or the boss's own material.
   */
  public static Optional<String> bossOf(ItemStack stack) {
    if (stack.isEmpty()) return Optional.empty();
    Optional<Bosses.Def> def = BossItems.def(stack);
    // A boss item wins over the trophy and material checks.
    if (def.isPresent()) return def.map(Bosses.Def::id);
    // Only a trophy of the boss variant names a boss.
    Trophy trophy = Trophy.of(stack);
    if (trophy != null && trophy.variant() == Trophy.Variant.BOSS) {
      return Bosses.def(trophy.kind()).map(Bosses.Def::id);
    }
    // The material is checked last: the first boss whose material is this item.
    String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    // When several bosses share a material, the first in Bosses.all() order wins.
    return Bosses.all().stream()
        .filter(d -> d.material().equals(item))
        .map(Bosses.Def::id)
        .findFirst();
  }

  @Override
  public boolean matches(ServerPlayer player, Notes.Target target) {
    // The empty string is the no-boss marker, so matches and keyState always agree.
    return !keyState(player, target).isEmpty();
  }

  @Override
  public String keyState(ServerPlayer player, Notes.Target target) {
    if (target.entity() instanceof ItemEntity dropped) {
      // A dropped item is judged by the stack it carries, not by the entity itself.
      return bossOf(dropped.getItem()).orElse("");
    }
    return target.entity() == null ? "" : Bosses.of(target.entity()).orElse("");
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public Notes.@Nullable Note note(ServerPlayer player, String state) {
    Bosses.Def def = Bosses.def(state).orElse(null);
    // An unknown boss id yields no page at all.
    if (def == null) return null;
    // The player's entry for this boss, or an unbuilt one when they have none.
    BossOdds.Entry entry = BossOdds.of(player).stream()
        .filter(e -> e.bossId().equals(def.id()))
        .findFirst()
        .orElse(BossOdds.unbuilt(def.id()));
    // This is called on every build of the page, not only on the first opening.
    BossOddsSync.opened(player, def.id());
    List<PageBlock> body = new ArrayList<>();
    for (Component line : BossOdds.head(def, entry.state())) {
      body.add(Pages.line(line));
    }
    // One row per drop, with its icon.
    for (BossOdds.RowView row : entry.rows()) {
      body.add(Pages.icon(
          BossOdds.icon(def.id(), row, entry.spareMaterial()), rowText(def.id(), row, entry)));
    }
    for (Component line
        : BossOdds.foot(entry, player.level().getGameTime(), def.tier())) {
      body.add(Pages.line(line));
    }
    // A boss the player has never seen gets the generic title instead of its name.
    Component title = entry.state() == BossOdds.State.UNSEEN
        ? Component.translatable("knowledge.ultimateskyblock.boss.unknown")
        : Component.literal(def.name());
    return new Notes.Note("notes", title, body, List.of(), 1, null);
  }

  /** One drop row: its name, its rarity word unless it always drops, and the odds shown. */
  static Component rowText(
      String bossId, BossOdds.RowView row, BossOdds.Entry entry) {
    Component right = BossOdds.rightShown(bossId, row, entry, true);
    Component name = BossOdds.name(bossId, row, entry.spareMaterial());
    // An always-dropping row leaves out the rarity word and uses its own translation key.
    if (row.rarity() == Drops.Rarity.ALWAYS) {
      return Component.translatable(
          "knowledge.ultimateskyblock.boss.row_always", name, right);
    }
    return Component.translatable(
        "knowledge.ultimateskyblock.boss.row",
        name,
        BossOdds.word(row.rarity()),
        right);
  }
}
