/*
 * Builds perspective lookup tables for a screen with a horizon and projects obstacles to screen
 * rectangles. buildAngleTable must run before buildDepthTable, and both must run before
 * computeBounds.
 */
package Raldeno;

final class Projection {


  public int screenWidth    = 240;
  public int screenHeight   = 320;
  private int padding       = 0;
  public int horizonY       = 105;
  public int focalLength    = 150;
  public int sampleCount    = 100;
  public long scale          = 1L << 12L;
  private long unitX          = 1L << 12L;
  private long unitY          = 1L << 12L;
  protected long[] angleTable = null;
  public long[] depthTable;
  public int[] scratch;
  protected long maxAngle;
  private TrackNode screen       = null;

  Projection() {
  }

  public final void setScreen(TrackNode screen1) {
    screen = screen1;
  }

  public final TrackNode getScreen() {
    return screen;
  }

  /**
   * Row i gets i*focalLength*4096/(horizonY - i), growing toward the horizon; with the defaults,
   * row 50 gives 7500*4096/55 = 558545. sampleCount must stay below horizonY or the division
   * fails.
   */
  public final void buildAngleTable() {
    int i = 0 + horizonY;
    int count = sampleCount;
    angleTable = new long[count];
    for (int i1 = 0; i1 < count; i1++) {
      int angle = ((i1 + 0) * focalLength << 12) / (i - (i1 + 0));
      angleTable[i1] = angle;
    }
    maxAngle = angleTable[sampleCount - 1];
  }

  /**
   * Scaled so that row 0 is 4096: each row's projected 409600 is divided by row 0's value/4096.
   */
  public final void buildDepthTable() {
    int count = sampleCount;
    depthTable = new long[count];
    long base;
    long unit = (base = projectDistance(409600L, angleTable[0])) / 4096;
    for (int i = 0; i < count; i++) {
      long dist;
      long value = (dist = projectDistance(409600L, angleTable[i])) / unit;
      depthTable[i] = value;
    }
  }

  /**
   * Angle 0 returns the distance unchanged; an angle of focalLength*4096 halves it.
   */
  public final long projectDistance(long distance, long angle) {
    return ( (focalLength * distance) / ((((long)focalLength << 12) + angle) / 0x1000L));
  }

  /**
   * Finds the screen row from the depth, returns 0 past the table, then fills left, lower, right
   * and upper bounds in out[0..3] from the row's depth scale and returns 1.
   */
  public final int computeBounds(Obstacle obstacle, int[] out) {
    out[3] = (int) ( ( (0 + horizonY) * 0x1000 * obstacle.depth) /
                    (0x1000 * focalLength + obstacle.depth) / 0x1000L);
    if (out[3] >= sampleCount)
      return 0;
    long depth = depthTable[out[3]];
    long halfWidth = obstacle.width * (depth / 2L) / 0x1000L;
    long heightUnits = obstacle.height * depth / 0x1000L;
    long offsetY = obstacle.elevation * depth / 0x1000L;
    long halfWidthScaled;
    long halfWidthPx = (halfWidthScaled = halfWidth * scale) / 0x1000L;
    long heightScaled;
    long heightPx = (heightScaled = heightUnits * scale) / 0x1000L;
    out[1] = out[3] + (int) (heightPx / 0x1000L);
    out[1] = (int) (out[1] + offsetY / 0x1000L);
    out[3] = (int) (out[3] + offsetY / 0x1000L);
    long dist;
    long distScaled;
    long distDiv;
    long distPx;
    int center = (int) (distPx = (distDiv = (distScaled = (dist = projectDistance(obstacle.screenX, obstacle.depth)) * scale) / 0x1000L) / 0x1000L);
    out[0] = center - (int) halfWidthPx / 0x1000;
    out[2] = center + (int) halfWidthPx / 0x1000;
    return 1;
  }
}
