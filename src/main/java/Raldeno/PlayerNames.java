/*
 * A single shared static name, null until something assigns it.
 */
package Raldeno;

final class PlayerNames {
  public static String current;
}
