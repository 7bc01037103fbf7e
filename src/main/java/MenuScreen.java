/*
 * Runs the menu front end on a MIDP canvas: handleKey takes each key press and render draws each
 * frame, and both check the same boolean flags in much the same order (closing, language choice,
 * title, paused outside a game, dialog, then submenu, More Games, About or main menu, else the
 * in-game pause overlays). menuIndex picks the top-level entry, where 0 to 2 open a game submenu,
 * 3 settings, 4 About, 5 More Games and 6 the exit confirm; itemIndex picks an entry inside a
 * submenu, and navigateIndex skips entries that are unavailable. Page text is wrapped and split by
 * setPage and splitPages into the static pageLines, paged by scrollPageByKey and drawn by
 * drawMessageBox. The static canvas, fonts, arrowSprite and screen size are set by the
 * constructor, show and loadAssets, so the static helpers depend on those having run first. Games
 * start through canvas.setScene, while GMIDlet holds the texts, save slots and settings this class
 * reads and writes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 메인 메뉴 화면과 그 하위 메뉴를 관리한다.
 */
public final class MenuScreen {
    /**
     * Set by show. Every draw helper resets the clip to this full-screen rectangle and lays out
     * against it.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Static so drawBackground can read it. It is true from a scene start until the menu is
     * restored; while true the background stops scrolling, and keys and drawing go to the pause
     * handling.
     */
    public static boolean inGame = false;
    /**
     * handleKey and render return at once while this is false, which show uses while it reloads.
     */
    public boolean active = false;
    public boolean choosingLanguage = false;
    public boolean showingTitle = true;
    public boolean inSubMenu = false;
    /**
     * Recomputed from GMIDlet.slotMoves for the chosen game whenever a game submenu opens or a
     * scene closes. While false, navigateIndex skips item 0 of the game submenus.
     */
    public boolean hasSave = false;
    public boolean showingStatistics = false;
    public boolean showingHelp = false;
    /**
     * Set when a submenu starts its mode 4 or mode 5 scene. A pause then shows the plain pause
     * text, in which only the right soft key resumes, and closing the scene then leaves itemIndex
     * where it was.
     */
    public boolean pendingReturn = false;
    /**
     * Only read here: while true, navigateIndex and the mahjong skips stop hiding the
     * save-dependent and pendingReturn entries.
     */
    public boolean locked = false;
    public boolean showingMoreGames = false;
    public boolean showingAbout = false;
    public boolean closing = false;
    public boolean showingDialog = false;

    /**
     * Top-level entry, 0 to 6. It stays set while a submenu or a game is open, because the submenu
     * routing, the slot numbers and the texts[17] titles are all chosen from it.
     */
    private int menuIndex = 0;
    /**
     * Entry inside the open submenu. The game submenus use 0 to 6 or 0 to 7 and settings uses 0 to
     * 3.
     */
    private int itemIndex = 0;
    /**
     * Pause menu choice, 0 resumes and 1 saves and leaves. It is reset to 0 each time the pause
     * menu opens.
     */
    private int actionIndex = 0;
    /**
     * Set when demo mode refuses a second start of a game. The submenu then shows GMIDlet.message
     * until handleErrorKey clears it.
     */
    private boolean showingError = false;

    /**
     * Set by the constructor and shared by the static helpers, so one MenuScreen must exist before
     * any of them is called.
     */
    private static MainCanvas canvas;
    /**
     * Tile drawn by drawBackground. loadBackground swaps it per game submenu, and it keeps its old
     * image if a load fails.
     */
    private static Image background;

    /**
     * Left and right logo images that drawDialog places in the top corners.
     */
    private Image[] logoImages = new Image[2];
    /**
     * Scroll offsets in pixels, kept below the tile width and height. bgDirection is 0 to 7 and
     * picks which of the eight directions they move the tiles.
     */
    private static int bgOffsetX = 0;
    private static int bgOffsetY = 0;
    private static int bgDirection;

    public static Font titleFont;
    public static Font textFont;

    private Sprite cursorSprite;
    /**
     * Shared page arrow. Page views use sequence 2 on the first page, 1 on the last and 0 in
     * between, and drawDialog forces sequence 0.
     */
    private static Sprite arrowSprite;
    private static Image arrowDownImage;
    private static Image rankBarImage;

    /**
     * Pages of wrapped lines built by splitPages; null means no page text. pageIndex is the page
     * shown and is kept within 0 to pageLines.length - 1.
     */
    private static String[][] pageLines = null;
    private static int pageIndex = 0;

    /**
     * Only read in the shown code: render draws the spinner while it equals STATE_LOADING, and
     * handleKey leaves the game while it equals STATE_CLOSING.
     */
    public int state = 0;
    /**
     * Position in unlockKeys that the next new key on the main menu must match.
     */
    private int sequenceIndex = 0;
    // '*' 다음 '#' 키 순서
    private int[] unlockKeys = { Canvas.KEY_STAR, Canvas.KEY_POUND };
    /**
     * Holds the latest key at each sequence position. Only the slot at sequenceIndex is compared.
     */
    private int[] enteredKeys = new int[unlockKeys.length];
    /**
     * Last key taken into the sequence. A repeat of the same key is ignored, so holding a key
     * cannot step the sequence.
     */
    private int lastKey = 0;

    public static int MODE_NONE = 0;
    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;
    public static int MODE_THREE = 3;

    /**
     * Scene numbers passed to canvas.setScene by startGame.
     */
    public static int SCENE_SOLITAIRE = 1;
    public static int SCENE_SUDOKU = 2;
    public static int SCENE_MAHJONG = 3;

    /**
     * Compared with state: LOADING makes render draw the spinner and CLOSING makes handleKey take
     * the player back to the menu.
     */
    public static int STATE_LOADING = 1;

    public static int STATE_CLOSING = 5;
    /**
     * Rotation of the spinner in degrees. drawSpinner adds 40 per frame.
     */
    private int spinAngle = 0;

    /**
     * 방향키로 페이지를 스크롤한다.
     * @param key - 키 코드
     */
    public static final void scrollPageByKey(int key) {
        // Returns when no page text is set. RIGHT, 6, FIRE and 5 move forward and LEFT and 4 move
        // back, and the index stays within 0 .. pageLines.length - 1.
        if (null == pageLines) {
            return;
        }
        // Forward keys. The arrow is refreshed only when a paging key was pressed, so other keys
        // leave the sprite as it was.
        if (Canvas.RIGHT == key || Canvas.KEY_NUM6 == key
                || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            if (pageIndex < pageLines.length - 1) {
                pageIndex++;
            }
            if (pageLines.length <= pageIndex) {
                pageIndex = pageLines.length - 1;
            }
            // Example with three pages: index 1 plus RIGHT gives 2, which is the last page, so
            // sequence 1 is chosen. With a single page the index stays 0 and sequence 2 is chosen.
            if (pageIndex == 0) {
                arrowSprite.setSequence(2, true);
            } else if (pageIndex == (pageLines.length - 1)) {
                arrowSprite.setSequence(1, true);
            } else {
                arrowSprite.setSequence(0, true);
            }
        }
        // Back keys. The arrow sequence follows the same rule as in the forward branch.
        if (Canvas.LEFT == key || Canvas.KEY_NUM4 == key) {
            if (0 < pageIndex) {
                pageIndex--;
            }
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            if (pageIndex == 0) {
                arrowSprite.setSequence(2, true);
            } else if (pageIndex == (pageLines.length - 1)) {
                arrowSprite.setSequence(1, true);
            } else {
                arrowSprite.setSequence(0, true);
            }
        }
        // These final clamps run for every key, including keys that page nothing.
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageLines.length <= pageIndex) {
            pageIndex = pageLines.length - 1;
        }
    }

    /**
     * 생성자.
     * @param canvas - 메인 캔버스
     */
    public MenuScreen(MainCanvas canvas) {
        // The canvas is kept in a static field, so the static helpers such as setSoftKeys and
        // refreshHost need an instance to have been constructed first.
        MenuScreen.canvas = canvas;
    }

    /**
     * 메뉴 화면을 활성화하고 리소스를 로드한다.
     * @param width - 화면 폭
     * @param height - 화면 높이
     */
    public final void show(int width, int height) {
        // Both handlers return early while active is false, so no key or frame uses half-loaded
        // assets.
        this.active = false;
        screenWidth = width;
        screenHeight = height;
        // The main menu always reopens on its first entry.
        this.menuIndex = 0;
        // A fresh scroll direction is picked on each show.
        randomizeBackground();
        // loadAssets creates the fonts and arrowSprite that setPage and every draw helper need, so
        // it has to run before anything draws.
        loadAssets();
        inGame = false;
        this.pendingReturn = false;
        this.active = true;
        loadRankingImages();
        // show leaves the title off, so the main menu comes up directly. The title screen is
        // reached only if showingTitle is set again later.
        this.showingTitle = false;
        this.closing = false;
        // If the canvas was paused, it resumes now that the menu is live.
        if (canvas.paused) {
            canvas.resumeGame();
        }
    }

    /**
     * 배경 스크롤을 다시 시작한다.
     */
    private void restartBackground() {
        randomizeBackground();
    }

    /**
     * 배경 이미지를 로드한다.
     * @param paletteIndex - 팔레트 인덱스
     */
    private void loadBackground(int paletteIndex) {
        // Four rows of 22 bytes each, one per palette index. Index 0 loads the plain image, and
        // indexes 1 to 3 pass their row to GMIDlet.loadImage.
        byte[][] palettes = {
            { -16, -16, -16, -28, -28, -28, -40, -40, -40,
                -14, -14, -14, -24, -24, -24, -12, -12, -12,
                -8, -100, 121, 53 },
            { -1, -52, -52, -14, -63, -63, -27, -73, -73,
                -1, -47, -47, -11, -57, -57, -1, -39, -39,
                9, -80, 121, -57 },
            { -1, -22, -52, -20, -40, -67, -40, -58, -83,
                -1, -19, -45, -13, -32, -58, -1, -16, -39,
                88, -123, 105, 56 },
            { -36, -36, -1, -47, -47, -14, -58, -58, -27,
                -32, -32, -1, -42, -42, -11, -27, -27, -1,
                74, -29, -16, 123 }
        };

        // Any failure, including an index outside 0 to 3, is swallowed. background then keeps its
        // previous image, or stays null so drawBackground draws nothing.
        try {
            if (0 == paletteIndex) {
                background = Image.createImage("/bg_pattern.png");
            } else {
                background = GMIDlet.loadImage("/bg_pattern.png", palettes[paletteIndex]);
            }
        } catch (Exception ex) {
            // 로드 실패 시 무시
        }
    }

    /**
     * 에셋(이미지, 폰트 등)을 로딩한다.
     */
    public final void loadAssets() {
        // Garbage collection and a yield come before and after the loads, to give the device
        // memory and time between them.
        System.gc();
        Thread.yield();
        try {
            // Resets the background to the plain pattern, the one the main menu uses.
            loadBackground(0);
            this.logoImages[0] = Sprite.findImage("/new_logo_left.png");
            this.logoImages[1] = Sprite.findImage("/new_logo_right.png");
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            // Repaints between loads, so the screen keeps updating during a slow load.
            refreshHost();
            // Every setPageText and drawDialog call uses this sprite. Because the whole load is
            // one try block, a failure in an earlier step leaves it unset.
            arrowSprite = new Sprite("/sarrow.spr");
            arrowSprite.setSequence(1, true);
            System.gc();
            Thread.yield();
        } catch (Exception ex) {
            // 로드 실패 시 무시
        }
    }

    /**
     * 랭킹 화면 이미지를 로드한다.
     */
    public final void loadRankingImages() {
        // Loads the arrow and bar images that the statistics views draw. It repaints before and
        // after, as loadAssets does.
        System.gc();
        Thread.yield();
        refreshHost();
        try {
            arrowDownImage = Sprite.findImage("/ranking_arrow_down.png");
            rankBarImage = Sprite.findImage("/ranking_bar.png");
            System.gc();
            refreshHost();
            Thread.yield();
        } catch (Exception ex) {
            // 로드 실패 시 무시
        }
    }

    /**
     * 키 입력을 처리한다.
     * @param key - 키 코드
     */
    public final void handleKey(int key) {
        // Keys are ignored until show has finished and while closing is set.
        if (!this.active) {
            return;
        }
        if (this.closing) {
            return;
        }
        // Routing follows the same priority as render: language choice, then title, then paused
        // outside a game, then an open dialog.
        if (this.choosingLanguage) {
            handleLanguageKey(key);
            return;
        }
        if (this.showingTitle) {
            handleFirstScreenKey(key);
            return;
        }
        // Paused while still in the menus: only the right soft key does anything, and it resumes
        // the canvas.
        if (canvas.paused && !inGame) {
            handlePausedKey(key);
            return;
        }
        if (this.showingDialog) {
            // mapKey also pages the dialog text, then returns 1 for confirm, 2 for cancel and 0
            // otherwise.
            int action = mapKey(key);
            // A dialog opened inside a submenu is the texts[19] confirm from a statistics view.
            // Confirming resets the save slot of the game that menuIndex selects, and both answers
            // return to the statistics view with labels 10 and 1 and no page text.
            if (this.inSubMenu) {
                switch (action) {
                    case 1:
                        switch (this.menuIndex) {
                            case 0:
                                GMIDlet.resetSlot(0);
                                break;
                            case 1:
                                GMIDlet.resetSlot(1);
                                break;
                            case 2:
                                GMIDlet.resetSlot(2);
                                break;
                        }
                        setSoftKeys(10, 1);
                        setPage(null);
                        canvas.paused = false;
                        this.showingDialog = false;
                        break;
                    case 2:
                        setSoftKeys(10, 1);
                        setPage(null);
                        this.showingDialog = false;
                        break;
                }
            } else {
                // A dialog opened outside a submenu comes from the exit prompt or from More Games.
                // Confirming stops the canvas loop, and cancelling restores the main menu labels 0
                // and 3.
                switch (action) {
                    case 1:
                        setSoftKeys(0, 3);
                        canvas.stopLoop();
                        this.showingDialog = false;
                        break;
                    case 2:
                        setSoftKeys(0, 3);
                        this.showingDialog = false;
                        break;
                }
            }
            return;
        }
        // The menus outside a game: an open submenu, More Games or About takes the key first, else
        // the main menu does.
        if (!inGame) {
            if (this.inSubMenu) {
                handleSubMenuKey(key);
                return;
            } else if (this.showingMoreGames) {
                handleMoreGamesKey(key);
                return;
            } else if (this.showingAbout) {
                handleAboutKey(key);
                return;
            } else {
                // The main menu handles the key first, and only then is the key matched against
                // the unlock sequence.
                handleMainMenuKey(key);
                // Trace: '*' matches slot 0 and sequenceIndex becomes 1, then '#' matches slot 1
                // and the index reaches 2, so the background restarts in a new direction and the
                // index returns to 0. Any other new key resets the index to 0, and key 0 is
                // ignored.
                if (this.lastKey != key && 0 != key) {
                    this.lastKey = key;
                    this.enteredKeys[this.sequenceIndex] = key;
                    if (this.enteredKeys[this.sequenceIndex] != this.unlockKeys[this.sequenceIndex]) {
                        this.sequenceIndex = 0;
                        return;
                    } else {
                        if (++this.sequenceIndex >= this.unlockKeys.length) {
                            restartBackground();
                            this.sequenceIndex = 0;
                            return;
                        }
                    }
                }
            }
        } else {
            // In a game and paused: the pendingReturn scenes show only the pause text, and all
            // others show the resume or quit menu.
            if (canvas.paused) {
                if (this.pendingReturn) {
                    handlePausedKey(key);
                } else {
                    handlePauseMenuKey(key);
                }
                return;
            }
            // The right soft key opens the pause menu only when canvas.isSceneDone() is true and
            // the scene is not a pendingReturn one. The menu always opens on resume.
            if (false == this.pendingReturn && canvas.isSceneDone() && key == MainCanvas.rightSoftKey) {
                canvas.pauseGame();
                this.actionIndex = 0;
                setSoftKeys(0, 1);
            }
            // Leaving the game: the scene is disposed and hasSave is recomputed from the current
            // game's slot.
            if (STATE_CLOSING == this.state) {
                setSoftKeys(0, 1);
                inGame = false;
                canvas.paused = false;
                canvas.disposeScene();
                // Captured before pendingReturn is cleared, because it still decides the reset
                // below.
                boolean pending = this.pendingReturn;
                this.pendingReturn = false;
                this.hasSave = false;
                switch (this.menuIndex) {
                    case 0:
                        if (GMIDlet.slotMoves[0] != 0) {
                            this.hasSave = true;
                        }
                        break;
                    case 1:
                        if (GMIDlet.slotMoves[1] != 0) {
                            this.hasSave = true;
                        }
                        break;
                    case 2:
                        if (GMIDlet.slotMoves[2] != 0) {
                            this.hasSave = true;
                        }
                        break;
                }
                // With no save after an ordinary game, itemIndex goes to the first selectable
                // entry: 1 for solitaire and sudoku and 3 for mahjong, the same starts that
                // handleMainMenuKey uses.
                if (false == this.hasSave && !pending) {
                    this.itemIndex = 1;
                    if (this.menuIndex == 2) {
                        this.itemIndex = 3;
                    }
                }
            }
        }
    }

    /**
     * 캔버스의 갱신 메서드를 호출한다.
     */
    public static final void refreshHost() {
        // Static wrapper, so it needs the canvas set by the constructor.
        canvas.repaintFrame();
    }

    /**
     * 메뉴 화면을 렌더링한다.
     * @param graphics - Graphics 객체
     */
    public final void render(Graphics graphics) {
        // Nothing is drawn until show has finished. The checks follow the same order as handleKey,
        // so the screen drawn is the one that receives the keys.
        if (!this.active) {
            return;
        }
        // While closing, only the spinner is drawn.
        if (this.closing) {
            drawSpinner(graphics);
        } else if (this.choosingLanguage) {
            drawLanguageChoice(graphics);
        } else if (this.showingTitle) {
            drawTitleMenu(graphics);
        } else if (canvas.paused && !inGame) {
            drawPaused(graphics);
        } else if (this.showingDialog) {
            drawConfirmDialog(graphics);
        } else if (!inGame) {
            if (this.inSubMenu) {
                drawSubMenu(graphics);
            } else if (this.showingMoreGames) {
                drawMoreGames(graphics);
            } else if (this.showingAbout) {
                drawAbout(graphics);
            } else {
                drawMainMenu(graphics);
            }
        } else {
            // In a game this draws only the spinner and the pause overlays. When neither applies,
            // only the soft key labels below are drawn.
            if (STATE_LOADING == this.state) {
                drawSpinner(graphics);
            }
            if (canvas.paused) {
                if (this.pendingReturn) {
                    drawPaused(graphics);
                } else {
                    drawPauseMenu(graphics);
                }
            }
        }
        // The labels are drawn on every active frame, whatever screen was drawn above.
        drawSoftLabels(graphics);
    }

    /**
     * 화면 하단에 소프트 키 라벨을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawSoftLabels(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The soft key labels sit in the bottom corners, 1 px in. render calls this last so the
        // labels sit on top.
        drawText(textFont, graphics, canvas.leftLabel, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        drawText(textFont, graphics, canvas.rightLabel, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 메인 메뉴 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleMainMenuKey(int key) {
        // Confirm keys open the entry under menuIndex. Navigation runs afterwards at the end, so a
        // confirm key never moves the index.
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                || key == MainCanvas.leftSoftKey) {
            // Each game entry recomputes hasSave from its own slot. Without a save, item 0 is
            // stepped over so the list opens on a startable entry.
            this.hasSave = false;
            switch (this.menuIndex) {
                case 0:
                    if (GMIDlet.slotMoves[0] != 0) {
                        this.hasSave = true;
                    }
                    this.itemIndex = 0;
                    if (!this.hasSave && this.menuIndex == 0 && 0 == this.itemIndex) {
                        this.itemIndex++;
                    }
                    // Each game submenu gets its own palette of the background: 3 for solitaire, 2
                    // for sudoku and 1 for mahjong.
                    loadBackground(3);
                    setSoftKeys(0, 1);
                    this.inSubMenu = true;
                    break;
                case 1:
                    if (GMIDlet.slotMoves[1] != 0) {
                        this.hasSave = true;
                    }
                    this.itemIndex = 0;
                    if (!this.hasSave && this.menuIndex == 1 && 0 == this.itemIndex) {
                        this.itemIndex++;
                    }
                    loadBackground(2);
                    setSoftKeys(0, 1);
                    this.inSubMenu = true;
                    break;
                case 2:
                    if (GMIDlet.slotMoves[2] != 0) {
                        this.hasSave = true;
                    }
                    this.itemIndex = 0;
                    if (!this.hasSave && this.menuIndex == 2 && 0 == this.itemIndex) {
                        // Slot 2 starts at item 3 because handleMahjongMenuKey bypasses items 1 and 2.
                        this.itemIndex += 3;
                    }
                    loadBackground(1);
                    setSoftKeys(0, 1);
                    this.inSubMenu = true;
                    break;
                // Settings always opens on item 2, the language entry. navigateIndex never lands
                // on items 0 and 1 here.
                case 3:
                    this.itemIndex = 0;
                    if (this.menuIndex == 3 && 0 == this.itemIndex) {
                        this.itemIndex++;
                    }
                    if (this.menuIndex == 3 && 1 == this.itemIndex) {
                        this.itemIndex++;
                    }
                    setSoftKeys(0, 1);
                    this.inSubMenu = true;
                    break;
                // About text comes from texts[12][0], with its '%' replaced by the MIDlet-Version
                // property from the application descriptor.
                case 4:
                    setPage(fillPlaceholder(GMIDlet.texts[12][0],
                            GMIDlet.app.getAppProperty("MIDlet-Version")));
                    setSoftKeys(-1, 1);
                    this.showingAbout = true;
                    break;
                case 5:
                    setPage(GMIDlet.texts[6][0]);
                    setSoftKeys(0, 1);
                    this.showingMoreGames = true;
                    break;
                // Entry 6 and the right soft key both open the texts[18] exit prompt, which
                // handleKey's dialog branch answers.
                case 6:
                    setSoftKeys(0, 1);
                    setPage(GMIDlet.texts[18][0]);
                    this.showingDialog = true;
                    break;
            }
        }
        if (key == MainCanvas.rightSoftKey) {
            setSoftKeys(0, 1);
            setPage(GMIDlet.texts[18][0]);
            this.showingDialog = true;
        }
        // Seven entries. navigateIndex may also skip entry 3 or 5 on the main menu.
        this.menuIndex = navigateIndex(key, this.menuIndex, 7, this.cursorSprite);
    }

    /**
     * 서브 메뉴 키 입력을 라우팅한다.
     * @param key - 키 코드
     */
    private void handleSubMenuKey(int key) {
        // Routes by the top-level entry that opened the submenu. Entries above 3 have no submenu
        // and ignore the key.
        switch (this.menuIndex) {
            case 0:
                handleSolitaireMenuKey(key);
                return;
            case 1:
                handleSudokuMenuKey(key);
                return;
            case 2:
                handleMahjongMenuKey(key);
                return;
            case 3:
                handleSettingsKey(key);
                return;
            default:
                return;
        }
    }

    /**
     * 소프트 키 라벨을 설정한다.
     * @param leftLabel - 좌측 라벨 텍스트 인덱스 (-1이면 빈 문자열)
     * @param rightLabel - 우측 라벨 텍스트 인덱스 (-1이면 빈 문자열)
     */
    public static final void setSoftKeys(int leftLabel, int rightLabel) {
        // Both values index texts[1], and -1 gives an empty label. Callers use pairs such as 0 and
        // 3 on the main menu, 0 and 1 in submenus and 10 and 1 in statistics.
        canvas.setSoftLabels(-1 == leftLabel ? "" : GMIDlet.texts[1][leftLabel],
                -1 == rightLabel ? "" : GMIDlet.texts[1][rightLabel]);
    }

    /**
     * 선택한 씬을 시작한다.
     * @param sceneIndex - 씬 인덱스
     * @param gameMode - 게임 모드
     */
    private void startGame(int sceneIndex, int gameMode) {
        // The scene number picks the game and gameMode picks the entry within it. The caller sets
        // inGame before this call.
        canvas.setScene(sceneIndex, gameMode);
    }

    /**
     * 솔리테어 메뉴 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleSolitaireMenuKey(int key) {
        // The submenu has four states, checked in order: help pages, statistics, the demo error
        // box, and the entry list.
        if (this.showingHelp) {
            scrollPageByKey(key);
            if (key == MainCanvas.rightSoftKey) {
                setSoftKeys(0, 1);
                this.showingHelp = false;
                return;
            }
        } else if (this.showingStatistics) {
            // The left soft key in statistics opens the texts[19] confirm, which handleKey answers
            // through its inSubMenu dialog branch.
            if (key == MainCanvas.leftSoftKey) {
                setSoftKeys(0, 1);
                setPage(GMIDlet.texts[19][0]);
                this.showingDialog = true;
            }
            if (key == MainCanvas.rightSoftKey) {
                setSoftKeys(0, 1);
                this.showingStatistics = false;
                return;
            }
        } else if (this.showingError) {
            handleErrorKey(key);
        } else {
            if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                    || key == MainCanvas.leftSoftKey) {
                // Item 0 starts mode 0 without touching the slot. Items 1 and 2 start modes 1 and
                // 2 and record that mode in slotMoves[0], which later sets hasSave.
                switch (this.itemIndex) {
                    case 0:
                        inGame = true;
                        startGame(SCENE_SOLITAIRE, 0);
                        break;
                    case 1:
                        // In demo mode, the first start of entries 1 or 2 sets slotFlag[0]. Any
                        // later start shows GMIDlet.message instead, and break skips the launch.
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[0]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[0] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_SOLITAIRE, 1);
                        GMIDlet.slotMoves[0] = 1;
                        break;
                    case 2:
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[0]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[0] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_SOLITAIRE, 2);
                        GMIDlet.slotMoves[0] = 2;
                        break;
                    // Statistics have no page text; the white box is drawn empty and the score
                    // arrow and bar are drawn on top of it.
                    case 3:
                        setSoftKeys(10, 1);
                        this.showingStatistics = true;
                        setPage(null);
                        break;
                    // Entry 4 starts mode 4 as a pendingReturn scene. navigateIndex only lands on
                    // it while locked or paused.
                    case 4:
                        inGame = true;
                        this.pendingReturn = true;
                        startGame(SCENE_SOLITAIRE, 4);
                        break;
                    case 5:
                        setPage(GMIDlet.texts[8][0]);
                        setSoftKeys(-1, 1);
                        this.showingHelp = true;
                        break;
                    case 6:
                        loadBackground(0);
                        setSoftKeys(0, 3);
                        this.inSubMenu = false;
                        break;
                }
            }
            // Seven entries, 0 to 6. The right soft key leaves the submenu as entry 6 does.
            this.itemIndex = navigateIndex(key, this.itemIndex, 7, this.cursorSprite);
            if (key == MainCanvas.rightSoftKey) {
                loadBackground(0);
                setSoftKeys(0, 3);
                this.inSubMenu = false;
            }
        }
    }

    /**
     * 스도쿠 메뉴 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleSudokuMenuKey(int key) {
        // Same states and order as the solitaire submenu, using slot 1 and the texts[15] help.
        if (this.showingHelp) {
            scrollPageByKey(key);
            if (key == MainCanvas.rightSoftKey) {
                setSoftKeys(0, 1);
                this.showingHelp = false;
                return;
            }
        } else if (this.showingStatistics) {
            if (key == MainCanvas.leftSoftKey) {
                setSoftKeys(0, 1);
                setPage(GMIDlet.texts[19][0]);
                this.showingDialog = true;
            }
            if (key == MainCanvas.rightSoftKey) {
                setSoftKeys(0, 1);
                this.showingStatistics = false;
                return;
            }
        } else if (this.showingError) {
            handleErrorKey(key);
        } else {
            if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                    || key == MainCanvas.leftSoftKey) {
                switch (this.itemIndex) {
                    case 0:
                        inGame = true;
                        startGame(SCENE_SUDOKU, 0);
                        break;
                    case 1:
                        // Entries 1 to 3 start modes 1 to 3, and record 3, 2 and 1 in slotMoves[1]
                        // in that order. Demo mode allows one start in total.
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[1]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[1] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_SUDOKU, 1);
                        GMIDlet.slotMoves[1] = 3;
                        break;
                    case 2:
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[1]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[1] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_SUDOKU, 2);
                        GMIDlet.slotMoves[1] = 2;
                        break;
                    case 3:
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[1]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[1] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_SUDOKU, 3);
                        GMIDlet.slotMoves[1] = 1;
                        break;
                    // Statistics for slot 1, answered the same way as in solitaire.
                    case 4:
                        this.showingStatistics = true;
                        setSoftKeys(10, 1);
                        setPage(null);
                        break;
                    case 5:
                        // Entry 5 is the pendingReturn scene here. navigateIndex skips it unless
                        // locked or paused.
                        this.pendingReturn = true;
                        inGame = true;
                        startGame(SCENE_SUDOKU, 5);
                        break;
                    case 6:
                        setPage(GMIDlet.texts[15][0]);
                        setSoftKeys(-1, 1);
                        this.showingHelp = true;
                        break;
                    case 7:
                        loadBackground(0);
                        setSoftKeys(0, 3);
                        this.inSubMenu = false;
                        break;
                }
            }
            // Eight entries, 0 to 7. Entry 7 and the right soft key both return to the main menu.
            this.itemIndex = navigateIndex(key, this.itemIndex, 8, this.cursorSprite);
            if (key == MainCanvas.rightSoftKey) {
                loadBackground(0);
                setSoftKeys(0, 3);
                this.inSubMenu = false;
            }
        }
    }

    /**
     * 마작 메뉴 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleMahjongMenuKey(int key) {
        // Same states as the other game submenus, using slot 2 and the texts[16] help. Entries 1
        // to 3 record their own mode number in slotMoves[2].
        if (this.showingHelp) {
            scrollPageByKey(key);
            if (key == MainCanvas.rightSoftKey) {
                setSoftKeys(0, 1);
                this.showingHelp = false;
                return;
            }
        } else if (this.showingStatistics) {
            if (key == MainCanvas.leftSoftKey) {
                setSoftKeys(0, 1);
                setPage(GMIDlet.texts[19][0]);
                this.showingDialog = true;
            }
            if (key == MainCanvas.rightSoftKey) {
                setSoftKeys(0, 1);
                this.showingStatistics = false;
                return;
            }
        } else if (this.showingError) {
            handleErrorKey(key);
        } else {
            if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                    || key == MainCanvas.leftSoftKey) {
                switch (this.itemIndex) {
                    case 0:
                        inGame = true;
                        startGame(SCENE_MAHJONG, 0);
                        break;
                    case 1:
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[2]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[2] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_MAHJONG, 1);
                        GMIDlet.slotMoves[2] = 1;
                        break;
                    case 2:
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[2]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[2] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_MAHJONG, 2);
                        GMIDlet.slotMoves[2] = 2;
                        break;
                    case 3:
                        if (GMIDlet.demoMode) {
                            if (GMIDlet.slotFlag[2]) {
                                setPage(GMIDlet.message);
                                setSoftKeys(-1, 1);
                                this.showingError = true;
                                break;
                            } else {
                                GMIDlet.slotFlag[2] = true;
                            }
                        }
                        inGame = true;
                        startGame(SCENE_MAHJONG, 3);
                        GMIDlet.slotMoves[2] = 3;
                        break;
                    case 4:
                        this.showingStatistics = true;
                        setSoftKeys(10, 1);
                        setPage(null);
                        break;
                    case 5:
                        this.pendingReturn = true;
                        inGame = true;
                        startGame(SCENE_MAHJONG, 5);
                        break;
                    case 6:
                        setPage(GMIDlet.texts[16][0]);
                        setSoftKeys(-1, 1);
                        this.showingHelp = true;
                        break;
                    case 7:
                        loadBackground(0);
                        setSoftKeys(0, 3);
                        this.inSubMenu = false;
                        break;
                }
            }
            // After the general navigation, entries 1 and 2 are also skipped. RIGHT onto 1 jumps
            // to 3 and onto 2 moves to 3; LEFT onto 2 jumps to 0 and onto 1 moves to 0.
            this.itemIndex = navigateIndex(key, this.itemIndex, 8, this.cursorSprite);
            if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
                if (this.inSubMenu && this.menuIndex == 2 && 1 == this.itemIndex) {
                    this.itemIndex += 2;
                } else if (this.inSubMenu && this.menuIndex == 2 && 2 == this.itemIndex) {
                    this.itemIndex++;
                }
            } else if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                if (this.inSubMenu && this.menuIndex == 2 && 2 == this.itemIndex) {
                    this.itemIndex -= 2;
                } else if (this.inSubMenu && this.menuIndex == 2 && 1 == this.itemIndex) {
                    this.itemIndex--;
                }
            }
            // Without a save, landing on 0 steps to -1, which the next check wraps to 7. Example:
            // from 3 with no save, LEFT gives 2 from navigateIndex, 0 from the skip, then -1 and
            // finally 7.
            if (!this.hasSave && this.inSubMenu && !this.locked && !canvas.paused
                    && this.inSubMenu && this.menuIndex == 2 && 0 == this.itemIndex) {
                this.itemIndex--;
            }
            if (this.itemIndex < 0) {
                this.itemIndex = 7;
            }
            if (key == MainCanvas.rightSoftKey) {
                loadBackground(0);
                setSoftKeys(0, 3);
                this.inSubMenu = false;
            }
        }
    }

    /**
     * 설정 메뉴 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleSettingsKey(int key) {
        // Items 0 and 1 flip sound and music. Item 2 steps the 1-based language through 1 to
        // languageCount, reloads the texts and refreshes the labels in the new language. Item 3
        // saves the settings and leaves.
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                || key == MainCanvas.leftSoftKey) {
            switch (this.itemIndex) {
                case 0:
                    GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
                    break;
                case 1:
                    GMIDlet.musicEnabled = !GMIDlet.musicEnabled;
                    break;
                case 2:
                    GMIDlet.languageIndex++;
                    if (GMIDlet.languageCount < GMIDlet.languageIndex) {
                        GMIDlet.languageIndex = 1;
                    }
                    GMIDlet.loadText();
                    setSoftKeys(0, 1);
                    break;
                case 3:
                    setSoftKeys(0, 3);
                    GMIDlet.saveGame(1);
                    this.inSubMenu = false;
                    break;
            }
        }
        // Four items. Leaving with the right soft key also saves, so a change made here is saved
        // on either exit.
        this.itemIndex = navigateIndex(key, this.itemIndex, 4, this.cursorSprite);
        if (key == MainCanvas.rightSoftKey) {
            setSoftKeys(0, 3);
            GMIDlet.saveGame(1);
            this.inSubMenu = false;
        }
    }

    /**
     * 방향키에 따라 메뉴 인덱스를 이동한다.
     * @param key - 키 코드
     * @param index - 현재 인덱스
     * @param itemCount - 항목 수
     * @param sprite - 커서 스프라이트 (미사용)
     * @return 갱신된 인덱스
     */
    private int navigateIndex(int key, int index, int itemCount, Sprite sprite) {
        // RIGHT steps forward and LEFT steps back, and the skip checks then move one more step in
        // the same direction. Only the checks written later see the result of an earlier skip, so
        // their order decides which skips can chain.
        if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            index++;
            // Main menu: entry 5 is skipped when GMIDlet.url is null or empty. Example: from 4
            // this gives 5, then 6.
            if ((null == GMIDlet.url || GMIDlet.url.length() <= 0) && !this.inSubMenu && 5 == index) {
                index++;
            }
            // Wrap on the way forward. For example, from 6 of 7 the index goes to 7 and wraps to
            // 0.
            if (itemCount <= index) {
                index = 0;
            }
            // Main menu: entry 3 is skipped when there is at most one language.
            if (!this.inSubMenu && index == 3 && GMIDlet.languageCount <= 1) {
                index++;
            }
            // Settings always skips items 0 and 1, and skips item 2 with a single language. Trace
            // with one language, forward from 3: 4 wraps to 0, then 1, then 2, then 3.
            if (this.inSubMenu && this.menuIndex == 3 && 0 == index) {
                index++;
            }
            if (this.inSubMenu && this.menuIndex == 3 && 1 == index) {
                index++;
            }
            if (GMIDlet.languageCount <= 1 && this.inSubMenu && this.menuIndex == 3 && 2 == index) {
                index++;
            }
            // The game submenus skip item 0 without a save. The !canvas.paused guard keeps this
            // and the next skips off the in-game pause menu, which also calls this method while
            // inSubMenu can still be set.
            if (!this.hasSave && this.inSubMenu && !this.locked && !canvas.paused) {
                if (this.menuIndex == 0 && 0 == index) {
                    index++;
                }
                if (this.menuIndex == 1 && 0 == index) {
                    index++;
                }
                if (this.menuIndex == 2 && 0 == index) {
                    index++;
                }
            }
            // The pendingReturn entries (4 in solitaire, 5 in sudoku and mahjong) are only
            // reachable while locked or paused.
            if (this.inSubMenu && !this.locked && !canvas.paused) {
                if (this.menuIndex == 0 && 4 == index) {
                    index++;
                }
                if (this.menuIndex == 1 && 5 == index) {
                    index++;
                }
                if (this.menuIndex == 2 && 5 == index) {
                    index++;
                }
            }
        }
        // The backward skips mirror the forward ones in reverse order. A skip below 0 gives -1,
        // which the wrap at the end turns into the last entry.
        if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            index--;
            if ((null == GMIDlet.url || GMIDlet.url.length() <= 0) && !this.inSubMenu && 5 == index) {
                index--;
            }
            if (!this.inSubMenu && index == 3 && GMIDlet.languageCount <= 1) {
                index--;
            }
            // Trace in settings with one language, back from 3: 2, then 1, then 0, then -1, which
            // wraps to 3.
            if (GMIDlet.languageCount <= 1 && this.inSubMenu && this.menuIndex == 3 && 2 == index) {
                index--;
            }
            if (this.inSubMenu && this.menuIndex == 3 && 1 == index) {
                index--;
            }
            if (this.inSubMenu && this.menuIndex == 3 && 0 == index) {
                index--;
            }
            // Example: solitaire with no save, back from 1 gives 0, then -1, which wraps to 6.
            if (!this.hasSave && this.inSubMenu && !this.locked && !canvas.paused) {
                if (this.menuIndex == 0 && 0 == index) {
                    index--;
                }
                if (this.menuIndex == 1 && 0 == index) {
                    index--;
                }
                if (this.menuIndex == 2 && 0 == index) {
                    index--;
                }
            }
            if (this.inSubMenu && !this.locked && !canvas.paused) {
                if (this.menuIndex == 0 && 4 == index) {
                    index--;
                }
                if (this.menuIndex == 1 && 5 == index) {
                    index--;
                }
                if (this.menuIndex == 2 && 5 == index) {
                    index--;
                }
            }
            if (index < 0) {
                index = itemCount - 1;
            }
        }
        return index;
    }

    /**
     * 대화상자를 그린다.
     * @param graphics - Graphics 객체
     * @param layout - 레이아웃 유형
     * @param title - 제목 텍스트
     * @param body - 본문 텍스트
     */
    private void drawDialog(Graphics graphics, int layout, String title, String body) {
        // Layout 1 draws a white band from y 35, one title-font height plus 4 tall, with black
        // lines along its top and bottom edges; layout 0 has no band.
        switch (layout) {
            case 1:
                fillPanel(graphics, 0, 35, screenWidth, 4 + titleFont.getHeight());
                graphics.setColor(0);
                graphics.drawLine(0, 35, screenWidth, 35);
                graphics.drawLine(0, 39 + titleFont.getHeight(), screenWidth, 39 + titleFont.getHeight());
            // Layout 1 falls through to this case, so both layouts draw the two logos. Any other
            // layout draws neither band nor logos.
            case 0:
                graphics.drawImage(this.logoImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                // The right logo sits flush with the right edge.
                graphics.drawImage(this.logoImages[1], screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                break;
            default:
                break;
        }
        if (title != null) {
            // The title sits at y 39, inside the band that layout 1 draws.
            drawText(titleFont, graphics, title, screenWidth / 2, 39, Graphics.TOP | Graphics.HCENTER);
        }
        // setSequence is called only when the sequence differs, so a sprite already on sequence 0
        // is left to run. The arrow then advances one step per frame.
        if (0 != arrowSprite.sequence) {
            arrowSprite.setSequence(0, true);
        }
        arrowSprite.drawAt(graphics, screenWidth / 2, (screenHeight / 2) + 4 + 22);
        arrowSprite.advance();
        // The body is centred just below the middle of the screen, and the arrow sits 22 px lower.
        if (body != null) {
            drawText(titleFont, graphics, body, screenWidth / 2, (screenHeight / 2) + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 일시정지 화면을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawPaused(Graphics graphics) {
        // Shows texts[20][1] alone: no band, no title.
        drawDialog(graphics, 0, null, GMIDlet.texts[20][1]);
    }

    /**
     * 현재 상태에 따라 소프트 키 라벨을 복원한다.
     */
    public final void goBack() {
        // Restores the labels for the current screen. In a game, the ordinary pause menu state is
        // set back to resume. On the title screen the canvas is unpaused instead.
        if (inGame) {
            if (this.pendingReturn) {
                setSoftKeys(-1, 1);
            } else {
                this.actionIndex = 0;
                setSoftKeys(0, 1);
            }
        } else if (this.showingTitle) {
            canvas.paused = false;
        } else {
            setSoftKeys(-1, 1);
        }
    }

    /**
     * 소프트 키 라벨을 갱신한다.
     */
    public final void updateSoftKeys() {
        // Checked in priority order: help, statistics, a main menu dialog, a submenu, About, More
        // Games, then the main menu.
        if (this.showingHelp) {
            setSoftKeys(-1, 1);
        } else if (this.showingStatistics) {
            setSoftKeys(10, 1);
        } else if (this.showingDialog && !this.inSubMenu) {
            setSoftKeys(0, 1);
        } else if (this.inSubMenu) {
            setSoftKeys(0, 1);
        }
        else if (this.showingAbout) {
            setSoftKeys(-1, 1);
        } else if (this.showingMoreGames) {
            setSoftKeys(0, 1);
        } else {
            setSoftKeys(0, 3);
        }
    }

    /**
     * 인게임 일시정지 상태에서 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handlePausedKey(int key) {
        // Only the right soft key does anything here; every other key is ignored.
        if (key == MainCanvas.rightSoftKey) {
            canvas.resumeGame();
        }
    }

    /**
     * 일시정지 메뉴를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawPauseMenu(Graphics graphics) {
        // The body shows the current pause choice from texts[10], 0 for resume and 1 for quit.
        drawDialog(graphics, 1, GMIDlet.texts[9][0], GMIDlet.texts[10][this.actionIndex]);
    }

    /**
     * 일시정지 메뉴 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handlePauseMenuKey(int key) {
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                || key == MainCanvas.leftSoftKey) {
            // Choice 1 saves, marks the game's slot as saved, disposes the scene and returns to
            // the submenu at item 0.
            switch (this.actionIndex) {
                case 0:
                    canvas.resumeGame();
                    break;
                case 1:
                    inGame = false;
                    this.itemIndex = 0;
                    this.pendingReturn = false;
                    canvas.paused = false;
                    GMIDlet.saveGame(1);
                    this.hasSave = true;
                    canvas.disposeScene();
                    break;
            }
        }
        // Two choices. Because canvas.paused is true here, navigateIndex applies none of its
        // submenu skips.
        this.actionIndex = navigateIndex(key, this.actionIndex, 2, this.cursorSprite);
        // The right soft key always resumes, whatever choice is shown.
        if (key == MainCanvas.rightSoftKey) {
            canvas.resumeGame();
        }
    }

    /**
     * 메인 메뉴를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawMainMenu(Graphics graphics) {
        // The main menu shows one entry at a time: texts[0][menuIndex] under the texts[20][0]
        // title.
        drawDialog(graphics, 1, GMIDlet.texts[20][0], GMIDlet.texts[0][this.menuIndex]);
    }

    /**
     * 서브 메뉴를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawSubMenu(Graphics graphics) {
        // Drawing follows the same menuIndex routing as handleSubMenuKey.
        switch (this.menuIndex) {
            case 0:
                drawSolitaireMenu(graphics);
                return;
            case 1:
                drawSudokuMenu(graphics);
                return;
            case 2:
                drawMahjongMenu(graphics);
                return;
            case 3:
                drawSettingsMenu(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * 솔리테어 메뉴를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawSolitaireMenu(Graphics graphics) {
        if (this.showingHelp) {
            drawMessageBox(graphics);
        } else if (this.showingStatistics) {
            drawMessageBox(graphics);
            // Maps slotScore 0 to 100 onto x 104 down to 18. Example: score 50 gives 18 + (86 -
            // 43) = 61; score 33 gives 86 * 33 / 100 = 28, so x = 76.
            int pos = 18 + (86 - ((86 * GMIDlet.slotScore[0]) / 100));
            graphics.drawImage(arrowDownImage, pos, 60, Graphics.TOP | Graphics.LEFT);
            // End labels sit 54 px either side of the centre, and the bar is centred at y 63 just
            // under the arrow at y 60.
            drawText(textFont, graphics, GMIDlet.texts[13][3], (screenWidth / 2) - 54, 75, Graphics.TOP | Graphics.LEFT);
            drawText(textFont, graphics, GMIDlet.texts[13][4], (screenWidth / 2) + 54, 75, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(rankBarImage, screenWidth / 2, 63, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (this.showingError) {
                drawErrorBox(graphics);
                return;
            }
            // The list title is texts[17][menuIndex] and the body is the entry's text from
            // texts[2].
            drawDialog(graphics, 1, GMIDlet.texts[17][this.menuIndex], GMIDlet.texts[2][this.itemIndex]);
        }
    }

    /**
     * 스도쿠 메뉴를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawSudokuMenu(Graphics graphics) {
        if (this.showingHelp) {
            drawMessageBox(graphics);
        } else if (this.showingStatistics) {
            drawMessageBox(graphics);
            // Same score mapping as the solitaire view, using slot 1.
            int pos = 18 + (86 - ((86 * GMIDlet.slotScore[1]) / 100));
            graphics.drawImage(arrowDownImage, pos, 60, Graphics.TOP | Graphics.LEFT);
            drawText(textFont, graphics, GMIDlet.texts[13][3], (screenWidth / 2) - 54, 75, Graphics.TOP | Graphics.LEFT);
            drawText(textFont, graphics, GMIDlet.texts[13][4], (screenWidth / 2) + 54, 75, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(rankBarImage, screenWidth / 2, 63, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (this.showingError) {
                drawErrorBox(graphics);
                return;
            }
            // Entry text comes from texts[3].
            drawDialog(graphics, 1, GMIDlet.texts[17][this.menuIndex], GMIDlet.texts[3][this.itemIndex]);
        }
    }

    /**
     * 마작 메뉴를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawMahjongMenu(Graphics graphics) {
        if (this.showingHelp) {
            drawMessageBox(graphics);
            return;
        } else if (this.showingStatistics) {
            drawMessageBox(graphics);
            // Same score mapping, using slot 2.
            int pos = 18 + (86 - ((86 * GMIDlet.slotScore[2]) / 100));
            graphics.drawImage(arrowDownImage, pos, 60, Graphics.TOP | Graphics.LEFT);
            drawText(textFont, graphics, GMIDlet.texts[13][3], (screenWidth / 2) - 54, 75, Graphics.TOP | Graphics.LEFT);
            drawText(textFont, graphics, GMIDlet.texts[13][4], (screenWidth / 2) + 54, 75, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(rankBarImage, screenWidth / 2, 63, Graphics.TOP | Graphics.HCENTER);
        } else {
            if (this.showingError) {
                drawErrorBox(graphics);
                return;
            }
            // Entry text comes from texts[4].
            drawDialog(graphics, 1, GMIDlet.texts[17][this.menuIndex], GMIDlet.texts[4][this.itemIndex]);
        }
    }

    /**
     * 토글 메뉴(On/Off 또는 텍스트)를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawSettingsMenu(Graphics graphics) {
        String text = null;
        // texts[5] holds two strings per toggle. Item 0 uses entry 0 or 1 and item 1 uses entry 2
        // or 3, the first of each pair when on. Item 3 uses 3 * 2 - 1 = 5.
        int textPos = this.itemIndex * 2;
        switch (this.itemIndex) {
            case 0:
                int soundIdx = GMIDlet.soundEnabled ? 0 : 1;
                text = GMIDlet.texts[5][textPos + soundIdx];
                break;
            case 1:
                int musicIdx = GMIDlet.musicEnabled ? 0 : 1;
                text = GMIDlet.texts[5][textPos + musicIdx];
                break;
            case 2:
                // languageIndex is 1-based while languageNames is 0-based.
                text = GMIDlet.languageNames[GMIDlet.languageIndex - 1];
                break;
            case 3:
                text = GMIDlet.texts[5][textPos - 1];
                break;
        }
        drawDialog(graphics, 1, GMIDlet.texts[17][this.menuIndex], text);
    }

    /**
     * 정보(크레딧) 화면 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleAboutKey(int key) {
        // About pages with the arrows. The right soft key returns to the main menu labels.
        scrollPageByKey(key);
        if (key == MainCanvas.rightSoftKey) {
            setSoftKeys(0, 3);
            this.showingAbout = false;
        }
    }

    /**
     * 더 많은 게임 화면을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawMoreGames(Graphics graphics) {
        // Draws the More Games page text set by handleMainMenuKey.
        drawMessageBox(graphics);
    }

    /**
     * 더 많은 게임 화면 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleMoreGamesKey(int key) {
        // Confirm resumes the canvas and then opens the dialog. With inSubMenu false, that
        // dialog's confirm stops the loop. If resumeGame throws, the loop is stopped at once.
        scrollPageByKey(key);
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                || key == MainCanvas.leftSoftKey) {
            try {
                canvas.resumeGame();
                this.showingMoreGames = false;
                this.showingDialog = true;
            } catch (Exception ex) {
                canvas.stopLoop();
                this.showingMoreGames = false;
            }
        }
        if (key == MainCanvas.rightSoftKey) {
            // The right soft key just closes the page; the labels are left as they are.
            this.showingMoreGames = false;
        }
    }

    /**
     * 확인 대화상자를 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawConfirmDialog(Graphics graphics) {
        drawMessageBox(graphics);
    }

    /**
     * 첫 화면 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleFirstScreenKey(int key) {
        // Confirm leaves the title. closing is set only while ranking images load and the settings
        // save, and during that time handleKey ignores keys and render draws the spinner.
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                || key == MainCanvas.leftSoftKey) {
            setSoftKeys(-1, -1);
            this.closing = true;
            loadRankingImages();
            GMIDlet.saveGame(1);
            this.showingTitle = false;
            this.closing = false;
            setSoftKeys(0, 3);
            if (canvas.paused) {
                canvas.resumeGame();
            }
        }
        // LEFT and RIGHT both flip sound, and the title body shows the current state.
        if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
        }
        if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            GMIDlet.soundEnabled = !GMIDlet.soundEnabled;
        }
    }

    /**
     * 타이틀 화면을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawTitleMenu(Graphics graphics) {
        // Shows texts[7][1] when sound is on and texts[7][2] when it is off.
        int idx = GMIDlet.soundEnabled ? 1 : 2;
        drawDialog(graphics, 1, GMIDlet.texts[7][0], GMIDlet.texts[7][idx]);
    }

    /**
     * 언어 선택 화면의 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleLanguageKey(int key) {
        // Confirm keeps the chosen language, reloads the texts and saves. LEFT and RIGHT cycle the
        // 1-based index and wrap at both ends.
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5
                || key == MainCanvas.leftSoftKey) {
            this.choosingLanguage = false;
            GMIDlet.loadText();
            GMIDlet.saveGame(1);
        }
        if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            GMIDlet.languageIndex++;
            if (GMIDlet.languageCount < GMIDlet.languageIndex) {
                GMIDlet.languageIndex = 1;
            }
        }
        if (key == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            GMIDlet.languageIndex--;
            if (GMIDlet.languageIndex < 1) {
                GMIDlet.languageIndex = GMIDlet.languageCount;
            }
        }
    }

    /**
     * 언어 목록 화면을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawLanguageChoice(Graphics graphics) {
        // Shows only the language name, with the logos and no title.
        drawDialog(graphics, 0, null, GMIDlet.languageNames[GMIDlet.languageIndex - 1]);
    }

    /**
     * 배경 스크롤 방향을 랜덤으로 정하고 위치를 초기화한다.
     */
    private void randomizeBackground() {
        // Gives a direction 0 to 7. Integer.MIN_VALUE stays negative under Math.abs but is a
        // multiple of 8, so it still gives 0.
        bgDirection = Math.abs(new Random().nextInt()) % 8;
        bgOffsetX = 0;
        bgOffsetY = 0;
    }

    /**
     * 배경 타일을 그린다.
     * @param graphics - Graphics 객체
     */
    public static final void drawBackground(Graphics graphics) {
        // Nothing is drawn until a background image has loaded.
        if (background == null) {
            return;
        }
        int width = background.getWidth();
        int height = background.getHeight();
        // Outside a game both offsets grow by 1 px per call and wrap at the tile size. In a game
        // they stay frozen.
        if (!inGame) {
            bgOffsetX = (bgOffsetX + 1) % width;
        }
        if (!inGame) {
            bgOffsetY = (bgOffsetY + 1) % height;
        }
        int dx = 0;
        int dy = 0;
        // Directions: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7
        // up-left. -offset moves the tiles left or up, and -size + offset moves them right or
        // down.
        switch (bgDirection) {
            case 0:
                dy = -bgOffsetY;
                break;
            case 1:
                dx = -width + bgOffsetX;
                dy = -bgOffsetY;
                break;
            case 2:
                dx = -width + bgOffsetX;
                break;
            case 3:
                dx = -width + bgOffsetX;
                dy = -height + bgOffsetY;
                break;
            case 4:
                dy = -height + bgOffsetY;
                break;
            case 5:
                dx = -bgOffsetX;
                dy = -height + bgOffsetY;
                break;
            case 6:
                dx = -bgOffsetX;
                break;
            case 7:
                dx = -bgOffsetX;
                dy = -bgOffsetY;
                break;
        }
        // The start offset lies between one tile size before the edge and the edge itself, so
        // covering screen size plus one tile leaves no gap. Example: width 16, offset 5, direction
        // 2 gives dx = -11, so columns start at -11, 5, 21 and so on.
        for (int y = 0; y < screenHeight + height; y += height) {
            for (int x = 0; x < screenWidth + width; x += width) {
                graphics.drawImage(background, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 패널을 하얀색으로 채운다.
     * @param graphics - Graphics 객체
     * @param x - 좌표 X
     * @param y - 좌표 Y
     * @param width - 폭
     * @param height - 높이
     */
    public static final void fillPanel(Graphics graphics, int x, int y, int width, int height) {
        // Clips to the panel while filling it white, then restores the full-screen clip for the
        // next draw.
        graphics.setClip(x, y, width, height);
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 메시지 박스(페이지 표시 포함)를 그린다.
     * @param graphics - Graphics 객체
     */
    public final void drawMessageBox(Graphics graphics) {
        // The box is a fixed 120 by 98 at (4, 3), whatever the screen size. It is drawn even with
        // no page text, which the statistics views rely on.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRoundRect(4, 3, 120, 98, 20, 20);
        graphics.setColor(0);
        graphics.drawRoundRect(4, 3, 120, 98, 20, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int h = textFont.getHeight();
        if (null == pageLines) {
            return;
        }

        // Lines start at x 12, y 8 and go down one font height each. Example: with a 13 px font
        // the third line is at y 34.
        for (int i = 0; i < pageLines[pageIndex].length; i++) {
            drawText(textFont, graphics, pageLines[pageIndex][i], 12, 8 + (h * i), Graphics.TOP | Graphics.LEFT);
        }

        // The page arrow is shown only when the text spans more than one page.
        if (1 < pageLines.length) {
            arrowSprite.drawAt(graphics, screenWidth / 2, 109);
            arrowSprite.advance();
        }
    }

    /**
     * 페이지 텍스트를 설정한다.
     * @param text - 텍스트
     * @param isLarge - 큰 페이지 여부
     */
    public static final void setPageText(String text, boolean isLarge) {
        // Both sizes wrap to 105 px. Large pages are exactly six font heights tall and small pages
        // are 80 px. Null text clears the pages.
        if (isLarge) {
            pageLines = null == text ? null
                    : splitPages(text, 105, textFont.getHeight() * 6, textFont);
        } else {
            pageLines = null == text ? null
                    : splitPages(text, 105, 80, textFont);
        }
        // Each new text opens on its first page with the first-page arrow, so arrowSprite must
        // already exist, even for null text.
        pageIndex = 0;
        arrowSprite.setSequence(2, true);
    }

    /**
     * 페이지 텍스트를 설정한다(작은 페이지).
     * @param text - 텍스트
     */
    public static final void setPage(String text) {
        // Most callers use the 80 px page size.
        setPageText(text, false);
    }

    /**
     * 플레이스홀더(%)를 교체한다.
     * @param template - 템플릿 문자열
     * @param replacement - 교체 문자열
     * @return 교체된 문자열
     */
    public static final String fillPlaceholder(String template, String replacement) {
        // Only the first '%' is replaced. The template must contain one, since indexOf returns -1
        // otherwise and substring(0, -1) throws.
        int idx = template.indexOf('%');
        // The '%' itself is dropped; the text before and after it surrounds the replacement.
        return new StringBuffer().append(template.substring(0, idx))
                .append(replacement).append(template.substring(idx + 1)).toString();
    }

    /**
     * 텍스트를 줄바꿈한다.
     * @param text - 원문
     * @param maxWidth - 최대 폭
     * @param font - 폰트
     * @return 줄바꿈 처리된 문자 배열
     */
    public static final char[] wrapChars(String text, int maxWidth, Font font) {
        int len = text.length();
        int spaceLen = 0;
        int lineLen = 0;
        int gap = 0;
        int spaceWidth = font.charWidth(' ');
        char[] chars = text.toCharArray();
        for (int i = 0; i < len; i++) {
            // At each space, the loop measures the next word up to a space or break, stopping
            // early once the line would already be too wide.
            if (chars[i] == ' ') {
                int count = 0;
                int j = i + 1;
                if (j < len) {
                    do {
                        if (chars[j] == ' ' || chars[j] == '|'
                                || chars[j] == '\u00b6'
                                || lineLen + count > maxWidth) {
                            break;
                        }
                        count += font.charWidth(chars[j]);
                        j++;
                    } while (j < len);
                }
                if (lineLen + count + spaceWidth > maxWidth) {
                    chars[i] = '|';
                } else {
                    lineLen += spaceWidth;
                }
            }
            // chars[i] is re-read after the change above, so a space just turned into '|' resets
            // lineLen. A kept space was already counted above and is not added again.
            if (chars[i] != '|'
                    && chars[i] != '\u00b6'
                    && chars[i] != ' ') {
                lineLen += font.charWidth(chars[i]);
            } else if (chars[i] == '|' || chars[i] == '\u00b6') {
                lineLen = 0;
            }
        }
        return chars;
    }

    /**
     * 텍스트를 페이지 단위로 분할한다.
     * @param text - 원문
     * @param maxWidth - 최대 폭
     * @param maxHeight - 최대 높이
     * @param font - 폰트
     * @return 페이지별 2D 문자열 배열
     */
    public static final String[][] splitPages(String text, int maxWidth, int maxHeight, Font font) {
        Vector pages = new Vector();
        Vector vec = new Vector();
        StringBuffer buf = new StringBuffer();
        // Line budget per page. It counts down once per break.
        int linesPerPage = maxHeight / font.getHeight();
        char[] chars;
        int len = (chars = wrapChars(text, maxWidth, font)).length;
        for (int i = 0; i < len; i++) {
            // Break characters end the current line and are not copied into it.
            if (chars[i] != '|' && chars[i] != '\u00b6') {
                buf.append(chars[i]);
            } else {
                vec.addElement(buf.toString());
                buf = new StringBuffer();
                linesPerPage--;
            }
            if (linesPerPage < 0 || chars[i] == '\u00b6') {
                pages.addElement(vec);
                vec = new Vector();
                linesPerPage = maxHeight / font.getHeight();
            }
        }
        // The text after the last break becomes the final line. So the result always has at least
        // one page with at least one line, and empty text gives a single empty string.
        vec.addElement(buf.toString());
        pages.addElement(vec);
        String[][] result = new String[pages.size()][];
        for (int p = 0; p < result.length; p++) {
            Vector v = (Vector) pages.elementAt(p);
            result[p] = new String[v.size()];
            for (int l = 0; l < result[p].length; l++) {
                result[p][l] = (String) v.elementAt(l);
            }
        }
        return result;
    }

    /**
     * 팝업 메시지를 그린다.
     * @param graphics - Graphics 객체
     * @param x - 좌표 X (미사용)
     * @param y - 좌표 Y
     */
    public static final void drawPopup(Graphics graphics, int x, int y) {
        // The box is at least three lines tall plus 10 px, is 120 px wide and centred, and its
        // bottom edge sits 6 px below y. Example: 13 px font, 2 lines gives h = 49 and a top at y
        // - 43.
        int h;
        if (pageLines[pageIndex].length <= 3) {
            h = textFont.getHeight() * 3 + 10;
        } else {
            h = textFont.getHeight() * pageLines[pageIndex].length + 10;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRoundRect((screenWidth - 120) / 2, y - (-6 + h), 120, h, 20, 20);
        graphics.setColor(0);
        graphics.drawRoundRect((screenWidth - 120) / 2, y - (-6 + h), 120, h, 20, 20);
        if (null == pageLines) {
            return;
        }

        // Lines start 5 px below the box top, at x 8.
        for (int i = 0; i < pageLines[pageIndex].length; i++) {
            drawText(textFont, graphics, pageLines[pageIndex][i],
                    8,
                    y - (-6 + h) + 5 + (textFont.getHeight() * i), Graphics.TOP | Graphics.LEFT);
        }

        // The arrow sits 30 px right of the centre and 5 px above y, and shows only when there are
        // several pages.
        if (1 < pageLines.length) {
            arrowSprite.drawAt(graphics, (screenWidth / 2) + 30, y - 5);
            arrowSprite.advance();
        }
    }

    /**
     * 키 코드를 액션으로 매핑한다.
     * @param key - 키 코드
     * @return 액션 상수
     */
    private int mapKey(int key) {
        // Paging keys move the page before the key is mapped, so a dialog can be read page by page
        // before it is answered.
        scrollPageByKey(key);
        if (key == MainCanvas.leftSoftKey || key == Canvas.FIRE
                || key == Canvas.KEY_NUM5) {
            return 1;
        }
        if (key == MainCanvas.rightSoftKey) {
            return 2;
        }
        return 0;
    }

    /**
     * 정보 화면을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawAbout(Graphics graphics) {
        drawMessageBox(graphics);
    }

    /**
     * 간단한 스피너 애니메이션을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawSpinner(Graphics graphics) {
        // Nine wedges of 40 degrees fill the full circle in colours growing lighter. The start
        // angle falls by 40 each frame, so the colours turn.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int start = -this.spinAngle;
        int sweep = 40;
        // The spinner is a 64 px circle centred on the screen.
        byte size = 64;

        graphics.setColor(86, 112, 114);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start, sweep);
        graphics.setColor(86, 123, 126);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + sweep, sweep);
        graphics.setColor(96, 141, 144);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + (sweep * 2), sweep);
        graphics.setColor(112, 157, 160);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + (sweep * 3), sweep);
        graphics.setColor(132, 177, 180);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + (sweep * 4), sweep);
        graphics.setColor(156, 201, 204);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + (sweep * 5), sweep);
        graphics.setColor(169, 214, 217);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + (sweep * 6), sweep);
        graphics.setColor(185, 230, 233);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + (sweep * 7), sweep);
        graphics.setColor(210, 236, 238);
        graphics.fillArc((screenWidth - size) / 2, (screenHeight - size) / 2, size, size, start + (sweep * 8), sweep);
        this.spinAngle += sweep;
        // spinAngle cycles 0, 40, ..., 360, then returns to 0 on the next frame.
        this.spinAngle = 360 < this.spinAngle ? 0 : this.spinAngle;
    }

    /**
     * 라벨을 그린다.
     * @param graphics - Graphics 객체
     * @param text - 텍스트
     * @param x - 좌표 X
     * @param y - 좌표 Y
     * @param widthText - 상자 폭 계산에 쓰는 텍스트
     * @param centered - 참이면 X를 가운데 기준으로 사용
     */
    public static final void drawLabel(Graphics graphics, String text, int x, int y, String widthText, boolean centered) {
        // The box width comes from widthText, not text, so several labels can share one width.
        // centered centres the box on x. The text is anchored at VCENTER, which drawText converts.
        int w1 = textFont.stringWidth(widthText);
        // The box starts 3 px above y, is the width of widthText plus 6 and one font height plus 2
        // tall. Example: width 40 centred at x 100 gives w = 46 and a left edge at 77.
        y -= 3;
        int h = textFont.getHeight();
        int w = w1 + 6;
        if (centered) {
            x -= w / 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRoundRect(x, y, w, h + 2, 8, 6);
        graphics.setColor(10539232);
        graphics.drawRoundRect(x, y, w, h + 2, 8, 6);
        // The text starts 6 px inside the box and is centred on its height.
        drawText(textFont, graphics, text, x + 6, y + (h + 2) / 2, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * 텍스트를 그린다.
     * @param font - 폰트
     * @param graphics - Graphics 객체
     * @param text - 텍스트
     * @param x - 좌표 X
     * @param y - 좌표 Y
     * @param anchor - 앵커
     */
    public static final void drawText(Font font, Graphics graphics, String text, int x, int y, int anchor) {
        // Font, colour and the full-screen clip are set on every call, so callers need not restore
        // them after other drawing.
        graphics.setFont(font);
        graphics.setColor(208);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if ((anchor & Graphics.VCENTER) != 0) {
            // Graphics.drawString does not accept VCENTER, so the VCENTER bit is swapped for TOP
            // and y is raised by half the font height less 2. For a 14 px font at y 50 the text
            // top lands at 45.
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= (font.getHeight() / 2) - 2;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * 오류 창에서 키 입력을 처리한다.
     * @param key - 키 코드
     */
    private void handleErrorKey(int key) {
        scrollPageByKey(key);
        // Only FIRE or 5 confirm here; the left soft key is not accepted, and its label is blank
        // while the error shows. If resuming throws, the application exits.
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            try {
                canvas.resumeGame();
                this.showingError = false;
            } catch (Exception ex) {
                canvas.stopLoop();
                this.showingError = false;
            }
        }
        // The right soft key only dismisses the box, whether or not resuming was tried.
        if (key == MainCanvas.rightSoftKey) {
            this.showingError = false;
        }
    }

    /**
     * 오류 창(메시지 박스)을 그린다.
     * @param graphics - Graphics 객체
     */
    private void drawErrorBox(Graphics graphics) {
        // Uses the same box as the page views, with GMIDlet.message set as its page text.
        drawMessageBox(graphics);
    }
}
