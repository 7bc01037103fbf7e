/*
 * Runs a layered tile-matching board game on a MIDP canvas. The static table stackConfig holds
 * each piece's column, row, layer, motif and visibility, and is filled from a level resource or a
 * saved game. start() sets up the board. A resumed game goes straight to play state 4; new games
 * pass through state 3, where each key press reveals pieces through showPreview() until state 4
 * begins. In state 4, handleKey routes keys to cursor movement, pair matching, hints, undo and the
 * timer and warning checks, and marks the areas that paint() must redraw. saveState() and
 * restoreState() keep a one-step undo copy of the board and cursor.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PieceBoard implements GameView {

	/** Spielfeld: [][0] Spalte, [][1] Reihe, [][2] Ebene, [][3] Motiv, [][4] sichtbar */
	public static byte[][] stackConfig = null;

	/** Noch nicht entfernte Steine */
	public static int remaining = 0;

	/**
	 * Number of pieces in stackConfig; readLevel sets it from the level header, and every board
	 * loop runs up to it.
	 */
	public static int cellCount = 0;

	/**
	 * Index of the visible piece under the cursor, or -1 when moveCursor finds no piece at the
	 * cursor cell.
	 */
	public static int selected = 0;

	/** Spielmodus */
	public static int mode = 0;

	/** Zehler */
	public static int mistakes = 0;
	
	/** Modus der Ergebniswertung */
	public static int resumeMode = 0;
	
	/** Zeit in Millisekunden */
	public static long elapsed = 0;

	/** Nächster Level je Spielfeld */
	public static int[] levelCounts = new int[3];
	
	/**
	 * Set by requestRedraw and cleared by resume; while true, handleKey only marks dirty and paint
	 * only draws the background.
	 */
	private boolean paused = false;
	/**
	 * Screen phase: 1 while loading, 3 while pieces are revealed, 4 during play, 5 after the game
	 * is confirmed finished or a resume fails.
	 */
	private int state = 0;
	private int width;
	private int height;
	private boolean demoMode = false;
	private boolean warningShown = false;
	/** Keine weiteren Zeitwarnungen mehr */
	private boolean finalWarning = false;
	/**
	 * Subtracted from every drawn x coordinate: 5 in demo mode and -10 otherwise, so the play
	 * board sits 15 pixels further right.
	 */
	private int offX = -10; 
	/**
	 * Together with pending, holds the first piece of a pair chosen with fire; pending is -1 when
	 * no pair is open.
	 */
	private boolean hasPending = false;
	private int pending = -1;
	/**
	 * Kept as the current time minus elapsed, so that elapsed = now - startTime continues where it
	 * stopped.
	 */
	private long startTime = 0;
	/**
	 * Counts the warnings already shown and indexes the text row GMIDlet.texts[25].
	 */
	private int warningLevel = 0;

	/** Tastenfolge zum sofortigen Lösen des Spiels */
	private int patternIndex = 0;
	private int[] patternData =  {Canvas.KEY_STAR, Canvas.KEY_NUM5, Canvas.KEY_NUM6,  Canvas.KEY_STAR, Canvas.KEY_POUND};
	/**
	 * Only the slot at patternIndex is written and compared, so the buffer never holds a full
	 * history.
	 */
	private int[] patternInput = new int[patternData.length];
	/**
	 * A key equal to the previous one is skipped, so repeating a key neither advances nor resets
	 * the sequence.
	 */
	private int lastInput = 0;
	/** Tastenfolge zum Vorstellen der Spielzeit */
	private int clockPatternIndex = 0;
	/**
	 * When completed, checkPatterns moves elapsed to the time threshold of the current warning
	 * level.
	 */
	private int[] clockPatternData =  {Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM5,  Canvas.KEY_STAR, Canvas.KEY_POUND};
	private int[] clockPatternInput = new int[clockPatternData.length];
	private int lastClockInput = 0;
	
	/** Position des Cursors */
	private int cursorColumn = 0;
	/** Position des Cursors */
	private int cursorRow = 0;
	/** Position des Cursors */
	private int cursorLayer = 0;
	private boolean flagGameOver;
	
	/**
	 * Part indices 0 to 17 are motifs, 18 is the highlight overlay and 19 and 20 are the two
	 * cursor images.
	 */
	private Sprite boardSprite = null;

	/**
	 * Allocated in start with the same shape as stackConfig, which saveState and restoreState need
	 * for their element-wise copies.
	 */
	private byte[][] backupStack;

	/**
	 * This field and the saved fields below hold the undo snapshot taken by saveState.
	 */
	private int savedRemaining;

	private int savedSelected;

	private int savedPending;

	private boolean savedHasPending;

	private int savedCursorColumn;

	private int savedCursorRow;

	private int savedCursorLayer;

	public final int getState() {
		return state;
	}
	
	/**
	 * mode_p 0 resumes slot 4, 1 to 3 start a new game on one of three boards, and 5 starts a
	 * demo. Cases 1 to 3 call recordResult before resumeMode and flagGameOver are reset, so the
	 * previous game is scored with its own settings.
	 */
	public final void start(final int w, final int h, final int mode_p) {

		state = 0;

		MenuScreen.setSoftKeys(-1, -1);
		state = 1;
		
		MenuScreen.refreshHost();
		
		width = w;
		height = h;
		
		switch (mode_p) {
		case 0:
			demoMode = false;
			break;
		case 1:
			demoMode = false;
			if (recordResult())
				GMIDlet.saveGame(1);
			
			resumeMode = 2;
			break;
		case 2:
			demoMode = false;
			if (recordResult())
				GMIDlet.saveGame(1);
			
			resumeMode = 1;
			break;
		case 3:
			demoMode = false;
			if (recordResult())
				GMIDlet.saveGame(1);
			
			resumeMode = 0;
			break;
		case 5:
			demoMode = true;
			break;
		}
		// Assigned after the switch and before loadLevel, which picks the board file from this
		// field.
		mode = mode_p;

		if (demoMode) {
			offX = 5;
		} else {
			offX = -10;
		}

		// reset game state flags
		MenuScreen.refreshHost();
		paused = false;
		warningShown = false;
		idleKeys = 0;
		finalWarning = false;
		warningLevel = 0;
		hasPending = false;
		flagGameOver = false;
		
		if (0 == mode) {
			state = 1;
			// On failure, state 5 is set and the method returns before backupStack is allocated.
			if ( false == GMIDlet.loadGame(4) ) {
				// Fortsetzen nicht möglich
				state = 5;
				return;
			}
			loadSprites();
			state = 3;
			markDirty();

			// Keeps the loaded elapsed time running instead of restarting from zero.
			resetStartTime();
			
			// Rebuilds the warning level from the restored time; for example, 1000000 ms passes
			// the first two thresholds, so warningLevel becomes 2 and checkPatterns issues no
			// further time warning.
			if( 420000 < elapsed )
				warningLevel++;
			if( 900000 < elapsed )
				warningLevel++;
			if( 2700000 < elapsed )
				warningLevel++;
			
			state = 4;
			markDirty();
		} else {
			
			state = 1;
			
			// In demo mode no level is read, so stackConfig must already hold a board here.
			if ( false == demoMode )
				loadLevel();
			
			loadSprites();
			
			// remaining is reused as the reveal counter in showPreview, which sets it back to
			// cellCount once every piece is shown.
			remaining = 0;
			state = 3;
			markDirty();
		}

		backupStack = new byte[stackConfig.length][5];
		saveState();

		if ( false == demoMode ) {
			MenuScreen.setSoftKeys(9, 4);
		}
	}

	/**
	 * Shows pieces in array order, using remaining as the next index. Once all are visible, it
	 * switches to play, takes the first undo snapshot, steps the cursor right and restarts the
	 * clock from zero. For example, a 144-piece board reveals every piece and starts play within a
	 * single call.
	 */
	private void showPreview() {

		// Reveal up to 200 pieces per call
		for( int i = 0; i < 200; i++ ) {
			if( cellCount <= remaining ) {
				state = 4;
				
				saveState();
				
				remaining = cellCount;
				moveCursor(1);
				
				startTime = System.currentTimeMillis();
				return;
			}
			stackConfig[remaining][4] = 1;
			remaining++;
		}
	}

	public final boolean isInteractive() {

		// False while a warning or the result page is up, during the reveal phase and in state 0.
		if( warningShown || flagGameOver || 3 == state || 0 == state ) {
			return false;
		} else {
			return true;
		}
	}

	public final void handleKey(int keyCode) {
		
		if (paused) {
			markDirty();
			return;
		}

		switch (state) {
		case 1:
			markDirty();
		return;
		
		case 0:
		markDirty();
		return;
		
		case 2:
		return;
		
		case 3:
		showPreview();
		markDirty();
		return;

		case 4:

		// NUR ANZEIGEN
		if( demoMode )
			return;

		// While a warning is shown, keys only go to handleTimeout.
		if (warningShown) {
			
			handleTimeout(keyCode);
			markDirty();
		}
		else if (flagGameOver) {

			forwardKey(keyCode);
			
			// Keys other than the confirm keys only scroll the result text.
			if (MainCanvas.leftSoftKey != keyCode && Canvas.FIRE != keyCode && Canvas.KEY_NUM5 != keyCode) {
				return;
			}
			
			state = 5;
			recordResult();
			
			// Spiel beendet
			GMIDlet.slotMoves[2] = 0;
			GMIDlet.saveGame(1);
		} else {

			// Runs first, so checkPatterns compares the thresholds against the current time.
			updateTimer();
			
			handleCellKey(keyCode);

			if (MainCanvas.leftSoftKey == keyCode) {
				findMatchHint();
			}

			if( remaining <= 0 ) {
				flagGameOver = true;
				showResult();
				MenuScreen.setSoftKeys(0, -1);
			}
			
			// Runs even after the board is cleared in this same call.
			checkPatterns(keyCode);
			
			if( 0 != keyCode ) {
				markDirty();
			}

			// These keys also pass through handleCellKey first: the star key undoes, 5 selects and
			// 6 moves right. A wrong key resets the index to 0 without being tested as a new
			// start; completing all five keys ends the game as if the board were cleared.
			if( lastInput == keyCode || 0 == keyCode )
				return;

			lastInput = keyCode;
			
			patternInput[patternIndex] = keyCode;
			if( patternInput[patternIndex] != patternData[patternIndex] ) {
				patternIndex = 0;
				return;
			}
			patternIndex++;
			if( patternIndex < patternData.length )
				return;

			patternIndex = 0;
			
			remaining = 0;
			flagGameOver = true;
			showResult();
			MenuScreen.setSoftKeys(0, -1);
			// Spiel gewonnen
		}
		
		return;

		case 5:
			markDirty();
		return;

		default:
		return;
		
		}
	}

	public final void paint(final Graphics g) {

		if (paused) {
			MenuScreen.drawBackground(g);
			return;
		}

		if( getState() != 4 ) {
			MenuScreen.drawBackground(g);
		}

		switch (getState()) {

		case 1:
		return;

		case 2:
		return;

		case 3:
			
			drawCells(g);
			
		return;

		// Spiel
		case 4:

			// The full background is drawn only when markDirty set the dirty area to the whole
			// screen; timer-only updates from updateTimer skip it and the cells.
			if( dirtyWidth == width && dirtyHeight == height )
				MenuScreen.drawBackground(g);
			
			if( flagGameOver ) {

				drawTimer(g);
				
				drawMessage(g);
				
			} else if (warningShown) {

				drawTimer(g);
				
				drawCells(g);
			
				drawWarning(g);
			} else {

				drawTimer(g);

				if( dirtyWidth == width && dirtyHeight == height )
					drawCells(g);
			}

		return;
		
		default:

		}
	}

	/**
	 * Skipped in demo mode; slot 4 is the one start mode 0 loads.
	 */
	public final void pause() {
		
		if (false == demoMode) {
			GMIDlet.saveGame(1);
			GMIDlet.saveGame(4);
		}
	}
	
	public final void requestRedraw() {
		paused = true;
	}
	/**
	 * elapsed changes only in updateTimer, so resetting startTime leaves out the time since the
	 * last key and the paused time.
	 */
	public final void resume() {
		markDirty();
		
		resetStartTime();
		paused = false;
		if (false == flagGameOver && false == warningShown) {
			if (demoMode) {
				MenuScreen.setSoftKeys(0, 1);
			} else {
				MenuScreen.setSoftKeys(9, 4);
			}
		} else {
			MenuScreen.setSoftKeys(0, -1);
		}
	}
	
	/* Spielmechanik */
	
	/**
	For a given position, find the card whose top surface
	should be displayed.
	Therefore, find the set of cards which cover the given
	position, take the card on the highest layer.
	*/
	private int findCell(int k, int i) {
		// Each piece covers a 2x2 block of cursor cells: a piece at column c covers columns c-1
		// and c, and rows likewise. Among visible covering pieces, a higher or equal layer
		// replaces the current pick, so ties go to the later index. The result is -1 if no piece
		// covers the cell.
		int index = -1;
		for(int ii = 0; ii < cellCount; ii++) {
			if( stackConfig[ii][0] - 1 <= k && k <= stackConfig[ii][0] &&
				stackConfig[ii][1] - 1 <= i && i <= stackConfig[ii][1] &&
				stackConfig[ii][4] == 1 ) {
				index = index == -1 ? ii :
						stackConfig[ii][2] < stackConfig[index][2] ? index : ii;
			}
		}
		return index;
	}
	
	/**
	Selektiere das Spielkäschen in der angegebenen Richtung.
	*/
	private void moveCursor(final int mode) {

		// mode 0 moves left, 1 right, 2 up and 3 down; other values keep the cell. Local width and
		// height are half the grid size in cells of 6 by 7 pixels, and the cursor wraps. For
		// example, a 176-pixel-wide screen gives 14, so column 13 wraps to -15 and -16 wraps to
		// 12.
		int index = 0;
		int k      = cursorColumn;
		int i      = cursorRow;
		int b      = 0;
		int width  = this.width / 6 / 2;
		int height = this.height / 7 / 2;
		if (0 == mode) {
			k--;
		} else
		if (1 == mode) {
			k++;
		} else
		if (2 == mode) {
			i--;
		} else
		if (3 == mode) {
			i++;
		}

		if  (width < k + 2) {
			k = -width  - 1;
		}
		if (height < i + 2) {
			i = -height - 1;
		}
		if (k + 1 < -width) {
			k = width - 2;
		}
		if (i + 1 < -height) {
			i = height - 2;
		}

		b     = 0;
		index = -1;
		index = findCell(k, i);
		if (0 <= index) {
			b = stackConfig[index][2];
		} else {
			index = -1;
		}

		selected = index;
		cursorColumn = k;
		cursorRow = i;
		cursorLayer = b;
	}

	/**
	Determine whether a given card is covered by a card on a higher
	layer or has neighbours on the same layer.
	@param index the card to check
	@return 3 if covered, 4 if blocked on both sides, 1 or 0 if blocked on one side, 2 if free
	*/
	private int matchType(final int index) {
		// A visible piece on a higher layer whose column and row each differ by less than 2 covers
		// this piece. Among same-layer pieces within one row, right is set by one whose column is
		// 2 or 3 lower, and left by one whose column is 2 or 3 higher. Hidden pieces are ignored,
		// and the piece itself never matches these tests.
		int column = stackConfig[index][0];
		int row = stackConfig[index][1];
		int layer = stackConfig[index][2];
		boolean right = false;
		boolean left  = false;
		for(int ii = 0; ii < cellCount; ii++) {
			if(stackConfig[ii][4] == 1) {
				if(Math.max(stackConfig[ii][0],column) - Math.min(stackConfig[ii][0],column) < 2 &&
				   Math.max(stackConfig[ii][1],row) - Math.min(stackConfig[ii][1],row) < 2 &&
				   layer < stackConfig[ii][2]) {
					/* Another card lies on top of the current card */
					return 3;
				}
				// Nachbar auf gleicher Ebene links oder rechts
				if (layer == stackConfig[ii][2] && stackConfig[ii][1] - 1 <= row &&
				    row <= stackConfig[ii][1] + 1 && stackConfig[ii][0] + 2 <= column &&
				    column <= stackConfig[ii][0] + 3) {
					right = true;
				}
				if (layer == stackConfig[ii][2] && stackConfig[ii][1] - 1 <= row &&
				    row <= stackConfig[ii][1] + 1 && stackConfig[ii][0] - 3 <= column &&
				    column <= stackConfig[ii][0] - 2) {
					left = true;
				}
				if (left != false && right != false) {
					return 4;
				}
			}
		}
		if (left != false) {
			return 1;
		}
		if (right != false) {
			return 0;
		}
		return 2;
	}

	/**
	Determine whether a given card cannot be taken because it is covered
	or blocked on both sides.
	@param index the card to check
	*/
	private boolean isBlocked(final int index) {

		// Types 0, 1 and 2 all count as free, so one open side is enough.
		int type = matchType(index);
		if( type != 4 && type != 3 ) {
			return false;
		}
		return true;
	}

	private void tryMatch(final int first, final int second) {
		// If either piece is blocked, nothing changes and pending keeps its value.
		if (first >= 0 && second >= 0 && !isBlocked(first) && !isBlocked(second)) { 
			// Equal indices are rejected so that a piece cannot pair with itself; a failed attempt
			// on free pieces still clears pending.
			if(first != second && stackConfig[first][3] == stackConfig[second][3]) {
				stackConfig[first][4] = 0;
				stackConfig[second][4] = 0;
				remaining -= 2;
				moveCursor(1);
			}
			pending = -1;
		}
	}

	/**
	 * Diagonal keys are two cursor steps, so each can wrap on either axis.
	 */
	private final void handleCellKey(final int keyCode) {

		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			moveCursor(2);
			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			moveCursor(0);
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			moveCursor(1);
			return;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			moveCursor(3);
			return;

		case Canvas.KEY_STAR:
			restoreState();
			return;

		case Canvas.KEY_NUM1:
			moveCursor(0);
			moveCursor(2);
			return;
		case Canvas.KEY_NUM3:
			moveCursor(1);
			moveCursor(2);
			return;
		case Canvas.KEY_NUM7:
			moveCursor(0);
			moveCursor(3);
			return;
		case Canvas.KEY_NUM9:
			moveCursor(1);
			moveCursor(3);
			return;
			
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			// The first press keeps only a free piece as pending. The second press snapshots the
			// board before trying the pair, so a later undo reverts this attempt.
			if (0 <= selected) {
				if (hasPending) {
					hasPending = false;
					saveState();
					tryMatch(pending, selected);
				} else if (!isBlocked(selected)) {
					hasPending = true;
					pending    = selected;
				}
			}
			return;

		default:
			return;
		}
	}
	
	private final void drawTimer(final Graphics g) {

		if (demoMode) {
			return;
		}
		
		// The label is centred 16 pixels above the bottom edge.
		MenuScreen.drawLabel(g, formatTime(), width / 2, height - 16, " 0:00:00", true);
	}
	
	private final void drawCells(final Graphics g) {

		int x     = 0;
		int y     = 0;
		int index = 0;

		for (index = 0; index < cellCount; index++) {
			if (stackConfig[index][4] != 1) {
				continue;
			}

			// Each layer shifts a piece one pixel right and one pixel up, and later array entries
			// draw over earlier ones. For example, column 2, row -1, layer 3 on a 176x208 screen
			// gives x = 12+88+3 = 103 and y = -7+104-3 = 94, drawn at (113, 104) when offX is -10.
			x = stackConfig[index][0] * 6 + width  / 2 + stackConfig[index][2];
			y = stackConfig[index][1] * 7 + height / 2 - stackConfig[index][2];
			boardSprite.drawPart(g, stackConfig[index][3], x - offX,       y + 10 );

			if ((selected == index || pending == index) && 4 == getState()) {
				boardSprite.drawPart(g, stackConfig[index][3], x - offX, y + 10 );
				boardSprite.drawPart(g, 18,         x - offX, y + 10 );
			}
		}

		if (4 == getState()) {
			index = 0;

			// Cursor am rechten Rand nach links zeigen lassen
			if (5 < cursorColumn) {
				index = 1;
			}

			x = cursorColumn * 6 + width  / 2 + cursorLayer + 11;
			y = cursorRow * 7 + height / 2 - cursorLayer + 6;
			boardSprite.drawPart(g, 19 + index, x - offX - 18 * index, y + 10 );
		}
	}
	
	private void loadLevel() {

		try {
			int type = 0;
			int randomValue = 0;
			Random rand = new Random();

			randomValue = rand.nextInt();
			randomValue = Math.abs( randomValue );
			
			// The remainder 0 to 4 selects one of the five motif sets stored per level in
			// readLevel.
			type = randomValue % 5;
			
			if( 1 == mode ) {
				// Each board cycles through levels 0 to 5; for example, a counter of 6 is reset,
				// level 0 is read and the counter becomes 1.
				if( 6 <= levelCounts[0] )
					levelCounts[0] = 0;
				stackConfig = readLevel( "/144.mah",  levelCounts[0], type );
				levelCounts[0]++;
			}  else
			if( 2 == mode ) {
				if( 6 <= levelCounts[1] )
					levelCounts[1] = 0;
				stackConfig = readLevel( "/108.mah",  levelCounts[1], type );
				levelCounts[1]++;
			}  else
			if( 3 == mode ) {
				if( 6 <= levelCounts[2] )
					levelCounts[2] = 0;
				stackConfig = readLevel( "/72.mah", levelCounts[2], type );
				levelCounts[2]++;
			}
			
			return;
				
		} catch( Exception ex ) {
			
		}
	}
	
	private void loadSprites() {

		try {
			
			// Collects garbage and yields around the sprite load to leave memory free for it;
			// exceptions leave boardSprite unchanged.
			System.gc();
			Thread.yield();
			MenuScreen.refreshHost();
			
			boardSprite = new Sprite( "/pieces.fgm" );
			
			System.gc();
			Thread.yield();
			
			return;
				
		} catch( Exception ex ) {
			
		}
	}

	/**
	 * Layout after the header is a short count N, then per level N position triples and five sets
	 * of N motif bytes, so each level is 8N bytes. For example, N=72, pos 2 and type 3 skip 1152
	 * bytes, read 216, skip 216 and read 72. Sets cellCount and remaining as side effects, and all
	 * pieces start hidden.
	 */
	private byte[][] readLevel(final String path, final int pos, final int type) {

		DataInputStream is = null;
		byte[][] config = null;
		try {
			int motifShift = 0;
			Random rand = new Random();
			
			motifShift = rand.nextInt();
			motifShift = Math.abs( motifShift );
			
			if( demoMode ) {
				motifShift = 0;
			}
			
			is = new DataInputStream(getClass().getResourceAsStream( path ));
			
			int cells = 0;
			
			int magic = is.readInt();

			// With any other header config stays null and null is returned.
			if( 0x4D414831 == magic ) {

				cells = is.readShort();
				
				// skip previous levels

				is.skip( pos * ( cells * 3 + cells * 5 ) );
				
				cellCount = cells;
				remaining = cells;
				config = new byte[cellCount][5];
				for(int ii = 0; ii < cellCount; ii++) {
					config[ii][0] = is.readByte();
					config[ii][1] = is.readByte();
					config[ii][2] = is.readByte();
					config[ii][4] = 0;
				}
				
				// skip used paths
				
				is.skip( type * cells );
				
				for(int ii = 0; ii < cellCount; ii++) {
					int motif = is.readByte();
					// A random shift taken modulo 18 varies the motifs between games; demo mode
					// uses shift 0.
					config[ii][3] = (byte)((motif + motifShift) % 18);
				}
			}
			
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return config;
	}
	
	/**
	 * Takes the first free pair of equal motif, scanning the first piece from the end of the
	 * array. It selects the pair as pending and selected, so the next fire press matches it, and
	 * moves the cursor onto the second piece.
	 */
	private void findMatchHint() {

		int first;
		int second;

		for (first = cellCount - 1; 0 <= first; first--) {
			if (stackConfig[first][4] == 0) {
				continue;
			}

			for (second = 0; second < cellCount; second++) {
				if (stackConfig[second][4] == 0 || first == second) {
					continue;
				}

				if (stackConfig[first][3] == stackConfig[second][3] && stackConfig[first][4] == 1 && stackConfig[second][4] == 1) {
					if (!isBlocked(first) && !isBlocked(second)) {
						// mistakes grows only when both indices differ from the current pair, so
						// repeating the same hint costs nothing.
						if( pending != first && selected != second ) {
							mistakes++;
						}
						
						pending = first;
						selected = second;
						hasPending = true;

						cursorColumn = stackConfig[selected][0];
						cursorRow = stackConfig[selected][1];
						cursorLayer = stackConfig[selected][2];
						return;
					}
				}
			}
		}
	}

	private int checkCounter = 0;

	private boolean checkStuck() {
		
		int i;

		// The full scan runs only on every 17th call; the other calls return false. Since
		// checkPatterns calls it once per play key, a stuck board is found within 17 key presses.
		checkCounter++;
		
		if( 16 < checkCounter ) {
			checkCounter = 0;
			
			i = 0;

			// Spiel vorbei
			if (flagGameOver) {
				return false;
			}

			for (i = cellCount - 1; 0 <= i; i--) {
				if (stackConfig[i][4] == 0) {
					continue;
				}

				for (int ii = 0; ii < cellCount; ii++) {
					if (stackConfig[ii][4] == 0 || i == ii) {
						continue;
					}

					if (stackConfig[i][3] == stackConfig[ii][3] && stackConfig[i][4] == 1 && stackConfig[ii][4] == 1) {
						if (!isBlocked(i) && !isBlocked(ii)) {
							return false;
						}
					}
				}
			}

			return true;
		} else {
			
			// Spiel vorbei
			if (flagGameOver) {
				return false;
			}
			
			return false;
		}	
	}

	private String formatTime() {

		long hours;
		long minutes;
		long seconds;
		String time;

		// For example, 3725000 ms gives 1 hour, 2 minutes and 5 seconds, printed as "1:02:05";
		// hours are not zero-padded.
		hours = elapsed / 3600000;
		minutes = (elapsed - (hours * 3600000)) / 60000;
		seconds = (elapsed - (hours * 3600000) - (minutes * 60000)) / 1000;

		time = "" + hours + ":" + (10 <= minutes ? "" + minutes : "0" + minutes) + ":"
				+ (10 <= seconds ? "" + seconds : "0" + seconds);

		return time;
	}

	private void updateTimer() {

		elapsed = System.currentTimeMillis() - startTime;
		
		// Marks only the strip holding the timer text. handleKey calls markDirty afterwards for
		// every nonzero key, so this partial area survives only for key code 0.
		setDirtyRect(this.width / 2 - MenuScreen.textFont.stringWidth("X 0:00:00 X") / 2, this.height - 16 + MenuScreen.textFont.getHeight() / 2, MenuScreen.textFont.stringWidth("X 0:00:00 X"), MenuScreen.textFont.getHeight());
	}

	private void resetStartTime() {
		
		startTime = System.currentTimeMillis() - elapsed;
	}
	
	private void showResult() {

		MenuScreen.setSoftKeys(0, -1);
		MenuScreen.setPageText(GMIDlet.texts[22][0], true);
	}
	
	private void forwardKey(final int keyCode) {
		MenuScreen.scrollPageByKey(keyCode);
	}
	
	private void drawMessage(final Graphics g) {

		MenuScreen.drawPopup( g, 66, height - 26 );
	}
	
	private void showWarning() {
		MenuScreen.setSoftKeys(0, -1);
		// Reads the text for the current level before checkPatterns increments it.
		MenuScreen.setPageText(GMIDlet.texts[25][warningLevel], true);
	}
	
	private void checkPatterns(final int keyCode) {

		// Once finalWarning is set, neither the time nor the stuck checks run again.
		if( finalWarning )
			return;
		
		if( lastClockInput != keyCode && 0 != keyCode ) {
		
			lastClockInput = keyCode;
			
			clockPatternInput[clockPatternIndex] = keyCode;
			if( clockPatternInput[clockPatternIndex] == clockPatternData[clockPatternIndex] ) {
				clockPatternIndex++;
				if( clockPatternIndex >= clockPatternData.length ) {
					clockPatternIndex = 0;
					if( 0 == warningLevel )
						elapsed = 420000;
					if( 1 == warningLevel )
						elapsed = 900000;
					if( 2 == warningLevel )
						elapsed = 2700000;

					resetStartTime();
				}
			} else {
				clockPatternIndex = 0;
			}
		}

		// Zeitwarnungen
		if( 0 == warningLevel && 420000 < elapsed )
			warningShown = true;
		if( 1 == warningLevel && 900000 < elapsed )
			warningShown = true;

		// Keine Paare mehr möglich
		if( checkStuck() ) {
			warningShown = true;
			warningLevel = 2;
		}

		if( warningShown ) {
			showWarning();
			warningLevel++;
		}
	}
	
	/**
	 * Counts keys pressed while a warning is shown; it is reset in start and when a warning is
	 * dismissed.
	 */
	private int idleKeys = 0;

	
	private void handleTimeout(final int keyCode) {
		
		idleKeys++;
		
		// The first five key presses after a warning are ignored, so the message cannot be skipped
		// by keys already being pressed.
		if(idleKeys < 6)
			return;
		
		MenuScreen.scrollPageByKey(keyCode);
		if( MainCanvas.leftSoftKey == keyCode || Canvas.FIRE == keyCode || Canvas.KEY_NUM5 == keyCode ) {
			warningShown = false;

			if( 3 <= warningLevel ) {
				finalWarning = true;
			}

			MenuScreen.setSoftKeys(9, 4);
			idleKeys = 0;
			
			// The clock stands still while the warning is up, and resetting the start time keeps
			// that span out of elapsed.
			resetStartTime();
		}
	}
	
	private void drawWarning(final Graphics g) {
		
		if( warningShown )
			MenuScreen.drawPopup( g, 69, height - 31 );
	}

	private void saveState() {

		int i = 0;
		int j = 0;

		savedRemaining = remaining;
		savedSelected = selected;
		savedPending = pending;
		savedHasPending = hasPending;
		
		savedCursorColumn = cursorColumn;
		savedCursorRow = cursorRow;
		savedCursorLayer = cursorLayer;
		
		// Copies every byte, including visibility, so an undo brings back removed pieces.
		for (i = 0; i < stackConfig.length; i++) {
			for (j = 0; j < stackConfig[i].length; j++) {
				backupStack[i][j] = stackConfig[i][j];
			}
		}
	}
	
	/**
	 * Only one snapshot exists, so pressing undo again restores the same state.
	 */
	private void restoreState() {

		int i = 0;
		int j = 0;

		remaining = savedRemaining;
		selected = savedSelected;
		pending = savedPending;
		hasPending = savedHasPending;
		
		cursorColumn = savedCursorColumn;
		cursorRow = savedCursorRow;
		cursorLayer = savedCursorLayer;
		
		for (i = 0; i < stackConfig.length; i++) {
			for (j = 0; j < stackConfig[i].length; j++) {
				stackConfig[i][j] = backupStack[i][j];
			}
		}
	}
	
	private boolean recordResult() {
		
		if( 0 == GMIDlet.slotMoves[2] ) {
			return false;
		}

		// elapsed is passed only for a finished game, otherwise -1; resumeMode 0 passes true, and
		// other values outside 0 to 2 return true without recording.
		switch (resumeMode) {
		case 0:
			GMIDlet.updateSlot(2, true, (flagGameOver ? elapsed : -1));
			break;
		case 1:
			GMIDlet.updateSlot(2, false, (flagGameOver ? elapsed : -1));
			break;
		case 2:
			GMIDlet.updateSlot(2, false, (flagGameOver ? elapsed : -1));
			break;
		default:
			return true;
		}

		return true;
	}

	public boolean dirty = false;


	public int dirtyX;
	public int dirtyY;
	/**
	 * paint compares these with the screen size to tell a full redraw by markDirty from a partial
	 * one by setDirtyRect.
	 */
	public int dirtyWidth;
	public int dirtyHeight;
	
	public final boolean isDirty() {
		return dirty;
	}
	
	public final void markDirty() {
		
		dirtyX = 0;
		dirtyY = 0;
		dirtyWidth = width;
		dirtyHeight = height;
		
		dirty = true;
	}
	
	public final void setDirtyRect(final int x, final int y, final int width, final int height) {
		
		dirtyX = x;
		dirtyY = y;
		dirtyWidth = width;
		dirtyHeight = height;

		dirty = true;
	}
	
	public final void clearDirty() {
		dirty = false;
	}
	
	public final int getDirtyX() {
		return dirtyX;
	}

	public final int getDirtyY() {
		return dirtyY;
	}

	public final int getDirtyWidth() {
		return dirtyWidth;
	}

	public final int getDirtyHeight() {
		return dirtyHeight;
	}
}
