/*
 * Runs Mahjong's tests in name order on one program run, each test going on from the board the
 * last one left. A test-side copy of the free-piece rule finds pairs to play. cursorTo walks the
 * cursor to a piece, reading the scene's cursor fields after each key. Dealt boards are checked
 * against the level file by comparing position strings, and a seeded search plays the board into a
 * dead end for the no-pair notice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mahjong's jobs in one run of the program, driven from the Mahjong submenu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MahjongTest {

	@BeforeClass
	public static void openMahjong() throws Exception {
		Phone.startEnglish();
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
	}

	static byte[][] board() {
		return PieceBoard.stackConfig;
	}

	/** Covered by a higher piece, or with neighbours on both sides of its layer. */
	static boolean blocked(byte[][] b, int t) {
		boolean left = false, right = false;
		for (int u = 0; u < b.length; u++) {
			if (b[u][4] != 1) continue;
			// Each piece is [column, row, layer, motif, visible flag]. A higher piece within one
			// step on both axes covers t. A piece on t's layer two or three columns away flanks
			// it: t at column 4 with u at column 2 gives dk 2 and sets right, and u at column 6
			// sets left. t itself gives dk 0, so it sets nothing.
			int dk = b[t][0] - b[u][0], di = b[t][1] - b[u][1];
			if (Math.abs(dk) < 2 && Math.abs(di) < 2 && b[t][2] < b[u][2]) return true;
			if (b[u][2] == b[t][2] && Math.abs(di) <= 1 && dk >= 2 && dk <= 3) right = true;
			if (b[u][2] == b[t][2] && Math.abs(di) <= 1 && dk >= -3 && dk <= -2) left = true;
		}
		return left && right;
	}

	/**
	 * Lists index pairs a < c of visible, unblocked pieces with one motif; each pair appears once.
	 */
	static List<int[]> freePairs(byte[][] b) {
		List<int[]> pairs = new ArrayList<int[]>();
		for (int a = 0; a < b.length; a++) {
			for (int c = a + 1; c < b.length; c++) {
				if (b[a][4] == 1 && b[c][4] == 1 && b[a][3] == b[c][3] && !blocked(b, a) && !blocked(b, c)) {
					pairs.add(new int[] { a, c });
				}
			}
		}
		return pairs;
	}

	static int visible() {
		int n = 0;
		for (byte[] piece : board()) n += piece[4];
		return n;
	}

	static int field(String name) throws Exception {
		return ((Integer) Phone.field(Phone.scene(), name)).intValue();
	}

	/** Moves the cursor onto the piece's place, diagonals first (1, 3, 7, 9), then arrows. */
	static void cursorTo(int piece) throws Exception {
		int k = board()[piece][0], i = board()[piece][1];
		// The cursor is reread after every key, and signum picks one step toward the place, so the
		// loop ends only with the scene's cursor on it.
		while (field("cursorColumn") != k || field("cursorRow") != i) {
			int dk = Integer.signum(k - field("cursorColumn")), di = Integer.signum(i - field("cursorRow"));
			// Codes 49, 51, 55 and 57 are the digit keys 1, 3, 7 and 9: up-left, up-right,
			// down-left and down-right, as test a's move table checks.
			if (dk != 0 && di != 0) Phone.key(di < 0 ? (dk < 0 ? 49 : 51) : (dk < 0 ? 55 : 57));
			else if (dk != 0) Phone.key(dk < 0 ? Phone.LEFT : Phone.RIGHT);
			else Phone.key(di < 0 ? Phone.UP : Phone.DOWN);
		}
		// Reaching the place must also select this piece.
		assertEquals(piece, PieceBoard.selected);
	}

	static void take(int[] pair) throws Exception {
		cursorTo(pair[0]);
		Phone.key(Phone.FIRE);
		cursorTo(pair[1]);
		Phone.key(Phone.FIRE);
	}

	/**
	 * Item 3 of the Mahjong submenu starts a new game.
	 */
	static void newGame() throws Exception {
		while (Phone.itemIndex() != 3) Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.waitForPlay();
	}

	/** The piece places of a level of the 72-piece file. */
	static String level(int n) throws Exception {
		// Read here as an int that is skipped, then a short piece count, then count * 8 bytes per
		// level, whose first count * 3 bytes give column, row and layer. With 72 pieces, level 1
		// starts 576 bytes after the count.
		DataInputStream in = new DataInputStream(MahjongTest.class.getResourceAsStream("/72.mah"));
		in.readInt();
		int count = in.readShort();
		in.skipBytes(n * count * 8);
		StringBuffer places = new StringBuffer();
		for (int i = 0; i < count * 3; i++) places.append(in.readByte()).append(',');
		in.close();
		return places.toString();
	}

	/**
	 * Same column, row, layer order as level() returns.
	 */
	static String places() {
		StringBuffer places = new StringBuffer();
		for (byte[] piece : board()) places.append(piece[0]).append(',').append(piece[1]).append(',').append(piece[2]).append(',');
		return places.toString();
	}

	@Test
	public void a_piecesAreDealtAndOnlyFreePairsOfOneMotifGo() throws Exception {
		newGame();
		assertEquals(level(0), places());
		assertEquals(72, visible());
		// Each key in the table must move the cursor by exactly its step, from wherever the deal
		// put it.
		int k = field("cursorColumn"), i = field("cursorRow");
		int[][] moves = { { Phone.RIGHT, 1, 0 }, { Phone.DOWN, 0, 1 }, { Phone.LEFT, -1, 0 }, { Phone.UP, 0, -1 },
				{ 49, -1, -1 }, { 57, 1, 1 }, { 51, 1, -1 }, { 55, -1, 1 } };
		for (int[] m : moves) {
			Phone.key(m[0]);
			k += m[1];
			i += m[2];
			assertEquals(k, field("cursorColumn"));
			assertEquals(i, field("cursorRow"));
		}
		byte[][] b = board();
		int covered = -1, stuck = -1;
		// Keeps the last covered piece and the last uncovered piece that is blocked at its sides.
		for (int t = 0; t < b.length; t++) {
			boolean under = false;
			for (int u = 0; u < b.length; u++) {
				under |= Math.abs(b[t][0] - b[u][0]) < 2 && Math.abs(b[t][1] - b[u][1]) < 2 && b[t][2] < b[u][2];
			}
			if (under) covered = t;
			else if (blocked(b, t)) stuck = t;
		}
		cursorTo(stuck);
		Phone.key(Phone.FIRE);
		assertFalse("a blocked piece is not taken", ((Boolean) Phone.field(Phone.scene(), "hasPending")).booleanValue());
		Phone.key(Phone.RIGHT);
		assertNotEquals("a covered piece can't be reached", covered, PieceBoard.selected);

		int[] pair = freePairs(b).get(0);
		take(pair);
		assertEquals(0, b[pair[0]][4]);
		assertEquals(0, b[pair[1]][4]);
		assertEquals(70, PieceBoard.remaining);
		// Star undoes the pair, so both pieces and the count come back.
		Phone.key(Phone.STAR);
		assertEquals(72, visible());
		assertEquals(72, PieceBoard.remaining);

		// The left soft key marks a free pair of one motif: one piece pending, the other selected.
		Phone.key(Phone.SOFT_LEFT);
		int first = field("pending");
		assertTrue(first >= 0 && PieceBoard.selected >= 0 && first != PieceBoard.selected);
		assertEquals(b[first][3], b[PieceBoard.selected][3]);
		assertFalse(blocked(b, first) || blocked(b, PieceBoard.selected));
	}

	@Test
	public void b_theLastPairShowsTheWinMessageAndMovesTheScore() throws Exception {
		// Each hint followed by fire takes one pair.
		while (PieceBoard.remaining > 0) {
			Phone.keys(Phone.SOFT_LEFT, Phone.FIRE);
		}
		Phone.waitFor(() -> Phone.page().startsWith(GMIDlet.texts[22][0].substring(0, 10)), 2000);
		// Mahjong keeps its score in slot 2.
		Phone.confirmEnd(2);
	}

	@Test
	public void c_pauseReturnsAndContinueRestoresTheBoardAndTime() throws Exception {
		newGame();
		// The second new game of this run deals level 1.
		assertEquals(level(1), places());
		Phone.keys(Phone.SOFT_LEFT, Phone.FIRE);
		assertEquals(70, visible());
		Phone.pauseAndContinue("mahjong");
	}

	@Test
	public void d_noticesAtSevenAndFifteenMinutesAndWhenNoFreePairIsLeft() throws Exception {
		// 420001 ms is just past seven minutes; 480000 more puts the start 900001 ms back, just
		// past fifteen.
		Phone.backdate("startTime", 420001);
		Phone.noticeAndDismiss(GMIDlet.texts[25][0]);
		Phone.backdate("startTime", 480000);
		Phone.noticeAndDismiss(GMIDlet.texts[25][1]);

		// find an order of free pairs that leaves pieces but no free pair, with the least cursor travel
		Random random = new Random(1);
		List<int[]> best = null;
		int bestCost = Integer.MAX_VALUE;
		for (int run = 0; run < 3000; run++) {
			byte[][] b = new byte[board().length][];
			for (int t = 0; t < b.length; t++) b[t] = board()[t].clone();
			List<int[]> order = new ArrayList<int[]>();
			List<int[]> free;
			int left = visible();
			while (!(free = freePairs(b)).isEmpty()) {
				int[] pair = free.get(random.nextInt(free.size()));
				b[pair[0]][4] = 0;
				b[pair[1]][4] = 0;
				left -= 2;
				order.add(pair);
			}
			// One per pair plus cursor steps. Diagonal keys move both axes at once, so a leg costs
			// the larger distance: column 4, row 2 to column 9, row 5 costs 5. The first leg is
			// measured from the first pair's own second piece.
			int cost = order.size();
			for (int p = 0; p < order.size(); p++) {
				int[] from = p == 0 ? order.get(0) : order.get(p - 1);
				cost += Math.max(Math.abs(b[from[1]][0] - b[order.get(p)[0]][0]), Math.abs(b[from[1]][1] - b[order.get(p)[0]][1]));
				cost += Math.max(Math.abs(b[order.get(p)[0]][0] - b[order.get(p)[1]][0]), Math.abs(b[order.get(p)[0]][1] - b[order.get(p)[1]][1]));
			}
			// Only orders that strand pieces count, and the cheapest of them is kept.
			if (left > 0 && cost < bestCost) {
				best = order;
				bestCost = cost;
			}
		}
		for (int[] pair : best) take(pair);
		assertTrue(freePairs(board()).isEmpty());
		Phone.noticeAndDismiss(GMIDlet.texts[25][2]);
	}

	@Test
	public void e_successiveNewGamesTakeTheNextLevelThenTheFirst() throws Exception {
		// New games deal levels 2 to 5; the sixth wraps to level 0 through n % 6.
		for (int n = 2; n <= 6; n++) {
			Phone.saveAndQuit();
			newGame();
			assertEquals(level(n % 6), places());
		}
	}
}
