package Raldeno;

// Atlas ids of the bitmap fonts in font.txt
final class FontIds {
  public static final int normal = 1;
  public static final int bold = 2;
  public static final int large = 3;
}
