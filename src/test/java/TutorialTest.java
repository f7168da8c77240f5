import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
	private static final int RIGHT = -4, FIRE = -5, LEFT = -3, SOFT_LEFT = -6;

	/** Runs frames, closing text screens (22, 103), until the board waits for the player. */
	private static void awaitBoard(Game game) throws Throwable {
		// State -1 waits for FIRE to start the board; 0 waits for the player's move.
		for (int i = 0; i < 200 && !(game.screen() == 21 && game.getInt("battleState") == 0); i++) {
			if (game.screen() == 22 || game.screen() == 103)
				game.key(SOFT_LEFT);
			else if (game.screen() == 21 && game.getInt("battleState") == -1)
				game.key(FIRE);
			game.run(50);
		}
		assertEquals(0, game.getInt("battleState"));
	}

	@Test
	public void theFirstBoardIsSolvedAndUnlocksItsStep() throws Throwable {
		Game game = Game.atTitle();
		for (int i = 0; i < 5; i++)
			game.key(RIGHT);
		game.key(SOFT_LEFT);
		awaitBoard(game);
		assertTrue("the intro started", (Boolean) game.get("introPlayed"));
		// Board 0, row 3: 1 1 2 1, the rest tiles that never match.
		int[] board = (int[]) game.get("board");
		int[] row = { 1, 1, 2, 1, 8, 8, 8 };
		for (int x = 0; x < 7; x++)
			assertEquals((byte) board[21 + x], row[x]);
		// Slide the 2 at column 2 to the right: 1 1 1 makes a run.
		game.key(LEFT).key(FIRE).key(RIGHT);
		awaitBoard(game);
		assertEquals(1, game.getInt("tutorialStep"));
		assertTrue((Boolean) game.get("canMove"));
		assertEquals(1, game.getInt("knownRecipes") & 1);
		// After the run the first cell of row 3 holds type 5.
		assertEquals(5, (byte) ((int[]) game.get("board"))[21]);
	}
}
