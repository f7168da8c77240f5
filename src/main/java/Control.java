import javax.microedition.lcdui.Graphics;

/**
 * A text layer: one wrapped text drawn into a box, scrolled half a box at a time. The static
 * queries answer for the layer that last received a text.
 */
final class Control {
	// Box sizes in the logical 320x240 area; 278 is the dialog text width used by showMessage.
	private static final int BOX_WIDTH = 278;
	private static final int BOX_HEIGHT = 139;
	private static final int FULL_WIDTH = 300;
	private static final int FULL_HEIGHT = 200;

	/**
	 * The layer that last received a text through setText. The static queries read it. dispose
	 * leaves it set, so after dispose isReady is false while current still points here.
	 */
	private static Control current;

	boolean active;
	boolean persistent;
	boolean preloaded;
	boolean shared;

	// 1 = full-screen layer, others are dialog boxes.
	private final int kind;
	private boolean enabled;
	private int font;
	private String text;
	private int scrollY;

	Control(int kind) {
		this.kind = kind;
	}

	/** area and layout come from the caller's transform; only the font is kept. */
	final void configure(long area, int font, int unused, int parameter) {
		this.font = font;
	}

	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	final boolean isFullScreen() {
		return kind == 1;
	}

	final void setText(String text) {
		this.text = text;
		// A new text always starts at its top. Making this layer current also moves the static
		// queries to it.
		scrollY = 0;
		current = this;
	}

	/** Drops the text, unless the layer keeps it across screens. */
	final void dispose() {
		if (!persistent) {
			text = null;
			scrollY = 0;
		}
	}

	private int width() {
		return kind == 1 ? FULL_WIDTH : BOX_WIDTH;
	}

	private int height() {
		return kind == 1 ? FULL_HEIGHT : BOX_HEIGHT;
	}

	private int textHeight() {
		return text == null ? 0 : AppTHQsusi.layoutLines(width(), 99999, text, font, 0);
	}

	final boolean scroll(int direction) {
		int old = scrollY;
		// Half a box: 139 >> 1 = 69 for a dialog box, 200 >> 1 = 100 full screen.
		int step = height() >> 1;
		if (direction > 0) {
			// Down stops once the box bottom reaches the text end, so the last step may show past
			// the end but never starts beyond it.
			if (hasMoreBelow())
				scrollY += step;
		} else if (scrollY > 0) {
			// Clamped at 0: from 100 with step 69 it goes to 31, then 0.
			scrollY = scrollY > step ? scrollY - step : 0;
		}
		// Only a real move counts, so a press at either end reports false.
		return scrollY != old;
	}

	/**
	 * Draws the text from the top of the caller's area, at x. boxTop is where that area starts in
	 * the dialog box (showMessage centres short texts); the area is already placed there.
	 */
	final void draw(Graphics g, int x, int boxTop) {
		drawAt(g, x, 0);
	}

	private void drawAt(Graphics g, int x, int y) {
		if (text == null)
			return;
		// clipRect narrows the caller's clip. The saved clip is restored afterwards so later
		// drawing is not cut to the box.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width(), height());
		// Laid out with no height limit; the clip cuts it, and y - scrollY shifts the visible part
		// up.
		AppTHQsusi.drawWrappedText(g, x, y - scrollY, width(), 99999, text, font, 0, 0, true);
		g.setClip(cx, cy, cw, ch);
	}

	final void paint(Graphics g) {
		drawAt(g, 0, 0);
	}

	final void drawLayer(Graphics g) {
		drawAt(g, 0, 0);
	}

	final void drawFullScreen(Graphics g) {
		// Centres the layer in 320x240: (320 - 300) >> 1 = 10 across, (240 - 200) >> 1 = 20 down.
		drawAt(g, (320 - FULL_WIDTH) >> 1, (240 - FULL_HEIGHT) >> 1);
	}

	static boolean isReady() {
		return current != null && current.text != null;
	}

	static String getText() {
		return current == null ? null : current.text;
	}

	final boolean hasMoreBelow() {
		// A null text has height 0, so it never has more below.
		return scrollY + height() < textHeight();
	}

	static boolean canScrollDown() {
		return current != null && current.hasMoreBelow();
	}

	static boolean canScrollUp() {
		return current != null && current.scrollY > 0;
	}

	static boolean scrollCurrent(int direction) {
		return current != null && current.scroll(direction);
	}
}
