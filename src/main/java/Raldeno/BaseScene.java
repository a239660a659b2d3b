package Raldeno;

import javax.microedition.lcdui.Graphics;

// A screen of the game; keys arrive on other threads and are acted on in update
abstract class BaseScene {
  private int pendingKey;

  public void activate() {
  }

  public void keyPressed(int key) {
    pendingKey = key;
  }

  protected final int takeKey() {
    int key = pendingKey;
    pendingKey = 0;
    return key;
  }

  public abstract void update(long dt);

  public abstract void draw(Graphics g);

  // A panel with a title, the lines below it, centred on the screen
  protected static void drawPanel(Graphics g, String title, String[] lines) {
    int width = Application.screenWidth;
    int lineHeight = Application.fontNormal.getHeight() + 6;
    int height = Application.fontLarge.getHeight() + 12 + lines.length * lineHeight;
    int y = (Application.screenHeight - height) / 2;
    g.setColor(0x202838);
    g.fillRect(8, y - 6, width - 16, height + 12);
    Application.fontLarge.drawString(g, title, width / 2, y);
    y += Application.fontLarge.getHeight() + 12;
    for (int i = 0; i < lines.length; i++) {
      Application.fontNormal.drawString(g, lines[i], width / 2, y + i * lineHeight);
    }
  }
}
