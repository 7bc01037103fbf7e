/*
 * Plays a 9x9 Sudoku on a small canvas. start loads either a saved game or the next packed puzzle
 * from a resource file, loads the fonts and starts the clock. handleKey then moves the cursor,
 * writes pen digits or pencil marks, undoes one step and checks the time limits, while paint draws
 * the timer, the board and any popup. Each cell is an int bitmask in the static cells array. state
 * gates what handleKey and paint do, with 4 as the playing state. Every change to the screen is
 * reported as a dirty rectangle, which callers read through the getters and reset with clearDirty.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SudokuGame implements GameView {

    /**
     * Static, so the board outlives one start call. In mode 0 start does not fill it, so it must
     * already hold a board when start reaches the snapshot, or cells.length fails there.
     */
    public static int[] cells = null;
    /**
     * Play time in ms. updateTimer recomputes it from startTime, and syncStartTime moves startTime
     * back so the clock resumes from this value after a pause or a popup.
     */
    public static long elapsedMillis = 0;
    /**
     * True writes pen digits and false toggles pencil marks. The left soft key flips it, and the
     * soft key label is 5 for pen and 6 for pencil.
     */
    public static boolean penMode = true;
    /**
     * 0 to 2. It indexes levelFiles and loadCounts and picks the recordResult branch.
     */
    public static int difficulty = 0;
    /**
     * The mode last passed to start: 0 resumes a saved game, 1 to 3 start a new puzzle at
     * difficulty 0 to 2, and 5 shows the board with no play.
     */
    public static int gameMode = 0;
    /**
     * Per difficulty, the index of the next puzzle to read from its file. loadPuzzle wraps it to 0
     * once it runs past the puzzle count stored in the file.
     */
    public static int[] loadCounts = new int[3];

    /**
     * One-level undo snapshot of the board, pen mode and cursor, written by saveState and read by
     * restoreState. start allocates it, so no snapshot exists before start.
     */
    private int[] savedCells = null;
    private boolean savedPenMode = true;
    private int savedCursorX = 0;
    private int savedCursorY = 0;

    private int screenWidth;
    private int screenHeight;
    /**
     * 0 and 1 while starting, 3 once the fonts are loaded, 4 while playing, and 5 after the solved
     * popup is closed or a saved game fails to load. handleKey and paint only act in state 4.
     */
    private int state = 0;

    /**
     * Area to repaint. markFullDirty sets it to the whole screen, and updateTimer sets it to just
     * the timer strip.
     */
    public int dirtyX;
    public int dirtyY;
    public int dirtyWidth;
    public int dirtyHeight;

    public boolean dirty = false;

    /**
     * Indexed by difficulty.
     */
    private final String[] levelFiles = {"/easy.bin", "/medium.bin", "/difficult.bin"};

    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Countdown for the flash shown after a rejected move. It is set to 4, handleKey lowers it
     * once per key, and odd values draw in red, so the flash alternates over the next keys. Zero
     * or below means no flash.
     */
    private int blinkCount = 0;
    /**
     * Index of the clashing cell found by checkRow (slot 0), checkColumn (slot 1) and checkBox
     * (slot 2), or -1 if that check found none. drawCell flashes the cells listed here.
     */
    private int[] conflictCells = new int[3];

    // The low bits are the digit bits; 0x400 marks a given digit, 0x800 a pen digit and 0x1000
    // pencil marks.
    private final int[] digitBits = {0, 0x001, 0x004, 0x008, 0x010, 0x020, 0x040, 0x080, 0x100, 0x200};

    /**
     * Set by requestRedraw and cleared by start and resume. While it is set, keys only mark the
     * screen dirty and paint only draws the background.
     */
    private boolean needsRedraw = false;
    /**
     * True in mode 5, where the board is shown but keys are ignored and nothing is saved on pause.
     */
    private boolean inMenu = false;
    private boolean solved = false;
    private boolean timeUp = false;

    private BitmapFont penFont;
    private BitmapFont pencilFont;

    private long startTime = 0;
    /**
     * Number of time limits passed so far (10, 20 and 30 minutes). It picks which limit
     * handleCheat checks next and which time-up text is shown.
     */
    private int timeLevel = 0;
    /**
     * Keys received while the time-up popup shows. handleIdle uses it.
     */
    private int idleCount = 0;
    /**
     * Position reached in unlockCode. Entering the whole sequence marks the game solved without
     * checking the board.
     */
    private int unlockIndex = 0;
    private int[] unlockCode = {Canvas.KEY_STAR, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR, Canvas.KEY_POUND};
    private int[] unlockInput = new int[unlockCode.length];
    private int lastKey = 0;
    /**
     * Position reached in cheatCode. Entering the whole sequence moves elapsedMillis to the next
     * time limit.
     */
    private int cheatIndex = 0;
    private int[] cheatCode = {Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND};
    private int[] cheatInput = new int[cheatCode.length];
    private int lastCheatKey = 0;
    private int keyRepeatCount = 0;
    /**
     * Scratch per-digit tallies, used by the check methods when they scan a whole row, column or
     * box.
     */
    private int[] digitCounts = new int[9];
    /**
     * Reused output of buildGrid. isValidMove writes its trial digit into it, so each call
     * overwrites the last.
     */
    private int[] valueGrid = new int[81];

    public final int getState() {
        return state;
    }

    /**
     * Order matters: the board must exist before the snapshot is taken, and the fonts before state
     * 4 lets paint draw the board.
     */
    public final void start(int w, int h, int mode) {
        state = 0;
        MenuScreen.setSoftKeys(-1, -1);
        state = 1;
        MenuScreen.refreshHost();
        screenWidth = w;
        screenHeight = h;

        // For modes 1 to 3, any unfinished previous game is first recorded through recordResult
        // and saved. Modes not listed here, such as 4, leave inMenu and difficulty as they were.
        switch (mode) {
            case 0:
                inMenu = false;
                break;
            case 1:
                inMenu = false;
                if (recordResult()) {
                    GMIDlet.saveGame(1);
                }
                difficulty = 0;
                break;
            case 2:
                inMenu = false;
                if (recordResult()) {
                    GMIDlet.saveGame(1);
                }
                difficulty = 1;
                break;
            case 3:
                inMenu = false;
                if (recordResult()) {
                    GMIDlet.saveGame(1);
                }
                difficulty = 2;
                break;
            case 5:
                difficulty = 0;
                inMenu = true;
                break;
        }

        gameMode = mode;
        MenuScreen.refreshHost();
        needsRedraw = false;
        timeUp = false;
        solved = false;
        timeLevel = 0;
        idleCount = 0;

        // When a saved game fails to load, start returns with state 5 before savedCells is
        // allocated or the soft keys are set.
        if (0 == gameMode) {
            state = 1;
            GMIDlet.saveGame(1);
            if (!GMIDlet.loadGame(3)) {
                state = 5;
                return;
            }
            loadFonts();
            state = 3;
            syncStartTime();
            // The restored time picks the next limit. For example, 1,500,000 ms (25 minutes)
            // passes the 600000 and 1200000 tests, so timeLevel is 2 and the next limit checked is
            // 30 minutes.
            if (600000 < elapsedMillis) {
                timeLevel++;
            }
            if (1200000 < elapsedMillis) {
                timeLevel++;
            }
            if (1800000 < elapsedMillis) {
                timeLevel++;
            }
            state = 4;
            markFullDirty();
        } else {
            state = 1;
            // In menu mode no puzzle is read, so cells keeps whatever board it last held.
            if (!inMenu) {
                loadPuzzle();
            }
            loadFonts();
            state = 3;
            startTime = System.currentTimeMillis();
            state = 4;
            markFullDirty();
        }

        // Sized from the board just loaded. The snapshot is the starting board, so undoing before
        // any change restores it.
        savedCells = new int[cells.length];
        saveState();

        // Menu mode keeps the soft keys cleared by the setSoftKeys(-1, -1) call at the top.
        if (false == inMenu) {
            if (!penMode) {
                MenuScreen.setSoftKeys(6, 4);
            } else {
                MenuScreen.setSoftKeys(5, 4);
            }
        }
    }

    public final boolean isInteractive() {
        // False while a popup shows and in states 0 and 3.
        if (!timeUp && !solved && state != 3 && state != 0) {
            return true;
        }
        return false;
    }

    public final void handleKey(int key) {
        if (needsRedraw) {
            markFullDirty();
            return;
        }

        // Only state 4 gets past the check below. State 5 repaints and then returns.
        switch (state) {
            case 0:
            case 1:
            case 3:
                markFullDirty();
                return;
            case 2:
                return;
            case 4:
                break;
            case 5:
                markFullDirty();
                break;
            default:
                return;
        }

        if (state == 5) {
            return;
        }

        if (this.inMenu) {
            return;
        }

        if (timeUp) {
            handleIdle(key);
            markFullDirty();
            return;
        }

        // While the solved popup shows, keys scroll its text. Left soft key, FIRE or 5 close it and
        // record the result. Zeroing slotMoves[1] keeps the next start from recording it again.
        if (solved) {
            forwardKey(key);
            if (MainCanvas.leftSoftKey == key || Canvas.FIRE == key || Canvas.KEY_NUM5 == key) {
                state = 5;
                recordResult();
                GMIDlet.slotMoves[1] = 0;
                GMIDlet.saveGame(1);
            }
            markFullDirty();
            return;
        }

        // The clock is updated first so the time-limit check in handleCheat sees the current time.
        // The same key then goes to both moveCursor and handleDigitKey, and each ignores keys it
        // does not handle.
        updateTimer();
        moveCursor(key);
        handleDigitKey(key);

        if (MainCanvas.leftSoftKey == key) {
            keyRepeatCount = 0;
            if (penMode) {
                penMode = false;
                MenuScreen.setSoftKeys(6, 4);
            } else {
                penMode = true;
                MenuScreen.setSoftKeys(5, 4);
            }
        }

        // handleCheat also runs the time-limit check, so a limit is noticed only when handleKey is
        // called.
        handleCheat(key);

        // Traced for a rejected digit: handleDigitKey sets blinkCount to 4 and this step lowers it
        // to 3 (red). Later keys take it to 2 (normal), 1 (red), then 0. Any nonzero key lowers it
        // further, even below zero.
        if (0 != key || 0 < blinkCount) {
            blinkCount--;
            markFullDirty();
        }
        // A repeated key does not advance the sequence. These keys keep their normal effect above:
        // * undoes, and 5 and 6 enter digits.
        if (this.lastKey == key || 0 == key) {
            return;
        }
        this.lastKey = key;
        unlockInput[unlockIndex] = key;
        // A wrong key restarts the sequence at the first position without being tested as a first
        // key itself.
        if (unlockInput[unlockIndex] == unlockCode[unlockIndex]) {
            unlockIndex++;
            if (unlockIndex >= unlockCode.length) {
                unlockIndex = 0;
                solved = true;
                onSolved();
                MenuScreen.setSoftKeys(0, -1);
            }
        } else {
            unlockIndex = 0;
        }
    }

    public final void paint(Graphics g) {
        // While a redraw is pending, only the background is drawn.
        if (needsRedraw) {
            MenuScreen.drawBackground(g);
            return;
        }
        if (state != 4) {
            MenuScreen.drawBackground(g);
        }
        if (needsRedraw) {
            return;
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                return;
            case 4:
                // The background and the full board are repainted only when the dirty area is the
                // whole screen. A timer-only update redraws just the timer over the existing
                // board.
                if (dirtyWidth == screenWidth && dirtyHeight == screenHeight) {
                    MenuScreen.drawBackground(g);
                }
                // With a popup showing, the board is always redrawn under it.
                if (solved) {
                    drawTimer(g);
                    drawBoard(g);
                    drawHud(g);
                    return;
                } else if (timeUp) {
                    drawTimer(g);
                    drawBoard(g);
                    drawTimeUp(g);
                    return;
                } else {
                    drawTimer(g);
                    if (dirtyWidth == screenWidth && dirtyHeight == screenHeight) {
                        drawBoard(g);
                    }
                    return;
                }
            default:
                return;
        }
    }

    public final void pause() {
        // Menu mode has no game to save.
        if (false == inMenu) {
            GMIDlet.saveGame(1);
            GMIDlet.saveGame(3);
        }
    }

    public final void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * syncStartTime runs so the time spent paused is not counted. The soft keys are then restored
     * to match the current mode: popup, menu, pencil or pen.
     */
    public final void resume() {
        markFullDirty();
        syncStartTime();
        needsRedraw = false;
        if (solved || timeUp) {
            MenuScreen.setSoftKeys(0, -1);
        } else if (inMenu) {
            MenuScreen.setSoftKeys(0, 1);
        } else if (!penMode) {
            MenuScreen.setSoftKeys(6, 4);
        } else {
            MenuScreen.setSoftKeys(5, 4);
        }
    }

    private void loadPuzzle() {
        // The first easy load skips puzzle 0. Trace: loadCounts[0] goes from 0 to 1, puzzle 1 is
        // read and the count becomes 2. After a wrap the index is set to 0, so puzzle 0 is read
        // and the count becomes 1.
        if (0 == difficulty && 0 == loadCounts[difficulty]) {
            loadCounts[difficulty]++;
        }
        byte[] puzzle = readPuzzle(this.levelFiles[difficulty], loadCounts[difficulty]);
        // null only means the index is at or past the file's puzzle count, so the read is retried
        // from index 0.
        if (null == puzzle) {
            loadCounts[difficulty] = 0;
            puzzle = readPuzzle(this.levelFiles[difficulty], loadCounts[difficulty]);
        }
        loadCounts[difficulty] = loadCounts[difficulty] + 1;
        // New cells start at 0, and setCell writes only the non-zero digits, so blank cells stay
        // 0.
        cells = new int[puzzle.length];
        for (int cellIndex = 0; cellIndex < 81; cellIndex++) {
            setCell(cellIndex, puzzle[cellIndex]);
        }
    }

    private void loadFonts() {
        try {
            // Garbage collection is requested and the thread yields around the font loading. Any
            // exception is ignored, so the fonts can stay unset.
            System.gc();
            Thread.yield();
            MenuScreen.refreshHost();
            // drawCell uses four frames of penFont: 0 for a pen digit, 1 for a pen digit under the
            // cursor, 2 for a given digit and 3 for the conflict flash.
            this.penFont = new BitmapFont(new byte[][]{{-1, -1, -1, 0, 0, 0, 85, -62, -45, 126}, {-1, -1, -1, 0, -103, 0, -11, 65, -30, 45}, {-1, -1, -1, 0, 0, -1, 120, -64, 60, -13}, {-1, -1, -1, -1, 0, 0, -21, 90, -25, -109}});
            this.penFont.load("/pen-font.png", "/pen-font.txt");
            this.pencilFont = new BitmapFont();
            this.pencilFont.load("/pencil-font.png", "/pencil-font.txt");
            MenuScreen.refreshHost();
            MenuScreen.refreshHost();
            System.gc();
            Thread.yield();
        } catch (Exception e) {
        }
    }

    private void setCell(int cellIndex, int value) {
        // Only digits 1 to 9 are written, and each is marked as given.
        if (0 != value) {
            cells[cellIndex] = this.digitBits[value] | 0x400;
        }
    }

    private boolean clearCell(int cellIndex) {
        // Given cells are refused. Otherwise the snapshot is taken and the cell becomes an empty
        // pencil cell.
        if ((cells[cellIndex] & 0x400) != 0) {
            return false;
        }
        saveState();
        cells[cellIndex] = 0x1000;
        return true;
    }

    /**
     * With penMode false, the digit is toggled as a small mark. With penMode true, it is
     * written as the cell's only pen digit after a row, column and box check. Given cells never
     * change. Returns whether the cell changed.
     */
    private boolean placeDigit(int cellIndex, int digit) {
        // In pencil mode a given cell flashes. In pen mode it is refused without a flash.
        if (!penMode) {
            if ((cells[cellIndex] & 0x400) != 0) {
                blinkCount = 4;
                return false;
            }
            int digitCount = 0;
            // Counts the marks other than digit, stopping with 0 if digit is already marked, so a
            // removal is never refused. For example, marks 1 to 6 plus digit 7 give 6, which is
            // refused. Marks 1 to 6 plus digit 3 stop at 3 with 0, and 3 is removed.
            int i = 1;
            while (true) {
                if (i > 9) {
                    break;
                }
                if ((cells[cellIndex] & 0x3FF & this.digitBits[i]) == 0) {
                    i++;
                } else if (i != digit) {
                    digitCount++;
                    i++;
                } else {
                    digitCount = 0;
                    break;
                }
            }
            if (6 <= digitCount) {
                return false;
            }
            saveState();
            if (0 != (cells[cellIndex] & this.digitBits[digit])) {
                cells[cellIndex] &= ~this.digitBits[digit];
                // Clearing 0x800 makes a pen digit in this cell count as a pencil mark from now
                // on.
                cells[cellIndex] = cells[cellIndex] & 0xFFFFF7FF;
                cells[cellIndex] |= 0x1000;
            } else {
                cells[cellIndex] |= this.digitBits[digit];
                cells[cellIndex] = cells[cellIndex] & 0xFFFFF7FF;
                cells[cellIndex] |= 0x1000;
            }
        } else {
            if ((cells[cellIndex] & 0x400) != 0) {
                return false;
            }
            if (!isValidMove(cellIndex % 9, cellIndex / 9, digit)) {
                blinkCount = 4;
                return false;
            }
            saveState();
            // A different digit, or a cell that is not a pen cell, gets this digit as its only pen
            // digit, replacing any marks. Entering the same pen digit again empties the cell.
            if (0 == (cells[cellIndex] & this.digitBits[digit]) || 0 == (cells[cellIndex] & 0x800)) {
                cells[cellIndex] = this.digitBits[digit] | 0x800;
            } else {
                cells[cellIndex] = 0x1000;
            }
        }
        // Checked after every accepted change, so a popup appears as soon as the board is full and
        // valid.
        if (isComplete()) {
            solved = true;
            onSolved();
            MenuScreen.setSoftKeys(0, -1);
        }
        return true;
    }

    private void drawCell(Graphics g, int cellIndex, int posX, int posY, int col, int row) {
        int count = 0;
        // An empty pencil cell (only 0x1000 set) has no digit bits, so nothing is drawn for it
        // either.
        if (cells[cellIndex] == 0) {
            return;
        }
        for (int i = 1; i <= 9; i++) {
            if ((cells[cellIndex] & 0x3FF & this.digitBits[i]) != 0) {
                if ((cells[cellIndex] & 0x400) != 0) {
                    if (0 < blinkCount && blinkCount % 2 == 1) {
                        if (this.conflictCells[0] == cellIndex || this.conflictCells[1] == cellIndex || this.conflictCells[2] == cellIndex) {
                            this.penFont.setFrame(3);
                        } else {
                            this.penFont.setFrame(2);
                        }
                    } else {
                        this.penFont.setFrame(2);
                    }
                    this.penFont.drawString(g, String.valueOf(i), posX + 5 + 1, posY + 5 + 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if ((cells[cellIndex] & 0x800) != 0) {
                    if (0 < blinkCount && blinkCount % 2 == 1) {
                        if (this.conflictCells[0] == cellIndex || this.conflictCells[1] == cellIndex || this.conflictCells[2] == cellIndex) {
                            this.penFont.setFrame(3);
                        } else {
                            this.penFont.setFrame(0);
                        }
                    } else if (this.cursorX == col && this.cursorY == row) {
                        this.penFont.setFrame(1);
                    } else {
                        this.penFont.setFrame(0);
                    }
                    this.penFont.drawString(g, String.valueOf(i), posX + 5 + 1, posY + 5 + 1, Graphics.HCENTER | Graphics.VCENTER);
                } else if ((cells[cellIndex] & 0x1000) != 0) {
                    // Marks are placed in a 3x3 layout by their order among the set digits, not by
                    // value. For example, the 5th mark has count 5, giving column 1 and row 1, so
                    // it is drawn at posX+6, posY+9.
                    count++;
                    this.pencilFont.drawString(g, String.valueOf(i), posX + ((count - 1) % 3 * 4) + 2, posY + 1 + ((count - 1) / 3 * 6) + 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private void drawCellBox(Graphics g, int posX, int posY, int col, int row) {
        // The clip stays in place for drawCell, so a cell's digits cannot spill into the next
        // cell.
        g.setClip(posX, posY, 11, 11);
        // The cursor cell flashes red on odd blink counts. The cursor's row, column and 3x3 box
        // are tinted, and other cells use the plain colours.
        if (0 < this.blinkCount && this.cursorX == col && this.cursorY == row) {
            if (this.blinkCount % 2 == 1) {
                g.setColor(0xff0000);
                g.fillRoundRect(posX, posY, 11, 11, 3, 3);
                return;
            }
            g.setColor(0xffc5ff);
            g.fillRoundRect(posX, posY, 11, 11, 3, 3);
            g.setColor(0xd0a8d0);
            g.drawRect(posX, posY, 10, 10);
        } else if (this.cursorX == col || this.cursorY == row) {
            g.setColor(0xffc5ff);
            g.fillRoundRect(posX, posY, 11, 11, 3, 3);
            g.setColor(0xd0a8d0);
            g.drawRect(posX, posY, 10, 10);
        } else if (this.cursorX / 3 == col / 3 && this.cursorY / 3 == row / 3) {
            g.setColor(0xffc5ff);
            g.fillRoundRect(posX, posY, 11, 11, 3, 3);
            g.setColor(0xd0a8d0);
            g.drawRect(posX, posY, 10, 10);
        } else {
            g.setColor(0xc2e2f3);
            g.fillRoundRect(posX, posY, 11, 11, 3, 3);
            g.setColor(0x96adb9);
            g.drawRect(posX, posY, 10, 10);
        }
    }

    private void drawBoard(Graphics g) {
        // Cells are 11 px apart from an origin at (13, 2), with one extra pixel after every third
        // cell. For example, column 4 is at 13 + 44 + 1 = 58.
        int posX = 13;
        int posY = 2;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                drawCellBox(g, posX, posY, col, row);
                drawCell(g, (row * 9) + col, posX, posY, col, row);
                posX += 11;
                if ((col + 1) % 3 == 0) {
                    posX++;
                }
            }
            posX = 13;
            posY += 11;
            if ((row + 1) % 3 == 0) {
                posY++;
            }
        }
        // Same position formula as the loop above. The cursor frame is drawn last so it sits on
        // top of the cells.
        int cursorPosX = ((this.cursorX * 11) + (1 * (this.cursorX / 3))) + 13;
        int cursorPosY = ((this.cursorY * 11) + (1 * (this.cursorY / 3))) + 2;
        g.setClip(cursorPosX - 1, cursorPosY - 1, 20, 20);
        g.setColor(0xff49ff);
        g.drawRect(cursorPosX - 1, cursorPosY - 1, 12, 12);
        g.drawRect(cursorPosX, cursorPosY, 10, 10);
    }

    private void drawTimer(Graphics g) {
        if (!this.inMenu) {
            // Centred, 16 px above the bottom of the screen.
            MenuScreen.drawLabel(g, formatElapsed(), this.screenWidth / 2, this.screenHeight - 16, " 0:00:00", true);
        }
    }

    private byte[] readPuzzle(String path, int levelIndex) {
        InputStream is = null;
        DataInputStream dis = null;
        byte[] data = null;
        try {
            // Allocated before the read, so if the read fails part way, a partly filled array of
            // zeros is returned instead of null.
            data = new byte[81];
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            // An index at or past the count returns null, so loadPuzzle restarts at index 0.
            if (dis.readByte() <= levelIndex) {
                return null;
            }
            // The file holds a count byte followed by 41-byte puzzles. Each byte packs two cells,
            // high nibble first, so 41 bytes carry 82 nibbles and the last one is dropped. Index 2
            // skips 82 bytes. Masking with 15 undoes the sign of readByte.
            dis.skip(levelIndex * 41);
            for (int i = 0; i < 41; i++) {
                int packed = dis.readByte();
                data[i * 2] = (byte) ((packed >> 4) & 15);
                if ((i * 2) + 1 < 81) {
                    data[(i * 2) + 1] = (byte) (packed & 15);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e2) {
            }
        }
        return data;
    }

    private boolean isComplete() {
        for (int i = 0; i < cells.length; i++) {
            // 3072 is 0x400 | 0x800, so every cell must hold a given or pen digit. A cell with
            // only pencil marks means the board is not complete.
            if (0 == (3072 & cells[i])) {
                return false;
            }
        }
        return validateGrid();
    }

    private boolean checkRow(int[] grid, int row, int cellIndex, int value) {
        // With cellIndex -1 it checks the whole row for any repeated digit. Otherwise it looks for
        // another cell holding value and records that cell in conflictCells[0]. Entries outside 1
        // to 9, such as empty cells, are skipped.
        this.conflictCells[0] = -1;
        if (cellIndex == -1) {
            for (int i = 0; i < 9; i++) {
                this.digitCounts[i] = 0;
            }
        }
        for (int col = 0; col < 9; col++) {
            int idx = (row * 9) + col;
            if (grid[idx] > 0 && 10 > grid[idx]) {
                if (cellIndex == -1) {
                    this.digitCounts[grid[idx] - 1]++;
                    if (2 <= this.digitCounts[grid[idx] - 1]) {
                        return false;
                    }
                } else if (cellIndex != idx && value == grid[idx]) {
                    this.conflictCells[0] = idx;
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkColumn(int[] grid, int col, int cellIndex, int value) {
        // Same two modes as checkRow, recording into conflictCells[1].
        this.conflictCells[1] = -1;
        if (cellIndex == -1) {
            for (int i = 0; i < 9; i++) {
                this.digitCounts[i] = 0;
            }
        }
        for (int row = 0; row < 9; row++) {
            int idx = (row * 9) + col;
            if (grid[idx] > 0 && 10 > grid[idx]) {
                if (cellIndex == -1) {
                    this.digitCounts[grid[idx] - 1]++;
                    if (2 <= this.digitCounts[grid[idx] - 1]) {
                        return false;
                    }
                } else if (cellIndex != idx && value == grid[idx]) {
                    this.conflictCells[1] = idx;
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkBox(int[] grid, int col, int row, int cellIndex, int value) {
        // col and row here are box coordinates from 0 to 2. For example, box (1, 2) starts at
        // index 2*27 + 3 = 57. The clash is recorded in conflictCells[2].
        this.conflictCells[2] = -1;
        if (cellIndex == -1) {
            for (int i = 0; i < 9; i++) {
                this.digitCounts[i] = 0;
            }
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int idx = (row * 3 * 9) + (r * 9) + (col * 3) + c;
                if (grid[idx] > 0 && 10 > grid[idx]) {
                    if (cellIndex == -1) {
                        this.digitCounts[grid[idx] - 1]++;
                        if (2 <= this.digitCounts[grid[idx] - 1]) {
                            return false;
                        }
                    } else if (cellIndex != idx && value == grid[idx]) {
                        this.conflictCells[2] = idx;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private int[] buildGrid() {
        for (int i = 0; i < 81; i++) {
            // Given and pen cells are reduced to their lowest digit. Pencil and empty cells become
            // 0, so the checks ignore them.
            if ((this.cells[i] & 3072) != 0) {
                for (int v = 1; v <= 9; v++) {
                    if ((this.cells[i] & 1023 & this.digitBits[v]) != 0) {
                        this.valueGrid[i] = v;
                        break;
                    }
                }
            } else {
                this.valueGrid[i] = 0;
            }
        }
        return this.valueGrid;
    }

    private boolean isValidMove(int col, int row, int value) {
        int[] grid = buildGrid();
        int idx = (row * 9) + col;
        // The trial digit replaces the cell's own value, and the checks skip idx, so the cell
        // never conflicts with itself.
        grid[idx] = value;
        boolean valid = true;
        // All three checks run even after one fails, so every conflictCells slot is refreshed for
        // the flash.
        if (!checkBox(grid, col / 3, row / 3, idx, value)) {
            valid = false;
        }
        if (!checkColumn(grid, col, idx, value)) {
            valid = false;
        }
        if (!checkRow(grid, row, idx, value)) {
            valid = false;
        }
        return valid;
    }

    private boolean validateGrid() {
        int[] grid = buildGrid();
        // Rechecks the box, column and row of every cell, so each unit is scanned several times.
        // The first duplicate found returns false.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (!checkBox(grid, col / 3, row / 3, -1, -1)) {
                    return false;
                }
                if (!checkColumn(grid, col, -1, -1)) {
                    return false;
                }
                if (!checkRow(grid, row, -1, -1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * UP, LEFT, RIGHT and DOWN move the cursor. It wraps between 0 and 8.
     */
    private void moveCursor(int direction) {
        this.keyRepeatCount++;
        switch (direction) {
            case Canvas.UP:
                this.keyRepeatCount = 0;
                this.cursorY--;
                if (this.cursorY < 0) {
                    this.cursorY = 8;
                    return;
                }
                return;
            case Canvas.LEFT:
                this.keyRepeatCount = 0;
                this.cursorX--;
                if (this.cursorX < 0) {
                    this.cursorX = 8;
                    return;
                }
                return;
            case Canvas.RIGHT:
                this.keyRepeatCount = 0;
                this.cursorX++;
                if (9 <= this.cursorX) {
                    this.cursorX = 0;
                    return;
                }
                return;
            case Canvas.DOWN:
                this.keyRepeatCount = 0;
                this.cursorY++;
                if (9 <= this.cursorY) {
                    this.cursorY = 0;
                    return;
                }
                return;
            case Canvas.FIRE:
                this.keyRepeatCount = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Keys 1 to 9 enter their digits, 0 clears the cell, and * undoes the last change.
     */
    private void handleDigitKey(int key) {
        int cellIndex = (this.cursorY * 9) + this.cursorX;
        switch (key) {
            default:
                return;
            case Canvas.KEY_STAR:
                this.keyRepeatCount = 0;
                restoreState();
                return;
            case Canvas.KEY_NUM0:
                this.keyRepeatCount = 0;
                clearCell(cellIndex);
                return;
            case Canvas.KEY_NUM1:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 1);
                return;
            case Canvas.KEY_NUM2:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 2);
                return;
            case Canvas.KEY_NUM3:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 3);
                return;
            case Canvas.KEY_NUM4:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 4);
                return;
            case Canvas.KEY_NUM5:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 5);
                return;
            case Canvas.KEY_NUM6:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 6);
                return;
            case Canvas.KEY_NUM7:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 7);
                return;
            case Canvas.KEY_NUM8:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 8);
                return;
            case Canvas.KEY_NUM9:
                this.keyRepeatCount = 0;
                placeDigit(cellIndex, 9);
                return;
        }
    }

    private String formatElapsed() {
        // For example, 3,725,000 ms gives 1 hour, 2 minutes and 5,000 ms left over, which is shown
        // as "1:02:05". Hours are not zero-padded.
        long hours = elapsedMillis / 3600000;
        long minutes = (elapsedMillis - (3600000 * hours)) / 60000;
        long remaining = elapsedMillis - (minutes * 60000) - (3600000 * hours);
        long seconds = remaining / 1000;
        return String.valueOf(hours) + ":" + (10 <= minutes ? String.valueOf(minutes) : "0" + minutes) + ":" + (10 <= seconds ? String.valueOf(seconds) : "0" + seconds);
    }

    private void updateTimer() {
        elapsedMillis = System.currentTimeMillis() - startTime;
        int timerHeight = MenuScreen.textFont.getHeight();
        // Marks only the timer strip. handleKey replaces it with the full screen whenever the key
        // is nonzero or a flash is running, so this partial area only survives calls with key 0.
        setDirty((this.screenWidth / 2) - (MenuScreen.textFont.stringWidth("X 0:00:00 X") / 2), (this.screenHeight - 16) + (timerHeight / 2), MenuScreen.textFont.stringWidth("X 0:00:00 X"), timerHeight);
    }

    private void syncStartTime() {
        // For example, with 90,000 ms elapsed at time T, startTime becomes T - 90,000, so the next
        // updateTimer continues from 90 s.
        startTime = System.currentTimeMillis() - elapsedMillis;
    }

    private void onSolved() {
        MenuScreen.setSoftKeys(0, -1);
        MenuScreen.setPageText(GMIDlet.texts[23][0], true);
    }

    private void onTimeUp() {
        MenuScreen.setSoftKeys(0, -1);
        // Called before timeLevel is raised, so the first limit shows entry 0.
        MenuScreen.setPageText(GMIDlet.texts[26][timeLevel], true);
    }

    private void forwardKey(int key) {
        MenuScreen.scrollPageByKey(key);
    }

    private void drawHud(Graphics g) {
        MenuScreen.drawPopup(g, 76, this.screenHeight - 32);
    }

    private void drawTimeUp(Graphics g) {
        if (timeUp) {
            MenuScreen.drawPopup(g, 58, this.screenHeight - 33);
        }
    }

    private void handleIdle(int key) {
        this.idleCount++;
        // The first five keys after a time limit are swallowed. After that, keys scroll the popup,
        // and left soft key, FIRE or 5 close it and restart the clock without the popup time.
        if (this.idleCount < 6) {
            return;
        }
        MenuScreen.scrollPageByKey(key);
        if (MainCanvas.leftSoftKey == key || Canvas.FIRE == key || Canvas.KEY_NUM5 == key) {
            this.timeUp = false;
            this.idleCount = 0;
            if (!penMode) {
                MenuScreen.setSoftKeys(6, 4);
            } else {
                MenuScreen.setSoftKeys(5, 4);
            }
            syncStartTime();
        }
    }

    private void handleCheat(int key) {
        if (this.lastCheatKey != key && 0 != key) {
            this.lastCheatKey = key;
            cheatInput[cheatIndex] = key;
            if (cheatInput[cheatIndex] == cheatCode[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex >= cheatCode.length) {
                    cheatIndex = 0;
                    // Moves the clock to the current limit exactly. Because the test below is
                    // strict, the time-up popup appears on the next key, once more time has
                    // passed.
                    if (0 == timeLevel) {
                        elapsedMillis = 600000;
                    }
                    if (1 == timeLevel) {
                        elapsedMillis = 1200000;
                    }
                    if (2 == timeLevel) {
                        elapsedMillis = 1800000;
                    }
                    syncStartTime();
                }
            } else {
                cheatIndex = 0;
            }
        }
        // The limits are 10, 20 and 30 minutes in ms. Once timeLevel reaches 3 no limit is
        // checked, so at most three time-up popups appear.
        if (0 == timeLevel && 600000 < elapsedMillis) {
            timeUp = true;
        }
        if (1 == timeLevel && 1200000 < elapsedMillis) {
            timeUp = true;
        }
        if (2 == timeLevel && 1800000 < elapsedMillis) {
            timeUp = true;
        }
        if (timeUp) {
            onTimeUp();
            timeLevel++;
        }
    }

    /**
     * One-level undo: each change overwrites the snapshot, so * steps back only one change.
     */
    private void saveState() {
        this.savedPenMode = penMode;
        this.savedCursorX = this.cursorX;
        this.savedCursorY = this.cursorY;
        for (int i = 0; i < cells.length; i++) {
            this.savedCells[i] = cells[i];
        }
    }

    private void restoreState() {
        // Restores the pen mode and cursor along with the cells, but not the solved or time-up
        // flags.
        penMode = this.savedPenMode;
        this.cursorX = this.savedCursorX;
        this.cursorY = this.savedCursorY;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = this.savedCells[i];
        }
    }

    private boolean recordResult() {
        // A zero move count means there is nothing to record. The return value tells start whether
        // to save.
        if (GMIDlet.slotMoves[1] == 0) {
            return false;
        }
        switch (difficulty) {
            case 0:
                // The time is passed only for a solved game, and -1 otherwise.
                GMIDlet.updateSlot(1, true, solved ? elapsedMillis : -1L);
                break;
            case 1:
                GMIDlet.updateSlot(1, true, solved ? elapsedMillis : -1L);
                break;
            case 2:
                GMIDlet.updateSlot(1, false, solved ? elapsedMillis : -1L);
                break;
        }
        return true;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void markFullDirty() {
        // Marks the whole screen, which makes paint redraw the background and the board.
        this.dirtyX = 0;
        this.dirtyY = 0;
        this.dirtyWidth = this.screenWidth;
        this.dirtyHeight = this.screenHeight;
        this.dirty = true;
    }

    public final void setDirty(int x, int y, int width, int height) {
        this.dirtyX = x;
        this.dirtyY = y;
        this.dirtyWidth = width;
        this.dirtyHeight = height;
        this.dirty = true;
    }

    public final void clearDirty() {
        // Only the flag is reset. The rectangle keeps its last values.
        this.dirty = false;
    }

    public final int getDirtyX() {
        return this.dirtyX;
    }

    public final int getDirtyY() {
        return this.dirtyY;
    }

    public final int getDirtyWidth() {
        return this.dirtyWidth;
    }

    public final int getDirtyHeight() {
        return this.dirtyHeight;
    }
}
