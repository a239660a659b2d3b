/*
 * Seeds one shared Random from the clock in init, which must run before nextRandom.
 */
package Raldeno;

import java.util.Random;

final class Randomizer {
  private static Random random;

  public static void init() {
    random = new Random(System.currentTimeMillis());
  }

  public static int nextRandom() {
    return random.nextInt();
  }
}
