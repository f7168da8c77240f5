import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveLoadTest {
	private static final int DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static void save(Game game, String name) throws Exception {
		game.call("saveRecord", String.class, name);
	}

	private static void load(Game game, String name) throws Exception {
		game.call("loadSaveRecord", String.class, name);
	}

	@Test
	public void profileLanguageAndABattleLeftMidway() throws Throwable {
		Game game = Game.atTitle();

		// The profile: gold, XP, level, a known recipe, a challenge's best, a station done.
		game.set("gold", 123);
		game.set("experience", 45);
		game.set("playerLevel", 3);
		game.set("knownRecipes", 5);
		((byte[]) game.get("challengeBests"))[0] = 7;
		((boolean[]) game.get("stationsDone"))[5] = true;
		// The profile saved as "gd" lives in record store susigd, which is deleted below.
		save(game, "gd");
		// Gold is cleared so the load is seen to restore it.
		game.call("resetGameState");
		assertEquals(0, game.getInt("gold"));
		load(game, "gd");
		assertEquals(123, game.getInt("gold"));
		assertEquals(45, game.getInt("experience"));
		assertEquals(3, game.getInt("playerLevel"));
		assertEquals(5, game.getInt("knownRecipes"));
		assertEquals(7, ((byte[]) game.get("challengeBests"))[0]);
		assertTrue(((boolean[]) game.get("stationsDone"))[5]);

		// The language.
		game.set("languageIndex", 3);
		save(game, "la");
		game.set("languageIndex", 0);
		load(game, "la");
		assertEquals(3, game.getInt("languageIndex"));

		// A missing profile starts afresh.
		RecordStore.deleteRecordStore("susigd");
		load(game, "gd");
		assertEquals(1, game.getInt("playerLevel"));
		// A fresh profile: level 1 and -1, no best, for each challenge.
		assertEquals(-1, ((byte[]) game.get("challengeBests"))[0]);

		// A battle left on the player's move is saved, then continued as it was.
		game.key(RIGHT).key(SOFT_LEFT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertTrue(game.reach(21, 5000));
		game.key(FIRE);
		game.awaitTurn(0, true);
		game.run(100);
		// Cloned, since the board array is rewritten by later play.
		int[] board = ((int[]) game.get("board")).clone();
		int hp = game.getInt("opponentHp");
		game.key(SOFT_RIGHT);
		// Soft right opens screen 4. DOWN then soft left picks the entry that leaves the battle.
		assertEquals(4, game.screen());
		game.key(DOWN).key(SOFT_LEFT);
		assertTrue(game.reach(29, 10000));
		assertTrue((Boolean) game.call("hasSaveData"));
		// Changed after saving, so the resumed battle must bring back the saved HP.
		game.set("opponentHp", 1);
		// Quest, Continue: the battle is offered, then loaded.
		game.key(-3).key(SOFT_LEFT).key(SOFT_LEFT);
		assertEquals(89, game.screen());
		game.key(SOFT_LEFT);
		assertTrue(game.reach(21, 10000));
		assertEquals(hp, game.getInt("opponentHp"));
		int[] resumed = (int[]) game.get("board");
		for (int i = 0; i < 49; i++) {
			// Only the low byte, the tile type, is compared; the bits above must not read -1 after
			// the load.
			assertEquals((byte) board[i], (byte) resumed[i]);
			assertTrue(resumed[i] >> 8 != -1);
		}

		// Left again, then a new game: the old game's battle is no longer offered.
		game.key(FIRE);
		game.awaitTurn(0, true);
		// The menu's cursor is still on Quit.
		game.key(SOFT_RIGHT).key(SOFT_LEFT);
		assertTrue(game.reach(29, 10000));
		assertTrue((Boolean) game.call("hasSaveData"));
		game.key(SOFT_LEFT).key(RIGHT).key(SOFT_LEFT).key(SOFT_LEFT);
		assertTrue(game.reach(9, 20000));
		// Starting a new game drops the saved battle.
		assertFalse((Boolean) game.call("hasSaveData"));

		// Leaving the map by its menu keeps the player's place in the profile.
		game.call("onKeyPressed", RIGHT);
		game.run(1500);
		game.call("onKeyReleased", RIGHT);
		int place = game.getInt("savedMapX");
		game.key(SOFT_RIGHT);
		assertEquals(29, game.screen());
		game.call("resetGameState");
		load(game, "gd");
		assertEquals(place, game.getInt("savedMapX"));
		assertTrue(place > 0);
	}
}
