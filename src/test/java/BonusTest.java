import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusTest {
	private static final int RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	@Test
	public void theHookAndLineRoundAtTheWorldsEnd() throws Throwable {
		Game game = Game.atTitle();
		game.key(SOFT_LEFT).key(RIGHT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertTrue(game.reach(9, 20000));
		// Every station done: the world's end starts the round.
		game.walkToWorldsEnd();
		assertTrue((Boolean) game.get("bonusRoundActive"));
		awaitLine(game);
		assertEquals("the line waits for a bite", 3, game.getInt("bonusState"));

		// Pulled before any bite: nothing.
		game.key(FIRE);
		// -99 means no catch.
		assertEquals(-99, game.getInt("catchResult"));
		// With a bite, each pull draws a catch: gold (the best is kept) or a recipe still locked (of
		// a kind the player knows); before the fifth world a challenge is no catch.
		boolean gold = false, recipe = false, challenge = false;
		for (int i = 0; i < 100; i++) {
			int result = catchOnce(game);
			// Gold counts only if bestCatch is at least the result, so the best is kept.
			gold |= result > 0 && game.getInt("bestCatch") >= result;
			recipe |= result == -1;
			challenge |= result == -2;
		}
		assertTrue(gold && recipe && !challenge);
		// The last catch is gold: it is added when the result shows, then fire ends the round.
		game.set("cheatCatches", true);
		game.set("cheatCatchIndex", 0);
		int coins = game.getInt("gold");
		game.call("pullLine");
		assertEquals(25, game.getInt("catchResult"));
		// Stage 7 shows the result; the 1500 ms after it let the gold be added.
		for (int i = 0; i < 200 && game.getInt("bonusState") != 7; i++)
			game.run(50);
		game.run(1500);
		assertEquals(coins + 25, game.getInt("gold"));
		// Three worlds done: the next one is the fifth.
		game.set("currentWorld", 3);
		game.key(FIRE);
		assertTrue("next world", game.reach(8, 20000));
		assertEquals(4, game.getInt("currentWorld"));

		// The next round starts with no bite: the last round's pull came during one.
		game.set("cheatCatches", false);
		assertTrue(game.reach(9, 20000));
		game.walkToWorldsEnd();
		awaitLine(game);
		game.key(FIRE);
		assertEquals("an early pull in the second round", -99, game.getInt("catchResult"));
		// In the fifth world a catch can be a challenge still hidden, which the player then owns.
		int caught = 0;
		for (int i = 0; i < 200 && caught != -2; i++)
			caught = catchOnce(game);
		assertEquals(-2, caught);
		// The caught challenge's bit is its text id minus 347.
		int owned = game.getInt("ownedChallenges") >> (game.getInt("catchTextId") - 347);
		assertEquals("in the challenge list", 1, owned & 1);
	}

	/** Runs frames until the line is cast and waits for a bite (stage 3). */
	private static void awaitLine(Game game) throws Throwable {
		for (int i = 0; i < 200 && game.getInt("bonusState") != 3; i++)
			game.run(50);
	}

	/** Pulls during a bite, with every recipe and challenge still locked; returns the catch. */
	private static int catchOnce(Game game) throws Throwable {
		// -1 marks every recipe and challenge locked. knownRecipes 3 is the first two recipe bits.
		game.set("lockedRecipes", -1);
		game.set("lockedChallenges", -1);
		game.set("knownRecipes", 3);
		// Forced on so each pull falls during a bite.
		game.set("biteOn", true);
		game.call("pullLine");
		return game.getInt("catchResult");
	}
}
