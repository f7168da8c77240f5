import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	/** Slides the first move that buildPaths found for the player. */
	private static void playFirstMove(Game game) throws Throwable {
		// The first move buildPaths found: its cell and slide direction.
		int col = ((byte[]) game.get("moveCols"))[0], row = ((byte[]) game.get("moveRows"))[0];
		int dx = ((byte[]) game.get("moveDirX"))[0], dy = ((byte[]) game.get("moveDirY"))[0];
		while (game.getInt("cursorCol") < col) game.key(RIGHT);
		while (game.getInt("cursorCol") > col) game.key(LEFT);
		while (game.getInt("cursorRow") < row) game.key(DOWN);
		while (game.getInt("cursorRow") > row) game.key(UP);
		game.key(FIRE);
		// A horizontal slide wins; vertical only when dx is 0.
		game.key(dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP);
	}

	@Test
	public void battleFromTheMenuToAWin() throws Throwable {
		Game game = Game.atTitle();
		// Battle, world 1, its first opponent.
		game.key(RIGHT).key(SOFT_LEFT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertTrue("board", game.reach(21, 3000));
		game.key(FIRE);
		// awaitTurn keeps the player's HP full, so the opponent cannot end the battle while
		// waiting.
		game.awaitTurn(0, true);
		playFirstMove(game);
		// The slide made a run: it is cleared and the board refills.
		for (int i = 0; i < 100 && game.getInt("clearedTiles") < 3; i++)
			game.run(20);
		assertTrue("runs cleared", game.getInt("clearedTiles") >= 3);
		// Extra moves may keep the turn; then the opponent shows its chosen slide (state 2).
		for (int i = 0; i < 8 && game.getInt("battleState") != 2; i++) {
			// An extra move leaves the player's turn in state 0, so it is played to pass the turn
			// on.
			if (game.getInt("battleState") == 0 && (Boolean) game.get("playersTurn"))
				playFirstMove(game);
			game.run(300);
		}
		game.awaitTurn(2, false);
		// The opponent is out of points: the end of this move ends the battle, won.
		game.set("opponentHp", 0);
		int xp = game.getInt("experience");
		assertTrue("result", game.reach(25, 15000));
		assertTrue("XP earned", game.getInt("experience") > xp);

		// The next battle is lost: the player falls (screen 23), no XP.
		game.key(SOFT_LEFT);
		assertTrue(game.reach(29, 3000));
		game.key(SOFT_LEFT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertTrue(game.reach(21, 3000));
		game.key(FIRE);
		game.awaitTurn(0, true);
		xp = game.getInt("experience");
		// Set after awaitTurn, which refills HP; the next move then ends the battle lost.
		game.set("playerHp", 0);
		playFirstMove(game);
		assertTrue("the loser falls", game.reach(23, 15000));
		assertTrue((Boolean) game.get("playerLost"));
		assertTrue(game.reach(25, 10000));
		assertEquals(xp, game.getInt("experience"));
	}
}
