/**
 * Two parallel eight-entry short arrays. Entry i of each starts at -(i + 1), so the values run
 * from -1 to -8.
 */
public class SlotTable {
  public short[] keys = new short[8];
  public short[] values = new short[8];

  public SlotTable() {
    for (int i = 0; i < 8; i++) keys[i] = values[i] = (short) (-i - 1);
  }
}
