/*
 * Saves a Mahjong game with one pair taken in a child run, starts the program again on that home,
 * and checks that Continue brings the game back.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/** A saved Mahjong game continues after the program was closed and started again. */
public class MahjongRestartTest {

	@Test
	public void continueRestoresBoardAndTimeAfterARestart() throws Exception {
		File home = Phone.newHome();
		Phone.runBefore(home, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, "play",
				Phone.SOFT_LEFT, Phone.FIRE, Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE);
		Properties before = Phone.stateBefore(home);
		// A piece prints with its visible flag last, so ", 0]" shows a taken piece.
		assertTrue(before.getProperty("mahjong").indexOf(", 0]") > 0);
		Phone.start(home);
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Phone.continueAsBefore(before, "mahjong");
	}
}
