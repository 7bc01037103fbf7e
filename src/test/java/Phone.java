import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Assert;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts GMIDlet in MicroEmulator headless, with its record stores in a home folder
 * of the test's own, and presses keys as a user would. One emulator per JVM; a "start again" runs
 * the first part in a child JVM through main.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;

	private Phone() {
	}

	static File newHome() throws Exception {
		return Files.createTempDirectory("phone").toFile();
	}

	/** Starts the program and waits until its menu takes keys. */
	static void start(File home) throws Exception {
		System.setProperty("user.home", home.getAbsolutePath());
		File jad = new File("GMIDlet.jad");
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"--propertiesjad", jad.getAbsolutePath(), "GMIDlet" });
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object stage = field(canvas(), "stage");
				return stage != null && ((MenuScreen) stage).active && GMIDlet.texts != null
						&& Boolean.TRUE.equals(field(canvas(), "running"));
			}
		}, 20000);
	}

	/** Starts on a fresh home and takes the first language (English) at the first-start choice. */
	static File startEnglish() throws Exception {
		File home = newHome();
		start(home);
		key(FIRE);
		return home;
	}

	/** Presses each key once and waits until the main loop has taken it. */
	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			key(code);
		}
	}

	static void key(final int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		final MainCanvas canvas = canvas();
		long end = System.currentTimeMillis() + 500;
		while (((Integer) field(canvas, "lastKey")).intValue() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((Integer) field(canvas, "lastKey")).intValue() == 0;
			}
		}, 20000);
		Thread.sleep(80);
	}

	/** Lets the main loop run for the given number of 70 ms frames with no key. */
	static void frames(int count) throws Exception {
		Thread.sleep(70L * count);
	}

	static MainCanvas canvas() throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return (MainCanvas) display.getCurrent();
	}

	static MenuScreen menu() throws Exception {
		return (MenuScreen) field(canvas(), "stage");
	}

	static Object scene() throws Exception {
		return field(canvas(), "scene");
	}

	static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** A condition that can't be read yet (the emulator still starting) does not hold. */
	private static boolean holds(Callable<Boolean> condition) {
		try {
			return Boolean.TRUE.equals(condition.call());
		} catch (Exception e) {
			return false;
		}
	}

	/** Makes the running scene's clock read as if it had started the given time earlier. */
	static void backdate(String startField, long millis) throws Exception {
		Object scene = scene();
		Field f = scene.getClass().getDeclaredField(startField);
		f.setAccessible(true);
		f.setLong(scene, f.getLong(scene) - millis);
	}

	/** Waits until the scene started from the menu takes play keys. */
	static void waitForPlay() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((GameView) scene()).isInteractive();
			}
		}, 15000);
	}

	/** Opens the pause menu and takes its second item, "save and quit". */
	static void saveAndQuit() throws Exception {
		keys(SOFT_RIGHT, RIGHT, FIRE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return scene() == null;
			}
		}, 5000);
	}

	static int itemIndex() throws Exception {
		return ((Integer) field(menu(), "itemIndex")).intValue();
	}

	/** All lines of the page text that the menu shows (help, about, messages), joined. */
	static String page() throws Exception {
		String[][] pages = (String[][]) field(MenuScreen.class, "pageLines");
		StringBuffer all = new StringBuffer();
		for (int p = 0; p < pages.length; p++) {
			for (int l = 0; l < pages[p].length; l++) {
				all.append(pages[p][l]).append(' ');
			}
		}
		return all.toString();
	}

	/** Waits for the notice, checks that it holds play, and dismisses it with fire. */
	static void noticeAndDismiss(final String notice) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return page().startsWith(notice.substring(0, 10));
			}
		}, 3000);
		Assert.assertFalse(((GameView) scene()).isInteractive());
		// the first five frames of a notice take no key
		frames(8);
		key(FIRE);
		Assert.assertTrue(((GameView) scene()).isInteractive());
	}

	/** Confirms the end-of-game message: the menu's submenu is back and the game's score moved. */
	static void confirmEnd(int slot) throws Exception {
		key(FIRE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return scene() == null;
			}
		}, 5000);
		Assert.assertTrue(menu().inSubMenu);
		Assert.assertNotEquals(50, GMIDlet.slotScore[slot]);
	}

	/**
	 * Pauses and takes "return", then "save and quit" and Continue (submenu item 0): the game's
	 * board comes back each time, and its clock goes on from where it stood.
	 */
	static void pauseAndContinue(String game) throws Exception {
		String board = state().getProperty(game);
		keys(SOFT_RIGHT, FIRE);
		Assert.assertFalse(canvas().paused);
		Assert.assertEquals(board, state().getProperty(game));
		saveAndQuit();
		continueAsBefore(state(), game);
	}

	/** Takes Continue (submenu item 0) and finds the game as it was saved. */
	static void continueAsBefore(Properties saved, String game) throws Exception {
		Assert.assertEquals(0, itemIndex());
		key(FIRE);
		waitForPlay();
		Assert.assertEquals(saved.getProperty(game), state().getProperty(game));
		frames(3);
		long before = Long.parseLong(saved.getProperty(game + "Time"));
		Assert.assertTrue(Long.parseLong(state().getProperty(game + "Time")) >= before);
	}

	/** The phone's screen as it is now. */
	static BufferedImage screen() throws Exception {
		Object context = field(MIDletBridge.getMicroEmulator(), "emulatorContext");
		Object image = ((org.microemu.EmulatorContext) context).getDisplayComponent().getDisplayImage();
		return (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
	}

	/**
	 * Runs the program in a child JVM on the same home, presses the keys ("play" waits for a game
	 * to take keys, "wait" lets it run a second), and closes it.
	 */
	static void runBefore(File home, Object... codes) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("Phone");
		cmd.add(home.getAbsolutePath());
		for (Object code : codes) {
			cmd.add(String.valueOf(code));
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "child.log")).start();
		if (p.waitFor() != 0) {
			throw new AssertionError("first run failed");
		}
	}

	/** The games' boards, modes and clocks, and the scores, as the program holds them now. */
	static Properties state() {
		Properties p = new Properties();
		p.setProperty("scores", Arrays.toString(GMIDlet.slotScore));
		p.setProperty("solitaire", Arrays.toString(SolitaireData.cards) + " draw one " + SolitaireData.autoMove);
		p.setProperty("solitaireTime", String.valueOf(SolitaireData.elapsedMillis));
		p.setProperty("sudoku", Arrays.toString(SudokuGame.cells) + " pen " + SudokuGame.penMode);
		p.setProperty("sudokuTime", String.valueOf(SudokuGame.elapsedMillis));
		p.setProperty("mahjong", Arrays.deepToString(PieceBoard.stackConfig));
		p.setProperty("mahjongTime", String.valueOf(PieceBoard.elapsed));
		return p;
	}

	/** The state that runBefore's child run left, read from its home. */
	static Properties stateBefore(File home) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(home, "before.properties"));
		p.load(in);
		in.close();
		return p;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		for (int i = 1; i < args.length; i++) {
			if ("play".equals(args[i])) {
				waitForPlay();
			} else if ("wait".equals(args[i])) {
				frames(15);
			} else {
				key(Integer.parseInt(args[i]));
			}
		}
		frames(3);
		FileOutputStream out = new FileOutputStream(new File(args[0], "before.properties"));
		state().store(out, null);
		out.close();
		System.exit(0);
	}
}
