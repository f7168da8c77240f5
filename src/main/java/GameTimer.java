/*
 * Stopwatch that counts elapsed milliseconds and excludes time spent paused. A timer with a parent
 * uses the parent's last computed elapsed value as its clock, so it advances only when the parent
 * updates. Also offers static wall-clock and random-int helpers.
 */
import java.util.Random;

final class GameTimer {
    private int elapsed;
    private long pausedTotal;
    private long pauseTime;
    private long startTime;
    private int state;
    private GameTimer parent;

    private static Random random = new Random();

    GameTimer(GameTimer parent) {
        this.state = 0;
        this.parent = parent;
    }

    final int getElapsed() {
        return elapsed;
    }

    static final long currentTime() {
        return System.currentTimeMillis();
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    final void start() {
        long now = clockTime();
        switch (state) {
            case 0:
                startTime = now;
                break;
            case 2:
                // Resuming adds the pause length, so starting at 1000, pausing at 1500 and
                // resuming at 2300 gives pausedTotal 800 and elapsed 700 at 2500.
                pausedTotal += now - pauseTime;
                break;
        }
        state = 1;
        update();
    }

    final void pause() {
        // Updates first, so elapsed captures the time up to the moment of pausing.
        update();
        pauseTime = clockTime();
        state = 2;
    }

    final void reset() {
        startTime = pausedTotal = pauseTime = 0;
        state = 0;
        elapsed = 0;
    }

    final void update() {
        if (state == 1) {
            elapsed = (int)(clockTime() - startTime - pausedTotal);
        }
    }

    private final long clockTime() {
        if (parent == null) {
            return System.currentTimeMillis();
        }
        return parent.elapsed;
    }
}
