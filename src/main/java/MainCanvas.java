/*
 * Full-screen game canvas that drives the application from its own thread. run first calls
 * initialize, which waits for a nonzero screen size and a first paint, runs the language and text
 * loading calls and shows the menu; it then steps through the intro phases and finally loops about
 * every 70 ms. Each pass hands the latest key to the current scene and the menu, clears it and
 * repaints. paint draws only inside repaintFrame, and lastKey is shared between the key event
 * thread and this loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable
{
    /**
     * Menu layer, drawn over the scene and given every key; initialize creates it.
     */
    private MenuScreen               stage;
    /**
     * Active game, one of three types chosen by setScene; null while only the menu shows.
     */
    private GameView                 scene;
    private int                      sceneParam;
    private Image[]                  images;
    public String     leftLabel;
    public String     rightLabel;
    public static int     leftSoftKey;
    public static int    rightSoftKey;
    private boolean                  running;
    /**
     * Intro step read by drawIntro: 0 white screen, 1 splash, 2 intro finished.
     */
    private int                      phase;
    public boolean                   splashDone;
    private boolean                  introFinished;
    /**
     * While true, paint returns at once, so only paints requested through repaintFrame draw.
     */
    private boolean                  paintLocked;
    private Graphics       currentGraphics;
    private int                      screenWidth;
    private int                      screenHeight;
    /**
     * Latest key press, as a key code or a game action; read and cleared by the run loop under
     * this object's lock.
     */
    private int                      lastKey;
    public boolean                   paused;  

    public MainCanvas()
    {
        paintLocked = true;
        images = new Image[2];
        leftLabel = "";
        rightLabel = "";
        phase = 0;
        introFinished = false;
    }
 
    /**
     * Order matters: a Graphics must reach paint before the intro phases run, and texts load only
     * after the language call has been made.
     */
    private void initialize()
    {
        phase = 0;
        try
        {
            Thread.sleep(10L);
            Sprite.initResources();
        }
        catch (Exception ex)
        {
        }
        paintLocked = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Repaints until the canvas reports a positive size; the height is re-read in the loop
        // update and the width in the body.
        for (; screenWidth <= 0 || screenHeight <= 0; screenHeight = getHeight())
        {
            repaint();
            serviceRepaints();
            screenWidth = getWidth();
        }
        leftSoftKey = -6;
        rightSoftKey = -7;
        // Spins until a paint has received a Graphics, which happens only once the canvas is
        // shown.
        while (currentGraphics == null)
            repaintFrame();
        phase = 1;
        // The two repaints let drawIntro move from phase 1 to 2 and then mark the intro finished.
        repaintFrame();
        repaintFrame();
        GMIDlet.checkDemoMode();
        GMIDlet.loadGame(1);
        stage = new MenuScreen(this);
        // When selectLanguage returns false, the language choice is flagged and language index 0
        // is replaced by 1 before texts load.
        if (!GMIDlet.selectLanguage())
        {
            stage.choosingLanguage = true;
            if (GMIDlet.languageIndex == 0)
                GMIDlet.languageIndex = 1;
            GMIDlet.loadText();
        } 
        else
        {
            GMIDlet.loadText();
        }
        if (stage != null)
            stage.show(screenWidth, screenHeight);
    }

    /**
     * With a dirty scene the clip shrinks to its dirty rectangle. Once running, the scene or the
     * menu background is drawn first and the menu on top; before that the intro draws.
     */
    public final void paint(Graphics g)
    {
        if (null == g)
            return;
        if (paintLocked)
            return;
        currentGraphics = g;
        if (scene != null && scene.isDirty())
        {
            currentGraphics.setClip(scene.getDirtyX(), scene.getDirtyY(), scene.getDirtyWidth(), scene.getDirtyHeight());
        }
        if (running)
        {
            if (scene != null)
            {
                scene.paint(currentGraphics);
            } 
            else
            {
                MenuScreen.drawBackground(currentGraphics);
            }
            if (stage != null)
            {
                stage.render(currentGraphics);
                return;
            }
        } 
        else
        if (false == introFinished || false == splashDone)
        	drawIntro(currentGraphics);
    }

    /**
     * serviceRepaints blocks until paint has run, so paint is unlocked only for this call; nothing
     * happens while the canvas is hidden.
     */
    public final void repaintFrame()
    {
        if (isShown())
        {
            paintLocked = false;
            repaint();
            serviceRepaints();
            paintLocked = true;
        }
    }

    /**
     * Runs until stopLoop clears running, then calls Sprite.releaseResources and GMIDlet.exitApp.
     */
    public final void run()
    {
        initialize();
        int frameCount = 0;
        long frameStart = System.currentTimeMillis();
        // Each drawIntro step happens inside a paint, so this loop repaints until both flags are
        // set.
        while (false == introFinished || false == splashDone)
        {
            long loopStart = System.currentTimeMillis();
            repaintFrame();
            try
            {
                // Sleeps for the rest of a 70 ms period: a pass of 25 ms sleeps 45 ms, and an
                // overrun only yields.
                long sleepTime = 70L - (System.currentTimeMillis() - loopStart);
                if (sleepTime <= 0L)
                    Thread.yield();
                else
                if (0L < sleepTime && sleepTime < 70L)
                {
                    Thread.sleep(sleepTime);
                }
                else
                {
                    Thread.sleep(70L);
                }
            }
            catch (Exception ex) { }
        }
        running = true;
        images[0] = null;
        System.gc();
        if (stage != null)
            MenuScreen.setSoftKeys(0, 3);
        while (running)
        {
        	
            long loopStart = System.currentTimeMillis();
            int key = lastKey;
            if (scene != null)
                scene.handleKey(key);
            if (stage != null)
            {
                if (scene != null)
                    stage.state = scene.getState();
                stage.handleKey(key);
            }
            // Cleared after both consumers, so a press acts in one frame only. A press that came
            // in meanwhile is kept for the next frame.
            synchronized (this)
            {
                if (lastKey == key)
                    lastKey = 0;
            }
            if (scene != null)
            {
            	if (scene.isDirty())
                {
                    repaintFrame();
                    scene.clearDirty();
                }
            }
            else
            {
                repaintFrame();
            }
            try
            {
                long sleepTime = 70L - (System.currentTimeMillis() - loopStart);
                if (sleepTime <= 0L)
                {
                    Thread.yield();
                }
                else
                if (0L < sleepTime && sleepTime < 70L)
                {
                    Thread.sleep(sleepTime);
                } 
                else
                {
                    Thread.sleep(70L);
                }
            }
            catch (Exception ex) { }
        }
        Sprite.releaseResources();
        GMIDlet.exitApp();
    }

    public final void setSoftLabel(int key, String label)
    {
        if (key == leftSoftKey)
            leftLabel = label;
        if (key == rightSoftKey)
            rightLabel = label;
    }

    public final void setSoftLabels(String left, String right)
    {
        setSoftLabel(leftSoftKey, left);
        setSoftLabel(rightSoftKey, right);
    }

    /**
     * Holding a soft key, 5, star, pound or any key mapped to FIRE does not repeat; other keys are
     * passed again to keyPressed.
     */
    public final void keyRepeated(int keyCode)
    {
        try
        {
            if (keyCode != leftSoftKey && keyCode != rightSoftKey && 
                keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND)
            {
                int action = getGameAction(keyCode);
                switch (action)
                {
                    case Canvas.FIRE:
                        break;

                    default:
                    	keyPressed(keyCode);
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Soft keys and the digit, star and pound keys are stored as their own key codes; any other
     * key is stored as its game action. Synchronized with the run loop's clear.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        try
        {
        	if (keyCode == leftSoftKey || keyCode == rightSoftKey)
            {
                lastKey = keyCode;
                return;
            } 
        	else 
    		if (keyCode == Canvas.KEY_NUM0) {
    			lastKey = Canvas.KEY_NUM0;
    		} else if (keyCode == Canvas.KEY_NUM1) {
    			lastKey = Canvas.KEY_NUM1;
    		} else if (keyCode == Canvas.KEY_NUM3) {
    			lastKey = Canvas.KEY_NUM3;
    		} else if (keyCode == Canvas.KEY_NUM7) {
    			lastKey = Canvas.KEY_NUM7;
    		} else if (keyCode == Canvas.KEY_NUM9) {
    			lastKey = Canvas.KEY_NUM9;
    		} else if (keyCode == Canvas.KEY_NUM2) {
    			lastKey = Canvas.KEY_NUM2;
    		} else if (keyCode == Canvas.KEY_NUM8) {
    			lastKey = Canvas.KEY_NUM8;
    		} else if (keyCode == Canvas.KEY_NUM4) {
    			lastKey = Canvas.KEY_NUM4;
    		} else if (keyCode == Canvas.KEY_NUM6) {
    			lastKey = Canvas.KEY_NUM6;
    		} else if (keyCode == Canvas.KEY_NUM5) {
    			lastKey = Canvas.KEY_NUM5;
    		} else if (keyCode == Canvas.KEY_STAR) {
    			lastKey = Canvas.KEY_STAR;
    		} else if (keyCode == Canvas.KEY_POUND) {
    			lastKey = Canvas.KEY_POUND;
    		} else {
    			lastKey = getGameAction(keyCode);
    		}
       }
        catch (Exception ex) { 
       }
    }

    /**
     * Leaving the screen pauses the game.
     */
    public final synchronized void hideNotify()
    {
        pauseGame();
    }

    public final synchronized void showNotify()
    {
    }

    public final void stopLoop()
    {
        running = false;
    }

    /**
     * True when there is no scene, otherwise whatever the scene's isInteractive reports.
     */
    public final boolean isSceneDone()
    {
        if (scene != null)
            return scene.isInteractive();
        return true;
    }

    /**
     * Acts only once the main loop has started; the first call asks the scene to redraw and sends
     * the menu back, later calls only keep paused set.
     */
    public final void pauseGame()
    {
        if (running)
        {
            if (!paused)
            {
                if (scene != null)
                {
                    scene.requestRedraw();
                } 
                stage.goBack();
            }
            paused = true;
        }
    }

    /**
     * Resumes the scene, or with no scene refreshes the menu soft keys; nothing happens unless
     * paused.
     */
    public final void resumeGame()
    {
        if (paused)
            if (scene != null)
                scene.resume();
            else
                stage.updateSoftKeys();
        paused = false;
    }

    /**
     * Types 1 to 3 create a fresh scene; any other value keeps the current scene, which is then
     * started again if there is one. Menu state is 1 during start and is then taken from the
     * scene.
     */
    public final void setScene(int sceneType, int param)
    {
        switch (sceneType)
        {
	        case 1: 
		        scene = new SolitaireData();
		        break;
	        case 2:
		        scene = new SudokuGame();
		        break;
	        case 3:
		        scene = new PieceBoard();
		        break;
        }
        sceneParam = param;
        if (scene != null)
        {
            stage.state = 1;
            scene.start(screenWidth, screenHeight, sceneParam);
            stage.state = scene.getState();
        }
    }

    /**
     * Needs a current scene; pauses it before dropping it.
     */
    public final void disposeScene()
    {
        scene.pause();
        scene = null;
    }

    /**
     * Called from paint; phases 1 and 2 only set flags and draw nothing.
     */
    private void drawIntro(Graphics g)
    {
        switch (phase)
        {
        case 0:
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;

        case 1:
            splashDone = true;
            phase = 2;
            return;

        case 2:
            introFinished = true;
            return;
        }
    }

}
