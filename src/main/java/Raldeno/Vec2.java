/*
 * A pair of longs used as a fixed-point vector.
 */
package Raldeno;

final class Vec2 {
  public long x;
  public long y;

  // Makes the length 4096 and returns the old length x4096
  public final long normalize() {
    // The squares are taken in double, so coordinates past about 3e9 don't overflow a long.
    long length = (long) Math.sqrt((double) x * x + (double) y * y);
    if (length == 0L) {
      return 0L;
    }
    x = x * 4096L / length;
    y = y * 4096L / length;
    return length;
  }

  // Heading in [0, 360) degrees x4096; a heading built from the whole-degree tables comes back whole
  public static long angle(Vec2 v) {
    if (v.x == 0L && v.y == 0L) {
      return 0L;
    }
    double ax = Math.abs((double) v.x);
    double ay = Math.abs((double) v.y);
    double low = 0.0;
    double high = 90.0;
    for (int i = 0; i < 32; i++) {
      double mid = (low + high) / 2.0;
      double rad = Math.toRadians(mid);
      // Bisection on the first-quadrant angle from the x axis. Thirty-two halvings of 90 degrees
      // leave far less than 1/4096 of a degree of error.
      if (ay * Math.cos(rad) > ax * Math.sin(rad)) {
        low = mid;
      } else {
        high = mid;
      }
    }
    double degrees = low;
    if (v.x < 0L) {
      // Mirroring by sign: (-4096, -4096) gives 45, then 135, then 225.
      degrees = 180.0 - degrees;
    }
    if (v.y < 0L) {
      degrees = 360.0 - degrees;
    }
    long result = (long) Math.floor(degrees * 4096.0 + 0.5);
    long whole = (result + 2048L) / 4096L * 4096L;
    // Results within 256, a sixteenth of a degree, of a whole degree snap to it. 1474560 is 360
    // x4096, so 360 wraps to 0.
    if (FixedMath.abs(result - whole) < 256L) {
      result = whole;
    }
    if (result >= 1474560L) {
      result -= 1474560L;
    }
    return result;
  }
}
