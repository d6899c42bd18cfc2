/**
 * The cue list of a stage's dialogue, Level's triggerPages and frames: segment k ends at page
 * triggerPages[k], frames[page] is the portrait shown on that page.
 */
public class Hints {
	public GameState game;
	public short[] triggerPages = new short[0];
	public short[] frames = new short[0];
	public boolean[] revealed = new boolean[0];
	/**
	 * GameState.step opens the overlay on the alarm while nextIndex is below triggerPages.length.
	 */
	public int nextIndex = 0;

	public Hints(GameState game) {
		this.game=game;
	}

	/** A finished segment clears the alarm that opened it and acts on the stage. */
	public void advance(int n) {
		game.camera.alarm=false;
		game.mission.onAction((short) n);
	}
}
