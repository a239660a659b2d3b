/*
 * Parses an atlas text index and picture into a table of frame lists keyed by id, so load must run
 * before getFrames asks for those ids; getFrames copies an entry's list into a new array each
 * call. loadSprite opens a single picture and, given widths and heights, makes one frame per pair
 * through SpriteSet.scaleImage; unload drops the picture and frames.
 */
package Raldeno;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ResourceLoader {

  // Atlas entries by id: a Vector of frame Images each
  private static Hashtable entries = new Hashtable();

  // Reads an atlas: one line an entry, "id x y w h n", n frames of w x h side by side from (x, y)
  public static void load(String textPath, String imagePath) {
    Image atlas;
    StringBuffer text = new StringBuffer();
    try {
      atlas = Image.createImage(imagePath);
      // The index is read byte by byte and each byte is taken as a char, so only single-byte text
      // parses as intended.
      InputStream stream = ResourceLoader.class.getResourceAsStream(textPath);
      int c;
      while ((c = stream.read()) >= 0) {
        text.append((char) c);
      }
      stream.close();
    } catch (java.io.IOException e) {
      throw new RuntimeException(textPath);
    }
    int start = 0;
    String all = text.toString();
    while (start < all.length()) {
      int end = all.indexOf('\n', start);
      if (end < 0) {
        end = all.length();
      }
      int[] values = new int[6];
      int count = 0;
      int number = -1;
      // Scans one line, treating the newline position as a space so that a number ending the line
      // is still stored; any non-digit ends a number, and scanning stops once six are stored.
      for (int i = start; i <= end && count < 6; i++) {
        char ch = i < end ? all.charAt(i) : ' ';
        if (ch >= '0' && ch <= '9') {
          number = (number < 0 ? 0 : number * 10) + ch - '0';
        } else if (number >= 0) {
          values[count++] = number;
          number = -1;
        }
      }
      // Lines with fewer than six numbers, such as blank ones, add nothing, and a repeated id
      // replaces the earlier entry.
      if (count == 6) {
        Vector frames = new Vector();
        // Example: "7 0 16 8 8 3" stores id 7 as three 8x8 frames at x 0, 8 and 16, all at y 16.
        for (int i = 0; i < values[5]; i++) {
          frames.addElement(Image.createImage(atlas, values[1] + i * values[3], values[2], values[3], values[4], 0));
        }
        entries.put(new Integer(values[0]), frames);
      }
      start = end + 1;
    }
  }

  public static Image[] getFrames(int id) {
    Vector frames = (Vector) entries.get(new Integer(id));
    Image[] result = new Image[frames.size()];
    frames.copyInto(result);
    return result;
  }

  // A picture, its frames scaled to each width and height when widths are given
  public final SpriteSet loadSprite(String path, int anchor, int scaled, int[] widths, int[] heights) {
    SpriteSet sprite = new SpriteSet();
    try {
      sprite.image = Image.createImage(path);
    } catch (java.io.IOException e) {
      throw new RuntimeException(path);
    }
    sprite.width = sprite.image.getWidth();
    sprite.height = sprite.image.getHeight();
    sprite.anchor = anchor;
    if (widths == null) {
      sprite.frames = new Image[] { sprite.image };
    } else {
      sprite.frames = new Image[widths.length];
      for (int i = 0; i < widths.length; i++) {
        sprite.frames[i] = SpriteSet.scaleImage(sprite.image, widths[i], heights[i]);
      }
    }
    return sprite;
  }

  public final void unload(SpriteSet sprite) {
    sprite.image = null;
    sprite.frames = null;
  }
}
