/*
 * Loads animated sprites (.spr) and single-frame fragments (.fgm) from packed .pak resource
 * archives, and draws frames by clipping parts out of shared sheet images. The constructor picks a
 * loader by path substring. Each loader reads a binary model from a stream that openStream cuts
 * out of an archive, then resolves sheet names through loadImageIndex and findImage. findImage
 * uses the resource list that initResources loads. setSequence and advance move through the
 * animation, and draw renders every part of the current frame at the stored position.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	// Beload data
	private static Vector images = new Vector();
	/**
	 * Maps a sheet name to its Integer position in images; both are static, so each named sheet is
	 * loaded once and shared by every Sprite.
	 */
	private static Hashtable imageIndexByName = new Hashtable();

	// instance data
	private int posX;
	private int posY;
	private int frame;
	public int sequence;
	private int startSequence = 0;
	private boolean finished = true;
	private boolean looping = false;
	private boolean chained = false;
	private boolean chainPending = false;
	/**
	 * Indexed [set][part] as {sourceX, sourceY, width, height, image index}; a .spr model has one
	 * set per sheet, a fragment has a single set 0.
	 */
	private short [][][] spriteParts;
	/**
	 * Indexed [sequence][frame][entry] as {set number, part number, offsetX, offsetY}, with
	 * offsets relative to the drawing position.
	 */
	private short [][][][] frameSequences;

	// Clip reg
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	/**
	 * When set, drawAt first fills a boundsWidth by boundsHeight rectangle in boundsColor at the
	 * drawing position.
	 */
	private boolean showBounds = false;
	private int boundsWidth;
	private int boundsHeight;
	private int boundsColor;

	public Sprite( String modelPath )
	{
		// Substring tests, so ".fgm" anywhere in the path wins; a path with neither leaves
		// spriteParts null, and drawAt then draws only the bounds box.
		if( modelPath.indexOf( ".fgm" ) != -1 )
			loadFragment( modelPath );
		else if( modelPath.indexOf( ".spr" ) != -1 )
			{
			loadSprite( modelPath );
			}
	} // end ctor

	public final void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}

	public final void draw( Graphics g )
	{
		drawAt( g, posX, posY );
	} // end draw

	public final void drawAt( Graphics g, int posX, int posY )
	{
		if( showBounds )
		{
			g.setColor( boundsColor );
			saveClip( g );
			g.setClip( posX, posY, boundsWidth, boundsHeight );
			g.fillRect( posX, posY, boundsWidth, boundsHeight );
			restoreClip( g );
		}

		// spriteParts stays null when no loader ran or loading failed before the part table was
		// allocated.
		if( spriteParts == null ) return;

		// Each entry names a set and a part in spriteParts, shifted by the position: entry {0, 2,
		// 5, -3} drawn at (40, 60) draws part 2 of set 0 at (45, 57).
		for( int partNum = 0; partNum < frameSequences[sequence][frame].length; partNum++ )
			drawSpritePart( g, frameSequences[sequence][frame][partNum][0],
			frameSequences[sequence][frame][partNum][1],
			frameSequences[sequence][frame][partNum][2] + posX,
			frameSequences[sequence][frame][partNum][3] + posY );
	}

	public final void setSequence( int value, boolean loop )
	{
		// Restarts at frame 0 and clears finished, so advance resumes stepping; the sequence
		// number is not range-checked here.
		frame = 0;
		sequence = value;
		finished = false;
		looping = loop;
		chainPending = false;
	} // end setSequence

	// Steps to the next frame; a non-looping sequence stops at its last frame
	public final void advance()
	{
		if( !finished )
		{
			// Looping wraps with modulo: on a 3-frame sequence, frame 2 goes to 0. Not looping, at
			// frame 2 the test 3 > 3 fails, so frame stays at 2 and finished is set.
			if( looping || frameSequences[sequence].length > frame + 1 ) frame = ( frame + 1 ) % frameSequences[sequence].length;
			else
			{
				finished = true;
				// A pending chain restarts startSequence, looping only if chained is set.
				if( chainPending ) setSequence( startSequence, chained );
			}
		}
	} // end advance

	private void loadSprite( String spritePath )
	{
		DataInputStream inStream = null;
		try
		{
			short   sheetCount;

			inStream = new DataInputStream( openSpriteStream( spritePath ));

			// Stream layout: sheet count; per sheet a UTF image name, a part count and four shorts
			// per part; then sequence count; per sequence a frame count; per frame an entry count
			// and four shorts per entry.
			sheetCount = inStream.readShort();
			spriteParts = new short[sheetCount][][];
			for( int count = 0; count < sheetCount; count++ )
			{
				int imageIndex = loadImageIndex( inStream.readUTF() );

				short    numSpriteParts;
				numSpriteParts = inStream.readShort();
				spriteParts[count] = new short[numSpriteParts][5];
				for( int num = 0; num < numSpriteParts; num++ )
				{
					spriteParts[count][num][0] = inStream.readShort();
					spriteParts[count][num][1] = inStream.readShort();
					spriteParts[count][num][2] = inStream.readShort();
					spriteParts[count][num][3] = inStream.readShort();
					// The sheet's image index is stored with every part so drawing needs no name
					// lookup; it is -1 when loadImageIndex failed.
					spriteParts[count][num][4] = ( short )imageIndex;
				}
			}

			short numSequences;
			numSequences = inStream.readShort();
			frameSequences = new short[numSequences][][][];
			for( int sequence = 0; sequence < numSequences; sequence++ )
			{
				int numFrames;
				numFrames = inStream.readShort();
				frameSequences[sequence] = new short[numFrames][][];
				for( int frameCount = 0; frameCount < numFrames; frameCount++ )
				{
					int numSheets;
					numSheets = inStream.readShort();
					frameSequences[sequence][frameCount] = new short[numSheets][4];
					for( int partCount = 0; partCount < numSheets; partCount++ )
					{
						frameSequences[sequence][frameCount][partCount][0] = inStream.readShort();
						frameSequences[sequence][frameCount][partCount][1] = inStream.readShort();
						frameSequences[sequence][frameCount][partCount][2] = inStream.readShort();
						frameSequences[sequence][frameCount][partCount][3] = inStream.readShort();
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if( inStream != null )
					inStream.close();
			}
			catch( Exception e )
			{
			}
		}
	}

	private void loadFragment( String fragmentPath )
	{
		DataInputStream inStream = null;
		try
		{
			inStream = new DataInputStream( openFragmentStream( fragmentPath ));

			// A fragment holds one sheet and no sequences, so frameSequences stays null and its
			// parts are drawn with drawPart or drawSpritePart.
			int imageIndex = loadImageIndex( inStream.readUTF() );

			short    numSpriteParts;
			numSpriteParts = inStream.readShort();
			spriteParts = new short[1][numSpriteParts][5];
			for( int num = 0; num < numSpriteParts; num++ )
			{
				spriteParts[0][num][0] = inStream.readShort();
				spriteParts[0][num][1] = inStream.readShort();
				spriteParts[0][num][2] = inStream.readShort();
				spriteParts[0][num][3] = inStream.readShort();
				spriteParts[0][num][4] = ( short )imageIndex;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if( inStream != null )
					inStream.close();
			}
			catch( Exception e )
			{
			}
		}
	}

	private int loadImageIndex( String imageName )
	{
		int imageIndex;
		try
		{
			// First use of a name loads the sheet through findImage and records its Vector
			// position; later uses return the cached position.
			if( imageIndexByName.get( imageName ) == null )
			{
				Image image = findImage( "/" + imageName + ".png" );

				images.addElement( image );
				imageIndex = images.indexOf( image );

				imageIndexByName.put( imageName, new Integer( imageIndex ) );
			}
			else
				imageIndex = ((Integer)imageIndexByName.get( imageName )).intValue();
			return imageIndex;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return -1;
	}

	// ----------------
	// Line draw utils
	// ----------------

	public final void saveClip( Graphics g )
	{
		// A single saved rectangle, so each saveClip must be followed by restoreClip before the
		// next saveClip, as drawAt and drawImagePart do.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	} // end saveClip

	public final void restoreClip( Graphics g )
	{
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	} // end restoreClip

	public final void drawImagePart( Graphics g,
	Image imageSheet,
	int posX,
	int posY,
	int sourceX,
	int sourceY,
	int imageWidth,
	int imageHeight )
	{
		saveClip( g );
		g.setClip( posX, posY, imageWidth, imageHeight );
		// Draws the whole sheet shifted so the source corner lands on (posX, posY), and the clip
		// cuts out the part. Source (32,16) drawn at (100,50) puts the sheet origin at (68,34).
		g.drawImage( imageSheet, posX - sourceX, posY - sourceY, Graphics.TOP | Graphics.LEFT );
		restoreClip( g );
	} // end drawImagePart

	public final void drawPart( Graphics g, int partNum, int posX, int posY )
	{
		// Set 0 is the only set a fragment has.
		drawSpritePart( g, 0, partNum, posX, posY );
	} // end drawPart

	public final void drawSpritePart( Graphics g,
	int setNum,
	int partNum,
	int posX,
	int posY )
	{
		short index = spriteParts[setNum][partNum][4];
		drawImagePart( g, ( Image )images.elementAt( index ), posX, posY, spriteParts[setNum][partNum][0], spriteParts[setNum][partNum][1], spriteParts[setNum][partNum][2], spriteParts[setNum][partNum][3] );
	} // end drawSpritePart

	// -------------------
	// Resource file utils
	// -------------------

	private static ConfigFile  resourceList  = null;
	private static String[][]  resourceNames = null;

	public static final void initResources()
	{
		try
		{
			// The list is expected to hold a "package" key naming archives, and one key per
			// archive listing its image names in entry order.
			resourceList = new ConfigFile( "/res-list.txt" );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Afterwards findImage has no list until initResources runs again.
	 */
	public static final void releaseResources()
	{
		try
		{
			resourceList.clear();  
			resourceList = null;
		}
		catch( Exception e )
		{
		}
	}

	public static final Image findImage( String resourcePath )
	{
		// A name's position in its package list is its entry number in that archive: a match at
		// position 3 of package p loads entry 3 of "/p.pak".
		String[] packageNames = resourceList.getValues( "package" );
		for( int packageCount = 0; packageCount < packageNames.length; packageCount++ )
		{
			String[] resourceNames = resourceList.getValues( packageNames[packageCount] );
			for( int index = 0; index < resourceNames.length; index++ )
				if( 0 == resourcePath.compareTo( "/" + resourceNames[index] + ".png" ) )
				{
					Image newImage;
					newImage = loadImage( "/" + packageNames[packageCount] + ".pak", index );
					if( null == newImage ) System.out.println( " ------------- error1 createImage " + resourcePath );
					return newImage;
				}
			}

		System.out.println( " ------------ error2createImage " + resourcePath );
		return null;
	} // end findImage

	public static final Image loadImage( String resourcePath, int resourceNumber )
	{
		Image[] temp = new Image[1];
		// Passing true skips the already-loaded check, and the one-element range
		// fromRsrc..fromRsrc+1 fills temp[0].
		loadImages( resourcePath, temp, resourceNumber, resourceNumber + 1, 0, true );
		return temp[0];
	} // end loadImage

	public static final void loadImages(
	String resourcePath,
	Image[] images,
	int fromRsrc,
	int toRsrc,
	int indexBase,
	boolean isSprites )
	{
		try
		{
			// Check if images are already loaded
			if( isSprites == false )
			{
				boolean isLoaded = true;
				for( int j = fromRsrc; j < toRsrc; j++ )
					if( images[indexBase + j - fromRsrc] == null )
						isLoaded = false;
				if( isLoaded ) return;
			}

			DataInputStream in;
			in = new DataInputStream( GMIDlet.app.getClass().getResourceAsStream( resourcePath ) );

			int   curImg;
			int   resourceLen;

			// An archive is one leading int, then per entry an int length followed by that many
			// bytes; entries before fromRsrc are skipped, and reading stops after toRsrc - 1.
			resourceLen = in.readInt();  // Skip headers

			curImg = 0;
			for( int i = 0; i < toRsrc; i++ )
			{  
				resourceLen = in.readInt();
				if( i >= fromRsrc )
				{
					// A zero-length entry leaves its slot unchanged but curImg still advances,
					// keeping slots aligned: from 2 to 5 with indexBase 0, entries 2, 3 and 4 go
					// to slots 0, 1 and 2.
					if( resourceLen > 0 )
					{      
						byte[] data = new byte[resourceLen];
						// Path had a resource
						in.readFully( data );
						// construct image
						images[indexBase + curImg] = null;
						images[indexBase + curImg] = Image.createImage( data, 0, resourceLen );
					}
					curImg++;
				}
				else  
					in.skipBytes( resourceLen );
			}
			in.close();
		}
		catch( Exception e )
		{
		}
	} // end loadImages

	// ----------------

	private static InputStream openSpriteStream( String spritePath ) throws IOException
	{
		return openStream( spritePath, 0 );
	}

	private static InputStream openFragmentStream( String fragmentPath ) throws IOException
	{
		return openStream( fragmentPath, 1 );
	}

	private static InputStream openStream( String path, int type ) throws IOException
	{
		// Проверим, определено ли имя ресурса
		if( null == resourceNames )
		{
			// Loaded once and kept: row 0 holds sprite names, row 1 fragment names, each in
			// archive entry order.
			resourceNames = new String[2][];
			ConfigFile cf =new ConfigFile( "/res-list.txt" );
			resourceNames[0] = cf.getValues( "sprite" );
			resourceNames[1] = cf.getValues( "fragment" );
			cf.clear();
		}

		// Проверим ресурс и его позицию в массиве
		int    index = -1;
		String extension;
		extension = ( 0 == type ) ? ".spr" : ".fgm";
		// The path must equal "/" + name + extension exactly; the matching position is the entry
		// number in the archive.
		for( int indChk = 0; indChk < resourceNames[type].length; indChk++ )
			if( 0 == path.compareTo( "/" + resourceNames[type][indChk] + extension ) )
			{
				index = indChk;
				break;
			}
		if( -1 == index ) return null;

		String filepath = ( 0 == type ) ? "/sprite.pak" : "/fragment.pak" ;
		DataInputStream in = new DataInputStream( GMIDlet.app.getClass().getResourceAsStream( filepath ));

		byte[] data = null;
		int resourceLen = in.readInt();  // Skip headers
		// The entry is copied into memory so the returned ByteArrayInputStream outlives the
		// archive stream closed below; the loop reads every listed entry's length even after the
		// match.
		for( int i = 0; i < resourceNames[type].length; i++ )
		{  
			resourceLen = in.readInt();
			if( index == i )
			{
				// Модель есть данные
				if( resourceLen > 0 )
				{
					data = new byte[resourceLen];
					// Читаем и пропихиваем
					in.readFully( data );
				}
			}
			else  
				in.skipBytes( resourceLen );
		}

		in.close();
		// Null when the entry has zero length.
		if( null == data ) return null;
		return new ByteArrayInputStream( data );
	}

} // end Sprite
