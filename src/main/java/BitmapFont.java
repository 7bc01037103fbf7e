/*
 * Renders text from a glyph-sheet image, with optional recoloured copies of that image as extra
 * frames. load reads the image and a sectioned font description, derives each cell's x position
 * and row from the width and row lists, and parses one glyph entry per character. charAdvance and
 * measureWidth size text from those tables, and drawString places it by anchor and draws each
 * glyph cell through a temporary clip. A glyph may join two cells, the second shifted by stored
 * offsets. load must run before any measuring or drawing, and saveClip before drawChar.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Each entry starts with the character, then values taken as written minus one: first cell
	 * index, optional second cell index, and with five or more fields the second cell's x and y
	 * offsets.
	 */
	private int[][] glyphMap;
	/**
	 * Number of frames: 1 when no palette data is given, else one per palette entry, slot 0 being
	 * the image as loaded.
	 */
	public int imageCount;
	private int currentFrame = 0;
	/**
	 * frames[currentFrame] is the sheet every glyph is cut from.
	 */
	private Image[] frames;
	/**
	 * Palette bytes per frame; index 0 is never read because frame 0 is the unmodified image.
	 */
	private byte[][] frameData;
	/**
	 * Height of one glyph row in the sheet, also the row stride used to find a cell's source y.
	 */
	private int lineHeight;
	private int[] glyphWidth;
	/**
	 * Cumulative cell counts: glyphColumns[r] is the index of the first cell after row r, so with
	 * "3,5," cells 0 to 2 form row 0 and cells 3 and 4 form row 1.
	 */
	private int[] glyphColumns;
	/**
	 * Source x of each cell within its row, the sum of the widths of earlier cells in the same
	 * row.
	 */
	private int[] glyphX;
	private int spaceWidth = 4;
	private int yOffset = 0;
	private int charSpacing = 0;
	/**
	 * Supplies widths for characters absent from glyphMap.
	 */
	private Font font;
	/**
	 * The clip fields hold the clip captured by saveClip and put back after each glyph part.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

    public BitmapFont()
    {
        this(null);
    }

    public BitmapFont(byte[][] aImgData)
    {
        if(aImgData == null)
            imageCount = 1;
        else
            imageCount = aImgData.length;
        
        frameData = aImgData;
        frames = new Image[imageCount];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    /**
     * Frame numbers past the last one wrap to 0.
     */
    public final void setFrame(int frame) {
		if (frame > (imageCount - 1)) {
			frame = 0;
		}
		currentFrame = frame;
	}

	/**
	 * Sums charAdvance over every character, removes the spacing after the last one and adds one
	 * pixel; with advances 4 and 5 and spacing 1: (5 + 6) - 1 + 1 = 11.
	 */
	public final int measureWidth(String str) {
		if ((str == null) || (str.length() == 0))
			return 0;
		char[] chs;
		int w = 0;
		for (int i = 0; i < (chs = str.toCharArray()).length; i++)
			w += charAdvance(chs[i]);
		w -= charSpacing;
		return w + 1;
	}

	/**
	 * Finds the first glyphMap entry for ch by linear search; a space uses spaceWidth and an
	 * unlisted character the system font width. For a two-cell glyph the result covers both cells:
	 * a negative dx pushes the first cell right, so widths 5 and 3 with dx -2 give max(5 + 2, 3) =
	 * 7, while dx 2 gives max(5, 3 + 2) = 5. charSpacing is added in every case.
	 */
	public final int charAdvance(char ch) {
		int width = 0;
		int dx = 0;
		if (ch != ' ') {
			int index = 0;
			while (index < glyphMap.length) {
				if (glyphMap[index][0] == ch) {
					// A first cell index past the width table leaves the width at 0.
					if (glyphMap[index][1] < glyphWidth.length) {
						if (2 < glyphMap[index].length) {
							if (4 < glyphMap[index].length) {
								dx = glyphMap[index][3];
							}
							if (dx < 0) {
								width = glyphWidth[glyphMap[index][1]]
										- dx;
								if (width < glyphWidth[glyphMap[index][2]])
									width = glyphWidth[glyphMap[index][2]];
							} else {
								width = glyphWidth[glyphMap[index][1]];
								if (width < glyphWidth[glyphMap[index][2]] + dx)
									width = glyphWidth[glyphMap[index][2]] + dx;
							}
						} else
							width = glyphWidth[glyphMap[index][1]];
					}
					break;
				} /* if glyphMap */
				index++;
			} /* while */
			// True only when the loop ran to the end without a match.
			if (index == glyphMap.length)
				width = font.charWidth(ch);
		} else
			width = spaceWidth;
		width += charSpacing;
		return width;
	}

	/**
	 * y is the baseline by default: ty starts one lineHeight above it, TOP moves the cell box down
	 * so y becomes its top, and VCENTER moves it half a line. Horizontal anchors shift left by the
	 * full or half measured width.
	 */
	public final void drawString(Graphics g, String str, int x, int y,
			int anchor) {
		if ((str == null) || (str.length() == 0))
			return;
		char[] chs = str.toCharArray();
		int tx = x;
		int ty = y - lineHeight + yOffset;
		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.HCENTER) != 0)
				tx -= measureWidth(str) / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				tx -= measureWidth(str);
		}
		if ((anchor & Graphics.BASELINE) == 0) {
			if ((anchor & Graphics.TOP) != 0)
				ty += lineHeight;
			else if ((anchor & Graphics.BOTTOM) != 0)
				ty -= lineHeight - lineHeight;
			else if ((anchor & Graphics.VCENTER) != 0)
				ty += lineHeight / 2;
		}
		// drawGlyphPart restores this clip after each cell, so it has to be captured before the
		// first character.
		saveClip(g);
		try {
			for (int i = 0; i < str.length(); i++) {
				char ch = chs[i];
				// Spaces advance without drawing anything.
				if (ch == ' ')
					tx += spaceWidth + charSpacing;
				else
					tx += drawChar(g, ch, tx, ty) + charSpacing;
			}
		} catch (Exception ex) {
		}
	}
	/**
	 * Sets the clip to the destination cell and draws the whole sheet offset by the cell's source
	 * position, so only that cell shows; a cell at source (12, 8) drawn to (40, 20) puts the sheet
	 * at (28, 12).
	 */
	private void drawGlyphPart(Graphics g, Image img, int destX, int destY,
			int srcX, int srcY, int srcW, int srcH) {
		g.setClip(destX, destY, srcW, srcH);
		g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP
				| Graphics.LEFT);
		restoreClip(g);
	}

	/**
	 * Draws every glyphMap entry that matches ch and returns the width of the last one, without
	 * charSpacing; an unlisted character draws nothing and returns 0. The source row is found by
	 * counting the glyphColumns bounds at or below the cell index: cell 3 with bounds 3 and 5 is
	 * in row 1, at source y lineHeight. Width follows the same rules as charAdvance.
	 */
	public final int drawChar(Graphics g, char ch, int x, int y) {
		int width = 0;
		for (int i = 0; i < glyphMap.length; i++) {
			if (glyphMap[i][0] == ch) {
				int index = 0;
				int advDx = 0;
				int advDy = 0;
				if (2 < glyphMap[i].length) {
					if (4 < glyphMap[i].length) {
						advDx = glyphMap[i][3];
						// The stored vertical value is negated, so a positive value raises the
						// second cell.
						advDy = -glyphMap[i][4];
					}
					// A negative offset moves the first cell right by its size and keeps the
					// second at x, so the pair never starts left of x.
					if (advDx < 0) {
						while ((index < glyphColumns.length)
								&& (glyphMap[i][1] >= glyphColumns[index]))
							index++;
						int srcX1 = glyphX[glyphMap[i][1]];
						int w1 = glyphWidth[glyphMap[i][1]];
						int srcY1 = index * lineHeight;
						int h1 = lineHeight;
						drawGlyphPart(g, frames[currentFrame], x - advDx,
								y, srcX1, srcY1, w1, h1);
						width = w1 - advDx;
						index = 0;
						while ((index < glyphColumns.length)
								&& (glyphMap[i][2] >= glyphColumns[index]))
							index++;
						int srcX2 = glyphX[glyphMap[i][2]];
						int w2 = glyphWidth[glyphMap[i][2]];
						int srcY2 = index * lineHeight;
						int h2 = lineHeight;
						drawGlyphPart(g, frames[currentFrame], x, y
								+ advDy, srcX2, srcY2, w2, h2);
						if (width < w2)
							width = w2;
					} else {
						while ((index < glyphColumns.length)
								&& (glyphMap[i][1] >= glyphColumns[index]))
							index++;
						int srcX1 = glyphX[glyphMap[i][1]];
						int w1 = glyphWidth[glyphMap[i][1]];
						int srcY1 = index * lineHeight;
						int h1 = lineHeight;
						drawGlyphPart(g, frames[currentFrame], x, y,
								srcX1, srcY1, w1, h1);
						width = w1;
						index = 0;
						while ((index < glyphColumns.length)
								&& (glyphMap[i][2] >= glyphColumns[index]))
							index++;
						int srcX2 = glyphX[glyphMap[i][2]];
						int w2 = glyphWidth[glyphMap[i][2]];
						int srcY2 = index * lineHeight;
						int h2 = lineHeight;
						drawGlyphPart(g, frames[currentFrame], x + advDx,
								y + advDy, srcX2, srcY2, w2, h2);
						if (width < w2 + advDx)
							width = w2 + advDx;
					}
				} else {
					while ((index < glyphColumns.length)
							&& (glyphMap[i][1] >= glyphColumns[index]))
						index++;
					int srcX1 = glyphX[glyphMap[i][1]];
					int w1 = glyphWidth[glyphMap[i][1]];
					int srcY1 = index * lineHeight;
					int h1 = lineHeight;
					drawGlyphPart(g, frames[currentFrame], x, y, srcX1,
							srcY1, w1, h1);
					width = w1;
				}
			}
		}
		return width;
	}

	/**
	 * The image and the description load in separate blocks whose failures are ignored, so a bad
	 * description leaves the glyph tables null while frames may still exist. Only the first line
	 * of each description section is read.
	 */
	public final void load(String imgPath, String fntPath) {
		try {
			byte[] data = readBytes(imgPath);
			frames[0] = Image.createImage(data, 0, data.length);
			for (int i = 1; i < imageCount; i++)
				frames[i] = withPalette(data, frameData[i]);
		} catch (Exception ex) {
		}
		try {
			ConfigFile config = new ConfigFile(fntPath);
			String[] userData = config.getValues("height");
			lineHeight = parseIntList(userData[0])[0];
			String[] glyphsStr = config.getValues("char");
			userData = config.getValues("width");
			glyphWidth = parseIntList(userData[0]);
			userData = config.getValues("row");
			glyphColumns = parseIntList(userData[0]);
			userData = config.getValues("blank_char");
			spaceWidth = parseIntList(userData[0])[0];
			// The needed values are already held in fields, so the parsed table can be dropped.
			config.sections.clear();
			System.gc();
			glyphX = new int[glyphWidth.length];
			int x = 0;
			int row = 0;
			// glyphWidth must be set by now, as it fixes both the cell count and the x positions.
			for (int i = 0; i < glyphX.length; i++) {
				if (glyphColumns[row] <= i) {
					x = 0;
					row++;
				}

				glyphX[i] = x;
				x += glyphWidth[i];
			}
			glyphMap = new int[glyphsStr.length][];
			for (int i = 0; i < glyphsStr.length; i++)
				glyphMap[i] = parseGlyphInfo(glyphsStr[i]);
		} catch (Exception ex) {
		}
	}

	/**
	 * Each number must be followed by a comma: "12,7," gives [12, 7]. A missing final comma makes
	 * substring throw an exception that is not caught here and passes to the caller; a non-numeric
	 * item returns null. At most 256 values are read.
	 */
	private final int[] parseIntList(String str) {
		int[] buf = new int[256];
		int[] elements = null;
		int count = 0;
		int start = 0;
		int end = 0;
		try {
			for (int i = 0; i < buf.length; i++) {
				end = str.indexOf(',', start);
				buf[i] = Integer.parseInt(str.substring(start, end), 10);
				start = end + 1;
				count++;
				if (str.length() <= start)
					break;
			}
			elements = new int[count];
			System.arraycopy(buf, 0, elements, 0, count);
		} catch (NumberFormatException ex) {
		}
		return elements;
	}

	/**
	 * Splits on spaces, keeps the first character of the first token as the character code and
	 * turns every later token into its number minus one, eight fields at most; "A 3 4" gives ['A',
	 * 2, 3]. A non-numeric token prints a trace and returns null.
	 */
	public final int[] parseGlyphInfo(String s) {
		int[] buf = new int[8];
		int[] elements = null;
		int count = 0;
		int start = 0;
		int end = 0;
		try {
			for (int i = 0; i < buf.length; i++) {
				end = s.indexOf(' ', start);
				if (-1 == end)
					end = s.length();
				if (0 == i)
					buf[i] = s.substring(start, end).charAt(0);
				else
					buf[i] = Integer.parseInt(s.substring(start, end), 10) - 1;// convert to zero-based index
				start = end + 1;
				count++;
				if (s.length() <= start)
					break;
			}
			elements = new int[count];
			System.arraycopy(buf, 0, elements, 0, count);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return elements;
	}

	// copies the image and overwrites the data after its PLTE chunk tag with the given palette
	public final Image withPalette(byte[] imgData, byte[] palette) {
		Image img = null;
		try {
			int palBeginPos = 0;
			// Only the first tag match starting at byte 13 or later counts. The write goes to a
			// copy, so imgData is left as it was, and any failure returns null.
			for (int i = 16; i < imgData.length; i++) {
				if ((imgData[i - 3] == 'P') && (imgData[(i - 2)] == 'L')
						&& (imgData[(i - 1)] == 'T')
						&& (imgData[(i - 0)] == 'E')) {
					palBeginPos = i + 1;
					break;
				}
			}
			byte[] tmp = new byte[imgData.length];
			System.arraycopy(imgData, 0, tmp, 0, imgData.length);
			System.arraycopy(palette, 0, tmp, palBeginPos, palette.length);
			img = Image.createImage(tmp, 0, tmp.length);
		} catch (Exception ex) {
		}
		return img;
	}

	public final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public final void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Reads the whole resource into memory in 2048-byte chunks.
	 */
	private byte[] readBytes(String fileName) throws IOException {
		InputStream is = this.getClass().getResourceAsStream(fileName);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int len = 0;
		while ((len = is.read(buf)) != -1) {// read all file data
			bos.write(buf, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}
}
