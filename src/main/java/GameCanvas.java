/*
 * Full-screen Nokia canvas that forwards painting, visibility and key events to AppTHQsusi's
 * static handlers, and reports size changes to it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas {
    private boolean sizeDirty;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Guards sizeDirty and the stored size, because sizeChanged and paint can run on different
     * threads.
     */
    private Object lock = new Object();

    protected final void paint(Graphics g) {
        synchronized (lock) {
            if (sizeDirty) {
                    sizeDirty = false;
            }
        }

        // Painting uses the live getWidth/getHeight values, not the stored
        // canvasWidth/canvasHeight.
        AppTHQsusi.paintScreen(g,getWidth(),getHeight());
    }
    
    protected final void showNotify() {
        AppTHQsusi.onShow();
    }

    protected final void hideNotify() {
        AppTHQsusi.onHide();
    }
    
    protected final void keyPressed(int keyCode) {
            AppTHQsusi.onKeyPressed(keyCode);

    }

    protected final void keyReleased(int keyCode) {
            AppTHQsusi.onKeyReleased(keyCode);
    }

    protected final void sizeChanged(int w, int h) {
        synchronized (lock) {
            sizeDirty = true;
            canvasWidth = w;
            canvasHeight = h;
        }
        // The app is told about the new size before the repaint is requested.
        AppTHQsusi.setSizeChanged(true);
        repaint();
    }

    
}
