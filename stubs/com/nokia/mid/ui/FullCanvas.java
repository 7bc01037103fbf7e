// Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: an abstract
// Canvas that switches itself to full screen. MainCanvas extends it; nothing else of that API
// is used.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
