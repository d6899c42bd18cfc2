/**
 * An item lying on the board (its icon in kom_gfi), or a mine.
 */
public class Pickup {
	/**
	 * 0 medkit, 1-4 ammo, 5 shield, 6 and 7 the mission item; mines keep 0.
	 */
	public short kind;
	public short tileX;
	public short tileY;
	public int shiftX = 0;
	public int shiftY = 0;
	public boolean visible = true;
}
