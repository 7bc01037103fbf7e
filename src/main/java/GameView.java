/*
 * Declares the contract a game screen meets: start, pause and resume for its lifecycle, handleKey
 * and paint for input and drawing, plus flags and getters that report one rectangle to repaint.
 */
import javax.microedition.lcdui.Graphics;

/* ================================================================
 * GameView — 游戏逻辑接口。
 * ================================================================ */
public interface GameView {
    int getState();
    void start(int screenWidth, int screenHeight, int mode);
    void handleKey(int keyCode);
    void paint(Graphics gfx);
    void pause();
    void requestRedraw();
    void resume();
    boolean isInteractive();
    boolean isDirty();
    void clearDirty();
    int getDirtyX();
    int getDirtyY();
    int getDirtyWidth();
    int getDirtyHeight();
}
