/**
 * Waits for the game view to exist, then moves it to the next screen.
 */
public class StateThread extends Thread {

    public WCorporations corporations;
    public short phase = 0;

    /** Creates a new start-phase thread. */
    public StateThread(WCorporations corporations) {
        this.corporations = corporations;
        this.phase = 0;
    }

    /** Waits for the game view, then switches its screen state according to the phase. */
    public void run() {
        // Busy-waits with no sleep until another thread sets game.
        while (corporations.game == null) { }
        if (corporations.game != null) {
            if (phase == 0) {
                corporations.game.loadImages();
                // Loads assets and then queues opening the main menu, with its cursor on New game,
                // via the renderer's pending action.
                corporations.game.screenState = 1;
                if (corporations.game.renderer != null) {
                    corporations.game.renderer.pendingParam = 2;
                    corporations.game.renderer.pendingType = 0;
                    corporations.game.renderer.pendingAction = true;
                }
            } else if (phase == 1) {
                // A completed code of 31 leads to screen state 3, and any other value leads to
                // state 2.
                if (corporations.game.gameState.completedCode == 31) {
                    corporations.game.screenState = 3;
                } else {
                    corporations.game.screenState = 2;
                }
            }
        }
    }
}
