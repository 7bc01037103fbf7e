import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/** A language changed in Settings is saved on the way back and holds after a restart. */
public class SettingsRestartTest {

	@Test
	public void theSettingsLanguageHoldsAfterARestart() throws Exception {
		File home = Phone.newHome();
		Phone.runBefore(home, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT);
		Phone.start(home);
		assertFalse(Phone.menu().choosingLanguage);
		assertEquals("Deutsch", GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
		assertEquals("Einstellungen", GMIDlet.texts[0][3]);
	}
}
