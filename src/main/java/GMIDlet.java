/*
 * Runs the MIDlet's startup and keeps the shared settings, per-game save slots and score
 * statistics as static state for the rest of the program. startApp installs a MainCanvas and
 * starts its thread. Language setup uses checkDemoMode, selectLanguage (which calls loadLanguages
 * and detectLocale) and loadText, reading lang.txt and per-language text resources through
 * ConfigFile. saveGame persists each state group and loadGame restores it, in record stores named
 * gameName plus an index from 1 to 4, with fields in one fixed order; updateSlot folds a finished
 * game into the statistics and resetSlot clears one game's share, both feeding record 1. loadImage
 * reads a PNG resource and patches its palette bytes before decoding.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GMIDlet extends MIDlet
{
	static private MainCanvas canvas = null;
	static private Display display = null;
	/**
	 * Row i of texts holds the values for textKeys[i], so this order fixes every text index used
	 * elsewhere; loadText treats position 12, the about entry, specially.
	 */
	static private final String[] textKeys = {
		"menu",
		"softkey",
		"solitaire-menu",
		"sudoku-menu",
		"mahjong-menu",
		"main-options",
		"more-games",
		"select-sound",
		"solitaire-help",
		"in-game",
		"in-game-pause",
		"infomation-in-game",
		"about",
		"highscores",
		"solitaire-tutorial",
		"sudoku-help",
		"mahjong-help",
		"sub-menu-title",
		"exit-message",
		"reset-message",
		"menu-title",
		"solitaire-win",
		"mahjong-win",
		"sudoku-win",
		"solitaire-lost",
		"mahjong-lost",
		"sudoku-lost",
		"mahjong-tutorial",
		"sudoku-tutorial"
	};
	
	/**
	 * Set once by startApp; exitApp, readResource and loadLanguages call through it, so they need
	 * startApp to have run first.
	 */
	static public GMIDlet app = null;
	static public String url = "";
	static public String message = "";
	/**
	 * checkDemoMode turns this on and, in the same step, appends a suffix to gameName, so demo
	 * saves live in separate record stores; in demo mode record 1 also carries the three slotFlag
	 * booleans.
	 */
	static public boolean demoMode = false;
	/**
	 * Prefix of every record store name, as gameName-index; it must be the same at save time and
	 * at the later load.
	 */
	static public String gameName = "Disney_3n1_Pack";
	static public boolean soundEnabled = true;
	static public boolean musicEnabled = true;
	/**
	 * Indexed by game as updateSlot uses them: 0 Solitaire, 1 Sudoku, 2 Mahjong. An unsaved slot
	 * shows a score of 50.
	 */
	static public boolean[] slotSaved = new boolean[3];
	static public int[] slotMoves = new int[3];
	static public int[] slotScore = new int[3];
	static public boolean[] slotFlag = new boolean[3];
	static public String[][] texts;
	
	/**
	 * One-based index into languageCodes; 0 means no language chosen yet, which selectLanguage
	 * treats as first run.
	 */
	static public int languageIndex = 0;
	static public int languageCount;
	static public String[] languageCodes = null;
	static public String[] languageNames = null;

	// 8 values per game: slot 0 uses 0-7, slot 2 uses 8-15, slot 1 uses 16-23
	static private int[] statistics = new int[24];

	// MIDlet
	public final void startApp() throws MIDletStateChangeException
	{
		// The main starting method.
		if (null == app)
		{
			// The null check above keeps a second startApp, as after a pause, from building
			// another canvas and thread.
			app = this;
			canvas = new MainCanvas();
			display = Display.getDisplay(this);
			// The canvas is shown and then driven by its own thread through its run method.
			display.setCurrent(canvas);
			(new Thread(canvas)).start();
		}
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	static public final void exitApp()
	{
		// Ends the MIDlet directly without calling destroyApp; app must already be set by
		// startApp.
		app.notifyDestroyed();
	}

	/**
	 * Restores one state group from store gameName-index, record 1, reading fields in exactly
	 * saveGame's order. A missing or empty record is replaced by 2048 zero bytes, so every field
	 * reads as zero or false. If the store cannot be opened, b stays null, the read attempt lands
	 * in the inner catch and the method returns false. It returns true only when all reads for the
	 * index succeed.
	 */
	static public final boolean loadGame(int index)
	{
		// قراءة ملف حفظ اللعبة
		try
		{
			RecordStore rs = null;
			String recordStoreName;
			DataInputStream dis;
			byte[] b = null;
			boolean firstTime = false;
			try
			{
				recordStoreName = GMIDlet.gameName + "-" + index;
				rs = RecordStore.openRecordStore(recordStoreName, true);
				try
				{
					// getRecord throws on a new store with no record 1; both that and an empty
					// record lead to the first-time path.
					if ((null == (b = rs.getRecord(1))) || (0 == b.length)) throw new IllegalStateException();
				}
				catch (Exception e)
				{
					firstTime = true;
					b = new byte[2048];
				}
				rs.closeRecordStore();
				System.gc();
			}
			catch (Exception e)
			{
			}
			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(b));
				switch (index)
				{
					case 1:
						GMIDlet.languageIndex = dis.readInt(); // اللغة
						// On first run the two flags default to on instead of the zero bytes'
						// false; skipping their reads does no harm because the buffer is all
						// zeros.
						if (firstTime)
						{
							// إعادة وضع الخيارات الافتراضية
							GMIDlet.soundEnabled = true;
							GMIDlet.musicEnabled = true;
						}
						else
						{
							GMIDlet.soundEnabled = dis.readBoolean(); // حالة الصوت
							GMIDlet.musicEnabled = dis.readBoolean(); // حالة الموسيقى
						}
						GMIDlet.slotMoves[0] = dis.readInt();
						GMIDlet.slotMoves[1] = dis.readInt();
						GMIDlet.slotMoves[2] = dis.readInt();
						for (int i=0; i<SudokuGame.loadCounts.length; i++) SudokuGame.loadCounts[i] = dis.readInt();
						for (int i=0; i<PieceBoard.levelCounts.length; i++) PieceBoard.levelCounts[i] = dis.readInt();
						for (int i=0; i<statistics.length; i++)
						{
							statistics[i] = dis.readInt();
						}
						// same order as written by saveGame
						slotSaved[0] = dis.readBoolean();
						slotSaved[2] = dis.readBoolean();
						slotSaved[1] = dis.readBoolean();
						// Each score int is consumed even when ignored so the later fields stay
						// aligned.
						if (slotSaved[0])
						{
							slotScore[0] = dis.readInt();
						}
						else
						{
							slotScore[0] = 50;
							dis.readInt();
						}
						if (slotSaved[1])
						{
							slotScore[1] = dis.readInt();
						}
						else
						{
							slotScore[1] = 50;
							dis.readInt();
						}
						if (slotSaved[2])
						{
							slotScore[2] = dis.readInt();
						}
						else
						{
							slotScore[2] = 50;
							dis.readInt();
						}
						// These three booleans exist only in demo records, matching saveGame.
						if (GMIDlet.demoMode)
						{
							slotFlag[0] = dis.readBoolean();
							slotFlag[2] = dis.readBoolean();
							slotFlag[1] = dis.readBoolean();
						}
						// resetSlot writes record 1 again, so it waits until every field is read.
						for (int i=0; i<slotSaved.length; i++) if (!slotSaved[i]) resetSlot(i);
						break;
					case 2:
						// Must mirror saveGame case 2 field by field; the arrays keep their
						// current sizes, so SolitaireData must be sized as it was when saved.
						SolitaireData.autoMove = dis.readBoolean();
						SolitaireData.stackSize = dis.readInt();
						SolitaireData.penalty = dis.readInt();
						SolitaireData.elapsedMillis = dis.readLong();
						for (int i=0; i<SolitaireData.foundation.length; i++)
						{
							SolitaireData.foundation[i] = dis.readInt();
						}
						for (int i=0; i<SolitaireData.stack.length; i++)
						{
							SolitaireData.stack[i] = dis.readByte();
						}
						for (int i=0; i<SolitaireData.cards.length; i++)
						{
							SolitaireData.cards[i] = dis.readInt();
						}
						break;
					case 3:
						SudokuGame.gameMode = dis.readInt();
						SudokuGame.difficulty = dis.readInt();
						SudokuGame.penMode = dis.readBoolean();
						SudokuGame.elapsedMillis = dis.readLong();
						// The board is rebuilt at 81 cells, so saveGame must have written exactly
						// 81 ints for this read to line up.
						SudokuGame.cells = new int[81];
						for (int i=0; i<SudokuGame.cells.length; i++)
						{
							SudokuGame.cells[i] = dis.readInt();
						}
						break;
					case 4 :
						PieceBoard.mode = dis.readInt() ;
						PieceBoard.resumeMode = dis.readInt() ;
						PieceBoard.remaining = dis.readInt() ;
						PieceBoard.cellCount = dis.readInt() ;
						PieceBoard.selected = dis.readInt() ;
						PieceBoard.mistakes = dis.readInt() ;
						PieceBoard.elapsed = dis.readLong() ;
						// Rows are rebuilt as cellCount by 5 bytes, so the save only round-trips
						// if stackConfig had cellCount rows of 5 when written.
						PieceBoard.stackConfig = new byte[ PieceBoard.cellCount ][ 5 ] ;
						for ( int i = 0 ; i < PieceBoard.stackConfig.length ; i ++ )
							for ( int j = 0 ; j < PieceBoard.stackConfig[i].length ; j ++ )
							{
								PieceBoard.stackConfig[i][j] = dis.readByte() ;
							}
						break;
				}
				dis.close();
				System.gc();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Folds one finished game into the statistics, marks the slot saved and stores the combined
	 * 0-100 score. saveMode picks which of the two sub-scores is updated; a negative milliseconds
	 * counts as a game not won. Index 2 also passes PieceBoard.mistakes as the move count. Nothing
	 * is persisted here; saveGame(1) is needed for that.
	 */
	static public final void updateSlot(int index, boolean saveMode, long milliseconds)
	{
		switch (index)
		{
			case 0:
				slotScore[index] = updateSolitaireStats(saveMode, (int)milliseconds);
				slotSaved[index] = true;
				break;
			case 1:
				slotScore[index] = updateSudokuStats(saveMode, (int)milliseconds);
				slotSaved[index] = true;
				break;
			case 2:
				slotScore[index] = updateMahjongStats(saveMode, (int)milliseconds, PieceBoard.mistakes);
				slotSaved[index] = true;
				break;
		}
	}

	/**
	 * Clears one game's eight statistics to zero, except both percents, which restart at 50. It
	 * then writes record 1 at once, so calling it during a load rewrites the stored settings from
	 * the in-memory fields.
	 */
	static public final void resetSlot(int index)
	{
		switch (index)
		{
			case 0:
				statistics[ 0 ] = 0 ;
				statistics[ 1 ] = 0 ;
				statistics[ 2 ] = 50 ;
				statistics[ 3 ] = 50 ;
				statistics[ 4 ] = 0 ;
				statistics[ 5 ] = 0 ;
				statistics[ 6 ] = 0 ;
				statistics[ 7 ] = 0 ;
				break ;
			case 1:
				statistics[ 16 ] = 0 ;
				statistics[ 17 ] = 0 ;
				statistics[ 18 ] = 50 ;
				statistics[ 19 ] = 50 ;
				statistics[ 20 ] = 0 ;
				statistics[ 21 ] = 0 ;
				statistics[ 22 ] = 0 ;
				statistics[ 23 ] = 0 ;
				break ;
			case 2:
				statistics[ 8 ] = 0 ;
				statistics[ 9 ] = 0 ;
				statistics[ 10 ] = 50 ;
				statistics[ 11 ] = 50 ;
				statistics[ 12 ] = 0 ;
				statistics[ 13 ] = 0 ;
				statistics[ 14 ] = 0 ;
				statistics[ 15 ] = 0 ;
				break ;
		}
		slotScore[index] = 50;
		slotSaved[index] = false;
		saveGame(1);
	}

	/**
	 * Serialises one state group into store gameName-index and writes it as record 1, returning
	 * true on success. The order of writes is the format that loadGame reads back. An index
	 * outside 1-4 writes an empty record.
	 */
	static public final boolean saveGame(int index)
	{
		// يكون تخزين الحالة الحالية للعبة كما يأتي:
		// 1: معلومات مختلفة
		// 2: حالة الـ Solitaire
		// 3: حالة الـ Sudoku
		// 4: حالة المجاهات
		RecordStore rs = null;
		try
		{
			String recordStoreName = GMIDlet.gameName + "-" + index;
			rs = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream baos;
			DataOutputStream dos;
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			byte[] b = null;
			try
			{
				switch (index)
				{
					case 1:
						dos.writeInt(GMIDlet.languageIndex); // اللغة
						dos.writeBoolean(GMIDlet.soundEnabled); // حالة الصوت
						dos.writeBoolean(GMIDlet.musicEnabled); // حالة الموسيقى
						dos.writeInt(GMIDlet.slotMoves[0]);
						dos.writeInt(GMIDlet.slotMoves[1]);
						dos.writeInt(GMIDlet.slotMoves[2]);
						for (int i=0; i<SudokuGame.loadCounts.length; i++) dos.writeInt(SudokuGame.loadCounts[i]);
						for (int i=0; i<PieceBoard.levelCounts.length; i++) dos.writeInt(PieceBoard.levelCounts[i]);
						for (int i=0; i<statistics.length; i++) dos.writeInt(statistics[i]);
						// Flags go out in slot order 0, 2, 1 while the scores below go out 0, 1,
						// 2; loadGame reads them the same way.
						dos.writeBoolean(GMIDlet.slotSaved[0]);
						dos.writeBoolean(GMIDlet.slotSaved[2]);
						dos.writeBoolean(GMIDlet.slotSaved[1]);
						dos.writeInt(GMIDlet.slotScore[0]);
						dos.writeInt(GMIDlet.slotScore[1]);
						dos.writeInt(GMIDlet.slotScore[2]);
						if (GMIDlet.demoMode)
						{
							dos.writeBoolean(GMIDlet.slotFlag[0]);
							dos.writeBoolean(GMIDlet.slotFlag[2]);
							dos.writeBoolean(GMIDlet.slotFlag[1]);
						}
						break;
					case 2:
						dos.writeBoolean(SolitaireData.autoMove);
						dos.writeInt(SolitaireData.stackSize);
						dos.writeInt(SolitaireData.penalty);
						dos.writeLong(SolitaireData.elapsedMillis);
						for (int i=0; i<SolitaireData.foundation.length; i++)
						{
							dos.writeInt(SolitaireData.foundation[i]);
						}
						for (int i=0; i<SolitaireData.stack.length; i++)
						{
							dos.writeByte(SolitaireData.stack[i]);
						}
						for (int i=0; i<SolitaireData.cards.length; i++)
						{
							dos.writeInt(SolitaireData.cards[i]);
						}
						break;
					case 3:
						dos.writeInt(SudokuGame.gameMode);
						dos.writeInt(SudokuGame.difficulty);
						dos.writeBoolean(SudokuGame.penMode);
						dos.writeLong(SudokuGame.elapsedMillis);
						for (int i=0; i<SudokuGame.cells.length; i++)
						{
							dos.writeInt(SudokuGame.cells[i]);
						}
						break;
					case 4 :
System . out . println ( "  save Mahjong.pieceNumber " + PieceBoard.cellCount ) ;
						dos.writeInt(PieceBoard.mode) ;
						dos.writeInt(PieceBoard.resumeMode) ;
						dos.writeInt( PieceBoard.remaining ) ;
						dos.writeInt( PieceBoard.cellCount ) ;
						dos.writeInt( PieceBoard.selected ) ;
						dos.writeInt( PieceBoard.mistakes ) ;
						dos.writeLong(PieceBoard.elapsed) ;
						for ( int i = 0 ; i < PieceBoard.stackConfig.length ; i ++ )
							for ( int j = 0 ; j < PieceBoard.stackConfig[i].length ; j ++ )
							{
								dos.writeByte(PieceBoard.stackConfig[i][j]) ;
							}
						break;
				}
				dos.flush();
				b = baos.toByteArray();
				// A fresh store has no record 1 yet, so setRecord throws and the catch adds the
				// record; RMS gives the first record of a new store ID 1.
				rs.setRecord(1, b, 0, b.length);
			}
			catch (InvalidRecordIDException e)
			{
				e.printStackTrace();
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
			b = null;
			baos = null;
			dos = null;
			System.gc();
			return true;
		}
		catch (Exception e)
		{
			// The store opened above is closed on a failure too.
			try
			{
				if (rs != null) rs.closeRecordStore();
			}
			catch (Exception ignored)
			{
			}
		}
		return false;
	}

	/**
	 * Loads every UI string for the chosen language from /text__<code>.txt into texts, then picks
	 * the message and url entries for that code out of lang.txt. It needs loadLanguages to have
	 * filled languageCodes and languageIndex to be at least 1; otherwise the lookup throws and the
	 * catch leaves texts untouched.
	 */
	static public final void loadText()
	{
		// الاقتراض من النموذج النصي
		try
		{
			String selectedLanguageCode;
			String[] values = null;
			selectedLanguageCode = languageCodes[languageIndex - 1];
			ConfigFile tf;
			tf = new ConfigFile("/text__" + selectedLanguageCode + ".txt");
			int len;
			len = textKeys.length;
			texts = new String[len][];
			for (int i=0; i<len; i++)
			{
				texts[i] = tf.getValues(textKeys[i]);
				// Position 12 is the about text; the product title is prepended to its first
				// value, with a different title in demo mode.
				if (i == 12)
				{
					if (GMIDlet.demoMode)
					{
						texts[i][0] = "Acme Brainteaser Trio Demo" + texts[i][0];
					}
					else
					{
						texts[i][0] = "Acme Brainteaser Trio" + texts[i][0];
					}
				}
			}
			tf.clear();
			tf = null;
			tf = new ConfigFile("lang.txt");
			values = tf.getValues("urls");
			values = tf.getValues("demo");
			message = "";
			// Entries look like msg__<code>=text or url__<code>=text; with code en, msg__en=Hello
			// sets message to Hello. Only entries starting with this language's prefix match, and
			// a later match replaces an earlier one.
			if (null != values)
			{
				for (int i=0; i<values.length; i++)
				{
					if (0 == values[i].indexOf("msg__"+ selectedLanguageCode +"="))
					{
						message = values[i].substring(("msg__"+ selectedLanguageCode +"=").length());
					}
					if (0 == values[i].indexOf("url__"+ selectedLanguageCode +"="))
					{
						url = values[i].substring(("url__"+ selectedLanguageCode +"=").length());
					}
				}
			}
			tf.clear();
			tf = null;
			selectedLanguageCode = null;
			values = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns true when a language is settled: with one or no available language it forces index
	 * 1, and a nonzero languageIndex, as loaded from record 1, is kept. Only on first run with two
	 * or more languages does it preselect one from the device locale and return false.
	 */
	static public final boolean selectLanguage()
	{
		// هذه الدالة تحدّد اللغة الصحيحة حالة وجود أكثر من لغة واحدة بالتطبيق (عند أول تشغيل)
		loadLanguages();
		if (languageCount <= 1)
		{
			languageIndex = 1;
			return true;
		}
		// عند هذه النقطة فإن هنالك على الأقل خيارات لغوية إثنان.
		else if (languageIndex == 0)
		{
			detectLocale();
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * A demo key in lang.txt switches on demo mode. Each successful call appends _demo to gameName
	 * again, so it must run once and before any loadGame or saveGame, which build store names from
	 * gameName.
	 */
	static public final void checkDemoMode()
	{
		String[] strs = null;
		demoMode = false;
		try
		{
			ConfigFile tf = null;
			tf = new ConfigFile("lang.txt");
			strs = tf.getValues("demo");
			if (null != strs)
			{
				demoMode = true;
				gameName = gameName + "_demo";
			}
			tf.clear();
			tf = null;
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads comma-separated code,name pairs from the lang key of lang.txt and keeps only languages
	 * whose text resource opens and closes without an exception. A failed entry does not advance
	 * loaded, so the next entry overwrites its slot. languageNames is then rebuilt at exactly
	 * languageCount, while languageCodes keeps its full length with unused tail entries.
	 */
	static private void loadLanguages()
	{
		// مصادر للغة
		try
		{
			ConfigFile tf = null;
			try
			{
				tf = new ConfigFile("lang.txt");
			}
			catch (Exception e)
			{
			}
			String[] values;
			values = tf.getValues("lang");
			tf.clear();
			tf = null;
			System.gc();
			languageCodes = new String[values.length];
			languageNames = new String[values.length];
			int loaded = 0;
			DataInputStream dis = null;
			Vector v = new Vector();
			for (int i=0; i<values.length; i++)
			{
				// An entry with no comma gives index -1; substring then throws outside the inner
				// try, into the outer catch, leaving languageCount unchanged.
				int index = values[i].indexOf(",");
				languageCodes[loaded] = values[i].substring(0, index);
				languageNames[loaded] = values[i].substring(index + 1, values[i].length());
				try
				{
					dis = new DataInputStream(app.getClass().getResourceAsStream("/text__" + languageCodes[loaded] + ".txt"));
					dis.close();
					dis = null;
					System.gc();
				}
				catch (Exception e)
				{
					System.out.println("/text__" + languageCodes[loaded] + ".txt NOT FOUND");
					continue;
				}
				System.out.println("/text__" + languageCodes[loaded] + ".txt FOUND");
				v.addElement(languageNames[loaded]);
				loaded++;
			}
			languageCount = loaded;
			languageNames = new String[languageCount];
			int index = 0;
			for (Enumeration e=v.elements(); e.hasMoreElements(); )
			{
				languageNames[index++] = (String)e.nextElement();
			}
			values = null;
			dis = null;
			v = null;
			System.gc();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Chooses the first language whose code is a prefix of the microedition.locale property,
	 * stored one-based. With codes en and fr, locale fr-FR stops the loop at 2. No match runs it
	 * to languageCount + 1, which falls back to 1, as does a missing property.
	 */
	static private void detectLocale()
	{
		String locale;
		locale = System.getProperty("microedition.locale");
		if (locale == null)
		{
			languageIndex = 1;
		}
		else
		{
			for (languageIndex = 1; languageIndex <= languageCount; languageIndex++) if (locale.startsWith(languageCodes[languageIndex - 1])) break;
			if (languageIndex >= languageCount + 1)
				languageIndex = 1;
		}
		locale = null;
	}

	/**
	 * Returns null when the resource cannot be read or decoded, because every exception is
	 * swallowed.
	 */
	static public final Image loadImage(String name, byte[] swapTable)
	{
		Image i = null;
		try
		{
			byte[] b;
			try
			{
				b = readResource( name );
				i = composeImage(b, swapTable);
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
		}
		return i;
	}

	// طرق داخلية
	static private Image composeImage(byte[] imageData, byte[] swapTable)
	{
		// param //
		// imageData - مصفوفة البايتات للصورة الأصلية
		// swapTable - أقسام الصورة التي يستبدل بها ما في الصورة الأصلية
		Image simg = null;
		try
		{
			// Finds the PNG palette chunk type PLTE and sets bodyBeginsAt just past it, at the
			// first palette byte; starting at 16 means the check never reads before index 13. If
			// no PLTE tag exists, bodyBeginsAt stays 0 and the copy lands at the start of the
			// file.
			int bodyBeginsAt = 0;
			for (int i=16; i<imageData.length; i++)
			{
				if
				(
					(imageData[i - 3] == 'P')
					&&
					(imageData[i - 2] == 'L')
					&&
					(imageData[i - 1] == 'T')
					&&
					(imageData[i - 0] == 'E')
				)
				{
					bodyBeginsAt = i + 1;
					break;
				}
			}
			// Copying first leaves imageData unchanged; the swap bytes then overwrite the palette
			// from its start, and a swapTable longer than the space left makes arraycopy throw,
			// giving null.
			byte[] newImageData = new byte[imageData.length];
			System.arraycopy(imageData, 0, newImageData, 0, imageData.length);
			System.arraycopy(swapTable, 0, newImageData, bodyBeginsAt, swapTable.length);
			simg = Image.createImage(newImageData, 0, newImageData.length);
			newImageData = null;
		}
		catch (Exception e)
		{
		}
		return simg;
	}
	
	/**
	 * Reads the whole resource into memory in 2048-byte chunks. A missing resource gives a null
	 * stream, the read then throws, and the caller's catch absorbs it.
	 */
	static private byte[] readResource(String name) throws IOException
	{
		// param //
		// name - الاسم الكامل للمصدر
		InputStream is = app.getClass().getResourceAsStream(name);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int len = 0;
		while ((len = is.read(buffer)) != -1)
		{
			baos.write(buffer, 0, len);
		}
		buffer = null;
		is.close();
		is = null;
		byte[] bb = baos.toByteArray();
		baos.close();
		baos = null;
		System.gc();
		return bb;
	}
	
	// Statistics
	static private int applyDrawOneTimeBonus(int score, int milliseconds)
	{
		// A negative time means the game was not won and costs 1. Otherwise under 5 minutes adds
		// 8, under 10 adds 4, under 15 adds nothing and anything longer subtracts 3; 250000 ms
		// raises the score by 8.
		if (milliseconds > -1)
		{
			if (milliseconds < 300000)
			{
				score += 8;
			}
			else if (milliseconds < 600000)
			{
				score += 4;
			}
			else if (milliseconds < 900000)
			{
				score += 0;
			}
			else
			{
				score -= 3;
			}
		}
		else
		{
			score -= 1;
		}
		return score;
	}
	
	static private int applyDrawThreeTimeBonus(int score, int milliseconds)
	{
		// Uses the same time bands as the draw-one rule with larger steps: 24, 12, 6, or 1 past 15
		// minutes; a loss costs 2.
		if (milliseconds > -1)
		{
			if (milliseconds < 300000)
			{
				score += 24;
			}
			else if (milliseconds < 600000)
			{
				score += 12;
			}
			else if (milliseconds < 900000)
			{
				score += 6;
			}
			else
			{
				score += 1;
			}
		}
		else
		{
			score -= 2;
		}
		return score;
	}
	
	static private int applySudokuTimeBonus(int score, int milliseconds)
	{
		// Bands are 5, 10, 20 and 30 minutes, giving 8, 4, 2, 0 and then -3; a loss costs 1.
		// 1500000 ms falls in the 20-30 minute band and adds nothing.
		if (milliseconds > -1)
		{
			if (milliseconds < 300000)
			{
				score += 8;
			}
			else if (milliseconds < 600000)
			{
				score += 4;
			}
			else if (milliseconds < 1200000)
			{
				score += 2;
			}
			else if (milliseconds < 1800000)
			{
				score += 0;
			}
			else
			{
				score -= 3;
			}
		}
		else
		{
			score -= 1;
		}
		return score;
	}
	
	static private int applyHardSudokuTimeBonus(int score, int milliseconds)
	{
		// Longer bands of 20, 30, 50 and 60 minutes add 24, 16, 8, 4, and 1 beyond that; a loss
		// costs 2.
		if (milliseconds > -1)
		{
			if (milliseconds < 1200000)
			{
				score += 24;
			}
			else if (milliseconds < 1800000)
			{
				score += 16;
			}
			else if (milliseconds < 3000000)
			{
				score += 8;
			}
			else if (milliseconds < 3600000)
			{
				score += 4;
			}
			else
			{
				score += 1;
			}
		}
		else
		{
			score -= 2;
		}
		return score;
	}
	
	static private int applyMovePenalty(int score, int milliseconds, int moveCount)
	{
		// After the time step, each counted move costs 2, so a win in 400000 ms with 3 moves
		// changes the score by 4 - 6 = -2. A loss costs only 1 whatever the move count.
		if (milliseconds > -1)
		{
			// رفع النقاط بحسب الوقت
			if (milliseconds < 300000)
			{
				score += 8;
			}
			else if (milliseconds < 600000)
			{
				score += 4;
			}
			else if (milliseconds < 900000)
			{
				score += 2;
			}
			else
			{
				score -= 3;
			}
			// طرح نقاط بحسب عدد المحاولات غير الصحيحة
			score -= moveCount * 2;
		}
		else
		{
			score -= 1;
		}
		return score;
	}

	static private int applyMoveBonus(int score, int milliseconds, int moveCount)
	{
		// Time adds 24, 12, 6 or 1, then each move subtracts 1; a loss costs 2 and ignores moves.
		if (milliseconds > -1)
		{
			// رفع النقاط بحسب الوقت
			if (milliseconds < 300000)
			{
				score += 24;
			}
			else if (milliseconds < 600000)
			{
				score += 12;
			}
			else if (milliseconds < 900000)
			{
				score += 6;
			}
			else
			{
				score += 1;
			}
			// طرح نقاط بحسب عدد المحاولات غير الصحيحة
			score -= moveCount;
		}
		else
		{
			score -= 2;
		}
		return score;
	}

	static private int percentScore(int baseline, int gameCount, int wonCount)
	{
		// The callers increment gameCount before calling, so it is at least 1. Baseline -3 with 1
		// of 4 won gives -3 + 25 = 22; baseline 8 with 1 of 1 won gives 108, clamped to 100.
		return Math.max(0, Math.min(100, baseline + (wonCount * 100) / gameCount));
	}

	static private int flatPercent(int baseline, int gameCount, int wonCount)
	{
		// Only the baseline affects this result: 50 plus the running score, clamped to 0-100, so a
		// decision score of 12 gives 62.
		return Math.max(0, Math.min(100, 50 + baseline));
	}

	static private int weightedScore(int best, int decision)
	{
		// The puzzle percent weighs 70 and the decision percent 30; 100 and 50 give (7000 + 1500)
		// / 100 = 85.
		return Math.max(0, Math.min(100, (best * 70 + decision * 30) / 100));
	}

	static private int updateSolitaireStats(boolean saveMode, int milliseconds)
	{
		// Solitaire's eight values are two running scores, two percents, then game and win counts
		// for each side. Only one side changes per call, but all eight are written back, and the
		// combined score always uses both percents.
		int puzzleScore = statistics[0], decisionScore = statistics[1];
		int puzzlePercent = statistics[2], decisionPercent = statistics[3];
		int puzzleGameCount = statistics[4], puzzleWonCount = statistics[5];
		int decisionGameCount = statistics[6], decisionWonCount = statistics[7];
		if (saveMode)
		{
			puzzleGameCount += 1;
			if (milliseconds > -1) puzzleWonCount += 1;
			puzzleScore = applyDrawOneTimeBonus(puzzleScore, milliseconds);
			puzzlePercent = percentScore(puzzleScore, puzzleGameCount, puzzleWonCount);
		}
		else
		{
			decisionGameCount += 1;
			if (milliseconds > -1) decisionWonCount += 1;
			decisionScore = applyDrawThreeTimeBonus(decisionScore, milliseconds);
			decisionPercent = flatPercent(decisionScore, decisionGameCount, decisionWonCount);
		}
		statistics[0] = puzzleScore;
		statistics[1] = decisionScore;
		statistics[2] = puzzlePercent;
		statistics[3] = decisionPercent;
		statistics[4] = puzzleGameCount;
		statistics[5] = puzzleWonCount;
		statistics[6] = decisionGameCount;
		statistics[7] = decisionWonCount;
		return weightedScore(puzzlePercent, decisionPercent);
	}

	static private int updateSudokuStats(boolean saveMode, int milliseconds)
	{
		// Sudoku's block has the same layout as Solitaire's.
		int puzzleScore = statistics[16], decisionScore = statistics[17];
		int puzzlePercent = statistics[18], decisionPercent = statistics[19];
		int puzzleGameCount = statistics[20], puzzleWonCount = statistics[21];
		int decisionGameCount = statistics[22], decisionWonCount = statistics[23];
		if (saveMode)
		{
			puzzleGameCount += 1;
			if (milliseconds > -1) puzzleWonCount += 1;
			puzzleScore = applySudokuTimeBonus(puzzleScore, milliseconds);
			puzzlePercent = percentScore(puzzleScore, puzzleGameCount, puzzleWonCount);
		}
		else
		{
			decisionGameCount += 1;
			if (milliseconds > -1) decisionWonCount += 1;
			decisionScore = applyHardSudokuTimeBonus(decisionScore, milliseconds);
			decisionPercent = flatPercent(decisionScore, decisionGameCount, decisionWonCount);
		}
		statistics[16] = puzzleScore;
		statistics[17] = decisionScore;
		statistics[18] = puzzlePercent;
		statistics[19] = decisionPercent;
		statistics[20] = puzzleGameCount;
		statistics[21] = puzzleWonCount;
		statistics[22] = decisionGameCount;
		statistics[23] = decisionWonCount;
		return weightedScore(puzzlePercent, decisionPercent);
	}

	static private int updateMahjongStats(boolean saveMode, int milliseconds, int moveCount)
	{
		// Mahjong's block has the same layout; moveCount comes from PieceBoard.mistakes via
		// updateSlot.
		int puzzleScore = statistics[8], decisionScore = statistics[9];
		int puzzlePercent = statistics[10], decisionPercent = statistics[11];
		int puzzleGameCount = statistics[12], puzzleWonCount = statistics[13];
		int decisionGameCount = statistics[14], decisionWonCount = statistics[15];
		if (saveMode)
		{
			puzzleGameCount += 1;
			if (milliseconds > -1) puzzleWonCount += 1;
			puzzleScore = applyMovePenalty(puzzleScore, milliseconds, moveCount);
			puzzlePercent = percentScore(puzzleScore, puzzleGameCount, puzzleWonCount);
		}
		else
		{
			decisionGameCount += 1;
			if (milliseconds > -1) decisionWonCount += 1;
			decisionScore = applyMoveBonus(decisionScore, milliseconds, moveCount);
			decisionPercent = flatPercent(decisionScore, decisionGameCount, decisionWonCount);
		}
		statistics[8] = puzzleScore;
		statistics[9] = decisionScore;
		statistics[10] = puzzlePercent;
		statistics[11] = decisionPercent;
		statistics[12] = puzzleGameCount;
		statistics[13] = puzzleWonCount;
		statistics[14] = decisionGameCount;
		statistics[15] = decisionWonCount;
		return weightedScore(puzzlePercent, decisionPercent);
	}
}
