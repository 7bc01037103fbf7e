/*
 * Runs the front-end menus: a startup sound screen, an optional language picker, a seven-entry
 * main menu, per-game submenus, settings, paged help, about and statistics text, and an in-game
 * quit selector. handleKey and paint test the same public flags in nearly the same order, so the
 * screen that receives a key is the screen that gets drawn, and every drawn frame ends with the
 * softkey icons. Nothing happens until init has run, and the sound screen comes first: confirming
 * it loads the remaining menu resources before the main menu opens. Long text goes through
 * setText, which wraps and pages it into the shared static textPages; scrollPage moves through
 * those pages and paintTextPage draws them. The canvas, screen size, fonts, sprites, page state
 * and background are static, so the static helpers work without an instance, and they use the
 * canvas of the most recently constructed instance.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen
{
	/** Reference to game canvas */
	private static GameCanvas canvas;

	/** Screen size */
	private static int screenWidth;
	private static int screenHeight;

	/** Screen status flags */
	public boolean initialized;
	/**
	 * The screen flags are public. handleKey and paint test them in a fixed order, so when several
	 * are set, the earliest one decides which screen is handled and drawn.
	 */
	public boolean languageMenuOpen;
	public boolean optionsOpen;
	public boolean gameMenuOpen;
	public boolean hasSavedGame;
	public boolean showingStatistics;
	public boolean showingHelp;
	public boolean tutorialMode;
	public boolean tipShown;
	public boolean showingMoreGames;
	public boolean showingAbout;
	/**
	 * busy is raised around loadMenuResources. While it is set, paint draws the loader and
	 * handleKey drops every key.
	 */
	public boolean busy;
	public boolean confirmingQuit;

	/** Menu navigation state */
	private int menuIndex = 0;
	private int submenuIndex = 0;
	/**
	 * playing is static so that paintBackground can stop scrolling while a game runs. It is set
	 * when a game starts and cleared by the return-to-menu paths and by init.
	 */
	public static boolean playing = false;
	/**
	 * Selected entry of the in-game quit selector, always 0 or 1.
	 */
	private int optionIndex = 0;
	private boolean showingLinkPrompt;

	/** Background resources */
	private static Image background;
	private Image[] logoImages = new Image[2];
	private static int bgOffsetX = 0;
	private static int bgOffsetY = 0;
	/**
	 * bgDirection is the scroll direction, 0 to 7, chosen by randomizeBackground. bgOffsetX and
	 * bgOffsetY count pixels within one background tile.
	 */
	private static int bgDirection;

	/** Font rendering resources */
	public static BitmapFont fontLarge;
	public static BitmapFont fontSmall;

	/** Sprite resources */
	private Sprite boxSprite;
	private Sprite loaderSprite;
	private Sprite ratingSprite;
	private static Sprite arrowSprite;
	private static Sprite textboxSprite;

	/** Misc image resources */
	private static Image semiTransparentTile;
	private static Image talkArrow;
	private static Image arrowDown;
	/**
	 * softkeys[i] is the icon for the label GMIDlet.strings[1][i]. paintSoftkeys depends on this
	 * index match.
	 */
	private Image[] softkeys = new Image[11];
	private Image softkeyCircle;
	/**
	 * textPages holds the pages of wrapped lines built by layoutText. It is shared with scrollPage
	 * and the text painters, and pageIndex is the page currently on screen.
	 */
	private static String[][] textPages = (String[][]) null;
	private static int pageIndex = 0;

	/** Animation & easter egg */
	public int animState = 0;
	private int sequenceIndex = 0;
	/**
	 * Key sequence that reshuffles the background. sequenceBuffer has the same length, and
	 * sequenceIndex is the next position to match.
	 */
	private int[] secretSequence = { 42, 35 };
	private int[] sequenceBuffer = new int[secretSequence.length];
	private int lastKey = 0;

	/** Console-style label frame (left, middle, right) */
	private static Image[] consoleImages;

	/** Menu player instance */
	private static Menu menu = null;

	/** State constants */
	public static int STATE_IDLE = 0;
	public static int STATE_ACTIVE = 1;
	public static int STATE_PAUSED = 2;
	public static int STATE_FINISHED = 3;

	/** Game type constants */
	public static int GAME_SOLITAIRE = 1;
	public static int GAME_SUDOKU = 2;
	public static int GAME_MAHJONG = 3;

	/** Animation state constants */
	public static int ANIM_LOADING = 1;
	/**
	 * handleKey treats ANIM_GAME_START as the signal to return to the game submenu, and paint
	 * draws the loader while animState equals ANIM_LOADING.
	 */
	public static int ANIM_GAME_START = 5;

	private Image[] largeLangIcons = null;
	private Image[] smallLangIcons = null;

	/**
	 * Icon slots follow iconNames: 0 is the base image, 1 to 7 the main entries, 8 to 12 settings,
	 * 13 to 19 solitaire, 20 to 27 mahjong, 28 to 35 sudoku, and 36 and 37 the quit selector.
	 */
	private Image[] largeIcons = null;
	private Image[] smallIcons = null;

	/** Icon name pool (38 entries) */
	public final String[] iconNames = {
			"icon_bg", "solitaire", "sudoku", "mahjong",
			"options", "about", "more_games", "exit",
			"sound_on", "sound_off", "vibra_on", "vibra_off", "return_prev_menu",
			"solitaire_continue", "solitaire_draw1", "solitaire_draw3", "statistics", "tutorial_solitaire", "help", "return_prev_menu",
			"mahjong_continue", "mahjong_144", "mahjong_108", "mahjong_72", "statistics", "tutorial_mahjong", "help", "return_prev_menu",
			"sudoku_continue", "sudoku_easy", "sudoku_medium", "sudoku_hard", "statistics", "tutorial_sudoku", "help", "return_prev_menu",
			"return_to_game", "save_and_quit"
	};

	// -----------------------------------------------------------------------
	// Static: menu player control
	// -----------------------------------------------------------------------

	public static final void updateMenu(int key)
	{
		// Blocks the calling thread for about 400 ms: 100 ms inside animateMenu plus the 300 ms
		// sleep here. Any exception is dropped. Afterwards, menu receives the key when sound is on
		// and only another update when sound is off. Before loadMenuResources has created menu,
		// nothing is forwarded.
		try
		{
			animateMenu();
			Thread.sleep(300L);
		}
		catch(Exception e)
		{
		}
		if(null != menu && true == GMIDlet.soundOn)
		{
			menu.onKey(key);
		}
		if(null != menu && false == GMIDlet.soundOn)
		{
			menu.update();
		}
	}

	public static final void animateMenu()
	{
		// Runs one menu update and then pauses for 100 ms. While menu is still null it only
		// sleeps. Exceptions, including an interrupted sleep, are dropped.
		try
		{
			if(null != menu)
			{
				menu.update();
			}
			Thread.sleep(100L);
		}
		catch(Exception e)
		{
		}
	}

	public static final void scrollPage(int keyCode)
	{
		if(null == textPages)
		{
			return;
		}
		// Keys 5, 54, 8 and 53 move forward. Because 8 and 53 also act as select keys in the
		// handlers, a select press on a paged screen also turns the page. The arrow sprite shows
		// sequence 2 on the first page, 1 on the last page and 0 in between. With a single page,
		// index 0 is tested first, so sequence 2 is shown.
		if(5 == keyCode || 54 == keyCode || keyCode == 8 || keyCode == 53)
		{
			if(pageIndex < textPages.length - 1)
			{
				++pageIndex;
			}
			if(textPages.length <= pageIndex)
			{
				pageIndex = textPages.length - 1;
			}
			if(pageIndex == 0)
			{
				arrowSprite.setSequence(2, true);
			}
			else if(pageIndex == textPages.length - 1)
			{
				arrowSprite.setSequence(1, true);
			}
			else
			{
				arrowSprite.setSequence(0, true);
			}
		}

		// Keys 2 and 52 move back and pick the arrow sequence by the same position rule as the
		// forward branch.
		if(2 == keyCode || 52 == keyCode)
		{
			if(0 < pageIndex)
			{
				--pageIndex;
			}
			if(pageIndex < 0)
			{
				pageIndex = 0;
			}
			if(pageIndex == 0)
			{
				arrowSprite.setSequence(2, true);
			}
			else if(pageIndex == textPages.length - 1)
			{
				arrowSprite.setSequence(1, true);
			}
			else
			{
				arrowSprite.setSequence(0, true);
			}
		}

		// paintTextPage reads textPages[pageIndex] directly, so this final clamp keeps pageIndex
		// within 0 to length - 1 after any key.
		if(pageIndex < 0)
		{
			pageIndex = 0;
		}
		if(textPages.length <= pageIndex)
		{
			pageIndex = textPages.length - 1;
		}
	}

	// -----------------------------------------------------------------------
	// Constructor & lifecycle
	// -----------------------------------------------------------------------

	public MainMenuScreen(GameCanvas canvasRef)
	{
		// Only stores the canvas and sets the flags; no resources load here. optionsOpen starts
		// true, so the first keys and paints go to the sound screen.
		this.initialized = false;
		this.languageMenuOpen = false;
		this.optionsOpen = true;
		this.gameMenuOpen = false;
		this.hasSavedGame = false;
		this.showingStatistics = false;
		this.showingHelp = false;
		this.tutorialMode = false;
		this.tipShown = false;
		this.showingMoreGames = false;
		this.showingAbout = false;
		this.busy = false;
		this.confirmingQuit = false;
		canvas = canvasRef;
	}

	public final void init(int width, int height)
	{
		// initialized is cleared first and set last, so handleKey and paint ignore everything
		// while loadResources runs, including the repaint it requests. optionsOpen is forced back
		// to true, so every init restarts at the sound screen.
		this.initialized = false;
		screenWidth = width;
		screenHeight = height;
		this.menuIndex = 0;
		this.randomizeBackground();
		this.loadResources();
		playing = false;
		this.tutorialMode = false;
		this.initialized = true;
		this.optionsOpen = true;
	}

	private void reshuffleBackground()
	{
		this.randomizeBackground();
	}

	private void loadBackground(int paletteIndex)
	{
		// loadBackground passes one whole row to GMIDlet.loadPaletteImage to recolour the same
		// tile, for indexes 1 to 3. The game menus choose row 3 for menuIndex 0, row 2 for 1 and
		// row 1 for 2. Returning from a game submenu reloads index 0, which uses the image
		// unchanged.
		byte[][] palettes = new byte[][]
		{
			{
				-16, -16, -16, -28, -28, -28, -40, -40, -40, -14,
				-14, -14, -24, -24, -24, -12, -12, -12, -8, -100,
				121, 53
			}, {
				-1, -52, -52, -14, -63, -63, -27, -73, -73, -1,
				-47, -47, -11, -57, -57, -1, -39, -39, 9, -80,
				121, -57
			}, {
				-1, -22, -52, -20, -40, -67, -40, -58, -83, -1,
				-19, -45, -13, -32, -58, -1, -16, -39, 88, -123,
				105, 56
			}, {
				-36, -36, -1, -47, -47, -14, -58, -58, -27, -32,
				-32, -1, -42, -42, -11, -27, -27, -1, 74, -29,
				-16, 123
			}
		};

		try
		{
			// A failed load is swallowed and leaves the previous background in place.
			// paintBackground skips drawing while background is still null.
			if(0 == paletteIndex)
			{
				background = Image.createImage("/bg_pattern.png");
			}
			else
			{
				background = GMIDlet.loadPaletteImage("/bg_pattern.png",
						palettes[paletteIndex]);
			}
		}
		catch(Exception e)
		{
		}
	}

	public final void loadResources()
	{
		// Loads what the startup screens and the loader need: background, logos, translucent tile,
		// the first softkey, the language icons, icon slots 0, 8 and 9, both fonts, and the box,
		// loader and arrow sprites. Any exception silently stops the rest of the list and leaves
		// the later fields null.
		System.gc();
		Thread.yield();

		try
		{
			this.loadBackground(0);
			this.logoImages[0] = Sprite
					.loadImage("/new_logo_left.png");
			this.logoImages[1] = Sprite
					.loadImage("/new_logo_right.png");
			semiTransparentTile = Sprite
					.loadImage("/semitrans.png");
			this.softkeyCircle = Sprite
					.loadImage("/softkey_circle.png");
			this.softkeys[0] = Sprite
					.loadImage("/softkey_yes.png");
			this.loadLanguageIcons();
			this.loadEssentialIcons();
			fontLarge = new BitmapFont();
			fontLarge.load("/font.png", "/font.txt");
			fontLarge.spacing = -1;
			fontSmall = new BitmapFont();
			fontSmall.load("/sfont.png", "/sfont.txt");
			fontSmall.spacing = -1;
			this.boxSprite = new Sprite("/box.spr");
			this.boxSprite.setSequence(0, true);
			this.loaderSprite = new Sprite("/loader.spr");
			this.loaderSprite.setSequence(0, true);
			// When called from init, this repaint draws nothing from this screen, because paint
			// returns early until initialized is set.
			repaintCanvas();
			arrowSprite = new Sprite(
					"/sarrow.spr");
			arrowSprite.setSequence(1, true);
			System.gc();
			Thread.yield();
		}
		catch(Exception e)
		{
		}
	}

	public final void loadMenuResources()
	{
		// Runs from handleOptionsKey while busy is true, so any paint between these repaint
		// requests draws the loader. The softkey images reload inside the "softkey" group and must
		// follow the label order of GMIDlet.strings[1]. An exception stops loading and leaves
		// later fields, menu included, null.
		System.gc();
		Thread.yield();
		repaintCanvas();

		try
		{
			arrowDown = Sprite.loadImage("/ranking_arrow_down.png");
			repaintCanvas();
			talkArrow = Sprite.loadImage("/talk-arrow.png");
			repaintCanvas();
			consoleImages = new Image[3];
			consoleImages[0] = Sprite
					.loadImage("/console_left.png");
			repaintCanvas();
			consoleImages[1] = Sprite
					.loadImage("/console_middle.png");
			consoleImages[2] = Sprite
					.loadImage("/console_right.png");
			Sprite.startLoadGroup("softkey");
			repaintCanvas();
			this.softkeyCircle = Sprite
					.loadImage("/softkey_circle.png");
			this.softkeys[0] = Sprite
					.loadGroupImage("/softkey_yes.png");
			this.softkeys[1] = Sprite
					.loadGroupImage("/softkey_back.png");
			this.softkeys[2] = Sprite
					.loadGroupImage("/softkey_no.png");
			this.softkeys[3] = Sprite
					.loadGroupImage("/softkey_no.png");
			this.softkeys[4] = Sprite
					.loadGroupImage("/softkey_pause.png");
			this.softkeys[5] = Sprite
					.loadGroupImage("/softkey_pencil.png");
			this.softkeys[6] = Sprite
					.loadGroupImage("/softkey_pen.png");
			this.softkeys[7] = Sprite
					.loadGroupImage("/softkey_pile.png");
			this.softkeys[8] = Sprite
					.loadGroupImage("/softkey_pile_turn-one.png");
			this.softkeys[9] = Sprite
					.loadGroupImage("/softkey_hint.png");
			this.softkeys[10] = Sprite
					.loadGroupImage("/softkey_no.png");
			Sprite.endLoadGroup();
			this.loadMenuIcons();
			repaintCanvas();
			this.ratingSprite = new Sprite("/rating.spr");
			this.ratingSprite.setSequence(0, true);
			repaintCanvas();
			textboxSprite = new Sprite(
					"/textbox.fgm");
			repaintCanvas();
			// menu is created last. Until it exists, updateMenu and animateMenu only sleep.
			menu = new Menu(new String[]
			{ "/menu", "solitaire", "sudoku", "mahjong" });
			System.gc();
			repaintCanvas();
			Thread.yield();
		}
		catch(Exception e)
		{
		}
	}

	// -----------------------------------------------------------------------
	// Input handling
	// -----------------------------------------------------------------------

	public final void handleKey(int keyCode)
	{
		// Dispatch order: not initialized, busy, language picker, sound screen, a canvas in game
		// with playing false, the confirmation dialog, then either the menu screens (not playing)
		// or the in-game handling (playing). Most branches return, so an earlier flag hides every
		// later screen.
		if(!this.initialized)
		{
			return;
		}

		if(this.busy)
		{
			return;
		}

		if(this.languageMenuOpen)
		{
			this.handleLanguageKey(keyCode);
			return;
		}

		if(this.optionsOpen)
		{
			this.handleOptionsKey(keyCode);
			return;
		}

		// With canvas.inGame set but playing false, only the back key matters: handleGameExit
		// passes it to canvas.leaveGame.
		if(canvas.inGame && false == playing)
		{
			this.handleGameExit(keyCode);
			return;
		}

		if(this.confirmingQuit)
		{
			// confirmingQuit serves two dialogs: the reset confirmation opened from a statistics
			// screen, where gameMenuOpen is true, and the exit confirmation from the main menu.
			// classifyKey returns 1 for select, 2 for back and 0 for any other key.
			switch(this.classifyKey(keyCode))
				{
				case 1:
					// Confirming inside a game menu calls GMIDlet.clearSave with menuIndex 0, 1 or
					// 2, restores the statistics softkeys and clears the text. showingStatistics
					// stays set, so the statistics screen appears again.
					if(this.gameMenuOpen)
					{
						switch(this.menuIndex)
							{
							case 0:
								GMIDlet.clearSave(0);
								break;
							case 1:
								GMIDlet.clearSave(1);
								break;
							case 2:
								GMIDlet.clearSave(2);
								break;
							}
						setSoftkeys(10, 1);
						setText((String) null);
						canvas.inGame = false;
						this.confirmingQuit = false;
					}
					else
					{
						// Confirming the exit runs one animation pass, about 100 ms, and then asks
						// the canvas to reset its menu.
						setSoftkeys(0, 3);
						animateMenu();
						canvas.resetMenu();
						this.confirmingQuit = false;
					}
					break;
				case 2:
					if(this.gameMenuOpen)
					{
						setSoftkeys(10, 1);
						setText((String) null);
						this.confirmingQuit = false;
					}
					else
					{
						setSoftkeys(0, 3);
						this.confirmingQuit = false;
					}
				}
			return;
		}

		if(false == playing)
		{
			if(this.gameMenuOpen)
			{
				this.handleGameKey(keyCode);
				return;
			}

			if(this.showingMoreGames)
			{
				this.handleMoreGamesKey(keyCode);
				return;
			}

			if(this.showingAbout)
			{
				this.handleAboutKey(keyCode);
				return;
			}

			this.handleMenuKey(keyCode);
			// Each new non-zero key that differs from the previous key is compared with
			// secretSequence at sequenceIndex. Example: 42 then 35 raises the index to 2, which
			// reaches the length and calls reshuffleBackground. A repeated key is filtered by
			// lastKey, so 42, 42, 35 still matches. Any mismatch resets the index to 0.
			if(this.lastKey != keyCode && 0 != keyCode)
			{
				this.lastKey = keyCode;
				this.sequenceBuffer[this.sequenceIndex] = keyCode;
				if(this.sequenceBuffer[this.sequenceIndex] != this.secretSequence[this.sequenceIndex])
				{
					this.sequenceIndex = 0;
				}
				else if(++this.sequenceIndex >= this.secretSequence.length)
				{
					this.reshuffleBackground();
					this.sequenceIndex = 0;
				}
			}
		}
		else
		{
			// While playing with canvas.inGame set, a key goes to handleGameExit in tutorial mode
			// and to the two-entry quit selector otherwise.
			if(canvas.inGame)
			{
				if(false != this.tutorialMode)
				{
					this.handleGameExit(keyCode);
				}
				else
				{
					this.handleQuitConfirm(keyCode);
				}
				return;
			}

			// Back during a running non-tutorial game stops the game and resets the quit selector
			// to entry 0.
			if(false == this.tutorialMode && false != canvas.isGameRunning()
					&& keyCode == GameCanvas.KEY_BACK)
			{
				canvas.stopGame();
				this.optionIndex = 0;
				setSoftkeys(0, 1);
			}

			// Once animState equals ANIM_GAME_START, any key arriving here returns to the game
			// submenu. playing and canvas.inGame are cleared, tutorial mode ends, and hasSavedGame
			// is recomputed: a non-zero GMIDlet.gameProgress entry for menuIndex means a save
			// exists.
			if(ANIM_GAME_START == this.animState)
			{
				setSoftkeys(0, 1);
				playing = false;
				canvas.inGame = false;
				canvas.showMenu();

				boolean wasTutorial = this.tutorialMode;
				this.tutorialMode = false;
				this.hasSavedGame = false;

				switch(this.menuIndex)
					{
					case 0:
						if(GMIDlet.gameProgress[0] != 0)
						{
							this.hasSavedGame = true;
						}
						break;
					case 1:
						if(GMIDlet.gameProgress[1] != 0)
						{
							this.hasSavedGame = true;
						}
						break;
					case 2:
						if(GMIDlet.gameProgress[2] != 0)
						{
							this.hasSavedGame = true;
						}
					}

				// Without a save, the cursor moves to entry 1 so that it does not rest on the
				// skipped continue entry. After a tutorial, the cursor stays on the tutorial
				// entry.
				if(false == this.hasSavedGame && !wasTutorial)
				{
					this.submenuIndex = 1;
				}

				updateMenu(STATE_IDLE);
			}
		}
	}

	// -----------------------------------------------------------------------
	// Rendering
	// -----------------------------------------------------------------------

	public static final void repaintCanvas()
	{
		canvas.repaint();
	}

	public final void paint(Graphics graphics)
	{
		// paint follows handleKey's order, except that busy draws the loader instead of drawing
		// nothing. While playing, the loader is drawn when animState is ANIM_LOADING. paintFooter
		// or the quit selector is drawn when canvas.inGame is set; otherwise only the softkeys are
		// drawn.
		if(!this.initialized)
		{
			return;
		}

		if(this.busy)
		{
			this.paintLoader(graphics);
		}
		else if(this.languageMenuOpen)
		{
			this.paintLanguage(graphics);
		}
		else if(this.optionsOpen)
		{
			this.paintOptions(graphics);
		}
		else if(canvas.inGame && false == playing)
		{
			this.paintFooter(graphics);
		}
		else if(this.confirmingQuit)
		{
			this.paintPagedText(graphics);
		}
		else if(false == playing)
		{
			if(this.gameMenuOpen)
			{
				this.paintGameMenu(graphics);
			}
			else if(this.showingMoreGames)
			{
				this.paintMoreGames(graphics);
			}
			else if(this.showingAbout)
			{
				this.paintAbout(graphics);
			}
			else
			{
				this.paintMainMenu(graphics);
			}
		}
		else
		{
			if(ANIM_LOADING == this.animState)
			{
				this.paintLoader(graphics);
			}

			if(canvas.inGame)
			{
				if(false != this.tutorialMode)
				{
					this.paintFooter(graphics);
				}
				else
				{
					this.paintQuitConfirm(graphics);
				}
			}
		}

		// Softkeys are drawn last on every initialized frame, so they sit over the screen content.
		this.paintSoftkeys(graphics);
	}

	private void paintSoftkeys(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int leftIndex = 0;
		int rightIndex = 0;

		for(int i = 0; i < 11; ++i)
		{
			// The canvas softkey labels are compared with the 11 label strings of the current
			// language. A match at index i draws the circle and softkeys[i], anchored bottom-left
			// for the left key and bottom-right for the right key.
			if(canvas.leftSoftkey.compareTo(GMIDlet.strings[1][i]) == 0)
			{
				graphics.drawImage(this.softkeyCircle, 1, screenHeight - 1, 36);
				graphics.drawImage(this.softkeys[i], 1, screenHeight - 1, 36);
			}

			if(canvas.rightSoftkey.compareTo(GMIDlet.strings[1][i]) == 0)
			{
				graphics.drawImage(this.softkeyCircle, screenWidth - 1,
						screenHeight - 1, 40);
				graphics.drawImage(this.softkeys[i], screenWidth - 1,
						screenHeight - 1, 40);
			}
		}
	}

	// -----------------------------------------------------------------------
	// Menu navigation by category
	// -----------------------------------------------------------------------

	private void handleMenuKey(int keyCode)
	{
		// menuIndex picks the main entry: 0 to 2 open the game submenus, each with its own
		// recoloured background, 3 opens settings, 4 about, 5 the more-games text and 6 the exit
		// confirmation. For the games, submenuIndex starts at 0 and moves to 1 when that game's
		// gameProgress value is 0.
		if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
		{
			this.hasSavedGame = false;

			switch(this.menuIndex)
				{
				case 0:
					if(GMIDlet.gameProgress[0] != 0)
					{
						this.hasSavedGame = true;
					}
					this.submenuIndex = 0;
					if(!this.hasSavedGame && this.menuIndex == 0 && 0 == this.submenuIndex)
					{
						++this.submenuIndex;
					}
					this.loadBackground(3);
					setSoftkeys(0, 1);
					this.gameMenuOpen = true;
					break;
				case 1:
					if(GMIDlet.gameProgress[1] != 0)
					{
						this.hasSavedGame = true;
					}
					this.submenuIndex = 0;
					if(!this.hasSavedGame && this.menuIndex == 1 && 0 == this.submenuIndex)
					{
						++this.submenuIndex;
					}
					this.loadBackground(2);
					setSoftkeys(0, 1);
					this.gameMenuOpen = true;
					break;
				case 2:
					if(GMIDlet.gameProgress[2] != 0)
					{
						this.hasSavedGame = true;
					}
					this.submenuIndex = 0;
					if(!this.hasSavedGame && this.menuIndex == 2 && 0 == this.submenuIndex)
					{
						++this.submenuIndex;
					}
					this.loadBackground(1);
					setSoftkeys(0, 1);
					this.gameMenuOpen = true;
					break;
				case 3:
					this.submenuIndex = 0;
					if(this.menuIndex == 3 && 1 == this.submenuIndex)
					{
						++this.submenuIndex;
					}
					setSoftkeys(0, 1);
					this.gameMenuOpen = true;
					break;
				case 4:
					// The about text is GMIDlet.strings[12][0] with its first '%' replaced by the
					// MIDlet-Version property from the application descriptor.
					setText(replacePlaceholder(GMIDlet.strings[12][0],
							((MIDlet) GMIDlet.midlet).getAppProperty("MIDlet-Version")));
					setSoftkeys(-1, 1);
					this.showingAbout = true;
					break;
				case 5:
					setText(GMIDlet.strings[6][0]);
					setSoftkeys(0, 1);
					this.showingMoreGames = true;
					break;
				case 6:
					setSoftkeys(0, 1);
					setText(GMIDlet.strings[18][0]);
					this.confirmingQuit = true;
				}
		}

		// Back on the main menu opens the same exit confirmation as entry 6.
		if(keyCode == GameCanvas.KEY_BACK)
		{
			setSoftkeys(0, 1);
			setText(GMIDlet.strings[18][0]);
			this.confirmingQuit = true;
		}

		// Navigation runs after the select handling for the same key. Keys 8 and 53 are not
		// movement keys in moveSelection, so those select presses do not also move the cursor.
		this.menuIndex = this.moveSelection(keyCode, this.menuIndex, 7,
				this.boxSprite);
	}

	private void handleGameKey(int keyCode)
	{
		// handleMenuKey is not reached while gameMenuOpen is set, so menuIndex stays on the entry
		// that opened the submenu and selects its handler.
		switch(this.menuIndex)
			{
			case 0:
				this.handleSolitaireMenu(keyCode);
				break;
			case 1:
				this.handleSudokuMenu(keyCode);
				break;
			case 2:
				this.handleMahjongMenu(keyCode);
				break;
			case 3:
				this.handleSettingsMenu(keyCode);
			}
	}

	public static final void setSoftkeys(int leftIndex, int rightIndex)
	{
		// -1 means no label and becomes an empty string. Any other index reads a label from
		// GMIDlet.strings[1], and the same index picks the icon in paintSoftkeys, so callers pass
		// 0 to 10.
		canvas.setSoftkeys(-1 == leftIndex ? "" : GMIDlet.strings[1][leftIndex],
				-1 == rightIndex ? "" : GMIDlet.strings[1][rightIndex]);
	}

	private void startGame(int gameType, int mode)
	{
		// One animation pass, a menu update plus 100 ms, runs before the canvas launches the game.
		// Callers set playing first, so handleKey and paint are already in their in-game branches.
		animateMenu();
		canvas.launchGame(gameType, mode);
	}

	// ---- Solitaire -----------------------------------------------------

	private void handleSolitaireMenu(int keyCode)
	{
		// Sub-screens take keys before the submenu does: help scrolls and closes on back,
		// statistics opens the reset confirmation on select, and the link prompt has its own
		// handler.
		if(this.showingHelp)
		{
			scrollPage(keyCode);
			if(keyCode == GameCanvas.KEY_BACK)
			{
				setSoftkeys(0, 1);
				this.showingHelp = false;
			}
		}
		else if(this.showingStatistics)
		{
			if(keyCode == GameCanvas.KEY_SELECT)
			{
				setSoftkeys(0, 1);
				setText(GMIDlet.strings[19][0]);
				this.confirmingQuit = true;
			}
			if(keyCode == GameCanvas.KEY_BACK)
			{
				setSoftkeys(0, 1);
				this.showingStatistics = false;
			}
		}
		else if(this.showingLinkPrompt)
		{
			this.handleLinkKey(keyCode);
		}
		else
		{
			if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
			{
				// Solitaire entries: 0 continue, 1 and 2 start modes 1 and 2 and store that mode
				// in gameProgress[0], 3 statistics, 4 tutorial (mode 4, tutorialMode set), 5 help,
				// 6 return. Icon slots 13 to 19 follow the same order.
				switch(this.submenuIndex)
					{
					case 0:
						playing = true;
						this.startGame(GAME_SOLITAIRE, 0);
						break;
					case 1:
						// When the link prompt is enabled, the first new start only marks
						// linkPromptShown[0]. From the next start on, the prompt text is shown
						// instead, and break leaves the switch before playing is set. The left
						// softkey appears only when linkUrl is non-empty.
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[0])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[0] = true;
						}
						playing = true;
						this.startGame(GAME_SOLITAIRE, 1);
						GMIDlet.gameProgress[0] = 1;
						break;
					case 2:
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[0])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[0] = true;
						}
						playing = true;
						this.startGame(GAME_SOLITAIRE, 2);
						GMIDlet.gameProgress[0] = 2;
						break;
					case 3:
						setSoftkeys(10, 1);
						this.showingStatistics = true;
						setText((String) null);
						break;
					case 4:
						playing = true;
						this.tutorialMode = true;
						this.startGame(GAME_SOLITAIRE, 4);
						break;
					case 5:
						setText(GMIDlet.strings[8][0]);
						setSoftkeys(-1, 1);
						this.showingHelp = true;
						break;
					case 6:
						this.loadBackground(0);
						setSoftkeys(0, 3);
						this.gameMenuOpen = false;
					}
			}

			// Seven entries, 0 to 6. moveSelection skips entry 0 when there is no save, no tip has
			// been shown and no game is on the canvas.
			this.submenuIndex = this.moveSelection(keyCode, this.submenuIndex,
					7, this.boxSprite);
			if(keyCode == GameCanvas.KEY_BACK)
			{
				this.loadBackground(0);
				setSoftkeys(0, 3);
				this.gameMenuOpen = false;
			}
		}
	}

	// ---- Sudoku --------------------------------------------------------

	private void handleSudokuMenu(int keyCode)
	{
		if(this.showingHelp)
		{
			scrollPage(keyCode);
			if(keyCode == GameCanvas.KEY_BACK)
			{
				setSoftkeys(0, 1);
				this.showingHelp = false;
			}
		}
		else if(this.showingStatistics)
		{
			if(keyCode == GameCanvas.KEY_SELECT)
			{
				setSoftkeys(0, 1);
				setText(GMIDlet.strings[19][0]);
				this.confirmingQuit = true;
			}
			if(keyCode == GameCanvas.KEY_BACK)
			{
				setSoftkeys(0, 1);
				this.showingStatistics = false;
			}
		}
		else if(this.showingLinkPrompt)
		{
			this.handleLinkKey(keyCode);
		}
		else
		{
			if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
			{
				// Sudoku has eight entries: 0 continue, 1 to 3 start modes 1 to 3, 4 statistics, 5
				// tutorial (mode 5), 6 help, 7 return; icon slots 28 to 35 match. The three starts
				// store 3, 2 and 1 in gameProgress[1]. This class only tests that value for
				// non-zero.
				switch(this.submenuIndex)
					{
					case 0:
						playing = true;
						this.startGame(GAME_SUDOKU, 0);
						break;
					case 1:
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[1])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[1] = true;
						}
						playing = true;
						this.startGame(GAME_SUDOKU, 1);
						GMIDlet.gameProgress[1] = 3;
						break;
					case 2:
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[1])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[1] = true;
						}
						playing = true;
						this.startGame(GAME_SUDOKU, 2);
						GMIDlet.gameProgress[1] = 2;
						break;
					case 3:
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[1])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[1] = true;
						}
						playing = true;
						this.startGame(GAME_SUDOKU, 3);
						GMIDlet.gameProgress[1] = 1;
						break;
					case 4:
						this.showingStatistics = true;
						setSoftkeys(10, 1);
						setText((String) null);
						break;
					case 5:
						this.tutorialMode = true;
						playing = true;
						this.startGame(GAME_SUDOKU, 5);
						break;
					case 6:
						setText(GMIDlet.strings[15][0]);
						setSoftkeys(-1, 1);
						this.showingHelp = true;
						break;
					case 7:
						this.loadBackground(0);
						setSoftkeys(0, 3);
						this.gameMenuOpen = false;
					}
			}

			this.submenuIndex = this.moveSelection(keyCode, this.submenuIndex,
					8, this.boxSprite);
			if(keyCode == GameCanvas.KEY_BACK)
			{
				this.loadBackground(0);
				setSoftkeys(0, 3);
				this.gameMenuOpen = false;
			}
		}
	}

	// ---- Mahjong -------------------------------------------------------

	private void handleMahjongMenu(int keyCode)
	{
		if(this.showingHelp)
		{
			scrollPage(keyCode);
			if(keyCode == GameCanvas.KEY_BACK)
			{
				setSoftkeys(0, 1);
				this.showingHelp = false;
			}
		}
		else if(this.showingStatistics)
		{
			if(keyCode == GameCanvas.KEY_SELECT)
			{
				setSoftkeys(0, 1);
				setText(GMIDlet.strings[19][0]);
				this.confirmingQuit = true;
			}
			if(keyCode == GameCanvas.KEY_BACK)
			{
				setSoftkeys(0, 1);
				this.showingStatistics = false;
			}
		}
		else if(this.showingLinkPrompt)
		{
			this.handleLinkKey(keyCode);
		}
		else
		{
			if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
			{
				// Mahjong has the same eight-entry layout as sudoku, with icon slots 20 to 27 and
				// linkPromptShown[2]. Its starts store the mode number, 1 to 3, in
				// gameProgress[2].
				switch(this.submenuIndex)
					{
					case 0:
						playing = true;
						this.startGame(GAME_MAHJONG, 0);
						break;
					case 1:
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[2])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[2] = true;
						}
						playing = true;
						this.startGame(GAME_MAHJONG, 1);
						GMIDlet.gameProgress[2] = 1;
						break;
					case 2:
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[2])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[2] = true;
						}
						playing = true;
						this.startGame(GAME_MAHJONG, 2);
						GMIDlet.gameProgress[2] = 2;
						break;
					case 3:
						if(GMIDlet.linkPromptEnabled)
						{
							if(GMIDlet.linkPromptShown[2])
							{
								setText(GMIDlet.linkPromptText);
								if(null != GMIDlet.linkUrl
										&& GMIDlet.linkUrl.length() > 0)
								{
									setSoftkeys(0, 1);
								}
								else
								{
									setSoftkeys(-1, 1);
								}
								this.showingLinkPrompt = true;
								break;
							}
							GMIDlet.linkPromptShown[2] = true;
						}
						playing = true;
						this.startGame(GAME_MAHJONG, 3);
						GMIDlet.gameProgress[2] = 3;
						break;
					case 4:
						this.showingStatistics = true;
						setSoftkeys(10, 1);
						setText((String) null);
						break;
					case 5:
						this.tutorialMode = true;
						playing = true;
						this.startGame(GAME_MAHJONG, 5);
						break;
					case 6:
						setText(GMIDlet.strings[16][0]);
						setSoftkeys(-1, 1);
						this.showingHelp = true;
						break;
					case 7:
						this.loadBackground(0);
						setSoftkeys(0, 3);
						this.gameMenuOpen = false;
					}
			}

			this.submenuIndex = this.moveSelection(keyCode, this.submenuIndex,
					8, this.boxSprite);
			if(keyCode == GameCanvas.KEY_BACK)
			{
				this.loadBackground(0);
				setSoftkeys(0, 3);
				this.gameMenuOpen = false;
			}
		}
	}

	// ---- Settings ------------------------------------------------------

	private void handleSettingsMenu(int keyCode)
	{
		// Settings entries: 0 sound, 1 vibration, 2 language, 3 return. moveSelection steps over
		// entry 1 every time, and over entry 2 when languageCount is 1 or less.
		if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
		{
			switch(this.submenuIndex)
				{
				case 0:
					// After the sound toggle, updateMenu forwards a key to menu only if sound is
					// now on.
					GMIDlet.soundOn = !GMIDlet.soundOn;
					updateMenu(STATE_IDLE);
					break;
				case 1:
					GMIDlet.vibraOn = !GMIDlet.vibraOn;
					break;
				case 2:
					// languageIndex is 1-based and wraps from languageCount back to 1; with three
					// languages, 3 becomes 1. Strings reload at once, and the softkeys are set
					// again so their labels use the new language.
					++GMIDlet.languageIndex;
					if(GMIDlet.languageCount < GMIDlet.languageIndex)
					{
						GMIDlet.languageIndex = 1;
					}
					GMIDlet.reloadStrings();
					setSoftkeys(0, 1);
					break;
				case 3:
					setSoftkeys(0, 3);
					// Leaving settings, through entry 3 or the back key, saves with
					// GMIDlet.persist(1).
					GMIDlet.persist(1);
					this.gameMenuOpen = false;
				}
		}

		this.submenuIndex = this.moveSelection(keyCode, this.submenuIndex, 4,
				this.boxSprite);
		if(keyCode == GameCanvas.KEY_BACK)
		{
			setSoftkeys(0, 3);
			GMIDlet.persist(1);
			this.gameMenuOpen = false;
		}
	}

	private int moveSelection(int keyCode, int currentIndex, int maxItems,
			Sprite sprite)
	{
		// Returns the new index for a list of maxItems entries and starts the box sprite's slide:
		// sequence 1 forward, 2 back, from frame 0. The selectors draw icons only while the
		// sprite's frameIndex is 0. Forward keys are 5 and 54, back keys 2 and 52; any other key
		// returns currentIndex unchanged.
		if(keyCode == 5 || keyCode == 54)
		{
			sprite.setSequence(1, false);
			sprite.setFrame(0, true);
			++currentIndex;

			// On the main menu, entry 5 is stepped over when moreGamesUrl is null or empty.
			// Example: from 4, forward gives 5 and then 6; from 6, forward gives 7, which wraps to
			// 0.
			if((null == GMIDlet.moreGamesUrl
					|| GMIDlet.moreGamesUrl.length() <= 0)
					&& !this.gameMenuOpen && 5 == currentIndex)
			{
				++currentIndex;
			}

			if(maxItems <= currentIndex)
			{
				currentIndex = 0;
			}

			// In settings, entry 1 is always stepped over, and entry 2 as well with at most one
			// language. Example: from 0, forward gives 1, then 2, then 3 with a single language.
			if(this.gameMenuOpen && this.menuIndex == 3 && 1 == currentIndex)
			{
				++currentIndex;
			}

			if(GMIDlet.languageCount <= 1 && this.gameMenuOpen
					&& this.menuIndex == 3 && 2 == currentIndex)
			{
				++currentIndex;
			}

			// Without a save, entry 0 of a game submenu is skipped. Example with solitaire's seven
			// entries: from 6, forward gives 7, which wraps to 0 and is bumped to 1. The
			// canvas.inGame test keeps this rule away from the quit selector, which runs while
			// menuIndex is still 0 to 2.
			if(!this.hasSavedGame && this.gameMenuOpen && !this.tipShown
					&& !canvas.inGame)
			{
				if(this.menuIndex == 0 && 0 == currentIndex)
				{
					++currentIndex;
				}
				if(this.menuIndex == 1 && 0 == currentIndex)
				{
					++currentIndex;
				}
				if(this.menuIndex == 2 && 0 == currentIndex)
				{
					++currentIndex;
				}
			}
		}

		if(keyCode == 2 || keyCode == 52)
		{
			sprite.setSequence(2, false);
			sprite.setFrame(0, true);
			--currentIndex;

			if((null == GMIDlet.moreGamesUrl
					|| GMIDlet.moreGamesUrl.length() <= 0)
					&& !this.gameMenuOpen && 5 == currentIndex)
			{
				--currentIndex;
			}

			if(GMIDlet.languageCount <= 1 && this.gameMenuOpen
					&& this.menuIndex == 3 && 2 == currentIndex)
			{
				--currentIndex;
			}

			// The backward checks run in the reverse order of the forward ones. From settings
			// entry 3 with one language, back gives 2, then 1, then 0.
			if(this.gameMenuOpen && this.menuIndex == 3 && 1 == currentIndex)
			{
				--currentIndex;
			}

			if(!this.hasSavedGame && this.gameMenuOpen && !this.tipShown
					&& !canvas.inGame)
			{
				if(this.menuIndex == 0 && 0 == currentIndex)
				{
					--currentIndex;
				}
				if(this.menuIndex == 1 && 0 == currentIndex)
				{
					--currentIndex;
				}
				if(this.menuIndex == 2 && 0 == currentIndex)
				{
					--currentIndex;
				}
			}

			// The wrap comes after the skips, so a skipped entry 0 becomes -1 and lands on the
			// last entry. Example: from solitaire entry 1 without a save, back gives 6.
			if(currentIndex < 0)
			{
				currentIndex = maxItems - 1;
			}
		}

		return currentIndex;
	}

	// -----------------------------------------------------------------------
	// Painting
	// -----------------------------------------------------------------------

	private void drawTitle(Graphics graphics, int style, String title, String subtitle)
	{
		// The cases fall through. Style 1 adds a translucent band with black rules at y 76 and 80
		// + lineHeight, then draws style 0's two logo halves, then the text that every style
		// shares; any other style draws text only. The title is centred at y 80 and the subtitle
		// at screenHeight / 2 + 88, 64 px below the selector centre.
		switch(style)
			{
			case 1:
				paintSemiTransparentArea(graphics, 0, 76, screenWidth,
						4 + this.fontLarge.lineHeight);
				graphics.setColor(0);
				graphics.drawLine(0, 76, screenWidth, 76);
				graphics.drawLine(0, 80 + this.fontLarge.lineHeight, screenWidth,
						80 + this.fontLarge.lineHeight);
			case 0:
				graphics.drawImage(this.logoImages[0], 0, 0, 20);
				graphics.drawImage(this.logoImages[1], screenWidth, 0, 24);
			default:
				if(title != null)
				{
					drawText(this.fontLarge, graphics, title, screenWidth / 2, 80,
							17);
				}

				if(subtitle != null)
				{
					drawText(this.fontLarge, graphics, subtitle, screenWidth / 2,
							screenHeight / 2 + 24 + 64, 17);
				}

			}
	}

	private void paintFooter(Graphics graphics)
	{
		// Draws the logos with GMIDlet.strings[20][1] as the lower text and no title.
		this.drawTitle(graphics, 0, null, GMIDlet.strings[20][1]);
	}

	public final void handleBack()
	{
		// Sets the softkeys for the current state without changing screens. While playing, a
		// tutorial gets only the right key, and other games also reset the quit selector. With the
		// sound screen open, it clears canvas.inGame. Otherwise it runs one animation pass first.
		if(playing)
		{
			if(this.tutorialMode)
			{
				setSoftkeys(-1, 1);
			}
			else
			{
				this.optionIndex = 0;
				setSoftkeys(0, 1);
			}
		}
		else if(this.optionsOpen)
		{
			canvas.inGame = false;
		}
		else
		{
			MainMenuScreen.animateMenu();
			setSoftkeys(-1, 1);
		}
	}

	public final void refreshSoftkeys()
	{
		// Labels are chosen from the same flags as the screens, tested in this order: help before
		// statistics, statistics before a confirmation. The pair 10/1 is the statistics set and
		// 0/3 the main-menu set.
		if(this.showingHelp)
		{
			setSoftkeys(-1, 1);
		}
		else if(this.showingStatistics)
		{
			setSoftkeys(10, 1);
		}
		else if(this.confirmingQuit && !this.gameMenuOpen)
		{
			setSoftkeys(0, 1);
		}
		else if(this.gameMenuOpen)
		{
			setSoftkeys(0, 1);
		}
		else if(this.showingAbout)
		{
			setSoftkeys(-1, 1);
		}
		else if(this.showingMoreGames)
		{
			setSoftkeys(0, 1);
		}
		else
		{
			setSoftkeys(0, 3);
		}

		// The closing updateMenu blocks for about 400 ms.
		updateMenu(STATE_IDLE);
	}

	private void handleGameExit(int keyCode)
	{
		if(keyCode == GameCanvas.KEY_BACK)
		{
			canvas.leaveGame();
		}
	}

	private void paintQuitConfirm(Graphics graphics)
	{
		this.drawTitle(graphics, 1, GMIDlet.strings[9][0],
				GMIDlet.strings[10][this.optionIndex]);
		this.paintQuitSelector(graphics);
	}

	private void handleQuitConfirm(int keyCode)
	{
		if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
		{
			// optionIndex 0 (icon 36) calls canvas.leaveGame. Option 1 (icon 37) persists, marks a
			// saved game, resets the submenu cursor to 0 and shows the menu.
			switch(this.optionIndex)
				{
				case 0:
					canvas.leaveGame();
					break;
				case 1:
					playing = false;
					this.submenuIndex = 0;
					this.tutorialMode = false;
					canvas.inGame = false;
					GMIDlet.persist(1);
					this.hasSavedGame = true;
					canvas.showMenu();
					updateMenu(STATE_IDLE);
				}
		}

		// With two entries, either direction toggles between 0 and 1. No skip applies here,
		// because canvas.inGame is set.
		this.optionIndex = this.moveSelection(keyCode, this.optionIndex, 2,
				this.boxSprite);
		if(keyCode == GameCanvas.KEY_BACK)
		{
			canvas.leaveGame();
		}
	}

	private void paintMainMenu(Graphics graphics)
	{
		this.drawTitle(graphics, 1, GMIDlet.strings[20][0],
				GMIDlet.strings[0][this.menuIndex]);
		this.paintMainSelector(graphics);
	}

	private void paintGameMenu(Graphics graphics)
	{
		switch(this.menuIndex)
			{
			case 0:
				this.paintSolitaireMenu(graphics);
				break;
			case 1:
				this.paintSudokuMenu(graphics);
				break;
			case 2:
				this.paintMahjongMenu(graphics);
				break;
			case 3:
				this.paintSettingsMenu(graphics);
			}
	}

	private void paintSolitaireMenu(Graphics graphics)
	{
		if(this.showingHelp)
		{
			this.drawTitle(graphics, 0, GMIDlet.strings[2][5], null);
			this.paintTextPage(graphics);
		}
		else if(this.showingStatistics)
		{
			this.drawTitle(graphics, 0, GMIDlet.strings[13][0], null);
			this.paintTextPage(graphics);
			// Progress marker x = 24 + 174 - 174 * percent / 100, using integer division. Example:
			// 0 % gives 198, 50 % gives 111 and 100 % gives 24, so the marker moves left as the
			// percentage rises.
			int arrowX = 24 + (174 - 174 * GMIDlet.progressPercent[0] / 100);
			graphics.drawImage(arrowDown, arrowX, 201, 20);
			drawText(fontSmall, graphics, GMIDlet.strings[13][3],
					screenWidth / 2 - 90, 232, 20);
			drawText(fontSmall, graphics, GMIDlet.strings[13][4],
					screenWidth / 2 + 90, 232, 24);
			this.ratingSprite.drawAt(graphics, screenWidth / 2, 139);
			this.ratingSprite.nextFrame();
		}
		else if(this.showingLinkPrompt)
		{
			this.paintLinkPrompt(graphics);
		}
		else
		{
			String subTitle = null;
			subTitle = GMIDlet.strings[2][this.submenuIndex];
			this.drawTitle(graphics, 1, GMIDlet.strings[17][this.menuIndex],
					subTitle);
			this.paintSolitaireSelector(graphics);
		}
	}

	private void paintSudokuMenu(Graphics graphics)
	{
		if(this.showingHelp)
		{
			this.drawTitle(graphics, 0, GMIDlet.strings[2][5], null);
			this.paintTextPage(graphics);
		}
		else if(this.showingStatistics)
		{
			// Sudoku statistics use title strings[13][2], mahjong strings[13][1] and solitaire
			// strings[13][0]. The rest of the layout is the same for all three.
			this.drawTitle(graphics, 0, GMIDlet.strings[13][2], null);
			this.paintTextPage(graphics);
			int arrowX = 24 + (174 - 174 * GMIDlet.progressPercent[1] / 100);
			graphics.drawImage(arrowDown, arrowX, 201, 20);
			drawText(fontSmall, graphics, GMIDlet.strings[13][3],
					screenWidth / 2 - 90, 232, 20);
			drawText(fontSmall, graphics, GMIDlet.strings[13][4],
					screenWidth / 2 + 90, 232, 24);
			this.ratingSprite.drawAt(graphics, screenWidth / 2, 139);
			this.ratingSprite.nextFrame();
		}
		else if(this.showingLinkPrompt)
		{
			this.paintLinkPrompt(graphics);
		}
		else
		{
			String subTitle = null;
			subTitle = GMIDlet.strings[3][this.submenuIndex];
			this.drawTitle(graphics, 1, GMIDlet.strings[17][this.menuIndex],
					subTitle);
			this.paintSudokuSelector(graphics);
		}
	}

	private void paintMahjongMenu(Graphics graphics)
	{
		if(this.showingHelp)
		{
			this.drawTitle(graphics, 0, GMIDlet.strings[2][5], null);
			this.paintTextPage(graphics);
		}
		else if(this.showingStatistics)
		{
			this.drawTitle(graphics, 0, GMIDlet.strings[13][1], null);
			this.paintTextPage(graphics);
			int arrowX = 24 + (174 - 174 * GMIDlet.progressPercent[2] / 100);
			graphics.drawImage(arrowDown, arrowX, 201, 20);
			drawText(fontSmall, graphics, GMIDlet.strings[13][3],
					screenWidth / 2 - 90, 232, 20);
			drawText(fontSmall, graphics, GMIDlet.strings[13][4],
					screenWidth / 2 + 90, 232, 24);
			this.ratingSprite.drawAt(graphics, screenWidth / 2, 139);
			this.ratingSprite.nextFrame();
		}
		else if(this.showingLinkPrompt)
		{
			this.paintLinkPrompt(graphics);
		}
		else
		{
			String subTitle = null;
			subTitle = GMIDlet.strings[4][this.submenuIndex];
			this.drawTitle(graphics, 1, GMIDlet.strings[17][this.menuIndex],
					subTitle);
			this.paintMahjongSelector(graphics);
		}
	}

	private void paintSettingsMenu(Graphics graphics)
	{
		String subTitle = null;
		// strings[5] holds two texts per toggle: sound on and off at 0 and 1, vibration at 2 and
		// 3. The index is submenuIndex * 2 plus 0 when the toggle is on and 1 when it is off.
		// Example: sound off gives 0 + 1 = 1. The return entry reads 6 - 1 = 5, and the language
		// entry shows languageNames[languageIndex - 1].
		int baseIndex = this.submenuIndex * 2;
		switch(this.submenuIndex)
			{
			case 0:
				int soundOffset = GMIDlet.soundOn ? 0 : 1;
				subTitle = GMIDlet.strings[5][baseIndex + soundOffset];
				break;
			case 1:
				int vibraOffset = GMIDlet.vibraOn ? 0 : 1;
				subTitle = GMIDlet.strings[5][baseIndex + vibraOffset];
				break;
			case 2:
				subTitle = GMIDlet.languageNames[GMIDlet.languageIndex - 1];
				break;
			case 3:
				subTitle = GMIDlet.strings[5][baseIndex - 1];
			}

		this.drawTitle(graphics, 1, GMIDlet.strings[17][this.menuIndex],
				subTitle);
		this.paintSettingsSelector(graphics);
	}

	// ---- About ---------------------------------------------------------

	private void handleAboutKey(int keyCode)
	{
		// Page keys scroll the about text; back restores the main-menu softkeys and closes the
		// screen.
		scrollPage(keyCode);
		if(keyCode == GameCanvas.KEY_BACK)
		{
			setSoftkeys(0, 3);
			this.showingAbout = false;
		}
	}

	private void paintAbout(Graphics graphics)
	{
		this.drawTitle(graphics, 1, GMIDlet.strings[17][this.menuIndex], null);
		this.paintTextPage(graphics);
	}

	// ---- More Games ----------------------------------------------------

	private void handleMoreGamesKey(int keyCode)
	{
		scrollPage(keyCode);
		// Select passes moreGamesUrl to platformRequest. Whether that succeeds or throws, the
		// canvas menu is reset and the screen closes. Back only closes the screen.
		if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
		{
			try
			{
				((MIDlet) GMIDlet.midlet).platformRequest(GMIDlet.moreGamesUrl);
				MainMenuScreen.animateMenu();
				canvas.resetMenu();
				this.showingMoreGames = false;
			}
			catch(Exception e)
			{
				MainMenuScreen.animateMenu();
				canvas.resetMenu();
				this.showingMoreGames = false;
			}
		}

		if(keyCode == GameCanvas.KEY_BACK)
		{
			this.showingMoreGames = false;
		}
	}

	private void paintMoreGames(Graphics graphics)
	{
		this.drawTitle(graphics, 1, GMIDlet.strings[17][this.menuIndex], null);
		this.paintTextPage(graphics);
	}

	// ---- Options (sound on/off) ----------------------------------------

	private void handleOptionsKey(int keyCode)
	{
		// Select leaves the sound screen. busy is raised while loadMenuResources runs, the
		// settings are persisted, menu is updated with the chosen sound state, and the main menu
		// opens. If the canvas is in a game, it is then asked to leave.
		if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
		{
			setSoftkeys(-1, -1);
			this.busy = true;
			this.loadMenuResources();
			GMIDlet.persist(1);
			updateMenu(STATE_IDLE);
			this.optionsOpen = false;
			this.busy = false;
			setSoftkeys(0, 3);
			if(canvas.inGame)
			{
				canvas.leaveGame();
			}
		}

		// Sound has only two states, so either direction toggles it; the box slides up or down to
		// match the key.
		if(keyCode == 2 || keyCode == 52)
		{
			GMIDlet.soundOn = !GMIDlet.soundOn;
			this.boxSprite.setSequence(2, false);
			this.boxSprite.setFrame(0, true);
		}

		if(keyCode == 5 || keyCode == 54)
		{
			GMIDlet.soundOn = !GMIDlet.soundOn;
			this.boxSprite.setSequence(1, false);
			this.boxSprite.setFrame(0, true);
		}
	}

	private void paintOptions(Graphics graphics)
	{
		// Sound on shows strings[7][1] and sound off strings[7][2], below the title strings[7][0].
		int stringIndex = GMIDlet.soundOn ? 1 : 2;
		this.drawTitle(graphics, 1, GMIDlet.strings[7][0],
				GMIDlet.strings[7][stringIndex]);
		this.paintSoundSelector(graphics);
	}

	// ---- Language selector ---------------------------------------------

	private void handleLanguageKey(int keyCode)
	{
		// Select closes the picker, reloads the strings for the chosen language and persists the
		// choice.
		if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
		{
			this.languageMenuOpen = false;
			GMIDlet.reloadStrings();
			GMIDlet.persist(1);
		}

		if(keyCode == 5 || keyCode == 54)
		{
			// Cycles through 1 to languageCount. With three languages, 3 forward becomes 1, and 1
			// back becomes 3.
			++GMIDlet.languageIndex;
			if(GMIDlet.languageCount < GMIDlet.languageIndex)
			{
				GMIDlet.languageIndex = 1;
			}
			this.boxSprite.setSequence(1, false);
			this.boxSprite.setFrame(0, true);
		}

		if(keyCode == 2 || keyCode == 52)
		{
			--GMIDlet.languageIndex;
			if(GMIDlet.languageIndex < 1)
			{
				GMIDlet.languageIndex = GMIDlet.languageCount;
			}
			this.boxSprite.setSequence(2, false);
			this.boxSprite.setFrame(0, true);
		}
	}

	private void paintLanguage(Graphics graphics)
	{
		// The selector is drawn first, so the logos and the language name sit on top of it.
		this.paintLanguageSelector(graphics);
		this.drawTitle(graphics, 0, null,
				GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
	}

	// -----------------------------------------------------------------------
	// Background animation
	// -----------------------------------------------------------------------

	private void randomizeBackground()
	{
		Random random;
		// Picks one of eight scroll directions and restarts both offsets at 0.
		// Math.abs(Integer.MIN_VALUE) stays negative, but that value is divisible by 8, so the
		// result is always 0 to 7.
		bgDirection = Math.abs((random = new Random()).nextInt()) % 8;
		bgOffsetX = 0;
		bgOffsetY = 0;
	}

	public static final void paintBackground(Graphics graphics)
	{
		if(background == null)
		{
			return;
		}
		int tileWidth = background.getWidth();
		int tileHeight = background.getHeight();

		// The offsets advance one pixel per paint and wrap at the tile size. They freeze while a
		// game is playing.
		if(!playing)
		{
			bgOffsetX = (bgOffsetX + 1) % tileWidth;
		}

		if(!playing)
		{
			bgOffsetY = (bgOffsetY + 1) % tileHeight;
		}

		int shiftX = 0;
		int shiftY = 0;
		// Directions 0, 2, 4 and 6 scroll up, right, down and left; 1, 3, 5 and 7 are the
		// diagonals between them. A shift of -offset moves tiles up or left. A shift of -tile +
		// offset moves them down or right and starts one whole tile back, so no gap opens.
		// Example: tile width 32 and offset 5 in direction 2 give shiftX = -27.
		switch(bgDirection)
			{
			case 0:
				shiftY = -bgOffsetY;
				break;
			case 1:
				shiftX = -tileWidth + bgOffsetX;
				shiftY = -bgOffsetY;
				break;
			case 2:
				shiftX = -tileWidth + bgOffsetX;
				break;
			case 3:
				shiftX = -tileWidth + bgOffsetX;
				shiftY = -tileHeight + bgOffsetY;
				break;
			case 4:
				shiftY = -tileHeight + bgOffsetY;
				break;
			case 5:
				shiftX = -bgOffsetX;
				shiftY = -tileHeight + bgOffsetY;
				break;
			case 6:
				shiftX = -bgOffsetX;
				break;
			case 7:
				shiftX = -bgOffsetX;
				shiftY = -bgOffsetY;
			}

		// Tiles are drawn up to the screen size plus one tile. Shifts lie between minus one tile
		// and 0, so the right and bottom edges stay covered.
		for(int y = 0; y < screenHeight + tileHeight; y += tileHeight)
		{
			for(int x = 0; x < screenWidth + tileWidth; x += tileWidth)
			{
				graphics.drawImage(background, x + shiftX, y + shiftY, 20);
			}
		}
	}

	// -----------------------------------------------------------------------
	// General drawing helpers
	// -----------------------------------------------------------------------

	public static final void paintSemiTransparentArea(Graphics graphics, int x,
			int y, int width, int height)
	{
		// Clips to the rectangle and tiles the translucent image one tile past its right and
		// bottom edges; the clip trims the partial tiles. Afterwards the clip is set to the full
		// screen, not back to the caller's clip. y serves as the row cursor.
		graphics.setClip(x, y, width, height);
		int tileWidth = semiTransparentTile.getWidth();
		int tileHeight = semiTransparentTile.getHeight();
		int right = x + width + tileWidth;
		int bottom = y + height + tileHeight;

		for(; y < bottom; y += tileHeight)
		{
			for(int tileX = x; tileX < right; tileX += tileWidth)
			{
				graphics.drawImage(semiTransparentTile, tileX, y, 20);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void paintTextPage(Graphics graphics)
	{
		int x = 0;
		int y = 0;
		int column = 0;
		int row = 0;
		// The box is built from textbox frames: frame 0 at y 120, frame 1 thirteen times from 127
		// to 247 in 10 px steps, and frame 2 at 257. Text lines start at x 8, y 125. The page
		// arrow at y 274 appears only when there is more than one page.
		textboxSprite.drawFrame(graphics, 0, 0, 120);

		for(int i = 0; i < 13; ++i)
		{
			textboxSprite.drawFrame(graphics, 1, 0, 127 + i * 10);
			if(i == 12)
			{
				textboxSprite.drawFrame(graphics, 2, 0, 127 + (i + 1) * 10);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		int lineHeight = fontSmall.lineHeight;
		if(null == textPages)
		{
			return;
		}

		for(int line = 0; line < textPages[pageIndex].length; ++line)
		{
			drawText(fontSmall, graphics, textPages[pageIndex][line], 8,
					125 + lineHeight * line, 20);
		}

		if(1 < textPages.length)
		{
			arrowSprite.drawAt(graphics, screenWidth / 2, 274);
			arrowSprite.nextFrame();
		}
	}

	public static final void layoutText(String text, boolean sixLines)
	{
		// Both modes wrap to 215 px. The page height is six small-font lines when sixLines is set
		// and 124 px otherwise. A null text clears textPages, so paintTextPage draws only the
		// frame and scrollPage does nothing. pageIndex restarts at 0 with the first-page arrow.
		if(sixLines)
		{
			textPages = null == text ? (String[][]) null
					: paginateText(text, 215, fontSmall.lineHeight * 6,
							fontSmall);
		}
		else
		{
			textPages = null == text ? (String[][]) null : paginateText(text,
					215, 124, fontSmall);
		}
		pageIndex = 0;
		arrowSprite.setSequence(2, true);
	}

	// convenience for the default page height (sixLines = false)
	public static final void setText(String text)
	{
		layoutText(text, false);
	}

	public static final String replacePlaceholder(String template,
			String value)
	{
		// Replaces only the first '%', so the template must contain one. Without it, indexOf
		// returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
		int index = template.indexOf('%');
		return (new StringBuffer()).append(template.substring(0, index))
				.append(value).append(template.substring(index + 1)).toString();
	}

	public static final char[] wrapChars(String text, int maxWidth,
			BitmapFont font)
	{
		int length = text.length();
		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		int spaceWidth = font.charWidth(' ');
		char[] chars = text.toCharArray();

		// Returns the characters with some spaces replaced by '|', which paginateText treats as
		// line breaks. A '|' already in the text and character 182 also end a line. lineWidth is
		// the width of the current line in font pixels.
		for(int i = 0; i < length; ++i)
		{
			if(chars[i] == ' ')
			{
				int next = i + 1;
				int wordWidth = 0;
				if(next < length)
				{
					do
					{
						// The look-ahead measures the next word up to a space or a break. It stops
						// early once the word no longer fits, since measuring more cannot change
						// the result.
						if(chars[next] == ' ' || chars[next] == '|'
								|| chars[next] == 182
								|| lineWidth + wordWidth > maxWidth)
						{
							break;
						}

						wordWidth += font.charWidth(chars[next]);
					}
					while(++next < length);
				}

				// Example with maxWidth 215: lineWidth 200, a 4 px space and a 20 px next word
				// give 224 > 215, so the space becomes a break and the word starts the next line.
				// A single word wider than maxWidth is never split.
				if(lineWidth + wordWidth + spaceWidth > maxWidth)
				{
					chars[i] = '|';
				}
				else
				{
					lineWidth += spaceWidth;
				}
			}

			// A space just turned into '|' takes the reset branch at once, so lineWidth is 0
			// before the next word is counted. Kept spaces were already counted above.
			if(chars[i] != '|' && chars[i] != 182 && chars[i] != ' ')
			{
				lineWidth += font.charWidth(chars[i]);
			}
			else if(chars[i] == '|' || chars[i] == 182)
			{
				lineWidth = 0;
			}
		}

		return chars;
	}

	public static final String[][] paginateText(String text, int maxWidth,
			int height, BitmapFont font)
	{
		Vector pages = new Vector();
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// linesLeft starts at height / lineHeight and drops at each break. A page closes once
		// linesLeft falls below 0, or at character 182. Example: height 124 and lineHeight 12 give
		// 10, so a page closes at its eleventh break and holds 11 lines.
		int linesLeft = height / font.lineHeight;
		char[] chars;
		int length = (chars = wrapChars(text, maxWidth,
				font)).length;

		for(int i = 0; i < length; ++i)
		{
			if(chars[i] != '|' && chars[i] != 182)
			{
				line.append(chars[i]);
			}
			else
			{
				lines.addElement(line.toString());
				line = new StringBuffer();
				--linesLeft;
			}

			if(linesLeft < 0 || chars[i] == 182)
			{
				pages.addElement(lines);
				lines = new Vector();
				linesLeft = height / font.lineHeight;
			}
		}

		// The text after the last break always becomes one more line on a final page. Empty text
		// therefore yields one page with one empty line, and text ending in a break gets a
		// trailing empty line.
		lines.addElement(line.toString());
		pages.addElement(lines);
		String[][] result = new String[pages.size()][];

		for(int page = 0; page < result.length; ++page)
		{
			Vector pageLines;
			result[page] = new String[(pageLines = (Vector) pages
					.elementAt(page)).size()];

			for(int j = 0; j < result[page].length; ++j)
			{
				result[page][j] = (String) pageLines.elementAt(j);
			}
		}

		return result;
	}

	public static final void paintTextBubble(Graphics graphics, int arrowX, int arrowY)
	{
		int boxX = 0;
		int boxY = 0;
		int arrowWidth = talkArrow.getWidth();
		int arrowHeight = talkArrow.getHeight();
		int boxHeight;
		// The white bubble is 230 px wide and centred, and at least three lines plus 10 px tall.
		// Its bottom edge meets the top of the talk arrow, which is anchored bottom-left at
		// (arrowX, arrowY). Example: lineHeight 12 and two lines give a height of 46, so the box
		// top is arrowY - arrowHeight - 46.
		if(textPages[pageIndex].length <= 3)
		{
			boxHeight = fontSmall.lineHeight * 3 + 10;
		}
		else
		{
			boxHeight = fontSmall.lineHeight * textPages[pageIndex].length + 10;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.fillRoundRect((screenWidth - 230) / 2, arrowY - (arrowHeight + boxHeight), 230,
				boxHeight, 20, 20);
		graphics.setColor(0);
		graphics.drawRoundRect((screenWidth - 230) / 2, arrowY - (arrowHeight + boxHeight), 230,
				boxHeight, 20, 20);
		graphics.drawImage(talkArrow, arrowX, arrowY, 36);
		if(null == textPages)
		{
			return;
		}

		// Lines start 5 px inside the box top at x 8. The page arrow sits 30 px right of the
		// centre, just above arrowY.
		for(int line = 0; line < textPages[pageIndex].length; ++line)
		{
			drawText(fontSmall, graphics, textPages[pageIndex][line], 8, arrowY
					- (arrowHeight + boxHeight) + 5 + fontSmall.lineHeight * line, 20);
		}

		if(1 < textPages.length)
		{
			arrowSprite.drawAt(graphics, screenWidth / 2 + 30, arrowY - 5);
			arrowSprite.nextFrame();
		}
	}

	// -----------------------------------------------------------------------
	// Language / icon loaders
	// -----------------------------------------------------------------------

	private void loadLanguageIcons()
	{
		try
		{
			// Loads one small and one large icon per language, named from GMIDlet.languageCodes
			// and indexed like languageIndex - 1. A failed load is printed and ends the loop,
			// leaving the remaining entries null.
			this.largeLangIcons = new Image[GMIDlet.languageCount];
			this.smallLangIcons = new Image[GMIDlet.languageCount];

			for(int i = 0; i < GMIDlet.languageCount; ++i)
			{
				String code = GMIDlet.languageCodes[i];
				this.smallLangIcons[i] = Image.createImage((new StringBuffer())
						.append("/small_icons_lang__").append(code)
						.append(".png").toString());
				this.largeLangIcons[i] = Image.createImage((new StringBuffer())
						.append("/large_icons_lang__").append(code)
						.append(".png").toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadMenuIcons()
	{
		// New arrays replace those from loadEssentialIcons, so all 38 slots, including 0, 8 and 9,
		// load again here. iconNames repeats some names, so those files load into several slots.
		this.largeIcons = new Image[38];
		this.smallIcons = new Image[38];

		try
		{
			Sprite.startLoadGroup("sml-icon");

			int i;
			for(i = 0; i < 38; ++i)
			{
				this.smallIcons[i] = Sprite
						.loadGroupImage((new StringBuffer()).append("/small_")
								.append(this.iconNames[i]).append(".png")
								.toString());
			}

			repaintCanvas();
			Sprite.endLoadGroup();
			Sprite.startLoadGroup("lrg-icon");

			for(i = 0; i < 38; ++i)
			{
				this.largeIcons[i] = Sprite
						.loadGroupImage((new StringBuffer()).append("/large_")
								.append(this.iconNames[i]).append(".png")
								.toString());
			}

			Sprite.endLoadGroup();
			repaintCanvas();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void loadEssentialIcons()
	{
		try
		{
			// Fills only slots 0, 8 and 9, the icons paintSoundSelector needs on the startup sound
			// screen. The other slots stay null until loadMenuIcons runs.
			this.largeIcons = new Image[38];
			this.smallIcons = new Image[38];
			this.smallIcons[0] = Sprite.loadImage("/small_" + this.iconNames[0] + ".png");
			this.smallIcons[8] = Sprite.loadImage("/small_" + this.iconNames[8] + ".png");
			this.smallIcons[9] = Sprite.loadImage("/small_" + this.iconNames[9] + ".png");
			this.largeIcons[0] = Sprite.loadImage("/large_" + this.iconNames[0] + ".png");
			this.largeIcons[8] = Sprite.loadImage("/large_" + this.iconNames[8] + ".png");
			this.largeIcons[9] = Sprite.loadImage("/large_" + this.iconNames[9] + ".png");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// -----------------------------------------------------------------------
	// Menu-selector paint routines
	// -----------------------------------------------------------------------

	private void paintLanguageSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			// Neighbours wrap in 0-based terms. With three languages and languageIndex 1: current
			// is 0, prev -1 becomes 2, and next is 1. With languageIndex 3: prev is 1, and next 3
			// wraps to 0.
			int prev = GMIDlet.languageIndex - 1;
			int next = GMIDlet.languageIndex;
			--prev;
			if(prev < 0)
			{
				prev = GMIDlet.languageCount - 1;
			}
			if(GMIDlet.languageCount - 1 < next)
			{
				next = 0;
			}

			// Icon 0 is drawn behind the centre and both side slots (x 54 and x 188) before the
			// actual icons.
			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			g.drawImage(this.largeLangIcons[GMIDlet.languageIndex - 1],
					screenWidth / 2, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallLangIcons[prev], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallLangIcons[next], 188, screenHeight / 2 + 24, 3);
		}

		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	private void paintSoundSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			// With only two states, both side slots show the opposite icon: 9 when sound is on, 8
			// when it is off.
			int current = GMIDlet.soundOn ? 8 : 9;
			int prev = GMIDlet.soundOn ? 9 : 8;
			int next = GMIDlet.soundOn ? 9 : 8;
			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			g.drawImage(this.largeIcons[current],
					screenWidth / 2, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[prev], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[next], 188, screenHeight / 2 + 24, 3);
		}
		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	private void paintSettingsSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			int soundIcon = GMIDlet.soundOn ? 8 : 9;
			int unusedIndex = 0;
			int langIcon = GMIDlet.languageIndex - 1;
			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			// With one language, only sound (0) and return (3) can be reached, so each shows the
			// other in both side slots. Entries 1 and 2 draw only the base icons.
			if(GMIDlet.languageCount <= 1)
			{
				switch(this.submenuIndex)
				{
				case 0:
					g.drawImage(this.largeIcons[soundIcon],
							screenWidth / 2, screenHeight / 2 + 24, 3);
					g.drawImage(this.smallIcons[12], 54, screenHeight / 2 + 24, 3);
					g.drawImage(this.smallIcons[12], 188, screenHeight / 2 + 24, 3);
					break;
				case 1:
				case 2:
				default:
					break;
				case 3:
					g.drawImage(this.largeIcons[12],
							screenWidth / 2, screenHeight / 2 + 24, 3);
					g.drawImage(this.smallIcons[soundIcon], 54, screenHeight / 2 + 24, 3);
					g.drawImage(this.smallIcons[soundIcon], 188, screenHeight / 2 + 24, 3);
				}
			}
			else
			{
				// With several languages, the visible cycle is sound, language, return. Each entry
				// shows the one before it on the left and the one after it on the right, and entry
				// 1 draws only the base icons.
				switch(this.submenuIndex)
					{
					case 0:
						g.drawImage(this.largeIcons[soundIcon],
								screenWidth / 2, screenHeight / 2 + 24, 3);
						g.drawImage(this.smallIcons[12], 54, screenHeight / 2 + 24, 3);
						g.drawImage(this.smallLangIcons[langIcon], 188,
								screenHeight / 2 + 24, 3);
						break;
					case 1:
						break;
					case 2:
						g.drawImage(this.largeLangIcons[langIcon],
								screenWidth / 2, screenHeight / 2 + 24, 3);
						g.drawImage(this.smallIcons[soundIcon], 54, screenHeight / 2 + 24, 3);
						g.drawImage(this.smallIcons[12], 188, screenHeight / 2 + 24, 3);
						break;
					case 3:
						g.drawImage(this.largeIcons[12],
								screenWidth / 2, screenHeight / 2 + 24, 3);
						g.drawImage(this.smallLangIcons[langIcon], 54,
								screenHeight / 2 + 24, 3);
						g.drawImage(this.smallIcons[soundIcon], 188, screenHeight / 2 + 24, 3);
					}
			}
		}

		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	private void paintMainSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			// Main entries use icons 1 to 7 (menuIndex + 1), with 1 and 7 wrapping into each
			// other. Without a more-games URL, icon 6 is skipped on both sides: at menuIndex 6 the
			// left neighbour becomes 5, and at menuIndex 4 the right neighbour becomes 7.
			int current = 1 + this.menuIndex;
			int prev = current - 1;
			if(prev < 1)
			{
				prev = 7;
			}
			int next = current + 1;
			if(7 < next)
			{
				next = 1;
			}

			if((null == GMIDlet.moreGamesUrl
					|| GMIDlet.moreGamesUrl.length() <= 0)
					&& !this.gameMenuOpen && 6 == prev)
			{
				--prev;
			}
			if((null == GMIDlet.moreGamesUrl
					|| GMIDlet.moreGamesUrl.length() <= 0)
					&& !this.gameMenuOpen && 6 == next)
			{
				++next;
			}
			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			g.drawImage(this.largeIcons[current],
					screenWidth / 2, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[prev], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[next], 188, screenHeight / 2 + 24, 3);
		}
		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	private void paintSolitaireSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			// the "continue" icon is skipped when there is no saved game
			int first = this.hasSavedGame ? 13 : 14;
			// Example without a save at submenuIndex 1: current is 14, prev 13 is below first and
			// wraps to 19, and next is 15. At submenuIndex 6, next 20 wraps to first.
			int current = 13 + this.submenuIndex;
			int prev = current - 1;
			if(prev < first)
			{
				prev = 19;
			}
			int next = current + 1;
			if(19 < next)
			{
				next = first;
			}

			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			g.drawImage(this.largeIcons[current],
					screenWidth / 2, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[prev], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[next], 188, screenHeight / 2 + 24, 3);
		}
		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	private void paintSudokuSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			// Sudoku uses slots 28 to 35 with the same wrap rule, even though it is menuIndex 1
			// while mahjong's slots come earlier in iconNames.
			int first = this.hasSavedGame ? 28 : 29;
			int current = 28 + this.submenuIndex;
			int prev = current - 1;
			if(prev < first)
			{
				prev = 35;
			}
			int next = current + 1;
			if(35 < next)
			{
				next = first;
			}

			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			g.drawImage(this.largeIcons[current],
					screenWidth / 2, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[prev], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[next], 188, screenHeight / 2 + 24, 3);
		}
		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	private void paintMahjongSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			// Mahjong uses slots 20 to 27 with the same wrap rule.
			int first = this.hasSavedGame ? 20 : 21;
			int current = 20 + this.submenuIndex;
			int prev = current - 1;
			if(prev < first)
			{
				prev = 27;
			}
			int next = current + 1;
			if(27 < next)
			{
				next = first;
			}

			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			g.drawImage(this.largeIcons[current],
					screenWidth / 2, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[prev], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[next], 188, screenHeight / 2 + 24, 3);
		}
		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	private void paintQuitSelector(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		if(0 == this.boxSprite.frameIndex)
		{
			// Only icons 36 and 37 exist here, so both side slots always show the other entry.
			int current = 36 + this.optionIndex;
			int prev = current - 1;
			if(prev < 36)
			{
				prev = 37;
			}
			int next = current + 1;
			if(37 < next)
			{
				next = 36;
			}

			g.drawImage(this.largeIcons[0], screenWidth / 2,
					screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[0], 188, screenHeight / 2 + 24, 3);
			g.drawImage(this.largeIcons[current],
					screenWidth / 2, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[prev], 54, screenHeight / 2 + 24, 3);
			g.drawImage(this.smallIcons[next], 188, screenHeight / 2 + 24, 3);
		}
		if(this.boxSprite != null)
		{
			this.boxSprite.drawAt(g, screenWidth / 2, screenHeight / 2 + 24);
			this.boxSprite.nextFrame();
		}
	}

	// -----------------------------------------------------------------------
	// Internal input classification on paged results
	// -----------------------------------------------------------------------

	private int classifyKey(int keyCode)
	{
		// Scrolls the text first, so select keys 8 and 53 also move to the next page before the
		// key is reported as 1.
		scrollPage(keyCode);
		if(keyCode != GameCanvas.KEY_SELECT && keyCode != 8 && keyCode != 53)
		{
			if(keyCode == GameCanvas.KEY_BACK)
			{
				return 2;
			}
			return 0;
		}
		return 1;
	}

	private void paintPagedText(Graphics graphics)
	{
		this.drawTitle(graphics, 0, null, null);
		this.paintTextPage(graphics);
	}

	private void paintLoader(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		this.drawTitle(graphics, 0, null, null);
		// The loader advances one frame per paint, so its animation speed follows the repaint
		// rate.
		this.loaderSprite.drawAt(graphics, screenWidth / 2, screenHeight / 2);
		this.loaderSprite.nextFrame();
	}

	// -----------------------------------------------------------------------
	// Text rendering
	// -----------------------------------------------------------------------

	public static final void paintConsoleLabel(Graphics graphics, String text,
			int x, int y, String sizingText, boolean centered)
	{
		// The frame is sized from sizingText, not from text, so a label keeps a fixed width while
		// its content changes. Middle tiles repeat until they cover that width: textWidth 50 with
		// 8 px tiles draws 7 tiles, 56 px.
		int textWidth = fontSmall.stringWidth(sizingText);
		int middleWidth = consoleImages[1].getWidth();
		int offset = consoleImages[0].getWidth();
		int halfHeight = consoleImages[0].getHeight() / 2;
		if(centered)
		{
			// Centring moves x left by half the text width plus the left cap's width, so the
			// middle section straddles the original x.
			x -= textWidth / 2 + consoleImages[0].getWidth();
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(consoleImages[0], x, y, 20);

		for(int filled = 0; filled < textWidth; filled += middleWidth)
		{
			graphics.drawImage(consoleImages[1], x + offset, y, 20);
			offset += middleWidth;
		}

		graphics.drawImage(consoleImages[2], x + offset, y, 20);
		int totalWidth;
		int halfWidth = (totalWidth = offset + consoleImages[2].getWidth()) / 2;
		// The text is centred horizontally within the whole frame and drawn with a VCENTER | LEFT
		// anchor, 2 px below the frame's vertical middle.
		drawText(fontSmall, graphics, text, x + halfWidth - textWidth / 2,
				y + halfHeight + 2, 6);
	}

	public static final void drawText(BitmapFont font, Graphics graphics,
			String text, int x, int y, int anchor)
	{
		font.draw(graphics, text, x, y, anchor);
	}

	// -----------------------------------------------------------------------
	// Link / promo prompt
	// -----------------------------------------------------------------------

	private void handleLinkKey(int keyCode)
	{
		scrollPage(keyCode);

		// Without a link URL, the select keys are turned into 0, so only back closes the prompt.
		// This matches the missing left softkey set when the prompt opened.
		if(null == GMIDlet.linkUrl || GMIDlet.linkUrl.length() <= 0)
		{
			if(keyCode == GameCanvas.KEY_SELECT)
			{
				keyCode = 0;
			}
			if(keyCode == 8)
			{
				keyCode = 0;
			}
			if(keyCode == 53)
			{
				keyCode = 0;
			}
		}

		// platformRequest asks the platform to open linkUrl. Whether it succeeds or throws, one
		// animation pass runs, the canvas menu is reset and the prompt closes.
		if(keyCode == 8 || keyCode == 53 || keyCode == GameCanvas.KEY_SELECT)
		{
			try
			{
				((MIDlet) GMIDlet.midlet).platformRequest(GMIDlet.linkUrl);
				MainMenuScreen.animateMenu();
				canvas.resetMenu();
				this.showingLinkPrompt = false;
			}
			catch(Exception e)
			{
				MainMenuScreen.animateMenu();
				canvas.resetMenu();
				this.showingLinkPrompt = false;
			}
		}

		if(keyCode == GameCanvas.KEY_BACK)
		{
			this.showingLinkPrompt = false;
		}
	}

	private void paintLinkPrompt(Graphics graphics)
	{
		// Shows the game's menu title over the prompt text that was set when the start entry was
		// chosen.
		this.drawTitle(graphics, 1, GMIDlet.strings[17][this.menuIndex], null);
		this.paintTextPage(graphics);
	}
}
