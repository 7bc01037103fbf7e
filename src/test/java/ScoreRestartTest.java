import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import org.junit.Test;

/** A game's score is saved and holds over more than one restart, while the other games have none. */
public class ScoreRestartTest {

	@Test
	public void aMahjongScoreHoldsOverTwoRestarts() throws Exception {
		File home = Phone.newHome();
		Phone.runBefore(home, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, "play",
				Phone.STAR, 53, 54, Phone.STAR, Phone.POUND, "wait", Phone.FIRE, "wait");
		String scores = Phone.stateBefore(home).getProperty("scores");
		assertNotEquals("[50, 50, 50]", scores);
		Phone.runBefore(home);
		Phone.start(home);
		assertEquals(scores, Phone.state().getProperty("scores"));
	}
}
