package Raldeno;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The frames of an atlas entry; a bitmap font draws text with them, frame i for character 32 + i
final class ImageSet {
  public Image[] frames;

  public static ImageSet create(int id) {
    ImageSet set = new ImageSet();
    set.frames = ResourceLoader.getFrames(id);
    return set;
  }

  public final int getHeight() {
    return frames[0].getHeight();
  }

  public final int stringWidth(String text) {
    return text.length() * (frames[0].getWidth() + 1);
  }

  // Draws text centred on x, its top at y
  public final void drawString(Graphics g, String text, int x, int y) {
    int advance = frames[0].getWidth() + 1;
    x -= stringWidth(text) / 2;
    for (int i = 0; i < text.length(); i++) {
      int glyph = text.charAt(i) - 32;
      if (glyph > 0 && glyph < frames.length) {
        g.drawImage(frames[glyph], x, y, Graphics.TOP | Graphics.LEFT);
      }
      x += advance;
    }
  }
}
