/*
 * Drives one running program through the Sudoku submenu and checks results by reading SudokuGame's
 * cell words and screen fields. The tests run in name order and share one game: a plays easy
 * puzzle 1 and b completes that same grid, while c and later tests build on the state left behind.
 * Helpers decode cell bits, solve grids by backtracking and read the expected givens from the
 * bundled puzzle files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sudoku's jobs in one run of the program, driven from the Sudoku submenu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SudokuTest {

	@BeforeClass
	public static void openSudoku() throws Exception {
		Phone.startEnglish();
		Phone.keys(Phone.RIGHT, Phone.FIRE);
	}

	/**
	 * Each cell word holds digit bits plus these flags: a given digit, a pen digit, or pencil
	 * marks.
	 */
	static final int GIVEN = 0x400, PEN = 0x800, MARK = 0x1000;

	static int bit(int digit) {
		// Digit 1 uses bit 0, and digits 2 to 9 use their own bit positions, so bit(1) is 1,
		// bit(2) is 4 and bit(9) is 512, all below GIVEN.
		return digit == 1 ? 1 : 1 << digit;
	}

	/** The given or pen digit of a cell, else 0. */
	static int digit(int cell) {
		if ((cell & (GIVEN | PEN)) == 0) return 0;
		// Returns the lowest digit whose bit is set.
		for (int d = 1; d <= 9; d++) if ((cell & bit(d)) != 0) return d;
		return 0;
	}

	static int[] grid() {
		int[] g = new int[81];
		for (int i = 0; i < 81; i++) g[i] = digit(SudokuGame.cells[i]);
		return g;
	}

	static boolean clashes(int[] g, int i, int d) {
		for (int j = 0; j < 81; j++) {
			// j / 27 is the band of three rows and j % 9 / 3 is the stack of three columns, so
			// cell 40 (row 4, column 4) shares a box with cell 30 (band 1, stack 1).
			boolean unit = j / 9 == i / 9 || j % 9 == i % 9 || (j / 27 == i / 27 && j % 9 / 3 == i % 9 / 3);
			if (j != i && unit && g[j] == d) return true;
		}
		return false;
	}

	/**
	 * Fills the grid in place, trying digits 1 to 9 in the first empty cell and recursing; a dead
	 * end resets that cell to 0 and returns false.
	 */
	static boolean solve(int[] g) {
		for (int i = 0; i < 81; i++) {
			if (g[i] != 0) continue;
			for (int d = 1; d <= 9; d++) {
				if (clashes(g, i, d)) continue;
				g[i] = d;
				if (solve(g)) return true;
			}
			g[i] = 0;
			return false;
		}
		return true;
	}

	/** Puzzle n of a difficulty file, as its givens. */
	static int[] puzzle(String file, int n) throws Exception {
		DataInputStream in = new DataInputStream(SudokuTest.class.getResourceAsStream(file));
		// Skips one leading byte; each puzzle then takes 41 bytes.
		in.readByte();
		in.skipBytes(n * 41);
		int[] g = new int[82];
		for (int i = 0; i < 41; i++) {
			int b = in.readByte() & 255;
			// Each byte holds two cells, high nibble first; the 82nd nibble is dropped by copyOf.
			g[2 * i] = b >> 4;
			g[2 * i + 1] = b & 15;
		}
		in.close();
		return java.util.Arrays.copyOf(g, 81);
	}

	static int[] givens() {
		int[] g = new int[81];
		for (int i = 0; i < 81; i++) g[i] = (SudokuGame.cells[i] & GIVEN) != 0 ? digit(SudokuGame.cells[i]) : 0;
		return g;
	}

	/**
	 * Moves only right and down, so repeated presses must eventually reach the target column and
	 * row.
	 */
	static void goTo(int cell) throws Exception {
		while (cursor("cursorX") != cell % 9) Phone.key(Phone.RIGHT);
		while (cursor("cursorY") != cell / 9) Phone.key(Phone.DOWN);
	}

	static int cursor(String name) throws Exception {
		return ((Integer) Phone.field(Phone.scene(), name)).intValue();
	}

	static void newGame(int item) throws Exception {
		while (Phone.itemIndex() != item) Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.waitForPlay();
	}

	static int firstEmpty() {
		for (int i = 0; i < 81; i++) if (SudokuGame.cells[i] == 0) return i;
		return -1;
	}

	@Test
	public void a_digitsFollowTheRulesAndPencilMarksToggle() throws Exception {
		newGame(1);
		assertArrayEquals(puzzle("/easy.bin", 1), givens());
		int[] solution = grid();
		assertTrue(solve(solution));
		int cell = firstEmpty();
		int wrong = 0;
		// Finds the smallest digit already present in that cell's row, column or box.
		while (!clashes(grid(), cell, ++wrong)) { }
		goTo(cell);
		// 48 plus a digit is that digit's key code.
		Phone.key(48 + wrong);
		assertEquals("a clashing digit is refused", 0, SudokuGame.cells[cell]);
		int[] conflicts = (int[]) Phone.field(Phone.scene(), "conflictCells");
		// The largest of the three recorded conflict cells must hold the refused digit.
		assertTrue(grid()[Math.max(conflicts[0], Math.max(conflicts[1], conflicts[2]))] == wrong);
		assertTrue(cursor("blinkCount") > 0);
		Phone.key(48 + solution[cell]);
		assertEquals(bit(solution[cell]) | PEN, SudokuGame.cells[cell]);
		// Key 0 clears the pen digit, leaving only the MARK flag; the star key then brings the
		// digit back.
		Phone.key(48);
		assertEquals(MARK, SudokuGame.cells[cell]);
		Phone.key(Phone.STAR);
		assertEquals(bit(solution[cell]) | PEN, SudokuGame.cells[cell]);
		int given = 0;
		while (SudokuGame.cells[given] == 0 || (SudokuGame.cells[given] & GIVEN) == 0) given++;
		int before = SudokuGame.cells[given];
		goTo(given);
		Phone.keys(48, 49);
		assertEquals("a given never changes", before, SudokuGame.cells[given]);

		int empty = firstEmpty();
		goTo(empty);
		// In pencil mode each digit key toggles its mark, so pressing 1 again removes it.
		Phone.key(Phone.SOFT_LEFT);
		assertFalse(SudokuGame.penMode);
		Phone.keys(49, 50);
		assertEquals(MARK | bit(1) | bit(2), SudokuGame.cells[empty]);
		Phone.key(49);
		assertEquals(MARK | bit(2), SudokuGame.cells[empty]);
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(SudokuGame.penMode);
	}

	@Test
	public void b_aSolvedGridShowsTheMessageAndMovesTheScore() throws Exception {
		// Solves from the givens alone, then types only the cells that differ.
		int[] solution = givens();
		assertTrue(solve(solution));
		for (int cell = 0; cell < 81; cell++) {
			if (digit(SudokuGame.cells[cell]) == solution[cell]) continue;
			goTo(cell);
			Phone.key(48 + solution[cell]);
		}
		// Only the first ten characters of the solved message are compared.
		assertTrue(Phone.page().startsWith(GMIDlet.texts[23][0].substring(0, 10)));
		Phone.confirmEnd(1);
	}

	@Test
	public void c_pauseReturnsAndContinueRestoresGridModeAndTime() throws Exception {
		newGame(2);
		int cell = firstEmpty();
		goTo(cell);
		Phone.keys(Phone.SOFT_LEFT, 51);
		assertTrue(Phone.state().getProperty("sudoku").endsWith("pen false"));
		Phone.pauseAndContinue("sudoku");
	}

	@Test
	public void d_noticesShowAtTenTwentyAndThirtyMinutes() throws Exception {
		for (int level = 0; level < 3; level++) {
			// Moving the start back by just over ten minutes each pass reaches the 10, 20 and 30
			// minute notices in turn.
			Phone.backdate("startTime", 600001);
			Phone.noticeAndDismiss(GMIDlet.texts[26][level]);
		}
	}

	@Test
	public void e_newGamesTakeTheNextPuzzleAndWrapToTheFirst() throws Exception {
		// Easy puzzle 1 was already used, so new easy games must give 2, wrap to 0, then 1.
		int[] order = { 2, 0, 1 };
		for (int i = 0; i < order.length; i++) {
			Phone.saveAndQuit();
			newGame(1);
			assertArrayEquals(puzzle("/easy.bin", order[i]), givens());
		}
	}
}
