/*
 * Saves a Solitaire game in a child run, starts again on that home, and checks that Continue
 * brings back its board, mode and clock.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/** A saved Solitaire game continues after the program was closed and started again. */
public class SolitaireRestartTest {

	@Test
	public void continueRestoresBoardDrawModeAndTimeAfterARestart() throws Exception {
		File home = Phone.newHome();
		Phone.runBefore(home, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, "play", Phone.FIRE, "wait",
				Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE);
		Properties before = Phone.stateBefore(home);
		// The state string ends in the autoMove flag, false here.
		assertTrue(before.getProperty("solitaire").endsWith("draw one false"));
		Phone.start(home);
		Phone.key(Phone.FIRE);
		Phone.continueAsBefore(before, "solitaire");
	}
}
