/*
 * Walks the menu from a first start in name order, each test leaving the main menu where the next
 * one expects it. Tests press keys through Phone and read menu fields, the shown page and, for
 * statistics, screen pixels. The exit test ends the program, and the last test reads a text
 * resource on its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu's jobs, in one run of the program from its first start; each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void startFresh() throws Exception {
		Phone.start(Phone.newHome());
	}

	static int menuIndex() throws Exception {
		return ((Integer) Phone.field(Phone.menu(), "menuIndex")).intValue();
	}

	@Test
	public void a_firstStartAsksForTheLanguageAndItsMenuFollows() throws Exception {
		assertTrue(Phone.menu().choosingLanguage);
		Phone.key(Phone.RIGHT);
		// languageIndex counts from 1.
		assertEquals("Deutsch", GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
		Phone.key(Phone.RIGHT);
		assertEquals("English", GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
		Phone.key(Phone.FIRE);
		assertFalse(Phone.menu().choosingLanguage);
		assertEquals("Solitaire", GMIDlet.texts[0][menuIndex()]);
	}

	@Test
	public void b_mainMenuGoesRoundAndOpensItems() throws Exception {
		// Going right from 0 skips index 5 and wraps from 6 to 0.
		int[] right = { 1, 2, 3, 4, 6, 0 };
		for (int i = 0; i < right.length; i++) {
			Phone.key(Phone.RIGHT);
			assertEquals(right[i], menuIndex());
		}
		// Going left wraps from 0 to 6 and skips 5 as well: 6, 4, 3.
		Phone.key(Phone.LEFT);
		assertEquals(6, menuIndex());
		Phone.keys(Phone.LEFT, Phone.LEFT);
		assertEquals(3, menuIndex());
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(Phone.menu().inSubMenu);
		assertEquals("Settings", GMIDlet.texts[17][menuIndex()]);
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(Phone.menu().inSubMenu);
		// Three lefts from 3 reach 0, and FIRE opens that item's submenu.
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		assertTrue(Phone.menu().inSubMenu);
		assertEquals(0, menuIndex());
		Phone.key(Phone.SOFT_RIGHT);
	}

	@Test
	public void c_eachGameSubmenuShowsItsItemsAndPagedHelp() throws Exception {
		// For each game, the submenu item that opens help and the texts row of its first page.
		int[] helpItem = { 5, 6, 6 };
		int[] helpText = { 8, 15, 16 };
		for (int game = 0; game < 3; game++) {
			Phone.key(Phone.FIRE);
			assertTrue(Phone.menu().inSubMenu);
			while (Phone.itemIndex() != helpItem[game]) {
				Phone.key(Phone.RIGHT);
			}
			Phone.key(Phone.FIRE);
			assertTrue(Phone.menu().showingHelp);
			assertTrue(Phone.page().startsWith(GMIDlet.texts[helpText[game]][0].substring(0, 6)));
			// pageIndex is static in MenuScreen; RIGHT and LEFT turn the pages.
			assertEquals(0, ((Integer) Phone.field(MenuScreen.class, "pageIndex")).intValue());
			Phone.key(Phone.RIGHT);
			assertEquals(1, ((Integer) Phone.field(MenuScreen.class, "pageIndex")).intValue());
			Phone.key(Phone.LEFT);
			assertEquals(0, ((Integer) Phone.field(MenuScreen.class, "pageIndex")).intValue());
			Phone.key(Phone.SOFT_RIGHT);
			assertFalse(Phone.menu().showingHelp);
			assertTrue(Phone.menu().inSubMenu);
			Phone.key(Phone.SOFT_RIGHT);
			assertFalse(Phone.menu().inSubMenu);
			// RIGHT moves on to the next game, so after three games the index is 3 and three lefts
			// return to 0.
			Phone.key(Phone.RIGHT);
		}
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals(0, menuIndex());
	}

	@Test
	public void d_statisticsShowTheScoreAndResetItTo50() throws Exception {
		// a Solitaire game won at once with the code's own key sequence moves the score
		Phone.keys(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(() -> ((GameView) Phone.scene()).isInteractive(), 10000);
		Phone.keys(Phone.STAR, 53, 54, Phone.STAR, Phone.POUND);
		Phone.frames(6);
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> Phone.scene() == null, 5000);
		// The win moved Solitaire's slot 0 to 85.
		assertEquals(85, GMIDlet.slotScore[0]);
		while (Phone.itemIndex() != 3) {
			Phone.key(Phone.RIGHT);
		}
		Phone.key(Phone.FIRE);
		assertTrue(Phone.menu().showingStatistics);
		Phone.frames(2);
		// The arrow's x is 18 + 86 - 86 * score / 100: for 85 it is 104 - 73 = 31, and after the
		// reset to 50 it is 104 - 43 = 61.
		assertTrue(arrowAt(18 + 86 - 86 * 85 / 100));
		Phone.key(Phone.SOFT_LEFT);
		assertTrue(Phone.menu().showingDialog);
		Phone.key(Phone.FIRE);
		assertEquals(50, GMIDlet.slotScore[0]);
		assertFalse(Phone.menu().showingDialog);
		Phone.frames(2);
		assertTrue(arrowAt(61));
		Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertFalse(Phone.menu().inSubMenu);
	}

	/** The rating arrow (a red block) stands at x, 60. */
	static boolean arrowAt(int x) throws Exception {
		BufferedImage s = Phone.screen();
		// Red at x + 3 but not at x - 2 puts the block's left edge between x - 1 and x + 3; the
		// mask drops alpha.
		return (s.getRGB(x + 3, 62) & 0xffffff) == 0xc81e1e && (s.getRGB(x - 2, 62) & 0xffffff) != 0xc81e1e;
	}

	@Test
	public void e_aboutShowsTheDescriptorsVersion() throws Exception {
		// Two lefts from 0 reach About at 4; two rights afterwards go through 6 back to 0.
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		assertTrue(Phone.menu().showingAbout);
		// The version comes from GMIDlet.jad, which start() passes to the emulator.
		assertTrue(Phone.page().indexOf("version 1.0.0") > 0);
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(Phone.menu().showingAbout);
		Phone.keys(Phone.RIGHT, Phone.RIGHT);
	}

	@Test
	public void f_settingsLanguageChangesTheTextsAtOnce() throws Exception {
		// Three lefts reach Settings at 3; its item 2 is the language, and each FIRE changes it at
		// once, here to Deutsch and back.
		Phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		assertEquals(2, Phone.itemIndex());
		Phone.key(Phone.FIRE);
		assertEquals("Deutsch", GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
		assertEquals("Einstellungen", GMIDlet.texts[17][3]);
		assertEquals("Zurück", Phone.canvas().rightLabel);
		Phone.key(Phone.FIRE);
		assertEquals("Settings", GMIDlet.texts[17][3]);
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(Phone.menu().inSubMenu);
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
	}

	@Test
	public void g_exitAsksFirstAndYesEndsTheProgram() throws Exception {
		Phone.key(Phone.LEFT);
		assertEquals(6, menuIndex());
		Phone.key(Phone.FIRE);
		assertTrue(Phone.menu().showingDialog);
		// The right soft key closes the dialog; on the main menu it asks to exit too.
		Phone.key(Phone.SOFT_RIGHT);
		assertFalse(Phone.menu().showingDialog);
		Phone.key(Phone.SOFT_RIGHT);
		assertTrue(Phone.menu().showingDialog);
		// Taken before the program ends, so its running flag can still be read.
		MainCanvas canvas = Phone.canvas();
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 5000);
		assertEquals(Boolean.FALSE, Phone.field(canvas, "running"));
	}

	@Test
	public void h_textLinesMayEndInABareNewline() throws Exception {
		// Lines ending in a bare newline still split into values in order.
		ConfigFile file = new ConfigFile("/bare-newlines.txt");
		assertArrayEquals(new String[] { "ab", "cd" }, file.getValues("one"));
		assertArrayEquals(new String[] { "ef" }, file.getValues("two"));
	}
}
