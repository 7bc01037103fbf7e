import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/** The first start's language choice is saved: the next start asks no more and speaks it. */
public class LanguageRestartTest {

	@Test
	public void theChosenLanguageHoldsAfterARestart() throws Exception {
		File home = Phone.newHome();
		Phone.runBefore(home, Phone.RIGHT, Phone.FIRE);
		Phone.start(home);
		assertFalse(Phone.menu().choosingLanguage);
		assertEquals(2, GMIDlet.languageIndex);
		assertEquals("Solitär", GMIDlet.texts[0][0]);
	}
}
