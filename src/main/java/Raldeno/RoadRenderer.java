/*
 * Draws one road scanline per call. The texture row picked by lineDist is scaled to the width that
 * depthTable gives the row, blended toward the fog colour by row, and repeated over lineStep rows
 * ending at y. Call setTexture and setup before drawLine, and set lineStep before setup, because
 * setup sizes the buffer from it. Rows that are not a multiple of lineStep are skipped, since the
 * drawn rows cover them.
 */
package Raldeno;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the road a screen row at a time from a texture, fading into the fog colour
final class RoadRenderer {
  public int lineStep = 1;
  public int fogStart;
  public int fogEnd;
  public int fogRed;
  public int fogGreen;
  public int fogBlue;
  private int[] texture;
  private int textureWidth;
  private int textureHeight;
  private int width;
  private long[] depthTable;
  private int[] line;

  public final void setTexture(Image image) {
    textureWidth = image.getWidth();
    textureHeight = image.getHeight();
    texture = new int[textureWidth * textureHeight];
    image.getRGB(texture, 0, textureWidth, 0, 0, textureWidth, textureHeight);
  }

  public final void setup(int width, long[] depthTable, int rows) {
    this.width = width;
    this.depthTable = depthTable;
    // The buffer holds lineStep copies of a row up to width pixels.
    line = new int[width * lineStep + 1];
  }

  public final void drawLine(int row, int centreX, int y, long lineDist) {
    if (row % lineStep != 0) {
      return;
    }
    // depthTable holds a scale x4096: 2048 with a width of 176 gives an 88-pixel line.
    int lineWidth = (int) (width * depthTable[row] / 4096L);
    if (lineWidth < 1 || lineWidth > width) {
      return;
    }
    // The texture repeats along the road. Java's % keeps the sign, so -3 with a height of 32 gives
    // -3, which becomes 29.
    int textureRow = (int) (lineDist % textureHeight);
    if (textureRow < 0) {
      textureRow += textureHeight;
    }
    int fog = 0;
    if (row >= fogEnd) {
      fog = 256;
    } else if (row > fogStart) {
      // Fog rises linearly from 0 at fogStart to 256 at fogEnd: with 40 and 80, row 60 gives 128,
      // half texture and half fog.
      fog = (row - fogStart) * 256 / (fogEnd - fogStart);
    }
    int offset = textureRow * textureWidth;
    for (int x = 0; x < lineWidth; x++) {
      // Nearest texel: a 64-wide texture on a 32-pixel line takes every second texel.
      int colour = texture[offset + x * textureWidth / lineWidth];
      int red = (((colour >> 16) & 255) * (256 - fog) + fogRed * fog) >> 8;
      int green = (((colour >> 8) & 255) * (256 - fog) + fogGreen * fog) >> 8;
      int blue = ((colour & 255) * (256 - fog) + fogBlue * fog) >> 8;
      int pixel = 0xFF000000 | (red << 16) | (green << 8) | blue;
      for (int step = 0; step < lineStep; step++) {
        // The row is stored lineStep times at a stride of lineWidth, matching the scanlength
        // passed to drawRGB.
        line[step * lineWidth + x] = pixel;
      }
    }
    // The phone's drawRGB takes no pixels off the screen: clip to it
    int left = centreX - lineWidth / 2;
    int start = left < 0 ? -left : 0;
    // For example, left -10 with a 50-pixel line gives start 10 and end 50, so 40 pixels are drawn
    // from screen x 0.
    int end = left + lineWidth > Application.screenWidth ? Application.screenWidth - left : lineWidth;
    int top = y - lineStep + 1;
    if (start < end && top >= 0 && y < Application.screenHeight) {
      Application.screen.graphics.drawRGB(line, start, lineWidth, left + start, top, end - start, lineStep, false);
    }
  }
}
