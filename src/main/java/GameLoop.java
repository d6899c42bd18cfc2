/**
 * Main game thread: updates the current screen and repaints it at a fixed rate.
 */
public class GameLoop extends Thread {
  /**
   * Owner of the game canvas that every pass of the loop reads through app.game.
   */
  public WCorporations app;
  public long elapsed;
  public long now;
  public long lastTick;
  public boolean running = false;

  public GameLoop(WCorporations w) {
    app = w;
  }

  /**
   * Runs forever once started. It selects the frame delay from the screen state, updates only the
   * handlers for that state, and then draws.
   */
  public void run() {
    running = true;
    while (app.game == null);
    lastTick = System.currentTimeMillis();
    elapsed = now - lastTick;
    app.game.setFocus((short) 20, (short) 20);
    int targetDelay = 125;

    while (true) {
      now = System.currentTimeMillis();
      elapsed = now - lastTick;
      // The frame period is 20 ms while screenState is 2 and 125 ms otherwise. For example, if the
      // last pass's work took 30 ms against a 125 ms target, the thread sleeps 95 ms. If the work
      // already took 125 ms or more, it still sleeps 20 ms.
      targetDelay = (app.game.screenState == 2) ? 20 : 125;
      if (elapsed < targetDelay) {
        try { Thread.sleep(targetDelay - elapsed); } catch (Exception e) {}
      } else {
        try { Thread.sleep(20L); } catch (Exception e) {}
      }

      // Taken after the sleep, so the next elapsed measures only this pass's update and drawing
      // work.
      lastTick = System.currentTimeMillis();

      // States 1, 2 and 4 zero fastForward and play media 6 when musicEnabled. State 3 stops media
      // and advances play.
      if (app.game.active) {
        if (app.game.screenState == 1) {
          app.game.gameState.fastForward = 0L;
          if (app.game.musicEnabled) app.game.singleMedia(6);
          app.game.handleMenuInput();
          if (app.game.renderer != null) app.game.renderer.update();
        } else if (app.game.screenState == 3) {
          if (app.game.musicEnabled) app.game.stopMedia(true);
          if (app.game.gameState != null) {
            app.game.handleGameInput();
            // The game state advances only while neither the map nor the overlay is shown.
            if (!app.game.mapOpen && !app.game.showOverlay) app.game.gameState.update();
          }
        } else if (app.game.screenState == 4) {
          app.game.gameState.fastForward = 0L;
          if (app.game.musicEnabled) app.game.singleMedia(6);
          app.game.dali();
        } else if (app.game.screenState == 2) {
          app.game.gameState.fastForward = 0L;
          if (app.game.musicEnabled) app.game.singleMedia(6);
          if (app.game.gameState != null && app.game.gameState.dialog != null) app.game.gameState.dialog.update();
        }
        // serviceRepaints makes the queued paint run before the loop goes on to sleep.
        app.game.repaint();
        app.game.serviceRepaints();
      } else {
        // With the game inactive, nothing is updated or drawn, but fastForward and media are still
        // reset every pass.
        app.game.gameState.fastForward = 0L;
        app.game.stopMedia(true);
      }
    }
  }
}
