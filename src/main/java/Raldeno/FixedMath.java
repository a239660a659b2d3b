package Raldeno;

// Fixed-point helpers: 4096 = 1.0, angles in degrees x 4096
final class FixedMath {

  public static long[] cosTable;
  public static long[] sinTable;

  public static void init() {
    cosTable = new long[360];
    sinTable = new long[360];
    for (int i = 0; i < 360; i++) {
      double rad = Math.toRadians(i);
      cosTable[i] = round(Math.cos(rad) * 4096.0);
      sinTable[i] = round(Math.sin(rad) * 4096.0);
    }
  }

  private static long round(double value) {
    return (long) Math.floor(value + 0.5);
  }

  public static int abs(int value) {
    return value < 0 ? -value : value;
  }

  public static long abs(long value) {
    return value < 0L ? -value : value;
  }

  // The root x4096 of a square that the caller already divided by 4096
  public static long sqrt(long value) {
    if (value <= 0L) {
      return 0L;
    }
    return (long) Math.sqrt((double) value * 4096.0);
  }

  // Cosine x4096 in, angle in degrees x4096 out, in [0, 180]
  public static long acos(long cos) {
    double c = cos / 4096.0;
    double low = 0.0;
    double high = 180.0;
    for (int i = 0; i < 32; i++) {
      double mid = (low + high) / 2.0;
      if (Math.cos(Math.toRadians(mid)) > c) {
        low = mid;
      } else {
        high = mid;
      }
    }
    return round(low * 4096.0);
  }
}
