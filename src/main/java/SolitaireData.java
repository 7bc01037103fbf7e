/*
 * Runs a Klondike-style solitaire game as a GameView. It deals a shuffled 52-card deck into seven
 * columns, a stock, a waste pile and four foundations, then advances play once per handleKey call,
 * which receives the pressed key or 0. Each card's position, face, suit and rank are packed into
 * one int of the static cards array. Board slots are found by matching those coordinates against
 * columnX and rowY, so layoutCards must rewrite card y values whenever the spacing changes. The
 * waste pile lives in the static stack array. saveState copies cards, stack, foundation and
 * penalty into the saved* arrays before moves, so undo can put them back. The state field drives
 * paint and handleKey: 3 animates the deal and 4 is play, with timeUp and won overlays.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SolitaireData implements GameView {
	/**
	 * True draws one card per stock press; false is draw-three mode, where penalty tracks the fan
	 * of the last three. recordResult also reports this flag.
	 */
	public static boolean autoMove = true;
	/**
	 * initDeck fills index suit*13+rank, but shuffle reorders the array, so a card is identified
	 * by its packed fields. The deal sends indices 0 to 27 to the columns.
	 */
	public static int[] cards = new int[52];
	/**
	 * Waste card indices in draw order; the top is at stackSize-1, and clearStack fills unused
	 * entries with -1.
	 */
	public static byte[] stack = new byte[52];
	public static int stackSize = 0;
	/**
	 * Per suit, the number of cards already on that foundation, which is also the rank the next
	 * card there must have.
	 */
	public static int[] foundation = new int[4];
	public static int[] savedCards = new int[cards.length];
	public static byte[] savedStack = new byte[stack.length];
	public static int savedStackSize = 0;
	public static int[] savedFoundation = new int[foundation.length];
	/**
	 * Static, so a loaded game keeps its time; deal turns it back into timeLevel and startMillis.
	 */
	public static long elapsedMillis = 0L;
	/**
	 * In draw-three mode, how many of the last three drawn cards are missing from the fan. It is
	 * set to 3-count when the stock ran short and bumped each time a waste card leaves.
	 */
	public static int penalty = 0;
	public static int savedPenalty = 0;
	/**
	 * Card index drawn at each column and row, or -1; computeDrawSlots rebuilds it and leaves out
	 * the held run.
	 */
	private int[][] columnSlots = new int[7][22];
	/**
	 * Highest-ranked card index on each suit's foundation, or -1.
	 */
	private int[] foundationSlots = new int[4];
	private int fanX = 0;
	private int fanY = 0;
	/**
	 * Held cards, drawn at fanX/fanY one cardSpacing apart so they follow the cursor.
	 */
	private int[] fanSlots = new int[22];
	public int dirtyX;
	public int dirtyY;
	public int dirtyWidth;
	public int dirtyHeight;
	public boolean dirty = false;
	private long startMillis = 0L;
	private int width;
	private int height;
	/**
	 * 1 while loading, 3 while dealing, 4 in play; 5 is set when a saved game fails to load or a
	 * win is confirmed.
	 */
	private int state = 0;
	private boolean dealStarted = false;
	private boolean untimed = false;
	private boolean won = false;
	private boolean timeUp = false;
	private boolean dealDone = false;
	/**
	 * Number of time limits already passed; the limits are at 5, 10 and 15 minutes of
	 * elapsedMillis.
	 */
	private int timeLevel = 0;
	private int keyRepeats = 0;
	/**
	 * Row 0 is the top row (stock, waste, foundations); rows 1 to 21 are column depths in pixels.
	 */
	private int[] rowY = new int[22];
	private int[] columnX = new int[7];
	private int cardSpacing = 8;
	private BitmapFont numberFont;
	private BitmapFont markFont;
	private Sprite cardFaces;
	private Sprite cursorSprite;
	private int backFace = 0;
	private int animCount = 0;
	/**
	 * Each row is {card, srcX, srcY, dstX, dstY, framesLeft}; animCount rows are live.
	 */
	private int[][] animations = new int[53][6];
	private int dealStep = 0;
	private final String[] rankNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "j", "q", "k"};
	private final String[] suitNames = new String[]{"d", "c", "h", "s"};
	private boolean holding = false;
	private boolean cursorMoved = false;
	private int heldCard = -1;
	/**
	 * Counts the first two play frames, which force a full redraw.
	 */
	private int introFrames = 0;
	private int cursorColumn;
	private int cursorRow;
	/**
	 * Set to 10 by key 0; while positive, every call moves whatever it can to the foundations.
	 */
	private int cooldown = 0;
	private boolean stuck = false;
	private boolean fromWaste = false;
	/**
	 * Set to 3 after a fire press, so a fire press within the next three calls counts as a double
	 * press.
	 */
	private int repeatTimer = 0;
	private boolean paused = false;
	private int cheatProgress = 0;
	private int[] cheatSequence = new int[]{Canvas.KEY_STAR, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR, Canvas.KEY_POUND};
	private int[] cheatInput = new int[cheatSequence.length];
	private int lastKey = 0;
	private int cheatIndex = 0;
	private int[] altCheatSequence = new int[]{Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_POUND};
	private int[] altCheatInput = new int[altCheatSequence.length];
	private int lastCheatKey = 0;
	/**
	 * 0 resumes the game saved in slot 2, 1 and 2 start new games, 4 is untimed.
	 */
	private int startMode = 0;
	private int frameCounter = 0;

	public final int getState() {
		return state;
	}

	/**
	 * Mode 0 returns early with state 5 if slot 2 will not load, before any resources are loaded.
	 * Modes 1 and 2 first record the previous game's result. Mode 4 keeps the cards as they are,
	 * because deal shuffles only timed games.
	 */
	public final void start(int w, int h, int mode) {
		this.introFrames = 0;
		this.state = 0;
		MenuScreen.setSoftKeys(-1, -1);
		this.state = 1;
		MenuScreen.refreshHost();
		this.startMode = mode;
		this.width = w;
		this.height = h;

		for(int i = 0; i < foundation.length; ++i) {
			foundation[i] = 0;
		}

		switch(mode) {
			case 0:
				if (!GMIDlet.loadGame(2)) {
					this.state = 5;
					return;
				}

				this.untimed = false;
				break;
			case 1:
				if (this.recordResult()) {
					GMIDlet.saveGame(1);
				}

				autoMove = true;
				this.untimed = false;
				break;
			case 2:
				if (this.recordResult()) {
					GMIDlet.saveGame(1);
				}

				autoMove = false;
				this.untimed = false;
				break;
			case 4:
				autoMove = true;
				this.untimed = true;
				break;
			default:
				break;
		}

		MenuScreen.refreshHost();
		this.paused = false;
		this.timeUp = false;
		this.timeLevel = 0;
		this.keyRepeats = 0;
		this.loadResources();
		MenuScreen.refreshHost();
		this.deal();
		this.updateFoundationSlots();
	}

	private void deal() {
		this.backFace = Math.abs(new Random().nextInt()) % 1;
		// A resumed game keeps its loaded cards and derives timeLevel from its time. For example,
		// 11 minutes passes the 5- and 10-minute marks, giving level 2, so the next limit is 15
		// minutes. start has reset timeLevel to 0 first.
		if (0 == this.startMode) {
			this.animCount = 0;
			this.dealStarted = false;
			this.dealDone = false;
			this.holding = false;
			this.won = false;
			this.stuck = false;
			this.resetStartMillis();
			if (300000L < elapsedMillis) {
				++this.timeLevel;
			}

			if (600000L < elapsedMillis) {
				++this.timeLevel;
			}

			if (900000L < elapsedMillis) {
				++this.timeLevel;
			}

			this.computeLayout();
			this.resetCursor();
			this.layoutCards(this.width, this.height);
			this.state = 4;
			this.markDirty();
			this.updateCursor();
			if (false == this.untimed) {
				MenuScreen.setSoftKeys(8, 4);
			}
		} else {
			// New games go to state 3, where handleKey drives stepDeal until the columns are
			// filled.
			this.computeLayout();
			if (!this.untimed) {
				this.initDeck();
				this.shuffle(cards);
			}

			this.animCount = 0;
			this.dealStarted = false;
			this.dealDone = false;
			this.holding = false;
			this.won = false;
			this.resetCursor();
			this.updateCursor();
			this.stuck = false;
			penalty = 0;
			this.startMillis = System.currentTimeMillis();
			this.state = 3;
			this.markDirty();
		}

		// Snapshot of the fresh layout, so a first undo returns here.
		this.saveState();
	}

	/**
	 * Row r>0 sits at 24+cardSpacing*(r-1). Column x uses integer division: width 176 gives
	 * (170)/7 = 24, so x = 6, 30, 54 and so on.
	 */
	private void computeLayout() {
		this.rowY[0] = 2;

		for(int i = 1; i < this.rowY.length; ++i) {
			this.rowY[i] = this.cardSpacing * (i - 1) + 24;
		}

		for(int i = 0; i < this.columnX.length; ++i) {
			this.columnX[i] = (this.width - 6) / this.columnX.length * i + 6;
		}

	}

	/**
	 * Every card starts face down on the stock position, which hasStockCards and drawFromStock
	 * take to mean "in the stock".
	 */
	private void initDeck() {
		for(int suit = 0; suit < 4; ++suit) {
			for(int rank = 0; rank < 13; ++rank) {
				int cardIdx = suit * 13 + rank;
				this.setCardPos(cards, cardIdx, this.columnX[0], this.rowY[0]);
				this.setFaceUp(cards, cardIdx, false);
				this.setSuit(cards, cardIdx, suit);
				this.setRank(cards, cardIdx, rank);
			}
		}

	}

	// Card word: x in bits 20-31, y in bits 8-19, rank in bits 4-7, suit in bits 1-3, face-up in bit 0.
	private void setCardPos(int[] deck, int cardIdx, int x, int y) {
		// 255 keeps the low byte (rank, suit, face flag) and clears the old coordinates; 4095
		// limits each coordinate to 12 bits.
		deck[cardIdx] &= 255;
		deck[cardIdx] |= (x & 4095) << 20;
		deck[cardIdx] |= (y & 4095) << 8;
	}

	private void setFaceUp(int[] deck, int cardIdx, boolean faceUp) {
		// -2 is ~1, so only bit 0 is cleared.
		deck[cardIdx] &= -2;
		deck[cardIdx] |= faceUp ? 1 : 0;
	}

	private void setSuit(int[] deck, int cardIdx, int suit) {
		// -15 is ~14, which clears bits 1 to 3.
		deck[cardIdx] &= -15;
		deck[cardIdx] |= (suit & 7) << 1;
	}

	private void setRank(int[] deck, int cardIdx, int rank) {
		// -241 is ~240, which clears bits 4 to 7.
		deck[cardIdx] &= -241;
		deck[cardIdx] |= (rank & 15) << 4;
	}

	private int getX(int[] deck, int cardIdx) {
		return deck[cardIdx] >> 20 & 4095;
	}

	private int getY(int[] deck, int cardIdx) {
		return deck[cardIdx] >> 8 & 4095;
	}

	private boolean isFaceUp(int[] deck, int cardIdx) {
		if ((deck[cardIdx] & 1) == 0) {
			return false;
		} else {
			return true;
		}
	}

	private int getSuit(int[] deck, int cardIdx) {
		return deck[cardIdx] >> 1 & 7;
	}

	/**
	 * Groups suits 1 and 3 against 0 and 2; canMoveTo only checks that a card and its target fall
	 * in different groups.
	 */
	private boolean isRed(int[] deck, int cardIdx) {
		int suit = this.getSuit(deck, cardIdx);
		if (3 != suit && 1 != suit) {
			return false;
		} else {
			return true;
		}
	}

	private int getRank(int[] deck, int cardIdx) {
		return deck[cardIdx] >> 4 & 15;
	}

	/**
	 * The first call only clears the foundations, the waste and the animations. Each later call
	 * launches card dealStep from the stock toward its column, then waits until dealStep passes 34
	 * so the last flight can land before play starts in state 4.
	 */
	private void stepDeal() {
		if (this.dealDone) {
			return;
		}
		if (!this.dealStarted) {
			this.dealStarted = true;
			for(int i = 0; i < foundation.length; ++i) {
				foundation[i] = 0;
			}
			this.clearStack();

			for(int i = 0; i < this.animations.length; ++i) {
				this.animations[i][0] = -1;
			}

			return;
		}

		// Step k sends cards[k] to column dealCol[k], row dealRow[k]+1, so column c gets c+1
		// cards. For example, column 6 gets seven cards over rows 1 to 7, and dealFaceUp marks
		// only the last card of each column face up.
		int[] dealCol = new int[]{6, 5, 4, 3, 2, 1, 0, 6, 5, 4, 3, 2, 1, 6, 5, 4, 3, 2, 6, 5, 4, 3, 6, 5, 4, 6, 5, 6};
		int[] dealRow = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6};
		int[] dealFaceUp = new int[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1};

		if (this.dealStep < dealCol.length) {
			this.addAnimation(this.dealStep,
					this.columnX[dealCol[this.dealStep]], this.rowY[dealRow[this.dealStep] + 1],
					this.columnX[0], this.rowY[0]);
			if (dealFaceUp[dealStep] == 1) {
				this.setFaceUp(cards, this.dealStep, true);
			}
		} else if (dealCol.length + 6 < this.dealStep) {
			this.dealDone = true;
			this.dealStep = 0;
			this.state = 4;
			this.markDirty();
			if (false == this.untimed) {
				MenuScreen.setSoftKeys(8, 4);
			}

			this.saveState();
		}

		++this.dealStep;
	}

	/**
	 * A -1 index is ignored, so callers can pass an empty peek result.
	 */
	private void pushStack(int cardIdx) {
		if (-1 != cardIdx) {
			stack[stackSize] = (byte)cardIdx;
			++stackSize;
		}
	}

	/**
	 * Returns whether the card was in the waste; removeWasteCard relies on this to count penalty.
	 */
	private boolean removeFromStack(int cardIdx) {
		boolean removed = false;
		if (-1 != cardIdx) {
			for(int i = 0; i < stackSize; ++i) {
				if (cardIdx == stack[i]) {
					for(int j = i; j < stackSize; ++j) {
						stack[i] = stack[j + 1];
					}

					--stackSize;
					removed = true;
				}
			}
		}

		return removed;
	}

	private void clearStack() {
		for(int i = 0; i < stack.length; ++i) {
			stack[i] = -1;
		}

		stackSize = 0;
	}

	/**
	 * A negative index yields -1, so peekStack on an empty waste returns -1.
	 */
	private int stackAt(int index) {
		return index < 0 ? -1 : stack[index];
	}

	private int peekStack() {
		return this.stackAt(stackSize - 1);
	}

	private int getStackSize() {
		return stackSize;
	}

	/**
	 * A stock card is one that is face down at the stock position.
	 */
	private boolean hasStockCards() {
		for(int i = 0; i < cards.length; ++i) {
			if (!this.isFaceUp(cards, i) && this.getX(cards, i) == this.columnX[0] && this.getY(cards, i) == this.rowY[0]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * With an empty stock, the first press only marks stuck; the next press returns the waste
	 * cards face down to the stock. Otherwise it turns up one card (autoMove) or three. If the
	 * stock runs short, penalty records the gap; for example, with two cards left, count is 2 and
	 * penalty 1. It returns true only if the stock still has cards after the draw.
	 */
	private boolean drawFromStock() {
		penalty = 0;
		int count = 0;
		if (false == this.hasStockCards()) {
			this.stuck = true;
		}

		if (this.stuck) {
			for(int i = 0; i < this.getStackSize(); ++i) {
				int cardIdx;
				if ((cardIdx = this.stackAt(i)) != -1 &&
						this.getX(cards, cardIdx) == this.columnX[1] &&
						this.getY(cards, cardIdx) == this.rowY[0]) {
					this.setCardPos(cards, cardIdx, this.columnX[0], this.rowY[0]);
					this.setFaceUp(cards, cardIdx, false);
				}
			}

			this.clearStack();
			if (false == this.hasStockCards()) {
				this.stuck = true;
			} else {
				this.stuck = false;
			}
		} else {
			for(int i = 0; i < cards.length; ++i) {
				if (!this.isFaceUp(cards, i) && this.getX(cards, i) == this.columnX[0] && this.getY(cards, i) == this.rowY[0]) {
					this.setCardPos(cards, i, this.columnX[1], this.rowY[0]);
					++count;
					this.setFaceUp(cards, i, true);
					this.pushStack(i);
					this.stuck = false;
					if (autoMove || count == 3) {
						for(int k = 0; k < cards.length; ++k) {
							if (!this.isFaceUp(cards, k) &&
									this.getX(cards, k) == this.columnX[0] &&
									this.getY(cards, k) == this.rowY[0]) {
								return true;
							}
						}

						this.stuck = true;
						return false;
					}
				}
			}

			if (!autoMove && count != 3) {
				penalty = 3 - count;
			}

			this.stuck = true;
		}

		return false;
	}

	/**
	 * The rank is right-aligned at x+14 and its font frame follows suit parity. Face-down cards at
	 * the stock x or top-row y are skipped, because drawBoard paints the stock itself.
	 */
	private void drawCard(Graphics g, int[] deck, int cardIdx, int x, int y) {
		if (this.isFaceUp(deck, cardIdx)) {
			cardFaces.drawPart(g, 3, x, y);
			markFont.drawString(g, this.suitNames[this.getSuit(deck, cardIdx)], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			if (this.getSuit(deck, cardIdx) % 2 == 0) {
				numberFont.setFrame(0);
			} else {
				numberFont.setFrame(1);
			}

			numberFont.drawString(g, this.rankNames[this.getRank(deck, cardIdx)], x + 13 + 1, y + 1, Graphics.TOP | Graphics.RIGHT);
		} else if (x != this.columnX[0] && y != this.rowY[0]) {
			cardFaces.drawPart(g, this.backFace, x, y);
		}
	}

	/**
	 * Drawing order sets overlap: slot frames, foundations, waste, columns from top row down,
	 * cards in flight, then the held fan on top. While fromWaste, the top waste card is left out
	 * because the fan draws it.
	 */
	private void drawBoard(Graphics g) {
		if (this.stuck) {
			cardFaces.drawPart(g, 2, this.columnX[0], this.rowY[0]);
		} else {
			cardFaces.drawPart(g, this.backFace, this.columnX[0], this.rowY[0]);
		}

		cardFaces.drawPart(g, 1, this.columnX[1], this.rowY[0]);
		cardFaces.drawPart(g, 6, this.columnX[3], this.rowY[0]);
		cardFaces.drawPart(g, 7, this.columnX[4], this.rowY[0]);
		cardFaces.drawPart(g, 4, this.columnX[5], this.rowY[0]);
		cardFaces.drawPart(g, 5, this.columnX[6], this.rowY[0]);

		for(int i = 0; i < this.foundationSlots.length; ++i) {
			int cardIdx;
			if ((cardIdx = this.foundationSlots[i]) != -1) {
				this.drawCard(g, cards, cardIdx, this.getX(cards, cardIdx), this.getY(cards, cardIdx));
			}
		}

		if (autoMove) {
			int count = this.getStackSize();
			if (this.fromWaste) {
				--count;
			}

			for(int i = 0; i < count; ++i) {
				int cardIdx = this.stackAt(i);
				this.drawCard(g, cards, cardIdx, this.getX(cards, cardIdx), this.getY(cards, cardIdx));
			}
		} else {
			int count = this.getStackSize();
			if (this.fromWaste) {
				--count;
			}

			for(int i = 0; i < count; ++i) {
				int offset = 0;
				// Fans the last cards of a three-card draw. With penalty 0 and 10 cards, i=9 gets
				// 12 px, i=8 gets 6 and i=7 gets 0; with penalty 1, i=9 gets 6 and i=8 gets 0.
				if (penalty < 3 && this.getStackSize() - i < 3 - penalty) {
					offset = 6 * (3 - (this.getStackSize() - i + penalty));
				}

				int cardIdx = this.stackAt(i);
				this.drawCard(g, cards, cardIdx, this.getX(cards, cardIdx) + offset, this.getY(cards, cardIdx));
			}
		}

		for(int row = 1; row < this.rowY.length; ++row) {
			for(int col = 0; col < this.columnX.length; ++col) {
				int cardIdx;
				if ((cardIdx = this.columnSlots[col][row]) != -1) {
					this.drawCard(g, cards, cardIdx, this.getX(cards, cardIdx), this.getY(cards, cardIdx));
				}
			}
		}

		for(int i = 0; i < this.animCount; ++i) {
			if (4 == this.state) {
				this.drawCard(g, cards,
						this.animations[i][0],
						this.getX(cards, this.animations[i][0]),
						this.getY(cards, this.animations[i][0]));
			} else {
				this.drawCard(g, cards,
						this.animations[i][0],
						this.getX(cards, this.animations[i][0]),
						this.getY(cards, this.animations[i][0]));
			}
		}

		int y = this.fanY;

		for(int i = 0; i < this.fanSlots.length; ++i) {
			int cardIdx;
			if ((cardIdx = this.fanSlots[i]) != -1) {
				this.drawCard(g, cards, cardIdx, this.fanX, y);
				y += this.cardSpacing;
			}
		}
	}

	/**
	 * Any face-down column card with nothing below it in its column is turned up.
	 */
	private void flipExposed() {
		for(int i = 0; i < cards.length; ++i) {
			if (!this.isFaceUp(cards, i) &&
					this.getY(cards, i) != this.rowY[0] &&
					this.isTopOfColumn(i)) {
				this.setFaceUp(cards, i, true);
				this.markDirty();
			}
		}

	}

	/**
	 * Only ranks 0 and 1 move on their own during normal play.
	 */
	private void autoPlayTick() {
		if (4 == this.state) {
			this.autoFoundation(2);
		}
	}

	/**
	 * Nothing happens unless the card's rank equals the foundation count. addAnimation refuses a
	 * card already in flight, so a repeated call cannot bump the count twice. One
	 * advanceAnimations step runs at once to start the flight.
	 */
	private void moveToFoundation(int cardIdx, boolean fromStack) {
		int suit = this.getSuit(cards, cardIdx);
		if (this.getRank(cards, cardIdx) == foundation[suit]) {
			// The flight starts where drawBoard shows the waste top: in three-card mode 12 px right
			// at penalty 0 and 6 at 1.
			if (fromStack) {
				int offset = 0;
				if (!autoMove && penalty < 2) {
					offset = 6 * (2 - penalty);
				}

				this.setCardPos(cards, cardIdx, this.getX(cards, cardIdx) + offset, this.getY(cards, cardIdx));
			}

			if (this.addAnimation(cardIdx, this.columnX[3 + this.getSuit(cards, cardIdx)],
					this.rowY[0],
					this.getX(cards, cardIdx),
					this.getY(cards, cardIdx))) {
				foundation[suit]++;
				if (fromStack) {
					this.removeWasteCard(cardIdx);
				}

				this.advanceAnimations();
				this.layoutCards(this.width, this.height);
				this.updateCursor();
				this.updateFoundationSlots();
			}
		}
	}

	/**
	 * Scans the column cards first, then the waste top, moving each eligible card below maxRank;
	 * returns whether anything moved.
	 */
	private boolean autoFoundation(int maxRank) {
		boolean moved = false;

		for(int i = 0; i < cards.length; ++i) {
			if (this.getY(cards, i) != this.rowY[0] &&
					this.isFaceUp(cards, i) &&
					this.getRank(cards, i) < maxRank &&
					this.getRank(cards, i) == foundation[this.getSuit(cards, i)] &&
					this.isTopOfColumn(i)) {
				this.moveToFoundation(i, false);
				moved = true;
			}
		}

		int top = this.peekStack();
		if (-1 != top &&
				this.isFaceUp(cards, top) &&
				this.getRank(cards, top) < maxRank &&
				this.getRank(cards, top) == foundation[this.getSuit(cards, top)]) {
			this.moveToFoundation(top, true);
			moved = true;
		}

		return moved;
	}

	/**
	 * Raising penalty shifts the draw-three fan, so the two remaining cards are drawn at 0 and 6
	 * px.
	 */
	private void removeWasteCard(int cardIdx) {
		if (this.removeFromStack(cardIdx)) {
			++penalty;
		}

	}

	/**
	 * Returns false for a card already listed. Play flights take 7 frames and deal flights 4.
	 */
	private boolean addAnimation(int card, int destX, int destY, int srcX, int srcY) {
		for(int animIdx = 0; animIdx < this.animCount; ++animIdx) {
			if (card == this.animations[animIdx][0]) {
				return false;
			}
		}

		this.animations[this.animCount][0] = card;
		this.animations[this.animCount][1] = srcX;
		this.animations[this.animCount][2] = srcY;
		this.animations[this.animCount][3] = destX;
		this.animations[this.animCount][4] = destY;
		if (4 == this.state) {
			this.animations[this.animCount][5] = 7;
		} else {
			this.animations[this.animCount][5] = 4;
		}

		++this.animCount;
		return true;
	}

	/**
	 * Position at f frames left is src + (dst-src)/7*(7-f). For example, src 6 and dst 78 give 6,
	 * 16, 26 and so on, and the last frame snaps to 78, so any remainder of the integer division
	 * lands in the final jump. Finished entries are then shifted out. A landing refreshes the
	 * foundations and moves the cursor off any spot that has become invalid.
	 */
	private void advanceAnimations() {
		boolean landed = false;

		int i;
		for(i = 0; i < this.animCount; ++i) {
			if (0 < this.animations[i][5]) {
				if (this.animations[i][5] == 1) {
					this.setCardPos(cards, this.animations[i][0],
							this.animations[i][3],
							this.animations[i][4]);
					landed = true;
				} else {
					int x = (this.animations[i][3] - this.animations[i][1]) / 7 * (7 - this.animations[i][5]) + this.animations[i][1];
					int y = (this.animations[i][4] - this.animations[i][2]) / 7 * (7 - this.animations[i][5]) + this.animations[i][2];
					this.setCardPos(cards, this.animations[i][0], x, y);
				}

				--this.animations[i][5];
				this.markDirty();
			}
		}

		for(i = 0; i < this.animCount; ++i) {
			if (this.animations[i][5] <= 0) {
				for(int j = i; j < this.animCount - 1; ++j) {
					for(int k = 0; k < 6; ++k) {
						this.animations[j][k] = this.animations[j + 1][k];
					}
				}

				--this.animCount;
			}
		}

		if (landed) {
			this.updateFoundationSlots();
			this.snapCursor();
		}

	}

	/**
	 * Returns the first card at exactly these coordinates, or -1.
	 */
	private int findCard(int x, int y) {
		for(int i = 0; i < cards.length; ++i) {
			if (x == this.getX(cards, i) && y == this.getY(cards, i)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * True when no card shares its x and lies lower; foundation cards share x with columns 3 to 6.
	 */
	private boolean isTopOfColumn(int cardIdx) {
		for(int i = 0; i < cards.length; ++i) {
			if (this.getX(cards, cardIdx) == this.getX(cards, i) && this.getY(cards, cardIdx) < this.getY(cards, i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * False when a face-up card lies above the row in that column. placeCard then lifts from the
	 * top of the face-up run.
	 */
	private boolean canStackAt(int col, int row) {
		if (row == 1) {
			return true;
		} else {
			for(int i = 0; i < cards.length; ++i) {
				if (this.columnX[col] == this.getX(cards, i) && this.getY(cards, i) < this.rowY[row] && this.isFaceUp(cards, i)) {
					return false;
				}
			}

			return true;
		}
	}

	private boolean isSlotEmpty(int col, int row) {
		for(int i = 0; i < cards.length; ++i) {
			if (this.columnX[col] == this.getX(cards, i) && this.rowY[row] == this.getY(cards, i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Decides every cursor stop. While holding, the stock and foundations are excluded. The held
	 * card's own spot is allowed, as is an empty row 1 for rank 12, or a column-top card one rank
	 * higher in the other colour group. Without a held card, the stock, the waste and any face-up
	 * or top column card are allowed, except in the foundation row.
	 */
	private boolean canMoveTo(int col, int row, boolean held, int cardIdx) {
		if (held) {
			if (0 == col && 0 == row) {
				return false;
			}

			if (3 <= col && row == 0) {
				return false;
			}

			if (this.columnX[col] == this.getX(cards, cardIdx) && this.rowY[row] == this.getY(cards, cardIdx)) {
				return true;
			}

			if (13 == this.getRank(cards, cardIdx) + 1 && 1 == row && this.isSlotEmpty(col, row)) {
				return true;
			}

			for(int i = 0; i < cards.length; ++i) {
				if (this.columnX[col] == this.getX(cards, i) &&
						this.rowY[row] == this.getY(cards, i) &&
						this.isRed(cards, cardIdx) != this.isRed(cards, i) &&
						this.getRank(cards, cardIdx) + 1 == this.getRank(cards, i) &&
						this.isTopOfColumn(i)) {
					return true;
				}
			}
		} else {
			if ((0 == col || 1 == col) && 0 == row) {
				return true;
			}

			for(int i = 0; i < cards.length; ++i) {
				if (this.columnX[col] == this.getX(cards, i) &&
						this.rowY[row] == this.getY(cards, i) &&
						(this.isFaceUp(cards, i) || this.isTopOfColumn(i)) &&
						(3 > col || 0 != row)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The cursor sits 12 px right of the slot, 6 px lower on the stock, and a further 12 or 6 px
	 * right on a fanned draw-three waste. While holding, it shifts 4 px right and one cardSpacing
	 * down over an occupied slot, which is where dropHeld would land the card.
	 */
	private void updateCursor() {
		if (false == this.untimed && this.state != 1) {
			if (this.holding) {
				MenuScreen.setSoftKeys(-1, 4);
			} else if (this.cursorColumn == 0 && this.cursorRow == 0) {
				MenuScreen.setSoftKeys(8, 4);
			} else {
				MenuScreen.setSoftKeys(7, 4);
			}

			if (this.won || this.timeUp) {
				MenuScreen.setSoftKeys(0, -1);
			}
		}

		int xOffset = 12;
		int y = this.rowY[this.cursorRow];
		if (this.cursorColumn == 0 && this.cursorRow == 0) {
			y += 6;
		}

		if (this.cursorColumn == 1 && this.cursorRow == 0 && !autoMove && 0 != this.getStackSize()) {
			if (0 == penalty) {
				xOffset += 12;
			} else if (1 == penalty) {
				xOffset += 6;
			}
		}

		if (!this.holding) {
			this.cursorSprite.setPosition(this.columnX[this.cursorColumn] + xOffset, y);
			this.cursorMoved = true;
		} else {
			if (this.heldCard == this.findCard(this.columnX[this.cursorColumn], this.rowY[this.cursorRow]) ||
					this.cursorRow == 0 ||
					this.isSlotEmpty(this.cursorColumn, this.cursorRow)) {
				this.cursorSprite.setPosition(this.columnX[this.cursorColumn] + xOffset + 4, y);
				this.cursorMoved = true;
				return;
			}

			this.cursorSprite.setPosition(this.columnX[this.cursorColumn] + xOffset + 4, y + this.cardSpacing);
			this.cursorMoved = true;
		}
	}

	private void resetCursor() {
		this.cursorColumn = 0;
		this.cursorRow = 0;
	}

	/**
	 * Restores the last snapshot, undoing everything since the latest saveState, and drops any
	 * held card and any card still in flight.
	 */
	private void undo() {
		this.restoreState();
		this.animCount = 0;
		this.heldCard = -1;
		this.holding = false;
		this.fromWaste = false;
		if (false == this.hasStockCards()) {
			this.stuck = true;
		} else {
			this.stuck = false;
		}

		this.layoutCards(this.width, this.height);
		this.updateCursor();
		this.updateFoundationSlots();
		this.snapCursor();
	}

	/**
	 * Row 0 is ignored. When not holding, the cursor first jumps to the top of the column's
	 * face-up run, so the whole run is picked up.
	 */
	private void placeCard() {
		if (0 != this.cursorRow) {
			if (this.holding) {
				this.dropHeld();
			} else {
				if (!this.canStackAt(this.cursorColumn, this.cursorRow)) {
					this.moveCursorTop();
				}

				this.selectFromCursor();
			}
		}
	}

	/**
	 * Called after changes that can remove the card under the cursor.
	 */
	private void snapCursor() {
		if (false == this.canMoveTo(this.cursorColumn, this.cursorRow, this.holding, this.heldCard)) {
			this.moveCursorUp();
			this.updateCursor();
		}
	}

	/**
	 * Stays put and returns true in a column row even when nothing is reachable below.
	 */
	private boolean moveCursorDown() {
		for(int i = this.cursorRow + 1; i < this.rowY.length; ++i) {
			if (this.canMoveTo(this.cursorColumn, i, this.holding, this.heldCard)) {
				this.cursorRow = i;
				return true;
			}
		}

		if (0 != this.cursorRow) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans up from the deepest row to the current one; false on row 0.
	 */
	private boolean moveCursorBottom() {
		if (this.cursorRow <= 0) {
			return false;
		} else {
			for(int i = this.rowY.length - 1; this.cursorRow <= i; --i) {
				if (this.canMoveTo(this.cursorColumn, i, this.holding, this.heldCard)) {
					this.cursorRow = i;
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * When nothing above is reachable, it falls back to the waste if canMoveTo accepts it.
	 */
	private boolean moveCursorUp() {
		for(int i = this.cursorRow - 1; 0 <= i; --i) {
			if (this.canMoveTo(this.cursorColumn, i, this.holding, this.heldCard)) {
				this.cursorRow = i;
				return true;
			}
		}

		if (this.canMoveTo(1, 0, this.holding, this.heldCard)) {
			this.cursorColumn = 1;
			this.cursorRow = 0;
			return true;
		} else {
			return false;
		}
	}

	private boolean moveCursorTop() {
		for(int i = 1; i < this.cursorRow; ++i) {
			if (this.canMoveTo(this.cursorColumn, i, this.holding, this.heldCard)) {
				this.cursorRow = i;
				return true;
			}
		}

		return false;
	}

	/**
	 * On row 0 it stays in the top row. In the columns it lands on the deepest allowed row, and it
	 * wraps around from the rightmost column when nothing lies to the left.
	 */
	private boolean moveCursorPrevColumn() {
		int j;
		int i;
		for(i = this.cursorColumn - 1; 0 <= i; --i) {
			if (0 == this.cursorRow) {
				if (this.canMoveTo(i, 0, this.holding, this.heldCard)) {
					this.cursorColumn = i;
					return true;
				}
			} else {
				for(j = this.rowY.length - 1; 1 <= j; --j) {
					if (this.canMoveTo(i, j, this.holding, this.heldCard)) {
						this.cursorColumn = i;
						this.cursorRow = j;
						return true;
					}
				}
			}
		}

		for(i = this.columnX.length - 1; 0 <= i; --i) {
			for(j = this.rowY.length - 1; 1 <= j; --j) {
				if (this.canMoveTo(i, j, this.holding, this.heldCard)) {
					this.cursorColumn = i;
					this.cursorRow = j;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * When the top row to the right offers nothing, it drops into the columns to the right, then
	 * wraps around from column 0.
	 */
	private boolean moveCursorNextColumn() {
		for(int i = this.cursorColumn + 1; i < this.columnX.length; ++i) {
			if (0 == this.cursorRow) {
				if (this.canMoveTo(i, 0, this.holding, this.heldCard)) {
					this.cursorColumn = i;
					return true;
				}
			} else {
				for(int j = this.rowY.length - 1; 1 <= j; --j) {
					if (this.canMoveTo(i, j, this.holding, this.heldCard)) {
						this.cursorColumn = i;
						this.cursorRow = j;
						return true;
					}
				}
			}
		}

		if (0 == this.cursorRow) {
			for(int i = this.cursorColumn + 1; i < this.columnX.length; ++i) {
				for(int j = this.rowY.length - 1; 1 <= j; --j) {
					if (this.canMoveTo(i, j, this.holding, this.heldCard)) {
						this.cursorColumn = i;
						this.cursorRow = j;
						return true;
					}
				}
			}
		}

		for(int i = 0; i < this.columnX.length; ++i) {
			for(int j = this.rowY.length - 1; 1 <= j; --j) {
				if (this.canMoveTo(i, j, this.holding, this.heldCard)) {
					this.cursorColumn = i;
					this.cursorRow = j;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * On the waste, an empty pile draws from the stock and otherwise the top card is picked up. In
	 * a column, a face-down card is turned up rather than lifted. Returns the resulting holding
	 * flag.
	 */
	private boolean selectFromCursor() {
		if (this.cursorColumn == 1 && this.cursorRow == 0) {
			if (this.getStackSize() <= 0) {
				this.saveState();
				this.drawFromStock();
			} else {
				if (-1 == (this.heldCard = this.peekStack())) {
					return this.holding;
				}

				this.holding = true;
				this.fromWaste = true;
			}
		} else {
			if ((this.heldCard = this.findCard(this.columnX[this.cursorColumn], this.rowY[this.cursorRow])) == -1) {
				return this.holding;
			}

			if (!this.isFaceUp(cards, this.heldCard)) {
				this.setFaceUp(cards, this.heldCard, true);
				this.heldCard = -1;
				this.holding = false;
			} else {
				this.holding = true;
			}
		}

		return this.holding;
	}

	/**
	 * Dropping onto the held card's own spot moves nothing and just releases it. No game rule is
	 * checked here; canMoveTo has already limited the cursor.
	 */
	private boolean dropHeld() {
		boolean moved = false;
		if (-1 == this.heldCard) {
			return false;
		} else {
			if (this.getX(cards, this.heldCard) != this.columnX[this.cursorColumn] ||
					this.getY(cards, this.heldCard) != this.rowY[this.cursorRow]) {
				this.saveState();
				int dstX = this.columnX[this.cursorColumn];
				int dstY = this.rowY[this.cursorRow];
				int heldX = this.getX(cards, this.heldCard);
				int heldY = this.getY(cards, this.heldCard);
				if (this.heldCard != this.findCard(this.columnX[this.cursorColumn], this.rowY[this.cursorRow]) &&
						!this.isSlotEmpty(this.cursorColumn, this.cursorRow)) {
					// Over another card, the move lands one card below it.
					dstY += this.cardSpacing;
				}

				if (this.fromWaste) {
					this.setCardPos(cards, this.heldCard, dstX, dstY);
					this.removeWasteCard(this.heldCard);
					moved = true;
				} else {
					// Scans the rows top-down, so the held card and every card under it keep their
					// order, each placed one spacing lower.
					for(int i = 0; i < this.rowY.length; ++i) {
						for(int j = 0; j < this.columnX.length; ++j) {
							int k = 0;

							while(true) {
								if (k >= cards.length) {
									break;
								}

								if (this.columnX[j] == this.getX(cards, k) &&
										this.rowY[i] == this.getY(cards, k)) {
									if (-1 != this.heldCard &&
											heldX == this.getX(cards, k) &&
											heldY <= this.getY(cards, k)) {
										this.setCardPos(cards, k, dstX, dstY);
										dstY += this.cardSpacing;
										moved = true;
									}
									break;
								}

								++k;
							}
						}
					}
				}
			}

			this.heldCard = -1;
			this.holding = false;
			this.fromWaste = false;
			if (moved) {
				this.layoutCards(this.width, this.height);
				this.updateCursor();
				this.updateFoundationSlots();
			}

			return moved;
		}
	}

	/**
	 * If the rank does not fit the foundation, moveToFoundation does nothing and the card is just
	 * released.
	 */
	private void cancelHeld() {
		if (this.holding) {
			if (1 == this.cursorColumn && 0 == this.cursorRow) {
				this.saveState();
				this.moveToFoundation(this.heldCard, true);
			} else if (this.isTopOfColumn(this.heldCard)) {
				this.saveState();
				this.moveToFoundation(this.heldCard, false);
			}

			this.heldCard = -1;
			this.holding = false;
			this.fromWaste = false;
		}
	}

	/**
	 * Rank limit 13 covers every rank, unlike the ranks-below-2 limit of autoPlayTick.
	 */
	private boolean autoMoveAll() {
		return this.autoFoundation(13);
	}

	/**
	 * Each case takes both the MIDP game action and the digit key: UP/2, LEFT/4, RIGHT/6, DOWN/8
	 * and FIRE/5. repeatTimer drops once per call, so a second fire within three calls of the
	 * first takes the cancelHeld branch and sends the held card to its foundation.
	 */
	private boolean handlePlayKey(int key) {
		boolean ret = false;
		if (0 < this.repeatTimer) {
			--this.repeatTimer;
		}

		switch(key) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			this.moveCursorUp();
			this.repeatTimer = 0;
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			this.moveCursorPrevColumn();
			this.repeatTimer = 0;
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			this.moveCursorNextColumn();
			this.repeatTimer = 0;
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			// moveCursorDown returns false only from row 0 with nothing reachable below. The
			// cursor then tries left, then right.
			if (!this.moveCursorDown() && !this.moveCursorPrevColumn()) {
				this.moveCursorNextColumn();
			}

			this.repeatTimer = 0;
			break;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			if (0 < this.cooldown) {
				ret = false;
				break;
			}

			ret = true;
			if (0 < this.repeatTimer) {
				this.cancelHeld();
				this.repeatTimer = 0;
			} else {
				if (this.holding) {
					// A successful drop returns false, so handleKey treats the move as finished
					// rather than as holding.
					if (this.dropHeld()) {
						ret = false;
					}

					this.moveCursorBottom();
				} else if (this.cursorColumn == 0 && this.cursorRow == 0) {
					this.saveState();
					this.drawFromStock();
				} else {
					this.selectFromCursor();
				}

				this.repeatTimer = 3;
			}
			break;
		case Canvas.KEY_POUND:
			if (0 < this.cooldown) {
				ret = false;
				break;
			}

			this.placeCard();
			this.repeatTimer = 0;
			ret = true;
			break;
		case Canvas.KEY_STAR:
			if (0 < this.cooldown) {
				ret = false;
				break;
			}

			this.undo();
			ret = true;
			this.repeatTimer = 0;
			break;
		case Canvas.KEY_NUM0:
			// Starts the auto-finish that handleKey runs while cooldown is positive.
			this.saveState();
			this.cooldown = 10;
			ret = true;
			this.repeatTimer = 0;
			break;
		default:
			break;
		}

		// The left soft key draws from the stock when the cursor is on it, then returns the cursor
		// to the stock.
		if (MainCanvas.leftSoftKey == key && !this.holding) {
			if (this.cursorColumn == 0 && this.cursorRow == 0) {
				this.saveState();
				this.drawFromStock();
			}

			this.resetCursor();
			ret = true;
			this.repeatTimer = 0;
		}

		return ret;
	}

	/**
	 * Also called just before each move, so undo reverts only the latest move.
	 */
	private void saveState() {
		System.arraycopy(cards, 0, savedCards, 0, savedCards.length);
		System.arraycopy(stack, 0, savedStack, 0, savedStack.length);
		savedStackSize = stackSize;
		System.arraycopy(foundation, 0, savedFoundation, 0, savedFoundation.length);
		savedPenalty = penalty;
	}

	private void restoreState() {
		System.arraycopy(savedCards, 0, cards, 0, cards.length);
		System.arraycopy(savedStack, 0, stack, 0, stack.length);
		stackSize = savedStackSize;
		System.arraycopy(savedFoundation, 0, foundation, 0, foundation.length);
		penalty = savedPenalty;
	}

	/**
	 * For example, 3725000 ms gives 1 h, 2 min and 5 s, formatted as "1:02:05".
	 */
	private String formatTime() {
		long hours = elapsedMillis / 3600000L;
		long minutes = (elapsedMillis - hours * 3600000L) / 60000L;
		long seconds = (elapsedMillis - (hours * 3600000L + minutes * 60000L)) / 1000L;
		return (new StringBuffer()).append(hours)
				.append(":").append(10L <= minutes ? String.valueOf(minutes) : new StringBuffer().append("0").append(minutes).toString())
				.append(":").append(10L <= seconds ? String.valueOf(seconds) : new StringBuffer().append("0").append(seconds).toString())
				.toString();
	}

	/**
	 * Marks only the timer strip; handleKey may widen this to the full screen later in the same
	 * call.
	 */
	private void updateTimer() {
		elapsedMillis = System.currentTimeMillis() - this.startMillis;
		this.setDirtyRect(this.width / 2 - MenuScreen.textFont.stringWidth("X 0:00:00 X") / 2,
				this.height - 16 + MenuScreen.textFont.getHeight() / 2,
				MenuScreen.textFont.stringWidth("X 0:00:00 X"),
				MenuScreen.textFont.getHeight());
	}

	/**
	 * Back-dates the start by the elapsed time, so the clock resumes from elapsedMillis after a
	 * load, a pause or the time cheat.
	 */
	private void resetStartMillis() {
		this.startMillis = System.currentTimeMillis() - elapsedMillis;
	}

	private void showWin() {
		MenuScreen.setSoftKeys(0, -1);
		MenuScreen.setPageText(GMIDlet.texts[21][0], true);
	}

	private void forwardKey(int key) {
		MenuScreen.scrollPageByKey(key);
	}

	private void drawStatus(Graphics g) {
		MenuScreen.drawPopup(g, 58, this.height - 29);
	}

	private void showLevelMessage() {
		// The message is chosen by the level just reached, before checkCheat increments timeLevel.
		MenuScreen.setPageText(GMIDlet.texts[24][timeLevel], true);
		MenuScreen.setSoftKeys(0, -1);
	}

	private void checkCheat(int key) {
		// Keys *, 6, 5, *, # in order set the elapsed time to the current level's limit. No key
		// and a repeat of the last key are skipped; a wrong key restarts the sequence.
		if (this.lastCheatKey != key && 0 != key) {
			this.lastCheatKey = key;
			this.altCheatInput[this.cheatIndex] = key;
			if (this.altCheatInput[this.cheatIndex] == this.altCheatSequence[this.cheatIndex]) {
				++this.cheatIndex;
				if (this.cheatIndex >= this.altCheatSequence.length) {
					this.cheatIndex = 0;
					System.out.println(new StringBuffer().append("cheat2 ").append(elapsedMillis).toString());
					if (0 == this.timeLevel) {
						elapsedMillis = 300000L;
					}

					if (1 == this.timeLevel) {
						elapsedMillis = 600000L;
					}

					if (2 == this.timeLevel) {
						elapsedMillis = 900000L;
					}

					this.resetStartMillis();
				}
			} else {
				this.cheatIndex = 0;
			}
		}

		// Once timeLevel is 3, none of the limits apply.
		if (0 == this.timeLevel && 300000L < elapsedMillis) {
			this.timeUp = true;
		}

		if (1 == this.timeLevel && 600000L < elapsedMillis) {
			this.timeUp = true;
		}

		if (2 == this.timeLevel && 900000L < elapsedMillis) {
			this.timeUp = true;
		}

		if (this.timeUp) {
			this.showLevelMessage();
			++this.timeLevel;
		}

	}

	/**
	 * Ignores the first five calls, including key-0 frames, so a key still held does not dismiss
	 * the notice at once. After that, fire or the left soft key clears timeUp and restarts the
	 * clock.
	 */
	private void handleLockedKey(int key) {
		++this.keyRepeats;
		if (this.keyRepeats < 6) {
			return;
		}

		this.forwardKey(key);
		if (key == MainCanvas.leftSoftKey || Canvas.FIRE == key || Canvas.KEY_NUM5 == key) {
			this.timeUp = false;
			this.keyRepeats = 0;
			if (this.cursorColumn == 0 && this.cursorRow == 0) {
				MenuScreen.setSoftKeys(8, 4);
			} else {
				MenuScreen.setSoftKeys(7, 4);
			}

			this.resetStartMillis();
		}

	}

	private void drawLevelNotice(Graphics g) {
		if (this.timeUp) {
			MenuScreen.drawPopup(g, 66, this.height - 31);
		}

	}

	private void drawTimer(Graphics g) {
		if (!this.untimed) {
			MenuScreen.drawLabel(g, this.formatTime(), this.width / 2, this.height - 16, " 0:00:00", true);
		}
	}

	/**
	 * Garbage collection and yields around the loads free memory and let the host repaint between
	 * steps.
	 */
	private void loadResources() {
		System.gc();
		Thread.yield();
		MenuScreen.refreshHost();
		this.numberFont = new BitmapFont(new byte[][]{
				{-1, -1, -1, -1, 14, 0, 117, -39, -54, 29},
				{54, -47, -34, 0, 0, 0, 5, 90, -59, 60}
		});
		this.numberFont.load("/cardNumbers.png", "/cardNumbers.txt");
		this.markFont = new BitmapFont();
		this.markFont.load("/cardMarks.png", "/cardMarks.txt");
		MenuScreen.refreshHost();
		this.cardFaces = new Sprite("/cardFaces.fgm");
		this.cursorSprite = new Sprite("/card_cursor.spr");
		MenuScreen.refreshHost();
		System.gc();
		Thread.yield();
		MenuScreen.refreshHost();
	}

	public final boolean isInteractive() {
		if (!this.timeUp && !this.won && this.state != 3 && this.state != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called each frame, with key 0 when nothing is pressed.
	 */
	public final void handleKey(int key) {
		if (this.paused) {
			this.markDirty();
			return;
		}
		switch(this.state) {
		case 0:
			this.markDirty();
			return;
		case 1:
			this.markDirty();
			return;
		case 2:
			return;
		case 3:
			// The first frame runs 28 steps, so the reset and 27 cards start together; after that,
			// one step runs per frame.
			if (27 <= this.dealStep) {
				this.stepDeal();
			} else {
				for(int i = 0; i < 28; ++i) {
					this.stepDeal();
				}
			}

			this.advanceAnimations();
			this.markDirty();
			return;
		case 4:
			if (this.untimed) {
				return;
			}

			if (this.timeUp) {
				this.handleLockedKey(key);
				this.updateFoundationSlots();
				this.markDirty();
				return;
			} else if (this.won) {
				this.advanceAnimations();
				this.forwardKey(key);
				this.updateFoundationSlots();
				if (MainCanvas.leftSoftKey == key || Canvas.FIRE == key || Canvas.KEY_NUM5 == key) {
					this.state = 5;
					// Confirming a win records the result, clears slotMoves[0] and saves slot 1.
					this.recordResult();
					GMIDlet.slotMoves[0] = 0;
					GMIDlet.saveGame(1);
				}

				this.markDirty();
				return;
			} else {
				this.updateTimer();
				this.advanceAnimations();
				++this.frameCounter;
				// Auto-play and flipping run every sixth call, and win and time checks run on
				// those same frames.
				if (5 < this.frameCounter) {
					this.frameCounter = 0;
					this.autoPlayTick();
					this.flipExposed();
				}

				boolean handled = this.handlePlayKey(key);
				if (0 < this.cooldown) {
					--this.cooldown;
					// Each successful move resets the cooldown to 10, so auto-finish runs until
					// ten calls pass with no move.
					if (this.autoMoveAll()) {
						this.cooldown = 10;
					}

					this.flipExposed();
					if (key != 0) {
						this.updateCursor();
					}

					this.updateFoundationSlots();
				} else if (key != 0 && (this.holding || this.fromWaste || handled)) {
					if (key != 0) {
						this.updateCursor();
						this.computeDrawSlots();
					}
				} else if (key != 0) {
					this.updateCursor();
				}

				if (0 == this.frameCounter) {
					this.checkWin();
					this.checkCheat(key);
				}

				if (0 != key || this.cursorMoved || this.introFrames < 2) {
					this.cursorMoved = false;
					this.markDirty();
				}

				if (this.introFrames < 2) {
					++this.introFrames;
				}

				// Keys *, 5, 6, *, # in order mark the game won, with the same skipping and
				// restart rules.
				if (this.lastKey != key && 0 != key) {
					this.lastKey = key;
					this.cheatInput[this.cheatProgress] = key;
					if (this.cheatInput[this.cheatProgress] == this.cheatSequence[this.cheatProgress]) {
						++this.cheatProgress;
						if (this.cheatProgress >= this.cheatSequence.length) {
							this.cheatProgress = 0;
							this.won = true;
							this.showWin();
							MenuScreen.setSoftKeys(0, -1);
						}
					} else {
						this.cheatProgress = 0;
					}
				}

				return;
			}
		case 5:
			this.markDirty();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false without recording when slotMoves[0] is 0. A won game reports its time; any
	 * other game reports -1.
	 */
	private boolean recordResult() {
		if (GMIDlet.slotMoves[0] == 0) {
			return false;
		} else {
			if (autoMove) {
				GMIDlet.updateSlot(0, true, this.won ? elapsedMillis : -1L);
			} else {
				GMIDlet.updateSlot(0, false, this.won ? elapsedMillis : -1L);
			}

			return true;
		}
	}

	/**
	 * In play, the board is repainted only when the whole screen is dirty; otherwise only the
	 * timer and the cursor are drawn.
	 */
	public final void paint(Graphics g) {
		if (this.paused) {
			MenuScreen.drawBackground(g);
			return;
		}

		if (this.state != 4) {
			MenuScreen.drawBackground(g);
		}

		switch(this.state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			this.drawBoard(g);
			return;
		case 4:
			if (this.dirtyWidth == this.width && this.dirtyHeight == this.height) {
				MenuScreen.drawBackground(g);
			}

			if (this.won) {
				this.drawTimer(g);
				this.drawBoard(g);
				this.drawStatus(g);
			} else if (this.timeUp) {
				this.drawTimer(g);
				this.drawBoard(g);
				this.drawLevelNotice(g);
			} else {
				this.drawTimer(g);
				if (this.dirtyWidth == this.width && this.dirtyHeight == this.height) {
					this.drawBoard(g);
				}

				this.cursorSprite.draw(g);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A height of 5000 forces the spacing back to 8 before the save, so slot 2 stores the full
	 * layout that start mode 0 reloads.
	 */
	public final void pause() {
		if (false == this.untimed) {
			this.layoutCards(this.width, 5000);
			GMIDlet.saveGame(2);
		}

	}

	/**
	 * While paused is set, handleKey only marks dirty and paint only draws the background, until
	 * resume clears it.
	 */
	public final void requestRedraw() {
		this.paused = true;
	}

	public final void resume() {
		this.markDirty();
		this.resetStartMillis();
		if (this.untimed) {
			MenuScreen.setSoftKeys(0, 1);
		} else {
			this.updateCursor();
		}

		this.paused = false;
	}

	/**
	 * Swaps each position, from last to first, with a randomly chosen one.
	 */
	private void shuffle(int[] deck) {
		Random rndGen = new Random();

		for(int i = deck.length - 1; 0 <= i; --i) {
			int j = Math.abs(rndGen.nextInt()) % deck.length;
			int temp = deck[i];
			deck[i] = deck[j];
			deck[j] = temp;
		}

	}

	/**
	 * A suit is complete when its foundation count reaches 13.
	 */
	private void checkWin() {
		if (13 <= foundation[0] && 13 <= foundation[1] &&
				13 <= foundation[2] && 13 <= foundation[3]) {
			this.won = true;
			this.showWin();
		}

	}

	/**
	 * Picks a spacing so the deepest row fits: (h-58)/row, capped at 8. For example, h=208 with
	 * the deepest card in row 20 gives 150/20 = 7. Card y values are remapped through the old rowY
	 * before rowY is rebuilt, because the lookup needs the old rows.
	 */
	private void layoutCards(int w, int h) {
		int maxY = 0;

		for(int i = 0; i < cards.length; ++i) {
			maxY = Math.max(maxY, this.getY(cards, i));
		}

		for(int row = 0; row < this.rowY.length; ++row) {
			if (maxY == this.rowY[row]) {
				int spacing;
				if ((spacing = (h - 24 - 24 - 10) / (0 == row ? 1 : row)) < 8) {
					this.cardSpacing = spacing;
				} else {
					this.cardSpacing = 8;
				}
				break;
			}
		}

		for(int i = 0; i < cards.length; ++i) {
			for(int row = 1; row < this.rowY.length; ++row) {
				if (this.getY(cards, i) == this.rowY[row]) {
					int y = this.cardSpacing * (row - 1) + 24;
					this.setCardPos(cards, i, this.getX(cards, i), y);
					break;
				}
			}
		}

		this.rowY[0] = 2;

		for(int row = 1; row < this.rowY.length; ++row) {
			this.rowY[row] = this.cardSpacing * (row - 1) + 24;
		}

	}

	/**
	 * The held run is left out of columnSlots unless it came from the waste, so it is drawn only
	 * once in the fan.
	 */
	private void computeDrawSlots() {
		for(int col = 0; col < this.columnSlots.length; ++col) {
			for(int row = 0; row < this.columnSlots[col].length; ++row) {
				this.columnSlots[col][row] = -1;
			}
		}

		for(int i = 0; i < cards.length; ++i) {
			if (this.rowY[0] != this.getY(cards, i) &&
					(this.fromWaste ||
							-1 == this.heldCard ||
							this.getX(cards, this.heldCard) != this.getX(cards, i) ||
							this.getY(cards, this.heldCard) > this.getY(cards, i))) {
				slotSearch:
				for(int row = 1; row < this.rowY.length; ++row) {
					for(int col = 0; col < this.columnX.length; ++col) {
						if (this.columnX[col] == this.getX(cards, i) &&
								this.rowY[row] == this.getY(cards, i)) {
							this.columnSlots[col][row] = i;
							break slotSearch;
						}
					}
				}
			}
		}

		for(int i = 0; i < this.fanSlots.length; ++i) {
			this.fanSlots[i] = -1;
		}

		if (this.holding) {
			int x = this.columnX[this.cursorColumn] + 4;
			int y = this.rowY[this.cursorRow];
			if (this.fromWaste) {
				if (autoMove) {
					if (this.heldCard != this.findCard(this.columnX[this.cursorColumn], this.rowY[this.cursorRow]) &&
							this.cursorRow != 0 &&
							!this.isSlotEmpty(this.cursorColumn, this.cursorRow)) {
						y += this.cardSpacing;
					}

					this.fanX = x;
					this.fanY = y;
					this.fanSlots[0] = this.peekStack();
					return;
				} else {
					if (this.cursorRow == 0) {
						int offset = 0;
						if (0 == penalty) {
							offset = 12;
						} else if (1 == penalty) {
							offset = 6;
						}

						x += offset;
					}

					if (this.heldCard != this.findCard(this.columnX[this.cursorColumn], this.rowY[this.cursorRow]) &&
							this.cursorRow != 0 &&
							!this.isSlotEmpty(this.cursorColumn, this.cursorRow)) {
						y += this.cardSpacing;
					}

					this.fanX = x;
					this.fanY = y;
					this.fanSlots[0] = this.peekStack();
					return;
				}
			} else {
				if (this.heldCard != this.findCard(this.columnX[this.cursorColumn], this.rowY[this.cursorRow]) &&
						!this.isSlotEmpty(this.cursorColumn, this.cursorRow)) {
					y += this.cardSpacing;
				}

				int heldRow = 0;

				for(int row = 1; row < this.rowY.length; ++row) {
					if (this.rowY[row] == this.getY(cards, this.heldCard)) {
						heldRow = row;
						break;
					}
				}

				for(int i = 0; i < cards.length; ++i) {
					if (this.rowY[0] != this.getY(cards, i) &&
							-1 != this.heldCard &&
							this.getX(cards, this.heldCard) == this.getX(cards, i) &&
							this.getY(cards, this.heldCard) <= this.getY(cards, i)) {
						int heldX = this.getX(cards, this.heldCard);

						for(int row = heldRow; row < this.rowY.length; ++row) {
							if (heldX == this.getX(cards, i) &&
									this.rowY[row] == this.getY(cards, i) &&
									this.rowY[0] != this.getY(cards, i)) {
								this.fanX = x;
								this.fanY = y;
								// fanSlots is indexed by depth below the held card, so the held
								// card comes first.
								this.fanSlots[row - heldRow] = i;
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Keeps the highest-ranked card per suit on foundation column suit+3, then rebuilds the draw
	 * slots.
	 */
	private void updateFoundationSlots() {
		for(int i = 0; i < this.foundationSlots.length; ++i) {
			this.foundationSlots[i] = -1;
		}

		for(int i = 0; i < cards.length; ++i) {
			int suit = this.getSuit(cards, i);
			int current = this.foundationSlots[suit];
			if (this.columnX[suit + 3] == this.getX(cards, i) &&
					this.rowY[0] == this.getY(cards, i) &&
					(current == -1 || this.getRank(cards, current) <= this.getRank(cards, i))) {
				this.foundationSlots[suit] = i;
			}
		}

		this.computeDrawSlots();
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Marks the whole screen, which paint in state 4 takes as the signal to repaint the board.
	 */
	public final void markDirty() {
		this.dirtyX = 0;
		this.dirtyY = 0;
		this.dirtyWidth = this.width;
		this.dirtyHeight = this.height;
		this.dirty = true;
	}

	public final void setDirtyRect(int x, int y, int w, int h) {
		this.dirtyX = x;
		this.dirtyY = y;
		this.dirtyWidth = w;
		this.dirtyHeight = h;
		this.dirty = true;
	}

	public final void clearDirty() {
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
