/**
 * Main game thread: updates the current screen and repaints it at a fixed rate.
 */
public class GameLoop extends Thread {
  public WCorporations game;
  public long elapsed;
  public long now;
  public long lastTick;
  public boolean running = false;

  public GameLoop(WCorporations w) {
    game = w;
  }

  /**
   * Busy-waits without sleeping until the game object exists.
   */
  public void run() {
    running = true;
    while (game.game == null);
    lastTick = System.currentTimeMillis();
    elapsed = now - lastTick;
    game.game.setFocus((short) 20, (short) 20);
    // Frame interval in ms: 20 on screen 2, 125 elsewhere.
    int targetDelay = 125;

    while (true) {
      now = System.currentTimeMillis();
      elapsed = now - lastTick;
      targetDelay = (game.game.screenState == 2) ? 20 : 125;
      // Sleeps out the rest of the interval; a late frame still sleeps 20 ms so the thread always
      // yields.
      if (elapsed < targetDelay) {
        try { Thread.sleep(targetDelay - elapsed); } catch (Exception e) {}
      } else {
        try { Thread.sleep(20L); } catch (Exception e) {}
      }

      lastTick = System.currentTimeMillis();

      if (game.game.active) {
        if (game.game.screenState == 1) {
          game.game.gameState.fastForward = 0L;
          if (game.game.musicEnabled) game.game.singleMedia(6);
          game.game.handleMenuInput();
          if (game.game.renderer != null) game.game.renderer.update();
        } else if (game.game.screenState == 3) {
          if (game.game.musicEnabled) game.game.stopMedia(true);
          if (game.game.gameState != null) {
            game.game.handleGameInput();
            // The game state advances only while no menu or overlay is shown.
            if (!game.game.menuOpen && !game.game.showOverlay) game.game.gameState.update();
          }
        } else if (game.game.screenState == 4) {
          game.game.gameState.fastForward = 0L;
          if (game.game.musicEnabled) game.game.singleMedia(6);
          game.game.dali();
        } else if (game.game.screenState == 2) {
          game.game.gameState.fastForward = 0L;
          if (game.game.musicEnabled) game.game.singleMedia(6);
          if (game.game.gameState != null && game.game.gameState.dialog != null) game.game.gameState.dialog.update();
        }
        // serviceRepaints blocks until the paint ends, so frames never overlap.
        game.game.repaint();
        game.game.serviceRepaints();
      } else {
        // While inactive the loop never sleeps beyond the sleep above and keeps music paused each
        // pass.
        game.game.gameState.fastForward = 0L;
        game.game.stopMedia(true);
      }
    }
  }
}
