/*
 * Runs a tile-matching game screen. A board of stacked tiles is loaded from a level resource or a
 * built-in tutorial layout, revealed one layer per call, and then played by moving a grid cursor
 * and picking two free tiles with equal faces. onKey is the per-call driver: it dispatches on
 * state (3 reveals the board, 4 plays) and, inside play, on the tutorial, time-expired and
 * all-matched sub-modes, while paint follows the same branches. Board data lives in the static
 * levelData rows of column, row, layer, face and present flag, which the timer, hint and undo code
 * all share. startLevel must run before onKey or paint, since it loads the assets, the board and
 * the undo buffer they read.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MahjongScreen implements GameScreen {
    /**
     * While the board is being revealed this counts placed tiles; during play it counts tiles
     * still on the board, dropping by 2 per match.
     */
    public static int remainingTiles;
    public static int tileCount;
    /**
     * Index into levelData of the tile under the cursor, or -1 when the cursor cell holds no
     * present tile.
     */
    public static int selectedIndex;
    /**
     * Selection passed to startLevel: 0 resumes a saved game, 1 to 3 pick a level file, and 5 runs
     * the tutorial.
     */
    public static int mode;
    public static int hintCount;
    public static int levelTier;
    public static long elapsedMillis;
    /**
     * Next layout number for each of the three level files, cycling through 0 to 5.
     */
    public static int[] levelIndices;
    private boolean paused;
    private boolean firstSelected;
    private boolean tutorialMode;
    private boolean allMatched;
    private boolean timeExpired;
    private boolean maxWarningReached;
    private boolean animating;
    /**
     * Index of the first tile picked for a pair, or -1 when none is pending.
     */
    private int pendingIndex;
    /**
     * Cursor column and row in the same grid units as levelData[i][0] and [1]; gridZ holds the
     * layer of the tile under it, so the cursor sprite follows the stack offset.
     */
    private int gridU;
    private int gridV;
    private int gridZ;
    private long startTime;
    /**
     * Tutorial step, moved forward by advanceTutorial; tutorialKey dispatches on it.
     */
    private int stepIndex;
    /**
     * Count of time warnings reached so far; it indexes the warning text, and trackSecret compares
     * elapsedMillis with 420000 ms (7 minutes) at level 0 and 900000 ms (15 minutes) at level 1.
     */
    private int warningLevel;
    /**
     * Call counter for the tutorial's timed steps; advanceTutorial resets it.
     */
    private int waitCounter;
    /**
     * Calls spent on the time-expired message; a dismissal is accepted only from the sixth call
     * on.
     */
    private int idleCounter;
    private Sprite piecesSprite;
    /**
     * Two spark animations, one for each tile of the last matched pair.
     */
    private Sprite[] sparkSprites;
    /**
     * Index 0 is drawn by the win overlay, 1 by the loss overlay and 2 by the tutorial overlay.
     */
    private Sprite[] overlaySprites;
    /**
     * Position reached in expectedKeys; any wrong key sends it back to 0.
     */
    private int comboIndex;
    private int[] expectedKeys;
    private int[] enteredKeys;
    private int lastKey;
    private int secretIndex;
    private int[] secretKeys;
    private int[] enteredSecret;
    private int lastSecretKey;
    private Image magnifierImage;
    public static byte[][] levelData;
    /**
     * Undo snapshot written by saveState and read by restoreState; startLevel allocates it with
     * one 5-byte row per tile, and it must exist before the first saveState.
     */
    private byte[][] savedLevelData;
    private int savedRemainingTiles;
    private int savedSelectedIndex;
    private int savedPendingIndex;
    private int savedGridU;
    private int savedGridV;
    private int savedGridZ;
    private boolean savedFirstSelected;
    /**
     * Dirty rectangle reported to the canvas. resetCursor stores the screen width and height in
     * cursorX and cursorY, which paint treats as a full redraw; setCursor narrows it to the timer
     * bubble.
     */
    public int offsetX;
    public int offsetY;
    public int cursorX;
    public int cursorY;
    public boolean needsRedraw;
    private int screenWidth;
    private int screenHeight;
    /**
     * Screen phase: 0 and 1 while starting, 3 while the board is revealed, 4 during play, and 5
     * once the screen is done (load failure, win confirmed or tutorial left).
     */
    private int state;

    static {
        MahjongScreen.remainingTiles = 0;
        MahjongScreen.tileCount = 0;
        MahjongScreen.selectedIndex = 0;
        MahjongScreen.mode = 0;
        MahjongScreen.hintCount = 0;
        MahjongScreen.levelTier = 0;
        MahjongScreen.elapsedMillis = 0L;
        MahjongScreen.levelIndices = new int[] { 0, 0, 0 };
        MahjongScreen.levelData = null;
    }

    public MahjongScreen() {
        this.needsRedraw = false;
        this.state = 0;
        this.paused = false;
        this.firstSelected = false;
        this.tutorialMode = false;
        this.allMatched = false;
        this.timeExpired = false;
        this.maxWarningReached = false;
        this.animating = false;
        this.pendingIndex = -1;
        this.gridU = 0;
        this.gridV = 0;
        this.gridZ = 0;
        this.startTime = 0L;
        this.stepIndex = 0;
        this.warningLevel = 0;
        this.waitCounter = 0;
        this.idleCounter = 0;
        this.piecesSprite = null;
        this.sparkSprites = new Sprite[2];
        this.comboIndex = 0;
        // Two five-key sequences that differ only in the order of their middle keys; onKey matches
        // the first and trackSecret the second.
        this.expectedKeys = new int[] { 42, 53, 54, 42, 35 };
        this.enteredKeys = new int[this.expectedKeys.length];
        this.lastKey = 0;
        this.secretIndex = 0;
        this.secretKeys = new int[] { 42, 54, 53, 42, 35 };
        this.enteredSecret = new int[this.secretKeys.length];
        this.lastSecretKey = 0;
        this.savedLevelData = null;
        this.savedRemainingTiles = 0;
        this.savedSelectedIndex = 0;
        this.savedPendingIndex = 0;
        this.savedGridU = 0;
        this.savedGridV = 0;
        this.savedGridZ = 0;
        this.savedFirstSelected = false;
    }

    @Override
    public final void showResultScreen() {
        MainMenuScreen.updateMenu(MainMenuScreen.STATE_FINISHED);
    }

    @Override
    public final void closeDialog() {
        MainMenuScreen.animateMenu();
    }

    @Override
    public final int getState() {
        return this.state;
    }

    /**
     * Prepares a new or resumed game for the given screen size. For selections 1 to 3, notifyGame
     * first records the game being left under the old levelTier, and only then is the new tier
     * stored, so swapping these steps would file results under the wrong tier. Resuming (mode 0)
     * loads a saved game and goes straight to play; other modes build a hidden board and enter
     * state 3, where onKey reveals it.
     */
    @Override
    public final void startLevel(final int w, final int h, final int selection) {
        this.state = 0;
        MainMenuScreen.setSoftkeys(-1, -1);
        this.state = 1;
        MainMenuScreen.repaintCanvas();
        this.screenWidth = w;
        this.screenHeight = h;
        switch (selection) {
            case 0: {
                this.tutorialMode = false;
                break;
            }
            case 1: {
                this.tutorialMode = false;
                if (this.notifyGame()) {
                    GMIDlet.openScreen(1);
                }
                MahjongScreen.levelTier = 2;
                break;
            }
            case 2: {
                this.tutorialMode = false;
                if (this.notifyGame()) {
                    GMIDlet.openScreen(1);
                }
                MahjongScreen.levelTier = 1;
                break;
            }
            case 3: {
                this.tutorialMode = false;
                if (this.notifyGame()) {
                    GMIDlet.openScreen(1);
                }
                MahjongScreen.levelTier = 0;
                break;
            }
            case 5: {
                this.tutorialMode = true;
                this.stepIndex = 0;
                break;
            }
        }
        MahjongScreen.mode = selection;
        MainMenuScreen.repaintCanvas();
        this.paused = false;
        this.timeExpired = false;
        this.warningLevel = 0;
        this.idleCounter = 0;
        this.maxWarningReached = false;
        this.firstSelected = false;
        this.allMatched = false;
        // Resume path: on a failed load the screen ends in state 5 and returns before the undo
        // buffer is made.
        if (0 == MahjongScreen.mode) {
            this.state = 1;
            if (!GMIDlet.loadGame(4)) {
                this.state = 5;
                return;
            }
            this.loadAssets();
            this.showResultScreen();
            this.state = 3;
            this.resetCursor();
            // Rebases startTime so the clock continues from the restored elapsedMillis.
            this.syncStartTime();
            // Skip the warnings whose time limit the restored game has already passed
            if (420000L < MahjongScreen.elapsedMillis) {
                // For example, a saved time of 1000000 ms passes the first two limits, so
                // warningLevel becomes 2.
                ++this.warningLevel;
            }
            if (900000L < MahjongScreen.elapsedMillis) {
                ++this.warningLevel;
            }
            if (2700000L < MahjongScreen.elapsedMillis) {
                ++this.warningLevel;
            }
            this.state = 4;
            this.resetCursor();
        }
        else {
            this.state = 1;
            if (this.tutorialMode) {
                this.initTutorial();
            }
            else {
                this.loadRandomLevel();
            }
            this.loadAssets();
            // Reset to 0 because autoSolve uses it as the count of tiles placed so far; readLevel
            // had set it to the full tile count.
            MahjongScreen.remainingTiles = 0;
            this.showResultScreen();
            this.state = 3;
            this.resetCursor();
        }
        // Sized here, after both paths, because it needs levelData loaded; this first snapshot is
        // of the hidden board, and autoSolve replaces it once the board is shown.
        this.savedLevelData = new byte[MahjongScreen.levelData.length][5];
        this.saveState();
        if (false == this.tutorialMode) {
            MainMenuScreen.setSoftkeys(9, 4);
        }
    }

    /**
     * Reveals the board one layer per call. It marks as present each consecutive tile, in index
     * order, whose layer equals that of the first unplaced tile, stopping at a layer change or
     * after 200 tiles. With the tutorial's 36, 18, 13 and 5 tiles per layer, four calls show the
     * whole board. The fourth call then finds all 72 placed in the same loop, switches to play,
     * takes the undo snapshot, selects a tile via moveCursor and starts the clock.
     */
    private void autoSolve() {
        byte tileLayer = 0;
        if (MahjongScreen.remainingTiles < MahjongScreen.tileCount) {
            tileLayer = MahjongScreen.levelData[MahjongScreen.remainingTiles][2];
        }
        for (int i = 0; 200 > i; ++i) {
            if (MahjongScreen.tileCount <= MahjongScreen.remainingTiles) {
                this.state = 4;
                this.saveState();
                MahjongScreen.remainingTiles = MahjongScreen.tileCount;
                this.moveCursor(1);
                this.startTime = System.currentTimeMillis();
                return;
            }
            if (tileLayer != MahjongScreen.levelData[MahjongScreen.remainingTiles][2]) {
                return;
            }
            MahjongScreen.levelData[MahjongScreen.remainingTiles][4] = 1;
            ++MahjongScreen.remainingTiles;
        }
    }

    /**
     * False during the reveal (state 3), in state 0, and while a time or win message is shown.
     */
    @Override
    public final boolean canInteract() {
        return !this.timeExpired && !this.allMatched && this.state != 3 && this.state != 0;
    }

    /**
     * Per-call driver, where a key of 0 means no key. In play it updates the clock, moves or
     * picks, asks for a hint on the fire key, checks for a cleared board, and runs trackSecret for
     * time limits and stuck boards.
     */
    @Override
    public final void onKey(final int pressedKey) {
        if (this.paused) {
            this.resetCursor();
            return;
        }
        switch (this.state) {
            case 3: {
                this.autoSolve();
                this.resetCursor();
                break;
            }
            case 4: {
                if (this.tutorialMode) {
                    this.tutorialKey(pressedKey);
                    if (!this.sparkSprites[0].finished) {
                        this.sparkSprites[0].update();
                    }
                    if (!this.sparkSprites[1].finished) {
                        this.sparkSprites[1].update();
                    }
                    this.resetCursor();
                    return;
                }
                if (this.timeExpired) {
                    this.waitForKey(pressedKey);
                    if (!this.sparkSprites[0].finished) {
                        this.sparkSprites[0].update();
                    }
                    if (!this.sparkSprites[1].finished) {
                        this.sparkSprites[1].update();
                    }
                    this.resetCursor();
                    return;
                }
                if (this.allMatched) {
                    this.forwardKey(pressedKey);
                    if (!this.sparkSprites[0].finished) {
                        this.sparkSprites[0].update();
                    }
                    if (!this.sparkSprites[1].finished) {
                        this.sparkSprites[1].update();
                    }
                    // Confirming the win ends the screen. notifyGame records the time before
                    // flags[2] is cleared, so later notifyGame calls skip saving.
                    if (GameCanvas.fireKey == pressedKey || 8 == pressedKey || 53 == pressedKey) {
                        this.state = 5;
                        this.notifyGame();
                        GMIDlet.flags[2] = 0;
                        GMIDlet.openScreen(1);
                        return;
                    }
                    break;
                }
                else {
                    // updateTimer runs before input, so trackSecret below sees the current elapsed
                    // time.
                    this.updateTimer();
                    this.handleKey(pressedKey);
                    if (GameCanvas.fireKey == pressedKey) {
                        this.findHint();
                    }
                    if (MahjongScreen.remainingTiles <= 0) {
                        this.allMatched = true;
                        this.showLoseMessage();
                        MainMenuScreen.setSoftkeys(0, -1);
                    }
                    this.trackSecret(pressedKey);
                    // With no key and no running sparks, the small dirty area set by updateTimer
                    // is kept, so paint refreshes only the HUD.
                    if (0 != pressedKey || !this.sparkSprites[0].finished || !this.sparkSprites[1].finished) {
                        this.resetCursor();
                        if (!this.sparkSprites[0].finished) {
                            this.sparkSprites[0].update();
                        }
                        if (!this.sparkSprites[1].finished) {
                            this.sparkSprites[1].update();
                        }
                    }
                    // Key sequence that clears the board at once
                    if (this.lastKey != pressedKey && 0 != pressedKey) {
                        this.lastKey = pressedKey;
                        this.enteredKeys[this.comboIndex] = pressedKey;
                        if (this.enteredKeys[this.comboIndex] == this.expectedKeys[this.comboIndex]) {
                            if (++this.comboIndex >= this.expectedKeys.length) {
                                this.comboIndex = 0;
                                MahjongScreen.remainingTiles = 0;
                                this.allMatched = true;
                                this.showLoseMessage();
                                MainMenuScreen.setSoftkeys(0, -1);
                            }
                        }
                        else {
                            // A wrong key restarts the sequence without being re-checked as its
                            // first key; for example, pressing the first key again at position 2
                            // only resets to 0.
                            this.comboIndex = 0;
                        }
                        break;
                    }
                    break;
                }
            }
            case 2: {
                break;
            }
            case 0:
            case 1:
            case 5: {
                this.resetCursor();
                break;
            }
        }
    }

    /**
     * Draws only what the current state needs. In play, the board is drawn in full only when the
     * dirty area covers the whole screen; otherwise just the HUD is redrawn over the existing
     * frame.
     */
    @Override
    public final void paint(final Graphics canvas) {
        if (this.paused) {
            MainMenuScreen.paintBackground(canvas);
            return;
        }
        if (this.state != 4) {
            MainMenuScreen.paintBackground(canvas);
        }
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 5: {
                break;
            }
            case 3: {
                this.drawBoard(canvas);
                break;
            }
            case 4: {
                // Full-screen marker set by resetCursor.
                if (this.cursorX == this.screenWidth && this.cursorY == this.screenHeight) {
                    MainMenuScreen.paintBackground(canvas);
                }
                if (this.allMatched) {
                    this.drawHud(canvas);
                    this.drawWinOverlay(canvas);
                }
                else if (this.timeExpired) {
                    this.drawHud(canvas);
                    this.drawBoard(canvas);
                    this.drawLossOverlay(canvas);
                }
                else {
                    this.drawHud(canvas);
                    if (this.cursorX == this.screenWidth && this.cursorY == this.screenHeight) {
                        this.drawBoard(canvas);
                    }
                }
                if (this.tutorialMode) {
                    this.drawTutorialOverlay(canvas);
                }
                break;
            }
        }
    }

    @Override
    public final void onHide() {
        this.closeDialog();
        if (false == this.tutorialMode) {
            GMIDlet.openScreen(1);
            GMIDlet.openScreen(4);
        }
    }

    /**
     * While paused, onKey only marks the screen dirty and paint shows only the background.
     */
    @Override
    public final void onPause() {
        this.closeDialog();
        this.paused = true;
    }

    /**
     * syncStartTime rebases the clock so time spent paused is not counted; softkeys are then
     * restored for the current sub-mode.
     */
    @Override
    public final void onResume() {
        this.resetCursor();
        this.showResultScreen();
        this.syncStartTime();
        this.paused = false;
        if (!this.allMatched && !this.timeExpired) {
            if (this.tutorialMode) {
                MainMenuScreen.setSoftkeys(0, 1);
            }
            else {
                MainMenuScreen.setSoftkeys(9, 4);
            }
        }
        else {
            MainMenuScreen.setSoftkeys(0, -1);
        }
    }

    /**
     * Each tile covers a 2 by 2 block of grid cells: columns x-1 to x and rows y-1 to y of its
     * anchor, so a tile at (4,-6) answers cells 3..4 by -7..-6. Among present tiles covering the
     * cell, the highest layer wins, and on equal layers the later index wins. Returns -1 when
     * nothing covers the cell.
     */
    private int findTileAt(final int col, final int row) {
        int found = -1;
        for (int i = 0; i < MahjongScreen.tileCount; ++i) {
            if (MahjongScreen.levelData[i][0] - 1 <= col && col <= MahjongScreen.levelData[i][0] && MahjongScreen.levelData[i][1] - 1 <= row && row <= MahjongScreen.levelData[i][1] && MahjongScreen.levelData[i][4] == 1) {
                found = ((found == -1) ? i : ((MahjongScreen.levelData[i][2] < MahjongScreen.levelData[found][2]) ? found : i));
            }
        }
        return found;
    }

    /**
     * Directions 0 to 3 move left, right, up and down by one grid unit; any other value only
     * re-selects. The cursor wraps within a range set by the screen size: with width 176, halfW is
     * 8, so columns run from -9 to 6, and stepping past either end jumps to the other. It then
     * selects the topmost present tile at the cell, or -1.
     */
    private void moveCursor(final int direction) {
        int i = 0;
        final int halfW = this.screenWidth / 10 / 2;
        final int halfH = this.screenHeight / 13 / 2;
        if (0 == direction) {
            --this.gridU;
        }
        else if (1 == direction) {
            ++this.gridU;
        }
        else if (2 == direction) {
            --this.gridV;
        }
        else if (3 == direction) {
            ++this.gridV;
        }
        if (halfW < this.gridU + 2) {
            this.gridU = -halfW - 1;
        }
        if (halfH < this.gridV + 2) {
            this.gridV = -halfH - 1;
        }
        if (this.gridU + 1 < -halfW) {
            this.gridU = halfW - 2;
        }
        if (this.gridV + 1 < -halfH) {
            this.gridV = halfH - 2;
        }
        this.gridZ = 0;
        MahjongScreen.selectedIndex = -1;
        if (0 <= (i = this.findTileAt(this.gridU, this.gridV))) {
            MahjongScreen.selectedIndex = i;
            this.gridZ = MahjongScreen.levelData[MahjongScreen.selectedIndex][2];
        }
    }

    /**
     * Returns 3 when a present tile on a higher layer overlaps this one (anchors less than 2 apart
     * on both axes). It returns 4 when present same-layer tiles within one row sit 2 to 3 columns
     * away on both sides, 1 when such a neighbour is only on the right, 0 when only on the left,
     * and 2 when free. The tile never counts against itself, since its layer is not higher and its
     * column offset is 0. The result also picks the spark frame in tryMatch.
     */
    private int classifyTile(final int index) {
        final byte col = MahjongScreen.levelData[index][0];
        final byte row = MahjongScreen.levelData[index][1];
        final byte layer = MahjongScreen.levelData[index][2];
        int leftBlocked = 0;
        int rightBlocked = 0;
        for (int i = 0; i < MahjongScreen.tileCount; ++i) {
            if (MahjongScreen.levelData[i][4] == 1) {
                if (Math.max(MahjongScreen.levelData[i][0], col) - Math.min(MahjongScreen.levelData[i][0], col) < 2 && Math.max(MahjongScreen.levelData[i][1], row) - Math.min(MahjongScreen.levelData[i][1], row) < 2 && layer < MahjongScreen.levelData[i][2]) {
                    return 3;
                }
                if (layer == MahjongScreen.levelData[i][2] && MahjongScreen.levelData[i][1] - 1 <= row && row <= MahjongScreen.levelData[i][1] + 1 && MahjongScreen.levelData[i][0] + 2 <= col && col <= MahjongScreen.levelData[i][0] + 3) {
                    rightBlocked = 1;
                }
                if (layer == MahjongScreen.levelData[i][2] && MahjongScreen.levelData[i][1] - 1 <= row && row <= MahjongScreen.levelData[i][1] + 1 && MahjongScreen.levelData[i][0] - 3 <= col && col <= MahjongScreen.levelData[i][0] - 2) {
                    leftBlocked = 1;
                }
                if (leftBlocked != 0 && rightBlocked != 0) {
                    return 4;
                }
            }
        }
        if (leftBlocked != 0) {
            return 1;
        }
        if (rightBlocked != 0) {
            return 0;
        }
        return 2;
    }

    /**
     * A tile can be picked only when nothing lies above it and at least one side is open.
     */
    private boolean isBlocked(final int index) {
        final int state = this.classifyTile(index);
        return 4 == state || 3 == state;
    }

    /**
     * Removes the pair when both tiles are unblocked, different and share a face. Each tile gets a
     * spark at x = col*10 + width/2 + layer*3 and y = row*13 + height/2 - layer*3 (col -4, layer
     * 1, width 176 gives x = 51), and the cursor steps right to re-select. Any other pair is left
     * unchanged. pendingIndex is cleared unless the early return fires.
     */
    private void tryMatch(final int first, final int second) {
        if (first < 0 || second < 0 || this.isBlocked(first) || this.isBlocked(second)) {
            return;
        }
        if (first != second && MahjongScreen.levelData[first][3] == MahjongScreen.levelData[second][3]) {
            final int offsetX = 0;
            final int offsetY = 0;
            final int tier = this.classifyTile(first);
            this.sparkSprites[0].setFrame(tier, false);
            int posX = MahjongScreen.levelData[first][0] * 10 + this.screenWidth / 2 + MahjongScreen.levelData[first][2] * 3;
            int posY = MahjongScreen.levelData[first][1] * 13 + this.screenHeight / 2 - MahjongScreen.levelData[first][2] * 3;
            this.sparkSprites[0].setPosition(posX - offsetX, posY - offsetY);
            final int tier2 = this.classifyTile(second);
            this.sparkSprites[1].setFrame(tier2, false);
            posX = MahjongScreen.levelData[second][0] * 10 + this.screenWidth / 2 + MahjongScreen.levelData[second][2] * 3;
            posY = MahjongScreen.levelData[second][1] * 13 + this.screenHeight / 2 - MahjongScreen.levelData[second][2] * 3;
            this.sparkSprites[1].setPosition(posX - offsetX, posY - offsetY);
            MahjongScreen.levelData[first][4] = 0;
            MahjongScreen.levelData[second][4] = 0;
            MahjongScreen.remainingTiles -= 2;
            this.moveCursor(1);
        }
        this.pendingIndex = -1;
    }

    /**
     * Maps keys to actions: codes 1, 2, 5, 6 and 50, 52, 54, 56 move up, left, right and down; 49,
     * 51, 55, 57 move diagonally as two steps; 8 or 53 picks; and 42 undoes. The first pick needs
     * an unblocked tile, and the second tries the pair.
     */
    private void handleKey(final int key) {
        switch (key) {
            case 1:
            case 50: {
                this.moveCursor(2);
                break;
            }
            case 2:
            case 52: {
                this.moveCursor(0);
                break;
            }
            case 5:
            case 54: {
                this.moveCursor(1);
                break;
            }
            case 6:
            case 56: {
                this.moveCursor(3);
                break;
            }
            case 8:
            case 53: {
                if (0 > MahjongScreen.selectedIndex) {
                    break;
                }
                if (this.firstSelected) {
                    this.firstSelected = false;
                    // The snapshot is taken after clearing firstSelected but before any removal,
                    // so undo brings the pair back with no pick in progress.
                    this.saveState();
                    this.tryMatch(this.pendingIndex, MahjongScreen.selectedIndex);
                    break;
                }
                if (!this.isBlocked(MahjongScreen.selectedIndex)) {
                    this.firstSelected = true;
                    this.pendingIndex = MahjongScreen.selectedIndex;
                    break;
                }
                break;
            }
            case 42: {
                this.restoreState();
                break;
            }
            case 49: {
                this.moveCursor(0);
                this.moveCursor(2);
                break;
            }
            case 51: {
                this.moveCursor(1);
                this.moveCursor(2);
                break;
            }
            case 55: {
                this.moveCursor(0);
                this.moveCursor(3);
                break;
            }
            case 57: {
                this.moveCursor(1);
                this.moveCursor(3);
                break;
            }
        }
    }

    /**
     * Shows the clock at the top left and the count of tiles on the board over the total near the
     * bottom; the tutorial shows neither.
     */
    private void drawHud(final Graphics canvas) {
        if (!this.tutorialMode) {
            MainMenuScreen.paintTitledBubble(canvas, GMIDlet.texts[11][0] + " " + this.formatTime(), 4, 4, GMIDlet.texts[11][0] + " 0:00:00", false);
            final String remaining = GMIDlet.texts[11][1] + " " + MahjongScreen.remainingTiles + "/" + MahjongScreen.tileCount;
            MainMenuScreen.paintTitledBubble(canvas, remaining, this.screenWidth / 2, this.screenHeight - 28, GMIDlet.texts[11][1] + " 000/000", true);
        }
    }

    /**
     * Tiles are drawn in index order, so later entries overlap earlier ones, and each layer shifts
     * a tile 3 pixels right and 3 up.
     */
    private void drawBoard(final Graphics canvas) {
        final int offsetX = 0;
        final int offsetY = 0;
        for (int i = 0; i < MahjongScreen.tileCount; ++i) {
            if (MahjongScreen.levelData[i][4] == 1) {
                final int posX = MahjongScreen.levelData[i][0] * 10 + this.screenWidth / 2 + MahjongScreen.levelData[i][2] * 3;
                final int posY = MahjongScreen.levelData[i][1] * 13 + this.screenHeight / 2 - MahjongScreen.levelData[i][2] * 3;
                this.piecesSprite.draw(canvas, MahjongScreen.levelData[i][3], posX - offsetX, posY - offsetY);
                // During play, the selected and pending tiles are drawn again with frame 36 on
                // top.
                if ((MahjongScreen.selectedIndex == i || this.pendingIndex == i) && 4 == this.state) {
                    this.piecesSprite.draw(canvas, MahjongScreen.levelData[i][3], posX - offsetX, posY - offsetY);
                    this.piecesSprite.draw(canvas, 36, posX - offsetX, posY - offsetY);
                }
            }
        }
        if (4 == this.state) {
            final int cursorPosX = this.gridU * 10 + this.screenWidth / 2 + this.gridZ * 3 + 15;
            final int cursorPosY = this.gridV * 13 + this.screenHeight / 2 - this.gridZ * 3 + 18;
            // Past column 5 the pointer uses frame 38 and is shifted 17 pixels left.
            if (5 < this.gridU) {
                this.piecesSprite.draw(canvas, 38, cursorPosX - offsetX - 17, cursorPosY - offsetY);
            }
            else {
                this.piecesSprite.draw(canvas, 37, cursorPosX - offsetX, cursorPosY - offsetY);
            }
            // The selected tile's face is repeated beside the magnifier image at the right edge:
            // at the top when the cursor is in the lower right (gridV above 3 and gridU above 4),
            // and at the bottom otherwise.
            if (0 <= MahjongScreen.selectedIndex) {
                if (3 < this.gridV && 4 < this.gridU) {
                    this.piecesSprite.draw(canvas, MahjongScreen.levelData[MahjongScreen.selectedIndex][3], this.screenWidth - 41, 8);
                    canvas.setClip(0, 0, this.screenWidth, this.screenHeight);
                    canvas.drawImage(this.magnifierImage, this.screenWidth - 58, 6, 20);
                }
                else {
                    this.piecesSprite.draw(canvas, MahjongScreen.levelData[MahjongScreen.selectedIndex][3], this.screenWidth - 41, this.screenHeight - 74);
                    canvas.setClip(0, 0, this.screenWidth, this.screenHeight);
                    canvas.drawImage(this.magnifierImage, this.screenWidth - 58, this.screenHeight - 76, 20);
                }
            }
            if (!this.sparkSprites[0].finished) {
                this.sparkSprites[0].draw(canvas);
            }
            if (!this.sparkSprites[1].finished) {
                this.sparkSprites[1].draw(canvas);
            }
        }
    }

    /**
     * Picks one of 20 face variants at random and the next of six layouts for the chosen file,
     * wrapping the counter to 0 when it reaches 6. Modes 1, 2 and 3 read the 144, 108 and 72 tile
     * files.
     */
    private void loadRandomLevel() {
        try {
            final Random rng = new Random();
            final int variant = Math.abs(rng.nextInt()) % 20;
            if (1 == MahjongScreen.mode) {
                if (6 <= MahjongScreen.levelIndices[0]) {
                    MahjongScreen.levelIndices[0] = 0;
                }
                MahjongScreen.levelData = this.readLevel("/144.mah", MahjongScreen.levelIndices[0], variant);
                ++MahjongScreen.levelIndices[0];
            }
            else if (2 == MahjongScreen.mode) {
                if (6 <= MahjongScreen.levelIndices[1]) {
                    MahjongScreen.levelIndices[1] = 0;
                }
                MahjongScreen.levelData = this.readLevel("/108.mah", MahjongScreen.levelIndices[1], variant);
                ++MahjongScreen.levelIndices[1];
            }
            else if (3 == MahjongScreen.mode) {
                if (6 <= MahjongScreen.levelIndices[2]) {
                    MahjongScreen.levelIndices[2] = 0;
                }
                MahjongScreen.levelData = this.readLevel("/72.mah", MahjongScreen.levelIndices[2], variant);
                ++MahjongScreen.levelIndices[2];
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Loads the tile, spark and three overlay sprites, running the collector before and after; an
     * exception ends loading at that point and is dropped.
     */
    private void loadAssets() {
        try {
            System.gc();
            Thread.yield();
            this.magnifierImage = Sprite.loadImage("/magnifying_glass.png");
            MainMenuScreen.repaintCanvas();
            this.piecesSprite = new Sprite("/pieces.fgm");
            this.sparkSprites[0] = new Sprite("/sparks.spr");
            this.sparkSprites[1] = new Sprite("/sparks.spr");
            MainMenuScreen.repaintCanvas();
            (this.overlaySprites = new Sprite[3])[0] = new Sprite("/mahjong_minnie_win.spr");
            this.overlaySprites[0].setFrame(0, true);
            MainMenuScreen.repaintCanvas();
            this.overlaySprites[1] = new Sprite("/mahjong_minnie_lost.spr");
            this.overlaySprites[1].setFrame(0, true);
            MainMenuScreen.repaintCanvas();
            this.overlaySprites[2] = new Sprite("/mahjong_minnie_tut.spr");
            this.overlaySprites[2].setFrame(0, true);
            MainMenuScreen.repaintCanvas();
            System.gc();
            Thread.yield();
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the file as a 4-byte marker, a 2-byte tile count n, then per layout n position triples
     * followed by 20 variants of n face bytes. Skipping index layouts of n*3 + n*20 bytes, then
     * variant*n bytes, reaches the requested data; for n = 144, one layout is 432 + 2880 = 3312
     * bytes. Faces get one random offset for the whole board, taken modulo 35, so tiles with equal
     * stored faces still match. Returns null if the marker differs.
     */
    private byte[][] readLevel(final String path, final int index, final int variant) {
        DataInputStream stream = null;
        byte[][] board = null;
        try {
            final Random rng = new Random();
            int offset = Math.abs(rng.nextInt());
            if (this.tutorialMode) {
                offset = 0;
            }
            stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            if (stream.readInt() == 1296123953) {
                final short totalTiles = stream.readShort();
                stream.skip(index * (totalTiles * 3 + totalTiles * 2 * 10));
                MahjongScreen.tileCount = totalTiles;
                MahjongScreen.remainingTiles = totalTiles;
                board = new byte[MahjongScreen.tileCount][5];
                for (int i = 0; i < MahjongScreen.tileCount; ++i) {
                    board[i][0] = stream.readByte();
                    board[i][1] = stream.readByte();
                    board[i][2] = stream.readByte();
                    // Tiles start hidden; autoSolve marks them present.
                    board[i][4] = 0;
                }
                stream.skip(variant * MahjongScreen.tileCount);
                for (int i = 0; i < MahjongScreen.tileCount; ++i) {
                    final byte faceValue = stream.readByte();
                    board[i][3] = (byte)((faceValue + offset) % 35);
                }
            }
            stream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return board;
    }

    /**
     * Searches from the last tile down for a present, unblocked tile that has an equal-faced,
     * present, unblocked partner, taking the lowest partner index. That pair becomes the pending
     * and selected tiles with firstSelected set, so the next pick tries the match, and the cursor
     * moves to the partner. hintCount rises only when neither index was already in place, so
     * repeating a shown hint is not counted. Nothing changes when no pair exists.
     */
    private void findHint() {
        for (int i = MahjongScreen.tileCount - 1; 0 <= i; --i) {
            if (MahjongScreen.levelData[i][4] != 0) {
                for (int j = 0; j < MahjongScreen.tileCount; ++j) {
                    if (MahjongScreen.levelData[j][4] != 0 && i != j && MahjongScreen.levelData[i][3] == MahjongScreen.levelData[j][3] && MahjongScreen.levelData[i][4] == 1 && MahjongScreen.levelData[j][4] == 1 && !this.isBlocked(i) && !this.isBlocked(j)) {
                        if (this.pendingIndex != i && MahjongScreen.selectedIndex != j) {
                            ++MahjongScreen.hintCount;
                        }
                        this.pendingIndex = i;
                        MahjongScreen.selectedIndex = j;
                        this.firstSelected = true;
                        this.gridU = MahjongScreen.levelData[MahjongScreen.selectedIndex][0];
                        this.gridV = MahjongScreen.levelData[MahjongScreen.selectedIndex][1];
                        this.gridZ = MahjongScreen.levelData[MahjongScreen.selectedIndex][2];
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reports true when no present pair of unblocked tiles shares a face, using the same scan as
     * findHint; it reports false once the board is cleared. Each call runs classifyTile inside a
     * double loop over all tiles.
     */
    private boolean hasNoMatches() {
        boolean noMatches = true;
        if (this.allMatched) {
            return false;
        }
        for (int i = MahjongScreen.tileCount - 1; 0 <= i; --i) {
            if (MahjongScreen.levelData[i][4] != 0) {
                for (int j = 0; j < MahjongScreen.tileCount; ++j) {
                    if (MahjongScreen.levelData[j][4] != 0 && i != j && MahjongScreen.levelData[i][3] == MahjongScreen.levelData[j][3] && MahjongScreen.levelData[i][4] == 1 && MahjongScreen.levelData[j][4] == 1 && !this.isBlocked(i) && !this.isBlocked(j)) {
                        return false;
                    }
                }
            }
        }
        return noMatches;
    }

    /**
     * Splits elapsedMillis into h:mm:ss with unpadded hours; for example, 3725000 ms gives
     * 1:02:05.
     */
    private String formatTime() {
        final long hours = MahjongScreen.elapsedMillis / 3600000L;
        final long minutes = (MahjongScreen.elapsedMillis - hours * 3600000L) / 60000L;
        final long seconds = (MahjongScreen.elapsedMillis - (hours * 3600000L + minutes * 60000L)) / 1000L;
        return hours + ":" + ((10L <= minutes) ? String.valueOf(minutes) : ("0" + minutes)) + ":" + ((10L <= seconds) ? String.valueOf(seconds) : ("0" + seconds));
    }

    /**
     * Recomputes elapsed time from startTime and marks the timer bubble at (4,4) as the dirty
     * area, sized from a sample string wider than the real text.
     */
    private void updateTimer() {
        MahjongScreen.elapsedMillis = System.currentTimeMillis() - this.startTime;
        final String text = GMIDlet.texts[11][0] + "X 0:00:00 X";
        MainMenuScreen.fontSmall.stringWidth(text);
        this.setCursor(4, 4, MainMenuScreen.fontSmall.stringWidth(text), MainMenuScreen.fontSmall.height);
    }

    /**
     * Sets startTime so that updateTimer yields the current elapsedMillis; for example, 60000 ms
     * elapsed at time T gives startTime T - 60000.
     */
    private void syncStartTime() {
        this.startTime = System.currentTimeMillis() - MahjongScreen.elapsedMillis;
    }

    /**
     * Installs a fixed 72-tile board in layer order (36, 18, 13 and 5 tiles on layers 0 to 3), all
     * hidden so autoSolve reveals it, and shows the first tutorial text.
     */
    private void initTutorial() {
        this.stepIndex = 0;
        MainMenuScreen.layoutText(GMIDlet.texts[27][this.stepIndex], true);
        MahjongScreen.tileCount = 72;
        MahjongScreen.levelData = new byte[][] { { 8, -7, 0, 26, 0 }, { 6, -8, 0, 21, 0 }, { 8, -5, 0, 13, 0 }, { 4, -8, 0, 12, 0 }, { 6, -6, 0, 10, 0 }, { 4, -6, 0, 11, 0 }, { 6, -4, 0, 4, 0 }, { 2, -7, 0, 10, 0 }, { 4, -4, 0, 23, 0 }, { 0, -7, 0, 10, 0 }, { 2, -5, 0, 6, 0 }, { -2, -7, 0, 6, 0 }, { 0, -5, 0, 11, 0 }, { -4, -7, 0, 15, 0 }, { -2, -5, 0, 15, 0 }, { -6, -8, 0, 27, 0 }, { -4, -5, 0, 14, 0 }, { -8, -8, 0, 28, 0 }, { -6, -6, 0, 23, 0 }, { -8, -6, 0, 27, 0 }, { -6, -4, 0, 28, 0 }, { -10, -7, 0, 12, 0 }, { -8, -4, 0, 14, 0 }, { -6, -2, 0, 13, 0 }, { -10, -5, 0, 20, 0 }, { -8, -2, 0, 34, 0 }, { -6, 0, 0, 19, 0 }, { -5, 2, 0, 0, 0 }, { -8, 0, 0, 33, 0 }, { -7, 2, 0, 4, 0 }, { -5, 4, 0, 7, 0 }, { -9, 2, 0, 29, 0 }, { -7, 4, 0, 9, 0 }, { -6, 6, 0, 21, 0 }, { -9, 4, 0, 10, 0 }, { -8, 6, 0, 28, 0 }, { 7, -6, 1, 17, 0 }, { 5, -7, 1, 2, 0 }, { 5, -5, 1, 10, 0 }, { 3, -6, 1, 14, 0 }, { 1, -6, 1, 33, 0 }, { -1, -6, 1, 14, 0 }, { -3, -6, 1, 28, 0 }, { -5, -6, 1, 19, 0 }, { -7, -7, 1, 34, 0 }, { -9, -7, 1, 13, 0 }, { -7, -5, 1, 0, 0 }, { -9, -5, 1, 2, 0 }, { -7, -3, 1, 29, 0 }, { -7, -1, 1, 9, 0 }, { -7, 1, 1, 26, 0 }, { -6, 3, 1, 33, 0 }, { -8, 3, 1, 7, 0 }, { -7, 5, 1, 20, 0 }, { 6, -6, 2, 24, 0 }, { 4, -6, 2, 2, 0 }, { 2, -6, 2, 0, 0 }, { 0, -6, 2, 2, 0 }, { -2, -6, 2, 10, 0 }, { -4, -6, 2, 33, 0 }, { -6, -6, 2, 0, 0 }, { -8, -6, 2, 13, 0 }, { -7, -4, 2, 2, 0 }, { -7, -2, 2, 25, 0 }, { -7, 0, 2, 25, 0 }, { -7, 2, 2, 16, 0 }, { -7, 4, 2, 2, 0 }, { -3, -6, 3, 25, 0 }, { -5, -6, 3, 17, 0 }, { -7, -5, 3, 16, 0 }, { -7, -3, 3, 25, 0 }, { -7, -1, 3, 24, 0 } };
        for (int i = 0; i < MahjongScreen.levelData.length; ++i) {
            // Applies the same modulo 35 to the faces as readLevel does.
            MahjongScreen.levelData[i][3] %= 35;
        }
        this.stepIndex = 0;
    }

    /**
     * Steps forward and shows text stepIndex - 1, so step n displays texts[27][n-1]; past the end
     * of the texts, the old text stays. It also ends any scripted replay and resets the call
     * counter for the next step.
     */
    private void advanceTutorial() {
        ++this.stepIndex;
        final int idx = this.stepIndex - 1;
        if (idx < GMIDlet.texts[27].length) {
            MainMenuScreen.layoutText(GMIDlet.texts[27][idx], true);
        }
        MainMenuScreen.setSoftkeys(0, 1);
        this.animating = false;
        this.waitCounter = 0;
    }

    /**
     * Step 0 waits seven calls before moving on, and step 1 waits for a confirm key. Steps 2 to 7
     * replay their key script from keySequences once confirmed, and step 8 ends the screen on
     * confirm. Step 6 also calls findHint on every call, so its pair stays highlighted.
     */
    private void tutorialKey(final int key) {
        MainMenuScreen.scrollPage(key);
        // Each script entry indexes keyMap in playTutorialStep: 2, 4, 5 and 6 become 50, 52, 53
        // and 54, which handleKey treats as up, left, pick and right.
        final byte[][] keySequences = { new byte[0], new byte[0], { 4, 4, 4, 4, 4, 4, 4, 4, 2, 5, 2, 2 }, { 2, 2, 2, 2, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5 }, { 4, 4, 4, 5 }, { 5 }, new byte[0], { 5 }, new byte[0] };
        switch (this.stepIndex) {
            case 0: {
                ++this.waitCounter;
                if (6 < this.waitCounter) {
                    this.advanceTutorial();
                    return;
                }
                break;
            }
            case 1: {
                this.playTutorialStep(key, 3, 16, keySequences[this.stepIndex], 0);
                return;
            }
            case 3: {
                this.playTutorialStep(key, 3, 16, keySequences[this.stepIndex], 1);
                return;
            }
            case 5: {
                this.playTutorialStep(key, 3, 16, keySequences[this.stepIndex], 1);
                return;
            }
            case 2: {
                this.playTutorialStep(key, 3, 26, keySequences[this.stepIndex], 1);
                return;
            }
            case 4: {
                this.playTutorialStep(key, 3, 16, keySequences[this.stepIndex], 1);
                return;
            }
            case 8: {
                this.playTutorialStep(key, 3, 16, keySequences[this.stepIndex], 2);
                break;
            }
            case 6: {
                this.playTutorialStep(key, 3, 16, keySequences[this.stepIndex], 1);
                this.findHint();
                break;
            }
            case 7: {
                this.playTutorialStep(key, 3, 16, keySequences[this.stepIndex], 1);
                break;
            }
        }
    }

    private void endGame() {
        this.state = 5;
    }

    /**
     * Mode 1 waits for a confirm key, then feeds the script through handleKey: every stride-th
     * call emits keyMap[seed[slot - 1]] with slot = waitCounter / stride, and other calls pass 0.
     * After the last key it waits until waitCounter exceeds limit + seed.length * stride, then
     * advances. For stride 3, limit 16 and a four-key script, keys go out at calls 3, 6, 9 and 12,
     * and the step ends at call 29. Modes 0 and 2 act only on confirm (advance or end) and on back
     * (end).
     */
    private void playTutorialStep(final int key, final int stride, final int limit, final byte[] seed, final int inputMode) {
        final int[] keyMap = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 2, 5, 1, 6 };
        switch (inputMode) {
            case 1: {
                if ((key == GameCanvas.fireKey || 8 == key || 53 == key) && !this.animating) {
                    this.animating = true;
                    MainMenuScreen.setSoftkeys(-1, -1);
                }
                if (key == GameCanvas.backKey && false == this.animating) {
                    this.endGame();
                }
                if (this.animating) {
                    // Replay the scripted key sequence, one key every stride frames
                    ++this.waitCounter;
                    int mapped = 0;
                    final int slot;
                    if ((slot = this.waitCounter / stride) <= seed.length) {
                        if (0 == this.waitCounter % stride) {
                            mapped = keyMap[seed[slot - 1]];
                        }
                    }
                    else if (limit + seed.length * stride < this.waitCounter) {
                        this.advanceTutorial();
                    }
                    this.handleKey(mapped);
                    break;
                }
                break;
            }
            case 0:
            case 2: {
                if (key == GameCanvas.fireKey || 8 == key || 53 == key) {
                    if (2 == inputMode) {
                        this.state = 5;
                    }
                    else {
                        this.advanceTutorial();
                    }
                }
                if (key == GameCanvas.backKey) {
                    this.endGame();
                    return;
                }
                break;
            }
        }
    }

    /**
     * The text bubble is hidden during scripted replay and at step 0; the guide sprite is always
     * drawn and updated on each paint.
     */
    private void drawTutorialOverlay(final Graphics canvas) {
        if (false == this.animating && 0 < this.stepIndex) {
            MainMenuScreen.paintTextBubble(canvas, 103, this.screenHeight - 85);
        }
        this.overlaySprites[2].draw(canvas, 22, this.screenHeight - 20);
        this.overlaySprites[2].update();
    }

    /**
     * Used when the board is cleared; it lays out texts[22][0] and leaves only the first softkey.
     */
    private void showLoseMessage() {
        MainMenuScreen.setSoftkeys(0, -1);
        MainMenuScreen.layoutText(GMIDlet.texts[22][0], true);
    }

    private void forwardKey(final int key) {
        MainMenuScreen.scrollPage(key);
    }

    private void drawWinOverlay(final Graphics canvas) {
        MainMenuScreen.paintTextBubble(canvas, 90, this.screenHeight - 78);
        this.overlaySprites[0].draw(canvas, 22, this.screenHeight - 20);
        this.overlaySprites[0].update();
    }

    /**
     * Lays out the text for the current warningLevel; trackSecret calls it before raising the
     * level.
     */
    private void showWarning() {
        MainMenuScreen.setSoftkeys(0, -1);
        MainMenuScreen.layoutText(GMIDlet.texts[25][this.warningLevel], true);
    }

    /**
     * Runs once per play call while no time message is showing. A completed second key sequence
     * sets elapsedMillis to the limit for the current warningLevel and rebases the clock. It then
     * raises timeExpired when elapsed passes 7 minutes at level 0 or 15 minutes at level 1, or
     * when no move is left. A stuck board forces level 2, so after the increment the level is 3,
     * and dismissing the message sets maxWarningReached, which stops all later checks here.
     */
    private void trackSecret(final int key) {
        if (this.maxWarningReached) {
            return;
        }
        // Key sequence that jumps the clock to the next time limit
        if (this.lastSecretKey != key && 0 != key) {
            this.lastSecretKey = key;
            this.enteredSecret[this.secretIndex] = key;
            if (this.enteredSecret[this.secretIndex] == this.secretKeys[this.secretIndex]) {
                if (++this.secretIndex >= this.secretKeys.length) {
                    this.secretIndex = 0;
                    if (0 == this.warningLevel) {
                        // Setting exactly the limit does not expire yet because the checks below
                        // use a strict comparison; the next call, with later time, does.
                        MahjongScreen.elapsedMillis = 420000L;
                    }
                    if (1 == this.warningLevel) {
                        MahjongScreen.elapsedMillis = 900000L;
                    }
                    if (2 == this.warningLevel) {
                        MahjongScreen.elapsedMillis = 2700000L;
                    }
                    this.syncStartTime();
                }
            }
            else {
                this.secretIndex = 0;
            }
        }
        if (0 == this.warningLevel && 420000L < MahjongScreen.elapsedMillis) {
            this.timeExpired = true;
        }
        if (1 == this.warningLevel && 900000L < MahjongScreen.elapsedMillis) {
            this.timeExpired = true;
        }
        if (this.hasNoMatches()) {
            this.timeExpired = true;
            this.warningLevel = 2;
        }
        // Shown once per expiry, since onKey routes to waitForKey instead of here while
        // timeExpired holds.
        if (this.timeExpired) {
            this.showWarning();
            ++this.warningLevel;
        }
    }

    /**
     * Ignores the first five calls after a time message appears, then scrolls the text. On a
     * confirm key it resumes play: the clock is rebased from the unchanged elapsedMillis, so time
     * spent on the message is not counted, and from level 3 on maxWarningReached is set.
     */
    private void waitForKey(final int key) {
        ++this.idleCounter;
        if (this.idleCounter < 6) {
            return;
        }
        MainMenuScreen.scrollPage(key);
        if (key == GameCanvas.fireKey || 8 == key || 53 == key) {
            this.timeExpired = false;
            if (3 <= this.warningLevel) {
                this.maxWarningReached = true;
            }
            MainMenuScreen.setSoftkeys(9, 4);
            this.idleCounter = 0;
            this.syncStartTime();
        }
    }

    private void drawLossOverlay(final Graphics canvas) {
        if (this.timeExpired) {
            MainMenuScreen.paintTextBubble(canvas, 92, this.screenHeight - 85);
            this.overlaySprites[1].draw(canvas, 22, this.screenHeight - 20);
            this.overlaySprites[1].update();
        }
    }

    /**
     * Copies the cursor, pick state, tile count and every levelData byte into the undo fields;
     * savedLevelData must already have as many rows as levelData.
     */
    private void saveState() {
        this.savedRemainingTiles = MahjongScreen.remainingTiles;
        this.savedSelectedIndex = MahjongScreen.selectedIndex;
        this.savedPendingIndex = this.pendingIndex;
        this.savedFirstSelected = this.firstSelected;
        this.savedGridU = this.gridU;
        this.savedGridV = this.gridV;
        this.savedGridZ = this.gridZ;
        for (int i = 0; i < MahjongScreen.levelData.length; ++i) {
            for (int j = 0; j < MahjongScreen.levelData[i].length; ++j) {
                this.savedLevelData[i][j] = MahjongScreen.levelData[i][j];
            }
        }
    }

    /**
     * Copies the snapshot back into the live board, so one undo returns to the last saveState; a
     * second undo without a new save changes nothing.
     */
    private void restoreState() {
        MahjongScreen.remainingTiles = this.savedRemainingTiles;
        MahjongScreen.selectedIndex = this.savedSelectedIndex;
        this.pendingIndex = this.savedPendingIndex;
        this.firstSelected = this.savedFirstSelected;
        this.gridU = this.savedGridU;
        this.gridV = this.savedGridV;
        this.gridZ = this.savedGridZ;
        for (int i = 0; i < MahjongScreen.levelData.length; ++i) {
            for (int j = 0; j < MahjongScreen.levelData[i].length; ++j) {
                MahjongScreen.levelData[i][j] = this.savedLevelData[i][j];
            }
        }
    }

    /**
     * Returns false without saving when flags[2] is 0. Otherwise it reports progress with the
     * elapsed time if the board was cleared, or -1 if not, passing true for tier 0 and false for
     * tiers 1 and 2, and returns true.
     */
    private boolean notifyGame() {
        if (GMIDlet.flags[2] == 0) {
            return false;
        }
        switch (MahjongScreen.levelTier) {
            case 0: {
                GMIDlet.saveProgress(2, true, this.allMatched ? MahjongScreen.elapsedMillis : -1L);
                break;
            }
            case 1: {
                GMIDlet.saveProgress(2, false, this.allMatched ? MahjongScreen.elapsedMillis : -1L);
                break;
            }
            case 2: {
                GMIDlet.saveProgress(2, false, this.allMatched ? MahjongScreen.elapsedMillis : -1L);
                break;
            }
        }
        return true;
    }

    @Override
    public final boolean needsRedraw() {
        return this.needsRedraw;
    }

    /**
     * Marks the whole screen dirty; paint recognises the width and height in cursorX and cursorY
     * as a full redraw.
     */
    @Override
    public final void resetCursor() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.cursorX = this.screenWidth;
        this.cursorY = this.screenHeight;
        this.needsRedraw = true;
    }

    /**
     * Marks a smaller area dirty; in play, paint then redraws only the HUD.
     */
    @Override
    public final void setCursor(final int x, final int y, final int w, final int h) {
        this.offsetX = x;
        this.offsetY = y;
        this.cursorX = w;
        this.cursorY = h;
        this.needsRedraw = true;
    }

    @Override
    public final void clearRedraw() {
        this.needsRedraw = false;
    }

    @Override
    public final int getOffsetX() {
        return this.offsetX;
    }

    @Override
    public final int getOffsetY() {
        return this.offsetY;
    }

    @Override
    public final int getCursorX() {
        return this.cursorX;
    }

    @Override
    public final int getCursorY() {
        return this.cursorY;
    }
}
