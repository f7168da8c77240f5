import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyCodeTest {
	/** Types *digits# on the keypad. */
	private static void type(Game game, String digits) throws Throwable {
		// 42 and 35 are the char codes of * and #; each digit is sent as its char code.
		game.key(42);
		for (int i = 0; i < digits.length(); i++)
			game.key(digits.charAt(i));
		game.key(35);
	}

	@Test
	public void textCheckReportsWhatDoesNotFitFontViewerAndTestOverlay() throws Throwable {
		Game game = Game.atTitle();
		// Every shipped text fits its box: an empty report (the green band); typed again, it clears.
		type(game, "787");
		// An empty report means every text fits. Typing the code again sets it to null.
		assertEquals("", game.get("checkReport"));
		type(game, "787");
		assertNull(game.get("checkReport"));
		// A menu word too wide for its line: string 24, use 0, code 4.
		String[] strings = (String[]) game.get("stringTable");
		// Too wide for one line, so the report starts with this string's entry.
		strings[24] = "Select select select select select select select select select";
		type(game, "787");
		assertTrue((String) game.get("checkReport"), ((String) game.get("checkReport")).startsWith("24=0:4"));
		// Typed again to clear the report before the next code.
		type(game, "787");
		// The font viewer shows the bitmap font (4) with all its glyphs, then closes.
		type(game, "368");
		assertEquals(4, game.getInt("viewedFont"));
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", game.get("fontCharset"));
		type(game, "368");
		assertEquals(-1, game.getInt("viewedFont"));
		// The test overlay toggles.
		type(game, "878");
		// Only checked to be non-null.
		assertTrue(game.get("testBuffer") != null);
	}
}
