import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {
	private static final int RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Holds the right key down until the player stands at a station. */
	private static void walkRight(Game game) throws Throwable {
		game.call("onKeyPressed", RIGHT);
		// The loop gives up after 200 runs of 50, so a station that is never reached ends it and
		// the assert below fails instead of hanging.
		for (int i = 0; i < 200 && game.getInt("modeIndex") != 1; i++)
			game.run(50);
		// Released here so the key is not still held during the station's steps.
		game.call("onKeyReleased", RIGHT);
	}

	@Test
	public void newGameStationBattleAndTheWorldsEnd() throws Throwable {
		Game game = Game.atTitle();
		// Quest, New game: the welcome text, then the first world.
		game.key(SOFT_LEFT).key(RIGHT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertTrue("arrival", game.reach(8, 10000));
		assertEquals(5, game.getInt("gameMode"));
		assertTrue("map", game.reach(9, 10000));
		game.run(2500);

		// The first station: the camera turns to it and its opponent's panel slides in; back to
		// walking, or on to its dialogue, then its battle, won.
		walkRight(game);
		assertEquals(1, game.getInt("modeIndex"));
		int station = game.getInt("stationColumn");
		game.key(SOFT_LEFT);
		assertTrue("the station's panel", game.reach(106, 5000));
		game.run(1000);
		int[] pixel = new int[1];
		game.screen.getRGB(pixel, 0, 1, 160, 140, 1, 1);
		assertEquals("the panel", 0, pixel[0] & 0xFFFFFF);
		game.key(SOFT_RIGHT);
		assertEquals(9, game.screen());
		game.key(SOFT_LEFT);
		assertTrue(game.reach(106, 5000));
		game.key(SOFT_LEFT);
		assertEquals(100, game.screen());
		game.key(SOFT_LEFT);
		assertTrue(game.reach(21, 5000));
		assertEquals(2, game.getInt("gameMode"));
		game.key(FIRE).run(300);
		// The fight is not played: the test sets these fields directly before waiting for screen
		// 25.
		game.set("opponentHp", 0);
		game.set("battleState", 5);
		assertTrue(game.reach(25, 10000));
		game.key(SOFT_LEFT);
		// Screen 26 comes only some of the time, and then takes one more key.
		if (game.screen() == 26)
			game.key(SOFT_LEFT);
		assertEquals("back on the map", 9, game.screen());
		assertTrue("station done", ((boolean[]) game.get("stationsDone"))[station]);
		assertEquals(2, game.getInt("modeIndex"));

		// With every station done, the world's end starts the hook and line round, then (its
		// result shown, fire) the next world.
		game.walkToWorldsEnd();
		assertTrue("the round", (Boolean) game.get("bonusRoundActive"));
		// Sets the round's state directly instead of playing it.
		game.set("bonusState", 7);
		game.key(FIRE);
		assertTrue("next world", game.reach(8, 20000));
		assertEquals(1, game.getInt("currentWorld"));
	}
}
