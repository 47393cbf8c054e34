package unnamed;

/**
 * The game clock: update() sets game.gameTime to System.currentTimeMillis(), the clock that the
 * renderer's blink deadlines are set from, so both count the same way.
 */
public final class GameTimer {
    private final GameView game;

    public GameTimer(GameView game) {
        this.game = game;
    }

    public final void update() {
        // Wall-clock time, so it keeps running while no tick happens.
        game.gameTime = System.currentTimeMillis();
    }
}
