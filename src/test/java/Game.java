import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's window-less runner with the real data files and drives it
 * through the entry points that GameCanvas calls: paint and key presses.
 */
final class Game {
	final Class<?> game;
	final Object canvas;
	/**
	 * Frames are painted into this 320x240 image; tests read its pixels.
	 */
	final Image screen = Image.createImage(320, 240);

	private Game(MIDlet midlet) {
		game = midlet.getClass();
		// The current displayable; paint and the key entry points are called on it.
		canvas = Display.getDisplay(midlet).getCurrent();
	}

	/** Starts the MIDlet with record stores in memory. */
	static Game start() throws Exception {
		Headless.main(new String[] { "AppTHQsusi" });
		// Waits up to 5 s (100 × 50 ms) for the MIDlet, then as long for its displayable.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
			Thread.sleep(50);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++)
			Thread.sleep(50);
		return new Game(midlet);
	}

	/** Starts the MIDlet, picks the first language and waits for the title menu. */
	static Game atTitle() throws Throwable {
		Game game = start();
		if (!game.reach(20, 3000) || !game.key(-6).reach(29, 20000))
			throw new AssertionError("no title menu");
		return game;
	}

	/** Paints frames for about ms milliseconds, one every 20 ms. */
	Game run(int ms) throws Throwable {
		// getDeclaredMethod finds paint only if the canvas class itself declares it.
		Method method = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
		method.setAccessible(true);
		MethodHandle paint = MethodHandles.lookup().unreflect(method);
		// Timed by the wall clock, so the number of frames varies; the game's own timers also run
		// meanwhile.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			paint.invoke(canvas, screen.getGraphics());
			Thread.sleep(20);
		}
		return this;
	}

	/** Presses and releases a key, then paints one frame. */
	Game key(int code) throws Throwable {
		// Press, then release, then about 30 ms of frames so the key takes effect.
		call("onKeyPressed", code);
		call("onKeyReleased", code);
		return run(30);
	}

	/** Runs frames until the game shows screen id, or fails after ms milliseconds. */
	boolean reach(int id, int ms) throws Throwable {
		// The screen is checked before each frame, so one already shown returns at once.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; run(20))
			if (screen() == id)
				return true;
		return false;
	}

	int screen() throws Exception {
		return ((Integer) get("screenId")).intValue();
	}

	Object get(String field) throws Exception {
		Field f = game.getDeclaredField(field);
		f.setAccessible(true);
		try {
			// No receiver is passed, so only static fields can be read; set works the same way.
			return MethodHandles.lookup().unreflectGetter(f).invoke();
		} catch (Throwable e) {
			// Wrapped so callers only declare Exception.
			throw new Exception(e);
		}
	}

	/** The text of the current text box. */
	String text() throws Exception {
		// Loaded through the game's class loader, so the static Control read is the one the game
		// uses.
		return (String) invoke(game.getClassLoader().loadClass("Control").getDeclaredMethod("getText"));
	}

	void set(String field, Object value) throws Exception {
		Field f = game.getDeclaredField(field);
		f.setAccessible(true);
		try {
			MethodHandles.lookup().unreflectSetter(f).invoke(value);
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}

	int getInt(String field) throws Exception {
		return ((Integer) get(field)).intValue();
	}

	Object call(String method) throws Exception {
		return invoke(game.getDeclaredMethod(method));
	}

	Object call(String method, int arg) throws Exception {
		return call(method, int.class, arg);
	}

	Object call(String method, Class<?> type, Object arg) throws Exception {
		return invoke(game.getDeclaredMethod(method, type), arg);
	}

	/** Runs a battle's frames until the state is reached; the player's HP is kept full meanwhile. */
	void awaitTurn(int state, boolean playersTurn) throws Throwable {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
				&& (getInt("battleState") != state || (Boolean) get("playersTurn") != playersTurn);) {
			set("playerHp", get("playerMaxHp"));
			run(20);
		}
		// Fails after 30 s; only the state is asserted, not whose turn it is.
		org.junit.Assert.assertEquals(state, getInt("battleState"));
	}

	/** Marks every station done and walks right until the world's end starts the hook and line. */
	void walkToWorldsEnd() throws Throwable {
		boolean[] done = (boolean[]) get("stationsDone");
		for (int i = 0; i < done.length; i++)
			done[i] = true;
		// RIGHT (-4) stays held across frames for up to 15 s until the round starts.
		call("onKeyPressed", -4);
		for (int i = 0; i < 300 && !(Boolean) get("bonusRoundActive"); i++)
			run(50);
		call("onKeyReleased", -4);
	}

	private static Object invoke(Method m, Object... args) throws Exception {
		m.setAccessible(true);
		try {
			// Static methods only: no receiver is passed.
			return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
}
