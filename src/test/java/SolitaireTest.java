/*
 * Runs Solitaire's tests in name order on one program run, each going on from the table the last
 * one left. Helpers decode SolitaireData's packed card words to find columns, the stock, the waste
 * top and legal moves. Other helpers press keys until the scene's cursor fields show the wanted
 * place. Cards that go up by themselves and flying cards need Phone.frames before the table is
 * read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Solitaire's jobs in one run of the program, driven from the Solitaire submenu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolitaireTest {

	@BeforeClass
	public static void openSolitaire() throws Exception {
		Phone.startEnglish();
		Phone.key(Phone.FIRE);
	}

	// the card word: x in bits 20-31, y in 8-19, rank in 4-7, suit in 1-3, face-up in bit 0
	static int x(int c) { return SolitaireData.cards[c] >> 20 & 4095; }
	static int y(int c) { return SolitaireData.cards[c] >> 8 & 4095; }
	static int rank(int c) { return SolitaireData.cards[c] >> 4 & 15; }
	static int suit(int c) { return SolitaireData.cards[c] >> 1 & 7; }
	static boolean up(int c) { return (SolitaireData.cards[c] & 1) == 1; }
	static boolean red(int c) { return suit(c) == 1 || suit(c) == 3; }
	/** Columns are (176 - 6) / 7 = 24 px apart. */
	static int columnX(int column) { return 24 * column + 6; }

	/**
	 * Stock cards lie face down at x 6, y 2.
	 */
	static int stockCount() {
		int n = 0;
		for (int c = 0; c < 52; c++) {
			if (!up(c) && x(c) == 6 && y(c) == 2) n++;
		}
		return n;
	}

	/** The column's cards from the top of the pile down to the exposed one. */
	static int[] column(int column) {
		// A column's cards share its x at y 24 or more, below the top row; the sort puts the
		// pile's top first.
		int[] found = new int[0];
		for (int c = 0; c < 52; c++) {
			if (x(c) == columnX(column) && y(c) >= 24) {
				found = Arrays.copyOf(found, found.length + 1);
				found[found.length - 1] = c;
			}
		}
		for (int i = 0; i < found.length; i++) {
			for (int j = i + 1; j < found.length; j++) {
				if (y(found[j]) < y(found[i])) { int t = found[i]; found[i] = found[j]; found[j] = t; }
			}
		}
		return found;
	}

	static int exposed(int column) {
		int[] cards = column(column);
		return cards.length == 0 ? -1 : cards[cards.length - 1];
	}

	static int wasteTop() {
		return SolitaireData.stackSize > 0 ? SolitaireData.stack[SolitaireData.stackSize - 1] : -1;
	}

	/**
	 * An empty column (-1) takes only rank 12; otherwise the target must be face up, of the other
	 * colour and one rank higher. A red rank 5 fits on a black rank 6.
	 */
	static boolean fits(int held, int target) {
		return target < 0 ? rank(held) == 12 : up(target) && red(held) != red(target) && rank(target) == rank(held) + 1;
	}

	/** True when some exposed card could still go on its foundation, for ranks below maxRank. */
	static boolean foundationMoveLeft(int maxRank) {
		// Column -1 is the waste top. foundation[suit] counts the suit's cards already up, so a
		// card can go when its rank equals it: with 0 up, the rank 0 card goes.
		for (int column = -1; column < 7; column++) {
			int c = column < 0 ? wasteTop() : exposed(column);
			if (c >= 0 && up(c) && rank(c) < maxRank && rank(c) == SolitaireData.foundation[suit(c)]) return true;
		}
		return false;
	}

	/** Waits until no card flies and none is left to go up by itself. */
	static void settle() throws Exception {
		// maxRank 2 checks only ranks 0 and 1, the cards that go up by themselves.
		do {
			Phone.frames(8);
		} while (cursor("animCount") > 0 || foundationMoveLeft(2));
	}

	static int cursor(String name) throws Exception {
		return ((Integer) Phone.field(Phone.scene(), name)).intValue();
	}

	static boolean holding() throws Exception {
		return ((Boolean) Phone.field(Phone.scene(), "holding")).booleanValue();
	}

	static void newGame(int item) throws Exception {
		while (Phone.itemIndex() != item) Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.waitForPlay();
	}

	static void drawFromStock() throws Exception {
		// The left soft key brings the cursor back to the stock at column 0, row 0.
		if (cursor("cursorColumn") != 0 || cursor("cursorRow") != 0) Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.FIRE);
		Phone.frames(1);
	}

	/** Presses right until the cursor is on the column; the waste (-1) is right of the stock. */
	static void cursorTo(int column) throws Exception {
		// The waste is column 1 of the top row; tableau stops have a row above 0. The test fails
		// after sixteen presses without reaching the place.
		if (column < 0 && cursor("cursorRow") > 0) Phone.key(Phone.SOFT_LEFT);
		for (int i = 0; i < 16; i++) {
			if (column < 0 ? cursor("cursorColumn") == 1 && cursor("cursorRow") == 0
					: cursor("cursorColumn") == column && cursor("cursorRow") > 0) return;
			Phone.key(Phone.RIGHT);
		}
		throw new AssertionError("cursor can't reach column " + column);
	}

	/** A legal move of an exposed card or the waste top (-1) onto another column's card, or null. */
	static int[] findMove() {
		// Returns {from, to, card}, trying the waste first and then columns 0 to 6.
		for (int from = -1; from < 7; from++) {
			int card = from < 0 ? wasteTop() : exposed(from);
			if (card < 0 || !up(card)) continue;
			for (int to = 0; to < 7; to++) {
				if (to != from && exposed(to) >= 0 && fits(card, exposed(to))) return new int[] { from, to, card };
			}
		}
		return null;
	}

	static int[] moveFound() throws Exception {
		// Up to 80 draws; each waits eight frames so automatic moves finish before the search.
		for (int draws = 0; draws < 80; draws++) {
			// low cards fly up by themselves first
			Phone.frames(8);
			int[] move = findMove();
			if (move != null) return move;
			drawFromStock();
		}
		throw new AssertionError("no move in this deal");
	}

	/** Picks the card up, walks the cursor round every place it may stop, and drops it on the target. */
	static void move(int[] move) throws Exception {
		cursorTo(move[0]);
		Phone.key(Phone.FIRE);
		assertTrue(holding());
		assertEquals(move[2], cursor("heldCard"));
		boolean targetSeen = false;
		// Nine presses go round the stops; each must be on the tableau and be the card's own
		// column or a fitting target.
		for (int i = 0; i < 9; i++) {
			Phone.key(Phone.RIGHT);
			int column = cursor("cursorColumn");
			int row = cursor("cursorRow");
			assertTrue("the cursor stops only on the tableau", row > 0);
			int target = exposed(column);
			boolean own = x(move[2]) == columnX(column);
			assertTrue("the cursor stops only where the card may go", own || fits(move[2], target));
			targetSeen |= column == move[1];
		}
		assertTrue(targetSeen);
		while (cursor("cursorColumn") != move[1]) Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertFalse(holding());
		assertEquals(columnX(move[1]), x(move[2]));
	}

	@Test
	public void a_drawOneDealsSevenColumnsAndTurnsOneCard() throws Exception {
		newGame(1);
		assertTrue(SolitaireData.autoMove);
		// 24 of 52 stay in the stock once 28 (1 + 2 + ... + 7) are dealt.
		assertEquals(24, stockCount());
		int dealt = 0;
		for (int column = 0; column < 7; column++) {
			int[] cards = column(column);
			// A column may be short where cards already went up, so the dealt cards plus the
			// foundation counts must make 28.
			assertTrue(cards.length <= column + 1);
			for (int i = 0; i < cards.length; i++) assertEquals(i == cards.length - 1, up(cards[i]));
			dealt += cards.length;
		}
		int up = 0;
		for (int s = 0; s < 4; s++) up += SolitaireData.foundation[s];
		assertEquals(28, dealt + up);
		Phone.frames(8);
		assertFalse("low cards go up by themselves", foundationMoveLeft(2));
		drawFromStock();
		assertEquals(23, stockCount());
		Phone.frames(10);
		Phone.key(Phone.STAR);
		assertEquals(24, stockCount());
	}

	@Test
	public void b_fireMovesACardOnlyWhereTheRulesLetItAndStarUndoes() throws Exception {
		int[] move = moveFound();
		// The waste shares column 1's x, so after the undo the card is back there; the move is
		// then made again.
		int from = move[0] < 0 ? columnX(1) : columnX(move[0]);
		move(move);
		Phone.key(Phone.STAR);
		assertEquals(from, x(move[2]));
		move(move);
	}

	@Test
	public void c_poundMovesTheWholeFaceUpRun() throws Exception {
		int column = -1;
		// Looks for a column whose last two cards are face up.
		for (int c = 0; c < 7 && column < 0; c++) {
			int[] cards = column(c);
			if (cards.length > 1 && up(cards[cards.length - 2])) column = c;
		}
		cursorTo(column);
		Phone.key(Phone.POUND);
		assertTrue(holding());
		int[] cards = column(column);
		// POUND holds the column from its first face-up card, and fanSlots has one slot per held
		// card.
		int first = 0;
		while (!up(cards[first])) first++;
		assertEquals(cards[first], cursor("heldCard"));
		int[] fan = (int[]) Phone.field(Phone.scene(), "fanSlots");
		int shown = 0;
		for (int f : fan) if (f >= 0) shown++;
		assertEquals(cards.length - first, shown);
		int to = -1;
		for (int c = 0; c < 7; c++) if (c != column && fits(cards[first], exposed(c))) to = c;
		// With a fitting column the whole run lands there; with none, FIRE puts it down again.
		if (to >= 0) {
			while (cursor("cursorColumn") != to) Phone.key(Phone.RIGHT);
			Phone.key(Phone.FIRE);
			for (int i = first; i < cards.length; i++) assertEquals(columnX(to), x(cards[i]));
		} else {
			Phone.key(Phone.FIRE);
			assertFalse(holding());
		}
	}

	@Test
	public void d_zeroSendsEveryCardItCanToTheFoundations() throws Exception {
		// Draws through the stock, then key 48 (digit 0) sends cards up, with 40 frames for them
		// to fly.
		for (int i = 0; i < 24; i++) drawFromStock();
		Phone.key(48);
		Phone.frames(40);
		assertFalse(foundationMoveLeft(13));
	}

	@Test
	public void e_drawThreeTurnsThreeCards() throws Exception {
		Phone.saveAndQuit();
		// Item 2 deals draw-three with autoMove off; one draw leaves 21 of 24.
		newGame(2);
		assertFalse(SolitaireData.autoMove);
		drawFromStock();
		assertEquals(21, stockCount());
	}

	@Test
	public void f_winShowsTheMessageAndMovesTheScore() throws Exception {
		// The same key sequence that wins in MenuTest's statistics test.
		Phone.keys(Phone.STAR, 53, 54, Phone.STAR, Phone.POUND);
		Phone.frames(2);
		assertTrue(Phone.page().startsWith(GMIDlet.texts[21][0].substring(0, 10)));
		Phone.confirmEnd(0);
	}

	@Test
	public void g_pauseReturnsToTheSameBoardAndContinueRestoresIt() throws Exception {
		newGame(1);
		drawFromStock();
		// Waits for the drawn card and any cards going up, so the compared board no longer moves.
		settle();
		Phone.pauseAndContinue("solitaire");
	}

	@Test
	public void h_noticesShowAtFiveTenAndFifteenMinutes() throws Exception {
		// Each backdate adds 300001 ms, so the notices come just past 5, 10 and 15 minutes.
		for (int level = 0; level < 3; level++) {
			Phone.backdate("startMillis", 300001);
			Phone.noticeAndDismiss(GMIDlet.texts[24][level]);
		}
		// Ten more minutes bring no further notice.
		Phone.backdate("startMillis", 600000);
		Phone.frames(8);
		assertTrue(((GameView) Phone.scene()).isInteractive());
	}

	@Test
	public void i_undoWhileACardFliesUpPutsItBackAsTheFoundationCountSays() throws Exception {
		int card = -1;
		for (int draws = 0; draws < 100 && card < 0; draws++) {
			// a deal may bury every ace: each round of the stock starts on a new deal
			if (draws % 25 == 0) {
				Phone.saveAndQuit();
				newGame(1);
			} else {
				drawFromStock();
			}
			// low cards go up by themselves on every sixth frame
			for (int wait = 0; wait < 120 && card < 0; wait++) {
				// The first flying card is read from the animations table.
				if (cursor("animCount") > 0) card = ((int[][]) Phone.field(Phone.scene(), "animations"))[0][0];
				Thread.sleep(5);
			}
		}
		Phone.key(Phone.STAR);
		Phone.frames(20);
		// Foundations are in the top row at y 2, suit s over column 3 + s; the card sits there
		// exactly when its suit's count is above its rank.
		boolean onFoundation = y(card) == 2 && x(card) == columnX(3 + suit(card));
		assertEquals(SolitaireData.foundation[suit(card)] > rank(card), onFoundation);
	}
}
