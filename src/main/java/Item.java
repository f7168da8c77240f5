/**
 * The text box button of a type-1 screen: it shows its text on the screen's text layer and takes
 * the fire action (-8) while the text can still scroll down; each press shows the next part.
 */
final class Item {
	private static Item current;
	private final Control layer;

	Item(Control layer) {
		this.layer = layer;
		// The newest Item is the one that release disposes.
		current = this;
	}

	final void setText(String text) {
		if (layer != null)
			layer.setText(text);
	}

	final int getCommand() {
		// -8 only while text remains below; Integer.MIN_VALUE means no command.
		return layer != null && layer.hasMoreBelow() ? -8 : Integer.MIN_VALUE;
	}

	final void activate() {
		if (layer != null)
			layer.scroll(1);
	}

	static void release() {
		if (current != null) {
			if (current.layer != null)
				current.layer.dispose();
			current = null;
		}
	}
}
