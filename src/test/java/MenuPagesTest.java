import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuPagesTest {
	private static final int LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@Test
	public void languageSwitchAndStatistics() throws Throwable {
		Game game = Game.atTitle();
		// Options (entry 6), then Statistics (entry 2): level 1 of a fresh profile.
		for (int i = 0; i < 6; i++)
			game.key(RIGHT);
		game.key(SOFT_LEFT).key(RIGHT).key(RIGHT).key(SOFT_LEFT);
		assertEquals(15, game.screen());
		String stats = game.text();
		assertTrue(stats, stats.startsWith("Level 1|HP 200|"));
		// Back to Options, then Language: Deutsch.
		game.key(SOFT_RIGHT).key(LEFT).key(SOFT_LEFT);
		assertEquals(94, game.screen());
		game.key(RIGHT).key(SOFT_LEFT);
		assertTrue(game.reach(29, 20000));
		assertEquals("de", game.get("currentLocale"));
		assertEquals("Wählen", game.call("getString", 24));
	}
}
