package no.garnera.ultimateskyblock.auto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import no.garnera.ultimateskyblock.hall.CodexRules;

/**
 * A storehouse catalogue and its printable pages. Pure, so the ordering, the capping and the
 * split rules can be tested on their own. {@link #build} sums the containers into kinds;
 * {@link #pages} lays the kinds out as lines, one line per kind.
 */
public final class StorehouseIndex {

	/** Lines a kind is counted as taking on a page. */
	private static final int KIND_ROWS = 2;

	/** Lines a box entry is counted as taking on the first page. */
	private static final int BOX_ROWS = 2;

	private StorehouseIndex() {}

	/** One container: its name, where it stands, its used and total slots, and what it holds. */
	public record Box(String name, String where, int used, int slots, Map<String, Long> counts) {
		/** Named, the name is shown; unnamed, the place is shown instead. */
		Label label() {
			return name.isBlank() ? new Label(where, true) : new Label(name, false);
		}
	}

	/** A boxes-list entry — {@code place} marks that the text is a place, not a name. */
	public record Label(String text, boolean place) {}

	public record Kind(String item, long total, int chests) {}

	/**
	 * The whole catalogue as data — built once, rendered into pages after.
	 *
	 * @param kinds           every kind the containers hold, in shelf order
	 * @param fullBoxes       containers with every slot used
	 * @param nearlyFullBoxes containers with 90% or more of their slots used
	 * @param partial         some containers could not be read
	 */
	public record Index(List<Kind> kinds, List<Label> fullBoxes, List<Label> nearlyFullBoxes, int containers, boolean partial) {

		/** Just the texts of {@link #fullBoxes}. */
		public List<String> full() {
			return fullBoxes.stream().map(Label::text).toList();
		}

		/** Just the texts of {@link #nearlyFullBoxes}. */
		public List<String> nearlyFull() {
			return nearlyFullBoxes.stream().map(Label::text).toList();
		}

		/** The kinds by item id, in shelf order. */
		public List<String> kindsInOrder() {
			return kinds.stream().map(Kind::item).toList();
		}

		/** How many containers keep this kind — zero when none does. */
		public int containersHolding(String item) {
			return kinds.stream()
				.filter(k -> k.item().equals(item))
				.mapToInt(Kind::chests)
				.findFirst()
				.orElse(0);
		}

		/** The same catalogue with the partial flag set to {@code value}. */
		public Index withPartial(boolean value) {
			return new Index(kinds, fullBoxes, nearlyFullBoxes, containers, value);
		}
	}

	/**
	 * A line already in parts: the plain fallback {@link #text}, the {@link #item} it is about
	 * (empty when none), and the {@link #key} with its {@link #args} for a client that renders
	 * the line itself.
	 */
	public record Line(String text, String item, String key, List<String> args) {}

	/** The full reading of the given containers. */
	public static Index build(List<Box> boxes, Function<String, String> category) {
		// Each item maps to a pair of counters: slot 0 adds up the item count, slot 1 counts the
		// containers that hold it.
		Map<String, long[]> sums = new HashMap<>(); // item -> {total, containers}
		List<Label> full = new ArrayList<>();
		List<Label> nearly = new ArrayList<>();
		for (Box box : boxes) {
			for (var entry : box.counts().entrySet()) {
				long[] sum = sums.computeIfAbsent(entry.getKey(), k -> new long[2]);
				sum[0] += entry.getValue();
				// A container adds one here per item in its counts map, so it counts once for each
				// kind it holds, however many stacks of that kind it has.
				sum[1] += 1;
			}
			// Zero slots never counts as full or nearly full, which also keeps the ratio below
			// from treating an empty container as at its limit. Full is checked first, so a
			// container appears in only one of the two lists.
			if (box.slots() > 0 && box.used() >= box.slots()) full.add(box.label());
			else if (box.slots() > 0 && box.used() * 10L >= box.slots() * 9L) nearly.add(box.label());
		}
		List<Kind> kinds = new ArrayList<>();
		// The container count fits in an int because it never exceeds boxes.size().
		sums.forEach((item, totals) -> kinds.add(new Kind(item, totals[0], (int) totals[1])));
		// by shelf (unshelved last), then the bigger hoard first, then by item id
		Map<String, Integer> place = new HashMap<>();
		for (Kind kind : kinds) {
			int at = CodexRules.shelf(category.apply(kind.item()));
			// A negative shelf means the item is unshelved. It gets MAX_VALUE so it sorts after
			// every shelved kind.
			place.put(kind.item(), at < 0 ? Integer.MAX_VALUE : at);
		}
		kinds.sort(Comparator.comparingInt((Kind k) -> place.get(k.item()))
			.thenComparing(Comparator.comparingLong(Kind::total).reversed())
			.thenComparing(Kind::item));
		// The lists are copied, so the index cannot change when the working lists do. It is never
		// partial at build time; use withPartial to set that flag.
		return new Index(List.copyOf(kinds), List.copyOf(full), List.copyOf(nearly), boxes.size(), false);
	}

	/**
	 * The summary page, then the kinds paced over the remaining pages up to {@code maxPages},
	 * the rest summarised on the last.
	 */
	public static List<List<Line>> pages(Index index, int maxPages, int linesPerPage) {
		List<List<Line>> pages = new ArrayList<>();
		pages.add(first(index, linesPerPage));
		// The summary page is always present. Kind pages follow only when there is room for a
		// second page and there are kinds to show.
		if (maxPages <= 1 || index.kinds().isEmpty()) return pages;

		// A page holds at least one kind, even when linesPerPage is smaller than KIND_ROWS.
		int perPage = Math.max(1, linesPerPage / KIND_ROWS);
		// For example, with 14 lines a page takes 7 kinds, but the last page takes only (14 - 1) /
		// 2 = 6 kinds.
		int perLast = Math.max(0, (linesPerPage - 1) / KIND_ROWS); // one line set aside for "and N more"
		int slots = (maxPages - 1) * perPage;
		// When every kind fits, all are shown. Otherwise the full pages before the last one, plus
		// the shortened last page, set the count. For example, maxPages 3, 14 lines and 20 kinds
		// give 7 + 6 = 13 shown and 7 more.
		int shown = index.kinds().size() <= slots ? index.kinds().size() : (maxPages - 2) * perPage + perLast;

		for (int i = 0; i < shown; i += perPage) {
			List<Line> page = new ArrayList<>();
			for (Kind kind : index.kinds().subList(i, Math.min(shown, i + perPage))) page.add(kindLine(kind));
			pages.add(page);
		}
		int more = index.kinds().size() - shown;
		if (more > 0) {
			// If the shown kinds filled the last page exactly, or perLast is 0, the "more" line
			// gets a page of its own. It never goes past maxPages; at the cap it is added to the
			// last page.
			if (pages.size() < maxPages) pages.add(new ArrayList<>());
			pages.get(pages.size() - 1).add(more == 1
				? new Line("and 1 more kind", "", "more_kind", List.of())
				: new Line("and " + more + " more kinds", "", "more_kinds", List.of(String.valueOf(more))));
		}
		return pages;
	}

	/** The first page: a summary, then the full and nearly full boxes. */
	private static List<Line> first(Index index, int linesPerPage) {
		List<Line> page = new ArrayList<>();
		page.add(new Line(index.containers() + " containers, " + index.kinds().size() + " kinds", "",
			"summary", List.of(String.valueOf(index.containers()), String.valueOf(index.kinds().size()))));
		// The summary is counted as two lines, matching the row size used for each entry.
		int used = 2;
		if (index.partial()) {
			page.add(new Line("Part of the storehouse is out of reach.", "", "out_of_reach", List.of()));
			// The out-of-reach notice is counted as two lines because its text may wrap.
			used += 2;
		}
		used = list(page, used, linesPerPage, "Full:", "full", index.fullBoxes());
		// The nearly-full list only gets whatever lines the full list left on the page.
		list(page, used, linesPerPage, "Nearly full:", "nearly_full", index.nearlyFullBoxes());
		return page;
	}

	/** A boxes-list capped to the lines left on the page; a cut list ends with "and N more". */
	private static int list(List<Line> page, int usedBefore, int linesPerPage,
							  String label, String labelKey, List<Label> labels) {
		int used = usedBefore;
		// The header is skipped unless there is room for it and at least one entry after it.
		if (labels.isEmpty() || linesPerPage - used < 1 + BOX_ROWS) return used;
		page.add(new Line(label, "", labelKey, List.of()));
		used++;
		for (int i = 0; i < labels.size(); i++) {
			int left = linesPerPage - used; // unless this is the last entry, keep a line for "and N more"
			boolean last = i == labels.size() - 1;
			// The last entry needs no reserved line, so it may use the final two lines itself.
			if (left < BOX_ROWS + (last ? 0 : 1)) {
				int rest = labels.size() - i;
				page.add(new Line("and " + rest + " more", "", "more_boxes", List.of(String.valueOf(rest))));
				// This adds only one line, so it can go one past the page when left is 0, which
				// happens only when linesPerPage is odd.
				return used + 1;
			}
			Label entry = labels.get(i);
			page.add(new Line(entry.text(), "", entry.place() ? "box_at" : "box", List.of(entry.text())));
			used += BOX_ROWS;
		}
		return used;
	}

	/** "5,000 Birch Log, 3 chests" — or "5 Diamond, 1 chest", never "1 chests". */
	private static Line kindLine(Kind kind) {
		// Locale.ROOT keeps the thousands separator as a comma wherever the server runs, so 5000
		// becomes "5,000".
		String count = String.format(Locale.ROOT, "%,d", kind.total());
		boolean one = kind.chests() == 1;
		return new Line(count + " " + plainName(kind.item()) + ", " + kind.chests() + (one ? " chest" : " chests"),
			kind.item(), one ? "kind_one" : "kind",
			one ? List.of(count, kind.item()) : List.of(count, kind.item(), String.valueOf(kind.chests())));
	}

	/** "minecraft:birch_log" → "Birch Log". */
	static String plainName(String item) {
		StringBuilder out = new StringBuilder();
		// Everything up to the first colon is dropped. An id without a colon gives index -1 + 1 =
		// 0, so the whole string is kept. Double or edge underscores leave empty words, which are
		// then skipped.
		for (String word : item.substring(item.indexOf(':') + 1).split("_")) {
			if (word.isEmpty()) continue;
			out.append(out.length() > 0 ? " " : "")
				.append(Character.toUpperCase(word.charAt(0)))
				.append(word.substring(1));
		}
		return out.toString();
	}
}
