/**
 * A weapon's reload time, or a unit type's full health on easy (limit) and hard (hardLimit).
 */
public class Limits {
	public int limit;
	/**
	 * Weapons leave it 0; fullHealth reads it on hard.
	 */
	public int hardLimit;

	public Limits(int limit, int hardLimit) {
		this.limit=limit;
		this.hardLimit=hardLimit;
	}
}
