/*
 * Runs one Sudoku board on a J2ME canvas. startLevel fills the static cells array from a saved
 * game, from a packed level resource or from the built-in tutorial board, and the host then calls
 * handleKey and render. Each of the 81 cells holds digit bits plus a fixed, pen or pencil flag;
 * placeDigit and clearCell edit them after taking a one-level undo snapshot, and the row, column
 * and box checkers validate single moves and the finished board. A wall-clock timer drives
 * escalating time limits that raise a lost screen, and a dirty rectangle lets a call repaint only
 * the timer unless a key forces a full redraw. startLevel must run before handleKey, because it
 * allocates the undo buffer and loads the fonts and sprites that later calls use.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuScreen implements GameScreen {
  /**
   * Shared board of 81 cells, row-major (offset = row * 9 + col); stays null until startLevel or a
   * loaded record sets it.
   */
  public static int cells[] = null;
  /**
   * Play time in milliseconds; startMillis is rebased from it whenever the clock resumes, so time
   * spent paused or on the lost screen is not counted.
   */
  public static long elapsedMillis = 0;
  public static boolean penMode = true;
  /**
   * 0, 1 or 2; picks both the level file and the slot in puzzleIndexes.
   */
  public static int difficulty = 0;
  public static int mode = 0;
  public static final int MODE_PUZZLE = 0;
  public static final int MODE_EASY_GAME = 1;
  public static final int MODE_MEDIUM_GAME = 2;
  public static final int MODE_DIFFICULT_GAME = 3;
  public static final int MODE_TUTORIAL = 5;

  /**
   * Next puzzle to read for each difficulty; loadPuzzle advances it after every load and wraps it
   * to 0 when the file runs out.
   */
  public static int puzzleIndexes[] = new int[3];

  /**
   * Single undo snapshot of cells, pen mode and cursor, written by saveState and copied back by
   * restoreState.
   */
  private int cellsCopy[] = null;
  private boolean penModeCopy = true;
  private int cursorColCopy = 0;
  private int cursorRowCopy = 0;

  private final int CELLCOORD_V = 1;
  private final int CELLCOORD_H = 1;
  private final int CELLCOORD_PAD_LEFT = 6;
  private final int CELLCOORD_PAD_TOP = 8;
  /**
   * Cell pitch is 24 pixels of image plus a 1-pixel gap, so 25 in both directions.
   */
  private final int CELLWSIZE = 24 + CELLCOORD_H;
  private final int CELLHSIZE = 24 + CELLCOORD_V;

  /**
   * Moves NONE, LOADING, STARTED, READY during startLevel, or ends in PUZZLE_SELECTION when there
   * is no game to run; handleKey and render both branch on it.
   */
  private int state = 0;
  public static final int STATE_NONE = 0;
  public static final int STATE_LOADING = 1;

  public static final int STATE_INITIALIZED = 2;
  public static final int STATE_STARTED = 3;
  public static final int STATE_READY = 4;
  public static final int STATE_PUZZLE_SELECTION = 5;

  /**
   * Region the next repaint should cover: the whole screen after resetClip, or only the timer
   * after updateTimer.
   */
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  public boolean dirty = false;

  private final String levelFile[] = {
    "/easy.bin",
    "/medium.bin",
    "/difficult.bin",
  };

  private BitmapFont fontPen;
  private BitmapFont fontPencil;

  private Image fieldWhite = null;
  private Image fieldBlue;
  private int cursorCol = 0;
  private int cursorRow = 0;


  /**
   * Set to 4 by a rejected move and decremented in handleKey; while it is above zero, odd values
   * draw the error highlight and even values draw the normal look, which makes the highlight
   * blink.
   */
  private int errorBlinkTicks = 0;

  /**
   * Conflicting cell found by the last single-move check: index 0 for the row, 1 for the column, 2
   * for the box, -1 where that group had no clash.
   */
  private int[] errorCells = new int[3];

  // keeps only the digit bits of a cell
  private final int CELLSTATE = ~(CELLSTATE_FIXED | CELLSTATE_PEN | CELLSTATE_PENCIL);

  /**
   * Bit for each digit, indexed by digit; entry 0 is no digit. Every bit lies below 0x400, so
   * digit bits never overlap the three state flags.
   */
  private final int cellValue[] = {
    0, 1 << 0,   // digit 1
    1 << 2,     // digit 2
    1 << 3,     // digit 3
    1 << 4,     // digit 4
    1 << 5,     // digit 5
    1 << 6,     // digit 6
    1 << 7,     // digit 7
    1 << 8,     // digit 8
    1 << 9,     // digit 9
  };

  private boolean paused = false;
  private boolean tutorial = false;
  private boolean solved = false;
  private boolean timedOut = false;

  private boolean animating = false;

  private long startMillis = 0;

  private int tutorialStep = 0;
  private int timeLimitIndex = 0;
  private int stepTicks = 0;

  /**
   * Counts handleLost calls; keys are ignored until it reaches MAX_IDLE_TIME.
   */
  private int idleTicks = 0;

  private final int MAX_IDLE_TIME = 6;
  private Sprite selector;
  private Sprite resultSprites[];
  /**
   * Position reached in secretCode; completing the sequence in handleKey marks the board solved.
   */
  private int codeIndex = 0;
  private int secretCode[] = {
    42, 53,
    54, 42,
    35
  };
  private int enteredCode[] = new int[secretCode.length];

  /**
   * Last non-zero key seen by the code matcher; a key equal to it is not counted again.
   */
  private int lastKey = 0;
  private int cheatIndex = 0;
  private int cheatCode[] = {
    42, 54,
    53, 42,
    35
  };
  private int enteredCheat[] = new int[cheatCode.length];
  private int lastCheatKey = 0;

  /**
   * Calls since the last cursor or edit key; handleNavigation switches the selector animation when
   * it hits 0 and 40.
   */
  private int cursorIdleTicks = 0;
  /**
   * Per-digit counts for the group under check; shared scratch that each full verification clears
   * first.
   */
  private int[] groupDigitCounts = new int[9];
  /**
   * Buffer reused by getDigits; isValidMove writes the candidate digit into it, so its contents
   * last only until the next getDigits call.
   */
  private int[] currentDigits = new int[81];

  public final int getState() {
    return state;
  }

  public final void showPanel() {
    MainMenuScreen.updateMenu(MainMenuScreen.STATE_PAUSED);
  }

  public final void hidePanel() {
    MainMenuScreen.animateMenu();
  }

  /**
   * The previous game is scored by submitScore before difficulty is overwritten, so the score goes
   * to the old difficulty.
   */
  public final void startLevel(int width, int height, int newMode) {
    state = STATE_NONE;
    MainMenuScreen.setSoftkeys( -1, -1);
    state = STATE_LOADING;
    MainMenuScreen.repaintCanvas();
    screenWidth = width;
    screenHeight = height;
    switch (newMode) {
      case MODE_PUZZLE:
        tutorial = false;
        break;
      case MODE_TUTORIAL:
        difficulty = 0;
        tutorial = true;
        tutorialStep = 0;
        break;
      case MODE_EASY_GAME:
        tutorial = false;
        if (submitScore()) {
          GMIDlet.saveRecord(1);
        }
        difficulty = 0;
        break;
      case MODE_MEDIUM_GAME:
        tutorial = false;
        if (submitScore()) {
          GMIDlet.saveRecord(1);
        }
        difficulty = 1;
        break;
      case MODE_DIFFICULT_GAME:
        tutorial = false;
        if (submitScore()) {
          GMIDlet.saveRecord(1);
        }
        difficulty = 2;
        break;
    }
    mode = newMode;
    MainMenuScreen.repaintCanvas();
    paused = false;
    timedOut = false;
    solved = false;
    timeLimitIndex = 0;
    idleTicks = 0;
    // Resuming a saved game: if record 3 cannot be loaded, the screen drops to puzzle selection
    // and returns early, before the undo buffer is allocated.
    if (MODE_PUZZLE == mode) {
      state = STATE_LOADING;
      GMIDlet.saveRecord(1);
      if (!GMIDlet.loadRecord(3)) {
        state = STATE_PUZZLE_SELECTION;
        return;
      }
      loadResources();
      showPanel();
      state = STATE_STARTED;
      syncStartTime();
      // Restores how many time limits the saved play time has already passed; for example, 25
      // minutes (1,500,000 ms) passes the 10- and 20-minute marks and gives index 2.
      if (600000L < elapsedMillis) {
        ++timeLimitIndex;
      }
      if (1200000L < elapsedMillis) {
        ++timeLimitIndex;
      }
      if (1800000L < elapsedMillis) {
        ++timeLimitIndex;
      }
      state = STATE_READY;
      resetClip();
    }
    else {
      state = STATE_LOADING;
      if (tutorial) {
        loadTutorial();
      }
      else {
        loadPuzzle();
      }
      loadResources();
      showPanel();
      state = STATE_STARTED;
      startMillis = System.currentTimeMillis();
      state = STATE_READY;
      resetClip();
    }
    // The undo buffer must exist before saveState runs here and before any edit copies into it;
    // its size follows whatever cells holds at this point.
    cellsCopy = new int[cells.length];
    saveState();
    if (false == tutorial) {
      if (!penMode) {
        MainMenuScreen.setSoftkeys(6, 4);
      }
      else {
        MainMenuScreen.setSoftkeys(5, 4);
      }
    }
  }

  /**
   * False once the game is won or timed out, and during the NONE and STARTED states.
   */
  public final boolean isInteractive() {
    if (timedOut) {
      return false;
    }
    if (solved) {
      return false;
    }
    if (state == STATE_STARTED) {
      return false;
    }
    if (state == STATE_NONE) {
      return false;
    }
    return true;
  }

  /**
   * In READY the order matters: the timer is updated, then the key is applied to the cursor and
   * cells, then checkCheat tests the time limits, and only then is the key fed to the code
   * matcher.
   */
  public final void handleKey(int key) {
    if (paused) {
      resetClip();
      return;
    }
    switch (state) {
      case STATE_NONE:
        resetClip();
        return;
      case STATE_LOADING:
        resetClip();
        return;
      case STATE_INITIALIZED:
        return;
      case STATE_STARTED:
        resetClip();
        return;
      case STATE_PUZZLE_SELECTION:
        resetClip();
        break;
      case STATE_READY:
        if (tutorial) {
          handleTutorial(key);
          resetClip();
          return;
        }
        if (timedOut) {
          handleLost(key);
          resetClip();
          return;
        }
      if (solved) {
        handleWinKey(key);
        // Left softkey, key 8 and key 53 dismiss the win screen; the game is scored and its
        // in-progress flag cleared before the return to puzzle selection.
        if (GameCanvas.LEFT_SOFTKEY == key || 8 == key || 53 == key) {
          state = STATE_PUZZLE_SELECTION;
          submitScore();
          GMIDlet.gameInProgress[1] = 0;
          GMIDlet.saveRecord(1);
        }
        resetClip();
        return;
      }
      updateTimer();
      handleNavigation(key);
      handleAction(key);
      if (GameCanvas.LEFT_SOFTKEY == key) {
        cursorIdleTicks = 0;
        if (penMode) {
          penMode = false;
          MainMenuScreen.setSoftkeys(6, 4);
        }
        else {
          penMode = true;
          MainMenuScreen.setSoftkeys(5, 4);
        }
      }
      checkCheat(key);
      // A full-screen clip is requested only when a key arrived, an error is still blinking, or
      // the selector animation is not looping; otherwise the dirty rectangle stays on the timer
      // that updateTimer set.
      if (0 != key || 0 < errorBlinkTicks || !selector.looping) {
        --errorBlinkTicks;
        resetClip();
      }
      // A zero key or a repeat of the last key leaves the matcher untouched; a wrong key resets it
      // to the start.
      if (lastKey == key || 0 == key) {
        break;
      }
      lastKey = key;
      enteredCode[codeIndex] = key;
      if (enteredCode[codeIndex] == secretCode[codeIndex]) {
        ++codeIndex;
        if (codeIndex < secretCode.length) {
          break;
        }
        codeIndex = 0;
        solved = true;
        showSolvedScreen();
        MainMenuScreen.setSoftkeys(0, -1);
        return;
      }
      codeIndex = 0;
      return;
    }
  }

  public final void render(Graphics g) {
    if (paused) {
      MainMenuScreen.paintBackground(g);
      return;
    }
    if (state != STATE_READY) {
      MainMenuScreen.paintBackground(g);
    }
    if (paused) {
      return;
    }
    switch (this.state) {
      case STATE_NONE:
        return;
      case STATE_LOADING:
        return;
      case STATE_INITIALIZED:
        return;
      case STATE_STARTED:
        return;
      case STATE_PUZZLE_SELECTION:
        break;
      case STATE_READY:
        // The background and board are repainted only when the clip covers the whole screen; a
        // timer-only update redraws just the timer bubble.
        if (clipWidth == screenWidth && clipHeight == screenHeight) {
          MainMenuScreen.paintBackground(g);
        }

        if (solved) {
          drawTimer(g);
          drawBoard(g);
          drawWin(g);
          return;
        }
        if (timedOut) {
          drawTimer(g);
          drawBoard(g);
          drawLost(g);
          return;
        }

        drawTimer(g);
        if (clipWidth == screenWidth && clipHeight == screenHeight) {
          drawBoard(g);
        }
        if (tutorial) {
          drawTutorial(g);
        }
        break;
    }
  }

  /**
   * The tutorial never writes records; other games save records 1 and 3 on exit.
   */
  public final void leave() {
    hidePanel();
    if (false == tutorial) {
      GMIDlet.saveRecord(1);
      GMIDlet.saveRecord(3);
    }
  }

  public final void suspend() {
    hidePanel();
    paused = true;
  }

  public final void resume() {
    resetClip();
    showPanel();
    // Rebases startMillis on the frozen elapsedMillis so the time spent suspended is not counted.
    syncStartTime();
    paused = false;
    if (solved || timedOut) {
      MainMenuScreen.setSoftkeys(0, -1);
      return;
    }
    if (tutorial) {
      MainMenuScreen.setSoftkeys(0, 1);
    }
    else if (!penMode) {
      MainMenuScreen.setSoftkeys(6, 4);
    }
    else {
      MainMenuScreen.setSoftkeys(5, 4);
    }
  }

  /**
   * For easy, slot 0 is skipped while the index is 0. When the index passes the end of the file,
   * reading restarts at slot 0, and if that also fails the board stays empty.
   */
  private void loadPuzzle() {
    if (0 == difficulty) {
      if (0 == puzzleIndexes[difficulty]) {
        ++puzzleIndexes[difficulty];
      }
    }
    byte[] puzzlePlan = readPuzzle(levelFile[difficulty],
                                   puzzleIndexes[difficulty]);
    if (null == puzzlePlan) {
      puzzleIndexes[difficulty] = 0;
      puzzlePlan = readPuzzle(levelFile[difficulty],
                              puzzleIndexes[difficulty]);
      if (null == puzzlePlan) {
        puzzlePlan = new byte[81];
      }
    }
    ++puzzleIndexes[difficulty];
    // setCell leaves 0 entries untouched, so empty positions keep the zero of the new array.
    cells = new int[puzzlePlan.length];
    for (int i = 0; i < 81; ++i) {
      setCell(i, puzzlePlan[i]);
    }
  }

  private void loadResources() {
    try {
      System.gc();
      Thread.yield();
      MainMenuScreen.repaintCanvas();
      // The pen font takes four colour rows, which drawCellDigits selects as colours 0 to 3.
      fontPen = new BitmapFont(
          new byte[][] { new byte[] { -1, -1, -1, 0, 0, 0, 85, -62, -45,
                                      126, },
                        new byte[] { -1, -1, -1, 0, -103, 0, -11, 65,
                                     -30, 45, },
                        new byte[] { -1, -1, -1, 0, 0, -1, 120, -64, 60,
                                     -13, },
                        new byte[] { -1, -1, -1, -1, 0, 0, -21, 90, -25,
                                     -109, },

        });

      fontPen.load("/pen-font.png", "/pen-font.txt");

      fontPencil = new BitmapFont();
      fontPencil.load("/pencil-font.png", "/pencil-font.txt");
      MainMenuScreen.repaintCanvas();
      fieldWhite = Sprite.loadImage("/field_white_8bit.png");
      fieldBlue = Sprite.loadImage("/field_blue_8bit.png");
      MainMenuScreen.repaintCanvas();
      selector = new Sprite("/selector-idle.spr");
      selector.reset();
      resultSprites = new Sprite[3];
      MainMenuScreen.repaintCanvas();
      resultSprites[0] = new Sprite("/sudoku_mickey_win.spr");
      resultSprites[0].setSequence(0, true);
      MainMenuScreen.repaintCanvas();
      resultSprites[1] = new Sprite("/sudoku_mickey_lost.spr");
      resultSprites[1].setSequence(0, true);
      MainMenuScreen.repaintCanvas();
      resultSprites[2] = new Sprite("/sudoku_mickey_tut.spr");
      resultSprites[2].setSequence(0, true);
      MainMenuScreen.repaintCanvas();
      System.gc();
      Thread.yield();
    }
    catch (Exception e) {}
  }

  /**
   * Digit d becomes cellValue[d] | CELLSTATE_FIXED; for example, 3 gives 0x8 | 0x400 = 0x408.
   */
  private void setCell(int offset, int cellValue) {
    if (0 != cellValue) {
      cells[offset] = this.cellValue[cellValue] | CELLSTATE_FIXED;
    }
  }

  /**
   * Clears every digit and mark, leaving an empty pencil cell; returns false for a fixed cell,
   * which is left unchanged.
   */
  private boolean clearCell(int offset) {
    // 1. should not be a game cell
    if ( (cells[offset] & CELLSTATE_FIXED) != 0) {
      return false;
    }
    // save for undo
    saveState();
    cells[offset] = CELLSTATE_PENCIL;
    return true;
  }

  /**
   * Pen mode writes one final digit after the move passes isValidMove; entering the same pen digit
   * again empties the cell. Pencil mode toggles a candidate bit and turns the cell into a pencil
   * cell. Every change is snapshotted for undo first, and a rejected move does not overwrite the
   * snapshot.
   */
  private boolean placeDigit(int offset, int value) {
    if (penMode) {
      // 1. should not be a game cell
      if ( (cells[offset] & CELLSTATE_FIXED) != 0) {
        return false;
      }
      int col = offset % 9;
      int row = offset / 9;
      if (!isValidMove(col, row, value)) {
        // Set error blink
        errorBlinkTicks = 4;
        return false;
      }
      // 3. if same as digit -> should be empty
      saveState();
      if ( (0 != (cells[offset] & cellValue[value])
            && 0 != (cells[offset] & CELLSTATE_PEN))) {
        cells[offset] = CELLSTATE_PENCIL;
      }
      else {
        cells[offset] = cellValue[value] | CELLSTATE_PEN;
      }
      // 2. else -> should be replaced with digit
    }
    else {
      // 1. should not be a game cell
      if ( (cells[offset] & CELLSTATE_FIXED) != 0) {
        // Set error blink
        errorBlinkTicks = 4;
        return false;
      }
      saveState();
      if (0 != (cells[offset] & cellValue[value])) {
        cells[offset] &= ~cellValue[value];
        cells[offset] &= ~CELLSTATE_PEN;
        cells[offset] |= CELLSTATE_PENCIL;
      }
      else {
        cells[offset] |= cellValue[value];
        cells[offset] &= ~CELLSTATE_PEN;
        cells[offset] |= CELLSTATE_PENCIL;
      }
    }
    // Every accepted edit may complete the board, so the win check runs here and not on a separate
    // key.
    if (isSolved()) {
      solved = true;
      showSolvedScreen();
      MainMenuScreen.setSoftkeys(0, -1);
    }
    return true;
  }

  /**
   * Digits are found by testing each digit bit. Fixed and pen digits are drawn centred in the pen
   * font; pencil marks go on a 3 by 3 grid in the pencil font, so digit 5 lands at cellX + 4 + 1 *
   * 8 and cellY + 4 + 1 * 7 + 1, that is (12, 12).
   */
  private void drawCellDigits(Graphics g, int offset, int cellX, int cellY,
                              int cellCol, int cellRow) {
    if (0 == cells[offset]) {
      return;
    }
    for (int digit = 1; digit <= 9; ++digit) {
      int state = cells[offset] & CELLSTATE;
      if (0 != (state & cellValue[digit])) {
        if (0 != (cells[offset] & CELLSTATE_FIXED)) {
          // On odd blink ticks only the cells stored in errorCells take colour 3; on other ticks
          // fixed digits keep colour 2.
          if (0 < errorBlinkTicks && 1 == errorBlinkTicks % 2) {
            if (errorCells[0] != offset && errorCells[1] != offset
                && errorCells[2] != offset) {
              fontPen.setColor(2);
            }
            else {
              fontPen.setColor(3);
            }
          }
          else {
            fontPen.setColor(2);
          }
          fontPen.draw(g, String.valueOf(digit),
                       cellX + 12 + 0,
                       cellY + 12 + 0, 3);
        }
        else if (0 != (cells[offset] & CELLSTATE_PEN)) {
          if (0 < errorBlinkTicks && 1 == errorBlinkTicks % 2) {
            if (errorCells[0] != offset && errorCells[1] != offset
                && errorCells[2] != offset) {
              fontPen.setColor(0);
            }
            else {
              fontPen.setColor(3);
            }
          }
          else {
            // A pen digit under the cursor uses colour 1 so it stands out from the blue highlight.
            if (cursorCol == cellCol && cursorRow == cellRow) {
              fontPen.setColor(1);
            }
            else {
              fontPen.setColor(0);
            }
          }
          fontPen.draw(g, String.valueOf(digit),
                       cellX + 12 + 0,
                       cellY + 12 + 0, 3);
        }
        else if (0 != (cells[offset] & CELLSTATE_PENCIL)) {
          fontPencil.draw(g, String.valueOf(digit),
                          cellX + 4
                          + ( (digit - 1) % 3) * 24 / 3 + 0,
                          cellY + 4
                          + ( (digit - 1) / 3) * 7 + 1, 3);
        }
      }
    }
  }

  private void drawCellBackground(Graphics g, int cellX, int cellY,
                                  int cellCol, int cellRow) {
    // The clip is narrowed to the 24 by 24 cell so the rounded rectangle and images cannot spill
    // into the gaps.
    g.setClip(cellX, cellY, 24, 24);
    if (0 < errorBlinkTicks && cursorCol == cellCol && cursorRow == cellRow) {
      if (1 == errorBlinkTicks % 2) {
        g.setColor(0xFF0000);
        g.fillRoundRect(cellX, cellY, 24, 24, 3, 3);
      }
      else {
        g.drawImage(fieldBlue, cellX, cellY,
                    Graphics.LEFT | Graphics.TOP);
      }
    }
    else {
      // Blue marks the cursor's row, its column and its 3 by 3 box; every other cell is white.
      if (cursorCol == cellCol || cursorRow == cellRow) {
        g.drawImage(fieldBlue, cellX, cellY,
                    Graphics.LEFT | Graphics.TOP);
      }
      else {
        if (cursorCol / 3 == cellCol / 3 && cursorRow / 3 == cellRow / 3) {
          g.drawImage(fieldBlue, cellX, cellY,
                      Graphics.LEFT | Graphics.TOP);
        }
        else {
          g.drawImage(fieldWhite, cellX, cellY,
                      Graphics.LEFT | Graphics.TOP);
        }
      }
    }
  }

  /**
   * Each column step adds 25 pixels, plus 1 after every third column; column 4 starts at 6 + 4 *
   * 25 + 1 = 107. The selector position is then computed in closed form with the same result and
   * drawn one pixel up and to the left.
   */
  private void drawBoard(Graphics g) {
    int cellYOffset, cellXOffset = CELLCOORD_PAD_LEFT;
    int offset;
    cellYOffset = CELLCOORD_PAD_TOP;
    for (int row = 0; row < 9; ++row) {
      for (int col = 0; col < 9; ++col) {
        drawCellBackground(g, cellXOffset, cellYOffset, col, row);
        offset = 9 * row + col;
        drawCellDigits(g, offset, cellXOffset, cellYOffset, col, row);
        cellXOffset += CELLWSIZE;
        if (0 == (col + 1) % 3) {
          ++cellXOffset;
        }
      }
      cellXOffset = CELLCOORD_PAD_LEFT;
      cellYOffset += CELLHSIZE;
      if (0 == (row + 1) % 3) {
        ++cellYOffset;
      }
    }
    cellXOffset = CELLCOORD_H * (cursorCol / 3) + CELLWSIZE * cursorCol;
    cellXOffset += CELLCOORD_PAD_LEFT;
    cellYOffset = CELLCOORD_V * (cursorRow / 3) + CELLHSIZE * cursorRow;
    cellYOffset += CELLCOORD_PAD_TOP;
    selector.draw(g, cellXOffset - 1, cellYOffset - 1);
    selector.update();
  }

  private void drawTimer(Graphics g) {
    if (!tutorial) {
      MainMenuScreen.paintTitledBubble(g, formatTime(), screenWidth / 2, screenHeight - 28, " 0:00:00", true);
    }
  }

  // bytes per puzzle, two cells per byte
  private static final int SUDOKU_MAX_INDEX = 81 / 2 + 1;

  /**
   * The resource starts with a count byte, followed by 41 bytes per puzzle, two cells per byte
   * with the high nibble first. Index 2 skips 82 bytes, and the 82nd nibble is dropped. Any
   * failure, including index >= count or a missing resource, returns null.
   */
  private byte[] readPuzzle(String levelFile, int index) {
    InputStream is = null;
    DataInputStream dis = null;
    byte[] puzzlePlan = null;
    try {
      puzzlePlan = new byte[81];
      is = this.getClass().getResourceAsStream(levelFile);
      dis = new DataInputStream(is);
      byte size;
      // The byte is signed, so a count above 127 reads as negative and makes every index fail.
      if ( (size = dis.readByte()) <= index) {
        throw new Exception("too much index"); // read again from 0 index
      }
      // go to required index position
      dis.skip(index * SUDOKU_MAX_INDEX);
      for (int i = 0; i < SUDOKU_MAX_INDEX; ++i) {
        byte value = dis.readByte();
        puzzlePlan[i * 2] = (byte) (value >> 4 & 0x0F);
        if (i * 2 + 1 < 81) {
          puzzlePlan[i * 2 + 1] = (byte) (value & 0x0F);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      puzzlePlan = null;
    }
    finally {
      try {
        if (null != is) {
          is.close();
        }
        if (null != dis) {
          dis.close();
        }
      }
      catch (Exception ex) {}
    }
    return puzzlePlan;
  }

  /**
   * A cell counts as filled only if it carries the fixed or pen flag (0xC00); pencil marks never
   * complete the board.
   */
  private boolean isSolved() {
    for (int i = 0; i < cells.length; ++i) {
      // 1. all cells must be filled
      if (0 != (0xC00 & cells[i])) {
        continue;
      }
      return false;
    }
    return verifyBoard();
  }

  /**
   * With offset -1 it counts every digit in the row and fails on a second copy. Otherwise it looks
   * for another cell holding value and records that cell in errorCells[0]. Entries outside 1..9
   * are skipped.
   */
  private boolean checkRow(final int[] list, final int row, final int offset, final int value) {
    errorCells[0] = -1;
    boolean fullVerify = offset == -1;
    if (fullVerify) {
      for (int i = 0; i < 9; ++i) {
        groupDigitCounts[i] = 0;
      }
    }
    for (int col = 0; col < 9; ++col) {
      // Calculate the offset of the cell in the list
      int row_offset = row * 9 + col;
      if (0 >= list[row_offset] || 10 <= list[row_offset]) {
        continue;
      }
      if (fullVerify) {
        ++groupDigitCounts[list[row_offset] - 1];
        if (2 <= groupDigitCounts[list[row_offset] - 1]) {
          return false;
        }
      }
      else {
        // Check if the value of the cell is equal to the new value
        if (offset != row_offset && value == list[row_offset]) {
          errorCells[0] = row_offset;
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The same two modes as checkRow, over column col, with the clashing cell recorded in
   * errorCells[1].
   */
  private boolean checkColumn(final int[] list, final int col, final int offset, final int value) {
    errorCells[1] = -1;
    boolean fullVerify = offset == -1;
    if (fullVerify) {
      for (int i = 0; i < 9; ++i) {
        groupDigitCounts[i] = 0;
      }
    }
    for (int row = 0; row < 9; ++row) {
      // Calculate the offset of the cell in the list
      int col_offset = row * 9 + col;
      if (0 >= list[col_offset] || 10 <= list[col_offset]) {
        continue;
      }
      if (fullVerify) {
        ++groupDigitCounts[list[col_offset] - 1];
        if (2 <= groupDigitCounts[list[col_offset] - 1]) {
          return false;
        }
      }
      else {
        // Check if the value of the cell is equal to the new value
        if (offset != col_offset && value == list[col_offset]) {
          errorCells[1] = col_offset;
          return false;
        }
      }
    }
    return true;
  }

  /**
   * col and row are box coordinates 0..2. For box (1, 2), box_y 0 and box_x 0 give 2 * 27 + 0 + 3
   * = 57. A clash is recorded in errorCells[2].
   */
  private boolean checkBox(final int[] list, final int col, final int row, final int offset, final int value) {
    int cellCount = 0;
    errorCells[2] = -1;
    boolean fullVerify = offset == -1;
    if (fullVerify) {
      for (int i = 0; i < 9; ++i) {
        groupDigitCounts[i] = 0;
      }
    }
    for (int box_y = 0; box_y < 3; ++box_y) {
      for (int box_x = 0; box_x < 3; ++box_x) {
        // Calculate the offset of the cell in the list
        int box_offset = row * 3 * 9 + box_y * 9 + (col * 3 + box_x);
        if (0 >= list[box_offset] || 10 <= list[box_offset]) {
          continue;
        }
        if (fullVerify) {
          ++groupDigitCounts[list[box_offset] - 1];
          if (2 <= groupDigitCounts[list[box_offset] - 1]) {
            return false;
          }
        }
        else {
          // Check if the value of the cell is equal to the new value
          if (offset != box_offset && value == list[box_offset]) {
            errorCells[2] = box_offset;
            return false;
          }
        }
      }
    }
    return true;
  }

  private int[] getDigits() {
    for (int i = 0; i < 81; ++i) {
      // + binds tighter than &, so this masks with FIXED | PEN (0xC00); pencil-only cells read as
      // 0 and take no part in the checks.
      if (0 != (cells[i] & CELLSTATE_FIXED + CELLSTATE_PEN)) {
        for (int digit = 1; digit <= 9; ++digit) {
          if (0 != (cells[i] & CELLSTATE & (cellValue[digit]))) {
            currentDigits[i] = digit;
            break;
          }
        }
      }
      else {
        currentDigits[i] = 0;
      }
    }
    return currentDigits;
  }

  /**
   * All three checks always run, without stopping at the first failure, so errorCells gets the
   * row, column and box clash positions for the blink.
   */
  private boolean isValidMove(int col, int row, int value) {
    final int[] list = getDigits();
    int offset = row * 9 + col;
    // Set the new value and check if it is valid
    list[offset] = value;
    boolean valid = true;
    if (!checkBox(list, col / 3, row / 3, offset, value)) {
      valid = false;
    }
    if (!checkColumn(list, col, offset, value)) {
      valid = false;
    }
    if (!checkRow(list, row, offset, value)) {
      valid = false;
    }
    return valid;
  }

  /**
   * Checks every group with the counting mode; getDigits runs again here, so no candidate digit
   * from an earlier isValidMove remains in the buffer.
   */
  private boolean verifyBoard() {
    final int[] list = getDigits();
    for (int row = 0; row < 9; ++row) {
      for (int col = 0; col < 9; ++col) {
        // Check the box, column, and row of the cell
        if (!checkBox(list, col / 3, row / 3, -1, -1)) {
          return false;
        }
        if (!checkColumn(list, col, -1, -1)) {
          return false;
        }
        if (!checkRow(list, row, -1, -1)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Keys 1, 2, 5 and 6 move the cursor and wrap at the edges, so up from row 0 gives row 8. Every
   * call counts one idle tick.
   */
  private void handleNavigation(int key) {
    ++cursorIdleTicks;
    switch (key) {
      // up
      case 1:
        cursorIdleTicks = 0;
        --cursorRow;
        if (cursorRow < 0) {
          cursorRow = 8;
        }
        break;
      // left
      case 2:
        cursorIdleTicks = 0;
        --cursorCol;
        if (cursorCol < 0) {
          cursorCol = 8;
        }
        break;
      // right
      case 5:
        cursorIdleTicks = 0;
        ++cursorCol;
        if (9 <= cursorCol) {
          cursorCol = 0;
        }
        break;
      // down
      case 6:
        cursorIdleTicks = 0;
        ++cursorRow;
        if (9 <= cursorRow) {
          cursorRow = 0;
        }
        break;
      // fire
      case 8:
        cursorIdleTicks = 0;
        break;
    }
    if (cursorIdleTicks == 0) {
      selector.setSequence(0, false);
    }
    // The selector sequence changes only on the exact call where the counter reaches 40, not on
    // every call after it.
    if (cursorIdleTicks == 40) {
      selector.setSequence(1, true);
    }
  }

  private void handleAction(int key) {
    int offset = cursorRow * 9 + cursorCol;
    int digit = 0;
    switch (key) {
      // undo
      case 42:
        cursorIdleTicks = 0;
        restoreState();
        break;
      // del
      case 48:
        cursorIdleTicks = 0;
        clearCell(offset);
        return;
      case 49:
        cursorIdleTicks = 0;
        placeDigit(offset, 1);
        return;
      case 50:
        cursorIdleTicks = 0;
        placeDigit(offset, 2);
        return;
      case 51:
        cursorIdleTicks = 0;
        placeDigit(offset, 3);
        return;
      case 52:
        cursorIdleTicks = 0;
        placeDigit(offset, 4);
        return;
      case 53:
        cursorIdleTicks = 0;
        placeDigit(offset, 5);
        return;
      case 54:
        cursorIdleTicks = 0;
        placeDigit(offset, 6);
        return;
      case 55:
        cursorIdleTicks = 0;
        placeDigit(offset, 7);
        return;
      case 56:
        cursorIdleTicks = 0;
        placeDigit(offset, 8);
        return;
      case 57:
        cursorIdleTicks = 0;
        placeDigit(offset, 9);
        return;
    }
  }

  /**
   * 3,723,000 ms gives hour 1, min 2, sec 3 and is shown as "1:02:03"; minutes and seconds are
   * zero-padded, hours are not.
   */
  private String formatTime() {
    long hour, min, sec;
    hour = elapsedMillis / (1000 * 60 * 60);
    min = (elapsedMillis - hour * 1000 * 60 * 60) / (1000 * 60);
    sec = (elapsedMillis - (hour * 1000 * 60 * 60 + min * 1000 * 60)) / 1000;
    return (new StringBuffer()).append(hour).append(":")
        .append(10 <= min ? String.valueOf(min) : "0" + min).append(":")
        .append(10 <= sec ? String.valueOf(sec) : "0" + sec).toString();
  }

  /**
   * Marks only the timer's text area dirty; handleKey may widen it to the full screen later in the
   * same call.
   */
  private void updateTimer() {
    elapsedMillis = System.currentTimeMillis() - startMillis;
    setDirtyRect(screenWidth / 2 - MainMenuScreen.fontSmall.stringWidth("X 0:00:00 X") / 2,
                 screenHeight - 28 + MainMenuScreen.fontSmall.lineHeight / 2,
                 MainMenuScreen.fontSmall.stringWidth("X 0:00:00 X"),
                 MainMenuScreen.fontSmall.lineHeight);
  }

  private void syncStartTime() {
    startMillis = System.currentTimeMillis() - elapsedMillis;
  }

  /**
   * The board is hard-coded; 0 means an empty cell. Pen mode is forced on so the scripted entries
   * in the early steps are made as pen digits.
   */
  private void loadTutorial() {
    // reset to 0
    tutorialStep = 0;
    MainMenuScreen.layoutText(GMIDlet.texts[28][tutorialStep], true);
    final byte[] puzzlePlan = {
      0, 0, 1, 0, 0, 0, 2, 3, 0,
      0, 2, 0, 4, 0, 0, 5, 0, 6,
      0, 3, 7, 0, 2, 8, 0, 4, 0,
      0, 8, 4, 9, 0, 7, 3, 0, 2,
      6, 0, 2, 0, 0, 0, 1, 0, 4,
      3, 0, 9, 2, 0, 4, 8, 6, 0,
      0, 9, 0, 1, 5, 0, 4, 8, 0,
      8, 0, 5, 0, 0, 3, 0, 2, 0,
      0, 4, 3, 0, 0, 0, 7, 0, 0
    };
    cells = new int[puzzlePlan.length];
    for (int i = 0; i < 81; ++i) {
      setCell(i, puzzlePlan[i]);
    }
    tutorialStep = 0;
    penMode = true;
  }

  /**
   * Shows the text at index tutorialStep - 1, so moving from step 0 to 1 shows entry 0; past the
   * end of the text list only the counters reset.
   */
  private void advanceTutorial() {
    ++tutorialStep;
    if (tutorialStep - 1 < GMIDlet.texts[28].length) {
      MainMenuScreen.layoutText(GMIDlet.texts[28][tutorialStep - 1], true);
    }
    MainMenuScreen.setSoftkeys(0, 1);
    animating = false;
    stepTicks = 0;
  }

  private void exitGame() {
    state = SudokuScreen.STATE_PUZZLE_SELECTION;
  }

  private void handleTutorial(int key) {
    MainMenuScreen.scrollPage(key);
    // Each byte is an index into gameKeys in playKeyStep; for example, 0x0D selects key 5 (right)
    // and 0x07 selects key 55 (digit 7).
    byte[][] tutorialActions = {
        new byte[] {},
        new byte[] {},
        new byte[] {0x0D, 0x0D, 0x0D, 0x0D},
        new byte[] {0x0F, 0x0F, 0x0F, 0x0F},
        new byte[] {0x0D, 0x0D, 0x0C, 0x0C},
        new byte[] {0x0E, 0x0E, 0x0E, 0x0E,
        0x07, 0x0F, 0x03, 0x0F, 0x0F,
        0x06, 0x0F, 0x08, 0x0F, 0x01,
        0x0F, 0x0F, 0x04, 0x0F, 0x09},
        new byte[] {0x0E, 0x0E, 0x0E, 0x0E,
        0x0D, 0x00, 0x01, 0x02, 0x03,
        0x04, 0x05, 0x06, 0x07, 0x08, 0x09},
        new byte[] {0x00},
        new byte[] {},
    };
    int cellCol = 0;
    int cellRow = 0;
    switch (tutorialStep) {
      case 0:
        // Step 0 advances on its own on the seventh call, whatever the key.
        ++stepTicks;
        if (6 < stepTicks) {
          advanceTutorial();
          return;
        }
        break;
      case 1:
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 0);
        return;
      case 2:
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 1);
        return;
      case 3:
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 1);
        return;
      case 4:
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 1);
        return;
      case 5:
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 1);
        return;
      case 6:
        // From step 6 on, the replayed digits go in as pencil marks.
        penMode = false;
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 1);
        return;
      case 7:
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 1);
        return;
      case 8:
        playKeyStep(key, 4, 16, tutorialActions[tutorialStep], 2);
        return;
    }
  }

  /**
   * Mode 0 waits for a confirm key to advance, mode 2 leaves to puzzle selection on confirm, and
   * mode 1 replays keyActions as a script. In every mode the right softkey exits, and in mode 1
   * only while no script is running.
   */
  private void playKeyStep(int key, int delta, int delay, byte[] keyActions, int mode) {
    // digits, '*', '#', then left, right, up, down game actions
    final int[] gameKeys = new int[] {
        48, 49, 50, 51, 52,
        53, 54, 55, 56, 57,
        42,
        35,
        2, 5, 1, 6
    };
    switch (mode) {
      case 0:
        // next delay
        if ( (key == GameCanvas.LEFT_SOFTKEY || 8 == key
              || 53 == key)) {
          advanceTutorial();
        }
        // exit from tutorial
        if (key == GameCanvas.RIGHT_SOFTKEY) {
          exitGame();
          return;
        }
        break;
      case 2:
        // next delay
        if ( (key == GameCanvas.LEFT_SOFTKEY || 8 == key
              || 53 == key)) {
          state = SudokuScreen.STATE_PUZZLE_SELECTION;
        }
        // exit from tutorial
        if (key == GameCanvas.RIGHT_SOFTKEY) {
          exitGame();
          return;
        }
        break;
      case 1:
        if ( (key == GameCanvas.LEFT_SOFTKEY || 8 == key
              || 53 == key) && !animating) {
          animating = true;
          MainMenuScreen.setSoftkeys( -1, -1);
        }
        // exit from tutorial
        if (key == GameCanvas.RIGHT_SOFTKEY && false == animating) {
          exitGame();
        }
        if (animating) {
          ++stepTicks;
          int keyAction = 0;
          // One scripted key fires every delta calls: with delta 4, calls 4, 8, 12 and 16 play
          // actions 1 to 4. With four actions and delay 16, the step advances on call 33, once
          // stepTicks exceeds 16 + 4 * 4.
          int actionStep = stepTicks / delta;
          if (actionStep <= keyActions.length) {
            if (0 == stepTicks % delta) {
              keyAction = gameKeys[keyActions[actionStep - 1]];
            }
          }
          else if (delay + delta * keyActions.length < stepTicks) {
            advanceTutorial();
          }
          // Calls between scripted keys pass key 0, which only counts an idle tick.
          handleNavigation(keyAction);
          handleAction(keyAction);
        }
        break;
    }
  }

  private void drawTutorial(Graphics g) {
    // The text bubble is hidden while a script plays and on step 0; the tutorial sprite is always
    // drawn.
    if (false == animating) {
      if (0 < tutorialStep) {
        MainMenuScreen.paintTextBubble(g, 99, screenHeight - 91);
      }
    }
    resultSprites[2].draw(g, 22, screenHeight - 20);
    resultSprites[2].update();
  }

  private void showSolvedScreen() {
    MainMenuScreen.setSoftkeys(0, -1);
    MainMenuScreen.layoutText(GMIDlet.texts[23][0], true);
  }

  private void handleWinKey(int key) {
    MainMenuScreen.scrollPage(key);
  }

  private void drawWin(Graphics g) {
    MainMenuScreen.paintTextBubble(g, 133, screenHeight - 89);
    resultSprites[0].draw(g, 22, screenHeight - 20);
    resultSprites[0].update();
  }

  private void showLostScreen() {
    MainMenuScreen.setSoftkeys(0, -1);
    // Called before timeLimitIndex is incremented, so limits 0, 1 and 2 select their own message.
    MainMenuScreen.layoutText(GMIDlet.texts[26][timeLimitIndex], true);
  }

  /**
   * A completed key sequence jumps the clock to the current limit and rebases startMillis. The
   * limits compare with strict greater-than, so the timeout fires on the next call, once the clock
   * has moved past the limit.
   */
  private void checkCheat(int key) {
    if (lastCheatKey != key && 0 != key) {
      lastCheatKey = key;
      enteredCheat[cheatIndex] = key;
      if (enteredCheat[cheatIndex] == cheatCode[cheatIndex]) {
        ++cheatIndex;
        if (cheatIndex >= cheatCode.length) {
          cheatIndex = 0;
          if (0 == timeLimitIndex) {
            elapsedMillis = 600000L;
          }
          if (1 == timeLimitIndex) {
            elapsedMillis = 1200000L;
          }
          if (2 == timeLimitIndex) {
            elapsedMillis = 1800000L;
          }
          syncStartTime();
        }
      }
      else {
        cheatIndex = 0;
      }
    }
    // Limits are 10, 20 and 30 minutes in milliseconds; each timeout raises timeLimitIndex, so
    // after the third no further limit applies.
    if (0 == timeLimitIndex && 600000L < elapsedMillis) {
      timedOut = true;
    }
    if (1 == timeLimitIndex && 1200000L < elapsedMillis) {
      timedOut = true;
    }
    if (2 == timeLimitIndex && 1800000L < elapsedMillis) {
      timedOut = true;
    }
    if (timedOut) {
      showLostScreen();
      ++timeLimitIndex;
    }
  }

  /**
   * Ignores keys until six calls have passed, so the lost message stays up. A confirm key then
   * resumes play from the frozen elapsedMillis, and the time spent on this screen is not counted.
   */
  private void handleLost(int key) {
    ++idleTicks;
    if (idleTicks < MAX_IDLE_TIME) {
      return;
    }
    MainMenuScreen.scrollPage(key);
    if (key == GameCanvas.LEFT_SOFTKEY || 8 == key || 53 == key) {
      timedOut = false;
      idleTicks = 0;
      if (!penMode) {
        MainMenuScreen.setSoftkeys(6, 4);
      }
      else {
        MainMenuScreen.setSoftkeys(5, 4);
      }
      syncStartTime();
    }
  }

  private void drawLost(Graphics g) {
    if (timedOut) {
      MainMenuScreen.paintTextBubble(g, 106, screenHeight - 101);
      resultSprites[1].draw(g, 22, screenHeight - 20);
      resultSprites[1].update();
    }
  }

  /**
   * cellsCopy must already be allocated with the length of cells; startLevel does this before the
   * first call.
   */
  private void saveState() {
    penModeCopy = penMode;
    cursorColCopy = cursorCol;
    cursorRowCopy = cursorRow;
    for (int i = 0; i < cells.length; ++i) {
      cellsCopy[i] = cells[i];
    }
  }

  private void restoreState() {
    penMode = penModeCopy;
    cursorCol = cursorColCopy;
    cursorRow = cursorRowCopy;
    for (int i = 0; i < cells.length; ++i) {
      cells[i] = cellsCopy[i];
    }
  }

  /**
   * Returns false without scoring when no game is marked in progress. Otherwise it reports the
   * play time for a solved board, or -1 for an unsolved one. The case labels come out as 0, 1 and
   * 2, which match the difficulty values.
   */
  private boolean submitScore() {

    if (GMIDlet.gameInProgress[1] == 0) {
      return false;
    }
    switch (difficulty) {
      case MODE_EASY_GAME - 1:
        GMIDlet.addScore(1, true,
                  solved ? elapsedMillis : -1L);
        break;
      case MODE_MEDIUM_GAME - 1:
        GMIDlet.addScore(1, true,
                  solved ? elapsedMillis : -1L);
        break;

      case MODE_DIFFICULT_GAME - 1:
        GMIDlet.addScore(1, false,
                  solved ? elapsedMillis : -1L);
        break;
    }
    return true;
  }

  public final boolean isDirty() {
    return dirty;
  }

  /**
   * Sets the repaint area to the whole screen; render repaints the board only when the clip has
   * this size.
   */
  public final void resetClip() {
    clipX = 0;
    clipY = 0;
    clipWidth = screenWidth;
    clipHeight = screenHeight;
    dirty = true;
  }

  public final void setDirtyRect(int cx, int cy, int cw, int ch) {
    clipX = cx;
    clipY = cy;
    clipWidth = cw;
    clipHeight = ch;
    dirty = true;
  }

  public final void clearDirty() {
    dirty = false;
  }

  public final int getClipX() {
    return clipX;
  }

  public final int getClipY() {
    return clipY;
  }

  public final int getClipWidth() {
    return clipWidth;
  }

  public final int getClipHeight() {
    return clipHeight;
  }

  private int screenWidth, screenHeight;

  /**
   * The state flags occupy bits 0x400, 0x800 and 0x1000, above every digit bit; a cell normally
   * carries only one of them.
   */
  final public static int CELLSTATE_FIXED = 0x04 << 8;
  final public static int CELLSTATE_PEN = 0x08 << 8;
  final public static int CELLSTATE_PENCIL = 0x10 << 8;
}
