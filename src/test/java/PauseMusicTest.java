import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMusicTest {
	private static final int RIGHT = -4, SOFT_LEFT = -6;

	private static int timer(Game game) throws Exception {
		return (Integer) game.call("getTicks");
	}

	/** The fade state of the one player: 0 stopped, 1 fading in, 2 playing, 3 fading out, 4 paused. */
	private static int fade(Game game) throws Throwable {
		Object player = ((Object[]) game.get("players"))[0];
		// state is declared on the player's superclass.
		java.lang.reflect.Field state = player.getClass().getSuperclass().getDeclaredField("state");
		state.setAccessible(true);
		return (Integer) java.lang.invoke.MethodHandles.lookup().unreflectGetter(state).invoke(player);
	}

	@Test
	public void pauseStopsTimersAndMusicAndTheVolumeScreenSetsTheLevel() throws Throwable {
		Game game = Game.atTitle();
		// The title's music is track 0 on channel 1; it fades in over a second.
		game.run(200);
		// Index 1 is the music channel; the title plays track 0 there.
		assertEquals(0, ((int[]) game.get("activeIndices"))[1]);
		assertEquals(1, fade(game));
		game.run(1200);
		assertEquals(2, fade(game));

		// The canvas is hidden: the game pauses, its timer stands still, any key but the left soft
		// key is swallowed.
		game.call("onHide");
		assertTrue((Boolean) game.call("isPaused"));
		assertEquals(4, fade(game));
		int paused = timer(game);
		// RIGHT while paused is swallowed: the title list index stays 0.
		game.run(300).key(RIGHT).run(300);
		assertEquals(paused, timer(game));
		assertEquals(0, ((int[]) game.get("listIndices"))[29]);
		game.key(SOFT_LEFT).run(300);
		assertFalse((Boolean) game.call("isPaused"));
		assertTrue(timer(game) > paused);
		assertEquals(2, fade(game));
		// A fade-out over 400 ms, then the player stops.
		game.call("stopMusic", 400);
		// At 150 ms the fade is still running; after 750 ms in all the player has stopped.
		game.run(150);
		assertEquals(3, fade(game));
		game.run(600);
		assertEquals(0, fade(game));

		// Options, Music: the level goes 3, 4, then wraps to 0 (muted) and 1.
		for (int i = 0; i < 6; i++)
			game.key(RIGHT);
		game.key(SOFT_LEFT).key(SOFT_LEFT);
		assertEquals(40, game.screen());
		// Index 1 is the music channel, starting at level 3.
		int[] level = (int[]) game.get("channelLevel");
		assertEquals(3, level[1]);
		game.key(RIGHT);
		assertEquals(4, level[1]);
		game.key(RIGHT);
		assertEquals(0, level[1]);
		assertFalse(((boolean[]) game.get("channelEnabled"))[1]);
		game.key(RIGHT);
		assertEquals(1, level[1]);
		assertTrue(((boolean[]) game.get("channelEnabled"))[1]);
	}
}
