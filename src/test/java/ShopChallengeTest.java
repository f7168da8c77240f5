import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopChallengeTest {
	private static final int RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static void toTitleEntry(Game game, int entry) throws Throwable {
		for (int i = 0; i < entry; i++)
			game.key(RIGHT);
		game.key(SOFT_LEFT);
	}

	/** Plays the first own challenge: beaten in the given number of moves. */
	private static void playChallenge(Game game, int moves) throws Throwable {
		game.key(SOFT_LEFT);
		assertEquals(17, game.screen());
		game.key(SOFT_LEFT);
		// The first challenge opens with its two texts (screen 22), then the board.
		for (int i = 0; i < 100 && (game.screen() != 21 || game.getInt("textSequence") != -1); i++) {
			if (game.screen() == 22)
				game.key(SOFT_LEFT);
			game.run(50);
		}
		assertEquals(21, game.screen());
		assertTrue((Boolean) game.get("challengeIntroShown"));
		game.key(FIRE).run(500);
		// Set after the board starts, so the win is scored with this move count.
		game.set("challengeMoves", moves);
		game.set("opponentHp", 0);
		assertTrue(game.reach(25, 10000));
		game.key(SOFT_LEFT);
		assertEquals(16, game.screen());
	}

	@Test
	public void buyingWithAndWithoutGoldAndAChallengeMetOrNot() throws Throwable {
		Game game = Game.atTitle();
		// Everything for sale, 25 gold: Fireball costs 20, Storm 40.
		game.set("lockedRecipes", 0);
		game.set("lockedChallenges", 0);
		game.set("gold", 25);
		toTitleEntry(game, 4);
		game.key(SOFT_LEFT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertEquals(91, game.screen());
		game.key(SOFT_LEFT);
		assertEquals(86, game.screen());
		assertEquals(1, game.getInt("knownRecipes") & 1);
		// Fireball bought: 25 - 20 = 5 gold left.
		assertEquals(5, game.getInt("gold"));
		// Storm is now first in the list: too little gold.
		game.key(SOFT_LEFT).key(SOFT_LEFT);
		assertEquals(88, game.screen());
		// Storm's bit, 4, stays clear and the 5 gold are kept, less than its 40.
		assertEquals(0, game.getInt("knownRecipes") & 4);
		assertEquals(5, game.getInt("gold"));

		// Own challenge 0 (target 25 moves): 30 moves do not meet it, 10 do; the best is kept.
		game.key(SOFT_LEFT).key(SOFT_RIGHT).key(SOFT_RIGHT).key(SOFT_RIGHT);
		assertTrue(game.reach(29, 2000));
		// Bit 0: the player owns challenge 0.
		game.set("ownedChallenges", 1);
		// From the Shop entry back to Challenges.
		game.key(-3).key(-3).key(SOFT_LEFT);
		assertEquals(16, game.screen());
		byte[] best = (byte[]) game.get("challengeBests");
		playChallenge(game, 30);
		// 30 is kept as the best, but misses the target of 25; 10 then replaces it and meets it.
		assertEquals(30, best[0]);
		assertFalse((Boolean) game.call("isChallengeBeaten", 0));
		playChallenge(game, 10);
		assertEquals(10, best[0]);
		assertTrue((Boolean) game.call("isChallengeBeaten", 0));
	}
}
