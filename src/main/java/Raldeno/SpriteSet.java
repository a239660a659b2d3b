/*
 * Holds one picture with its anchor and frames, plus static frame counts that init sets;
 * scaleImage builds each scaled frame by taking, for every target pixel, the source pixel at the
 * same proportional position.
 */
package Raldeno;

import javax.microedition.lcdui.Image;

// A loaded picture with its frames, and the frame counts of the scaled sprites
final class SpriteSet {
  public static int sampleCount;
  public static int steps;
  public static int frameCount;
  public static int sceneryFrames;
  public static int kartFrames;

  public Image image;
  public Image[] frames;
  public int width;
  public int height;
  public int anchor;

  public static void init(int sceneryFrameCount, int kartFrameCount) {
    sceneryFrames = sceneryFrameCount;
    kartFrames = kartFrameCount;
  }

  // Nearest-neighbour scaling, keeping transparency
  public static Image scaleImage(Image source, int width, int height) {
    // Sizes below one are raised to one, so neither pixel array is ever empty.
    if (width < 1) {
      width = 1;
    }
    if (height < 1) {
      height = 1;
    }
    int sourceWidth = source.getWidth();
    int sourceHeight = source.getHeight();
    int[] sourcePixels = new int[sourceWidth * sourceHeight];
    source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      // Example: a 40-row source scaled to 10 rows reads source rows 0, 4, 8 and so on; integer
      // division keeps each index inside the source.
      int row = (y * sourceHeight / height) * sourceWidth;
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = sourcePixels[row + x * sourceWidth / width];
      }
    }
    return Image.createRGBImage(pixels, width, height, true);
  }
}
