// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: flipped and rotated images
// and translucent triangles, drawn with MIDP 2.0 calls. Only the two calls the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A class here; in the Nokia UI API DirectGraphics is an interface.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // manipulation: the flips, then a counter-clockwise rotation of 0, 90, 180 or 270 degrees.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
        boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != vertical;
        // A vertical flip is a mirror turned by 180; a counter-clockwise turn is a clockwise one of 360 less.
        int clockwise = ((vertical ? 180 : 0) + 360 - (manipulation & 0x1FFF) % 360) % 360;
        int transform;
        switch (clockwise) {
            case 90: transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90; break;
            case 180: transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180; break;
            case 270: transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270; break;
            // Angles other than multiples of 90 draw unturned here, while the Nokia UI API throws
            // IllegalArgumentException for an invalid manipulation.
            default: transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        if (anchor == 0)
            anchor = Graphics.TOP | Graphics.LEFT;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    // argb keeps its alpha: a translucent triangle is blended pixel by pixel within the clip.
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        if ((argb >>> 24) == 0xFF) {
            int old = g.getColor();
            g.setColor(argb & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(old);
            return;
        }
        if ((argb >>> 24) == 0)
            return;
        int left = Math.max(Math.min(x1, Math.min(x2, x3)), g.getClipX());
        int top = Math.max(Math.min(y1, Math.min(y2, y3)), g.getClipY());
        int right = Math.min(Math.max(x1, Math.max(x2, x3)), g.getClipX() + g.getClipWidth() - 1);
        int bottom = Math.min(Math.max(y1, Math.max(y2, y3)), g.getClipY() + g.getClipHeight() - 1);
        if (left > right || top > bottom)
            return;
        int w = right - left + 1, h = bottom - top + 1;
        int[] pixels = new int[w * h];
        long area = (long) (x2 - x1) * (y3 - y1) - (long) (x3 - x1) * (y2 - y1);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int px = left + x, py = top + y;
                long a = (long) (x2 - x1) * (py - y1) - (long) (px - x1) * (y2 - y1);
                long b = (long) (x3 - x2) * (py - y2) - (long) (px - x2) * (y3 - y2);
                long c = (long) (x1 - x3) * (py - y3) - (long) (px - x3) * (y1 - y3);
                boolean inside = area >= 0 ? a >= 0 && b >= 0 && c >= 0 : a <= 0 && b <= 0 && c <= 0;
                if (inside)
                    pixels[y * w + x] = argb;
            }
        // Drawn as an image: the emulator's drawRGB does not clip to the screen it draws on.
        g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
