package Raldeno;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// The game's canvas: state 3 is the menu over the track, state 4 the race
final class GameScreen extends GameCanvas {
  public int state = 3;
  final Graphics graphics;
  private long frameEnd;

  GameScreen() {
    super(false);
    graphics = getGraphics();
  }

  public final void showLoading(String imagePath, int x, String text) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    if (imagePath != null) {
      try {
        graphics.drawImage(Image.createImage(imagePath), getWidth() / 2 + x, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } catch (java.io.IOException e) {
      }
    }
    Application.fontNormal.drawString(graphics, text, getWidth() / 2, getHeight() - 20);
    flushGraphics();
  }

  public final void render() {
    // A phone draws some 25 frames a second, and the race's bump and kerb rules act once a frame
    long wait = frameEnd + 40L - System.currentTimeMillis();
    if (wait > 0L) {
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
      }
    }
    frameEnd = System.currentTimeMillis();
    if (state == 3) {
      Application.background.render(graphics);
      return;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    Application.renderer.updateFrame();
    Application.renderer.drawHud();
    if (Application.game.isOver()) {
      Application.sceneManager.draw(graphics);
    } else {
      Application.game.draw(graphics);
    }
  }

  public final void drawLine(int colour, int x1, int y1, int x2, int y2) {
    graphics.setColor(colour);
    graphics.drawLine(x1, y1, x2, y2);
  }

  public final void drawImage(Image image, int x, int y) {
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Tiles the image across the given width, shifted left by offset
  public final void drawStrip(Image image, int width, int offset, int y) {
    int imageWidth = image.getWidth();
    int x = -(offset % imageWidth);
    if (x > 0) {
      x -= imageWidth;
    }
    for (; x < width; x += imageWidth) {
      graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void drawSprite(Image image, int x, int y, int transform) {
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public final void fillArea(int x1, int y1, int x2, int y2) {
    graphics.setColor(0xE0E0E0);
    graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
  }

  // Soft keys are handed on here; GameLoop hands on the others
  protected final void keyPressed(int keyCode) {
    if (keyCode == Application.softButton1Code || keyCode == Application.softButton2Code) {
      Application.sceneManager.keyPressed(keyCode);
    }
  }
}
