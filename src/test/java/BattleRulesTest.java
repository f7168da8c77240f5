/*
 * Opens one battle for every test: the title-menu keys lead to the board screen (21), and all
 * tests then share that game. Each test rewrites the board and turn fields itself and calls the
 * game's run and recipe methods directly, so no test depends on another's leftovers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a battle rests on, on the board of a battle that waits for its first move. */
public class BattleRulesTest {
	private static Game game;

	@BeforeClass
	public static void openBattle() throws Throwable {
		game = Game.atTitle();
		game.key(-4).key(-6).key(-6).key(-6);
		assertTrue(game.reach(21, 3000));
	}

	/** Row 0 as given, below it a board without runs (types 1-4 in a pattern). */
	private static void board(int... row0) throws Exception {
		int[] board = (int[]) game.get("board");
		for (int i = 0; i < 49; i++)
			board[i] = -1 << 8 | (i % 7 + 2 * (i / 7)) % 4 + 1;
		for (int x = 0; x < row0.length; x++)
			board[x] = -1 << 8 | row0[x];
		game.set("playerMoves", 0);
		game.set("playersTurn", true);
	}

	private static int runs() throws Exception {
		// Counted before applyMatches, which changes HP and moves.
		int runs = (Integer) game.call("countAllRuns");
		game.call("applyMatches");
		return runs;
	}

	@Test
	public void attackRunDamagesTheOtherSide() throws Exception {
		board(5, 5, 5, 1, 2, 1, 2);
		int hp = game.getInt("opponentHp");
		// Row 0 holds one run of three type-5 tiles, and the test expects the opponent to lose
		// three times the attack for the player's level.
		assertEquals(1, runs());
		int attack = (Integer) game.call("attackForLevel", game.getInt("playerLevel"));
		assertEquals(hp - 3 * attack, game.getInt("opponentHp"));
	}

	@Test
	public void longRunsAndSeveralRunsGiveExtraMoves() throws Exception {
		// The test expects one extra move for a run of four, two for a run of five, one for two
		// runs of three, and none when there is no run.
		board(1, 1, 1, 1, 3, 4, 3);
		runs();
		assertEquals(1, game.getInt("playerMoves"));
		board(2, 2, 2, 2, 2, 3, 4);
		runs();
		assertEquals(2, game.getInt("playerMoves"));
		board(1, 1, 1, 2, 2, 2, 3);
		assertEquals(2, runs());
		assertEquals(1, game.getInt("playerMoves"));
		board(1, 1, 2, 2, 3, 4, 3);
		assertEquals(0, runs());
		assertEquals(0, game.getInt("playerMoves"));
	}

	@Test
	public void aRecipeIsCastOnlyWhenItsCountsAreMet() throws Exception {
		// Fireball (recipe 0) needs three tiles of type 1 and deals 60 damage.
		game.set("knownRecipes", 1);
		game.set("recipeSlotCount", 1);
		((int[]) game.get("slotRecipes"))[0] = 0;
		int[] counts = ((int[][]) game.get("slotColours"))[0];
		game.set("playersTurn", true);
		int hp = game.getInt("opponentHp");
		// One tile short of the three that Fireball needs, so it must not be cast.
		counts[0] = 2;
		assertEquals(false, game.call("castRecipe"));
		assertEquals(hp, game.getInt("opponentHp"));
		counts[0] = 3;
		assertEquals(true, game.call("castRecipe"));
		assertEquals(hp - 60, game.getInt("opponentHp"));
	}
}
