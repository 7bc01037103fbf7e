/*
 * Plays a short Sudoku game in a fresh home folder (typing digits, switching pen mode off, then
 * leaving), saves the state and restarts the program. Reopening Sudoku and continuing must bring
 * back that saved game.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/** A saved Sudoku game continues after the program was closed and started again. */
public class SudokuRestartTest {

	@Test
	public void continueRestoresGridPencilModeAndTimeAfterARestart() throws Exception {
		File home = Phone.newHome();
		Phone.runBefore(home, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, "play", Phone.SOFT_LEFT,
				49, Phone.DOWN, 50, Phone.DOWN, 51, Phone.RIGHT, 52, Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE);
		Properties before = Phone.stateBefore(home);
		// The saved game must end with pen mode off, so the restart also has to restore pencil
		// mode.
		assertTrue(before.getProperty("sudoku").endsWith("pen false"));
		Phone.start(home);
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		Phone.continueAsBefore(before, "sudoku");
	}
}
