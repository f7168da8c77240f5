import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuPagesTest {
	private static final int LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** True when the gold counter (font 5, grey) shows at the top right of the next frame. */
	private static boolean goldShown(Game game) throws Throwable {
		// A 70 x 18 block at x 250, y 0: the top right of the 320-wide screen.
		int[] pixels = new int[70 * 18];
		game.run(60).screen.getRGB(pixels, 0, 70, 250, 0, 70, 18);
		for (int pixel : pixels)
			if ((pixel & 0xFFFFFF) == 0x999999)
				return true;
		return false;
	}

	/** A menu strip has settled on its chosen entry when one more draw leaves its scroll as it is. */
	private static void assertSettled(Game game) throws Throwable {
		// A second for the strip to run its scroll animation.
		game.run(1000);
		int scroll = game.getInt("scrollSmooth");
		// Forces a redraw; an unchanged scroll after it means the strip has settled.
		game.call("requestRedraw", boolean.class, false);
		assertEquals("the strip settled", scroll, game.run(60).getInt("scrollSmooth"));
	}

	@Test
	public void languageSwitchAndStatistics() throws Throwable {
		Game game = Game.atTitle();
		// Options (entry 6), then Statistics (entry 2): level 1 of a fresh profile.
		for (int i = 0; i < 6; i++)
			game.key(RIGHT);
		assertSettled(game);
		game.key(SOFT_LEFT);
		assertSettled(game);
		game.key(RIGHT).key(RIGHT).key(SOFT_LEFT);
		assertEquals(15, game.screen());
		String stats = game.text();
		assertTrue(stats, stats.startsWith("Level 1|HP 200|"));
		// Back to Options, then Language: Deutsch.
		game.key(SOFT_RIGHT).key(LEFT).key(SOFT_LEFT);
		assertEquals(94, game.screen());
		game.key(RIGHT).key(SOFT_LEFT);
		// Changing the language goes back to the title menu, 29.
		assertTrue(game.reach(29, 20000));
		assertEquals("de", game.get("currentLocale"));
		assertEquals("Wählen", game.call("getString", 24));

		// The gold counter on the title: only once gold is unlocked, and the intro (the tutorial)
		// started or the overlay mode is on.
		game.set("gold", 12345);
		assertFalse(goldShown(game));
		game.set("goldUnlocked", true);
		assertFalse(goldShown(game));
		game.set("introPlayed", true);
		assertTrue(goldShown(game));
		game.set("introPlayed", false);
		// Overlay mode, with the intro flag cleared so only the mode can show the counter.
		game.set("menuState", 2);
		assertTrue(goldShown(game));

		// A JAD that turns the game link on but names it in no language: the entry keeps its own label.
		game.set("gameLinkEnabled", true);
		game.key(SOFT_LEFT).key(SOFT_RIGHT).run(300);
		assertEquals(29, game.screen());
		// The entry stays in the menu: 11 entries.
		assertEquals(11, game.getInt("menuSize"));
	}
}
