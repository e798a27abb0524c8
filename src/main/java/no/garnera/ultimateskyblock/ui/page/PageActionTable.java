package no.garnera.ultimateskyblock.ui.page;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The click table behind one delivered {@link no.garnera.ultimateskyblock.network.PagePayload}.
 *
 * <p>{@link #commands} index is the wire's action number. {@link #resolve} treats a stale {@code token} or an
 * out-of-range action as a miss and returns empty rather than throwing.
 */
public final class PageActionTable {
	/**
	 * Echoed back by every click and close for this page, so a click or close from an earlier page
	 * misses.
	 */
	private final int token;
	private final List<String> commands;
	private final List<PageBlock.Toggle> toggles;

	/** Builds the runtime table with its token and copies of the command and toggle lists. */
	public PageActionTable(int token, List<String> commands, List<PageBlock.Toggle> toggles) {
		this.token = token;
		// Copies keep the table fixed even if the caller goes on appending to its lists, which
		// matters because action numbers are positions in this list.
		this.commands = List.copyOf(commands);
		this.toggles = List.copyOf(toggles);
	}

	/** The token echoed by screen actions. */
	public int token() {
		return token;
	}

	/** Command strings in wire action order. */
	public List<String> commands() {
		return commands;
	}

	/**
	 * Returns the command for this token and action after toggle checkboxes substitute their
	 * {@code $(key)} choices, empty for stale or out-of-range actions.
	 *
	 * @param token screen token from the action payload
	 * @param action wire action number
	 * @param ticks checkbox state from the payload (indexed for this page's toggles, missing reads as the toggle's initial state)
	 */
	public Optional<String> resolve(int token, int action, List<Boolean> ticks) {
		// A token from another delivery, a negative action or one past the end all miss here; the
		// -1 sent for disabled or commandless buttons lands in this branch too.
		if (token != this.token || action < 0 || action >= commands.size()) {
			return Optional.empty();
		}
		String command = commands.get(action);
		// Toggles are applied in page order, so a choice string that itself contains a later
		// toggle's "$(key)" is substituted again by that later toggle.
		for (int i = 0; i < toggles.size(); i++) {
			PageBlock.Toggle toggle = toggles.get(i);
			// A ticks list shorter than the toggles, including an empty one, falls back to each
			// toggle's initial state instead of failing.
			boolean on = i < ticks.size() ? ticks.get(i) : toggle.initial();
			// Every occurrence of the slot is replaced; a command with no matching slot comes back
			// unchanged.
			command = command.replace("$(" + toggle.key() + ")", on ? toggle.onTrue() : toggle.onFalse());
		}
		return Optional.of(command);
	}

	/**
	 * Converts a page and its tab rail into a wire model, interning each present command and replacing it in
	 * the wire payload with its index; absent commands and disabled buttons reach the client as {@code -1}.
	 *
	 * @param token value echoed by the resulting payload
	 * @param page the page to display
	 * @param tabs navigation tabs shown alongside the page
	 * @param commandsOut sink for registered command strings, appended in wire index order
	 */
	public static PageModel model(int token, Page page, List<PageActionTable.Tab> tabs, List<String> commandsOut) {
		// Tabs are numbered first, then actions, then footer, so with two commanded tabs the first
		// action button gets number 2.
		List<PageModel.Tab> wireTabs = new ArrayList<>();
		for (PageActionTable.Tab tab : tabs) {
			wireTabs.add(new PageModel.Tab(tab.label(), tab.detail(), tab.icon(),
					number(tab.command(), commandsOut), tab.selected()));
		}
		List<PageModel.Button> buttons = new ArrayList<>();
		for (PageButton b : page.actions()) {
			buttons.add(wire(b, commandsOut));
		}
		List<PageModel.Button> footer = new ArrayList<>();
		for (PageButton b : page.footer()) {
			footer.add(wire(b, commandsOut));
		}
		return new PageModel(token, page.kind(), page.place(), page.title(), page.crest(), page.status(),
				wireTabs, page.rail(), List.copyOf(page.body()), buttons, page.columns(), footer);
	}

	/** Converts a button to its wire form, numbering its command only when it is enabled. */
	private static PageModel.Button wire(PageButton b, List<String> commandsOut) {
		// A disabled button appends nothing, so it takes no slot and the numbers of later buttons
		// stay packed.
		int action = b.enabled() ? number(b.command(), commandsOut) : -1;
		return new PageModel.Button(b.label(), b.tooltip(), b.width(), action, b.look(), b.enabled(), b.dress());
	}

	/** Appends one present command and returns its index, or -1 for a missing command. */
	private static int number(Optional<String> command, List<String> commandsOut) {
		if (command.isEmpty()) {
			return -1;
		}
		// Duplicate commands are not merged; each button gets its own index even when the strings
		// match.
		commandsOut.add(command.get());
		return commandsOut.size() - 1;
	}

	/** A row of the tab rail: label, optional small line, icon, the command to run when picked, and whether it is the current place. */
	public record Tab(
			Component label,
			Component detail,
			Identifier icon,
			Optional<String> command,
			boolean selected) {
		/** Creates a tab without a detail line. */
		public Tab(Component label, Identifier icon, Optional<String> command, boolean selected) {
			this(label, Component.empty(), icon, command, selected);
		}
	}
}
