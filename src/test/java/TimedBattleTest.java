import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedBattleTest {
	private static final int RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	@Test
	public void theTimedBattleEndsWhenItsMoveTimerRunsOut() throws Throwable {
		Game game = Game.atTitle();
		// Quest, Time attack, world 1, its first opponent.
		game.key(SOFT_LEFT).key(RIGHT).key(RIGHT).key(SOFT_LEFT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertTrue(game.reach(21, 5000));
		// The keys chose the timed mode, 4.
		assertEquals(4, game.getInt("gameMode"));
		game.key(FIRE).run(500);
		// Only the player moves; each move restarts the timer, which has 15 seconds.
		assertTrue((Boolean) game.get("playersTurn"));
		game.run(500);
		// Half a second without a move is well within the 15 s timer.
		assertEquals(21, game.screen());
		// No move for more than 15 seconds: the last move was at -16000.
		game.set("idleStart", -16000);
		assertTrue(game.reach(25, 10000));
		// Running out of time is no win.
		assertEquals(0, game.getInt("timedWins"));
	}
}
