/*
 * A fresh start: down and the left soft key pick a language, then the splash, the loading bar and
 * the title menu follow. German is active, and right moves the menu index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
	@Test
	public void firstRunPicksALanguageAndReachesTheTitleMenu() throws Throwable {
		Game game = Game.start();
		assertTrue("language picker", game.reach(20, 3000));
		game.key(-2).key(-6);
		assertTrue("splash", game.reach(85, 2000));
		assertTrue("loading bar", game.reach(53, 15000));
		assertTrue("title menu", game.reach(29, 10000));
		assertEquals("de", game.get("currentLocale"));
		game.key(-4);
		assertEquals(1, ((int[]) game.get("listIndices"))[29]);
	}
}
