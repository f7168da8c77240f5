// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: a Canvas that takes the
// whole screen, written with MIDP 2.0 calls. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
