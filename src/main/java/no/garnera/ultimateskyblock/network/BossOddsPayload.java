package no.garnera.ultimateskyblock.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import no.garnera.ultimateskyblock.boss.Drops;
import no.garnera.ultimateskyblock.ui.BossOdds;

/**
 * The boss odds as numbers: per boss its state, kills, ability ownership and each drop row's
 * current chance. Only the odds travel; item, rarity, base chance and amounts come from the
 * decoder's own drop table.
 *
 * A row beyond the decoder's table has no item to give and is dropped from the view.
 */
public record BossOddsPayload(List<BossOdds.Entry> entries) implements CustomPacketPayload {
    public static final Type<BossOddsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("ultimateskyblock", "boss_odds"));

    public static final StreamCodec<ByteBuf, BossOddsPayload> CODEC = StreamCodec.of(
            BossOddsPayload::write, BossOddsPayload::read);

    private static void write(ByteBuf buf, BossOddsPayload p) {
        // Only the first 16 bosses are sent, matching the cap read enforces.
        List<BossOdds.Entry> entries = p.entries.size() > 16 ? p.entries.subList(0, 16) : p.entries;
        ByteBufCodecs.VAR_INT.encode(buf, entries.size());
        for (BossOdds.Entry e : entries) {
            ByteBufCodecs.stringUtf8(32).encode(buf, e.bossId());
            ByteBufCodecs.VAR_INT.encode(buf, e.state().ordinal());
            ByteBufCodecs.VAR_INT.encode(buf, e.kills());
            ByteBufCodecs.BOOL.encode(buf, e.ownsAbility());
            ByteBufCodecs.LONG.encode(buf, e.rollsAgainAt());
            ByteBufCodecs.BOOL.encode(buf, e.heat());
            ByteBufCodecs.VAR_INT.encode(buf, e.spareMaterial());
            // Row count is not trimmed here; more than 8 rows makes the decoder reject the whole
            // payload.
            ByteBufCodecs.VAR_INT.encode(buf, e.rows().size());
            for (BossOdds.RowView r : e.rows()) {
                ByteBufCodecs.DOUBLE.encode(buf, r.now());
                ByteBufCodecs.VAR_INT.encode(buf, r.sureBy());
            }
        }
    }

    private static BossOddsPayload read(ByteBuf buf) {
        int entryCount = ByteBufCodecs.VAR_INT.decode(buf);
        // Rejects before allocating, so a corrupt count cannot force a huge loop.
        if (entryCount < 0 || entryCount > 16) {
            throw new io.netty.handler.codec.DecoderException("too many boss entries: " + entryCount);
        }
        List<BossOdds.Entry> out = new ArrayList<>();
        for (int i = 0; i < entryCount; i++) {
            String bossId = ByteBufCodecs.stringUtf8(32).decode(buf);
            BossOdds.State[] states = BossOdds.State.values();
            // floorMod keeps an unknown or negative ordinal in range; for example 7 with 5 states
            // maps to 2 instead of throwing.
            BossOdds.State state = states[Math.floorMod(
                    ByteBufCodecs.VAR_INT.decode(buf), states.length)];
            int kills = ByteBufCodecs.VAR_INT.decode(buf);
            boolean owns = ByteBufCodecs.BOOL.decode(buf);
            long rollsAgainAt = ByteBufCodecs.LONG.decode(buf);
            boolean heat = ByteBufCodecs.BOOL.decode(buf);
            int spareMaterial = ByteBufCodecs.VAR_INT.decode(buf);
            int rowCount = ByteBufCodecs.VAR_INT.decode(buf);
            if (rowCount < 0 || rowCount > 8) {
                throw new io.netty.handler.codec.DecoderException("too many rows: " + rowCount);
            }
            // The rows bring only odds; names and rarities come from the table this build
            // has for the boss — a row beyond it has no name to give, so it drops.
            List<Drops.Row> table = Drops.rows(bossId);
            List<BossOdds.RowView> rows = new ArrayList<>();
            for (int r = 0; r < rowCount; r++) {
                // Both fields are read even for rows that are dropped, so the buffer stays aligned
                // with the next row.
                double now = ByteBufCodecs.DOUBLE.decode(buf);
                int sureBy = ByteBufCodecs.VAR_INT.decode(buf);
                if (r < table.size()) {
                    Drops.Row row = table.get(r);
                    rows.add(new BossOdds.RowView(row.item(), row.rarity(), row.chance(),
                            now, sureBy, row.min(), row.max()));
                }
            }
            out.add(new BossOdds.Entry(bossId, state, kills, owns, List.copyOf(rows),
                    rollsAgainAt, heat, spareMaterial));
        }
        return new BossOddsPayload(List.copyOf(out));
    }

    @Override
    public Type<BossOddsPayload> type() {
        return TYPE;
    }
}
