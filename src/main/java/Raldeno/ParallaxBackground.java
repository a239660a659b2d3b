/*
 * Draws the scrolling backdrop behind the menu scenes. update advances the scene manager and moves
 * a fixed-point scroll offset. render fills the screen, lets the renderer update, draws a ground
 * strip and lines, tiles the scenery image twice, then draws the footer and the scene manager on
 * top.
 */
package Raldeno;

import javax.microedition.lcdui.Graphics;

public final class ParallaxBackground  {
  private long offset;
  private static boolean showLines = true;

  public ParallaxBackground() {
    offset = 0L;
  }

  public final void update(long dt) {
    Application.getSceneManager().update(dt);
    // With dt at 4096 per second, this scrolls 25 pixels per second. Wrapping by one image width
    // keeps the two tiled copies covering the strip.
    offset -= dt * 25L;
    if (offset < -(Images.scenery.getWidth() << 12)) {
      offset += (4096 * Images.scenery.getWidth());
    }


  }

  public final void render(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Application.screenWidth, Application.screenHeight);
    Application.renderer.updateFrame();
    graphics.setColor(-11842741);
    graphics.fillRect(0, Application.screenHeight - 9, Application.screenWidth, 9);
    int horizonY;
    // The horizon sits 103 pixels above the bottom: the 9-pixel strip plus 94.
    horizonY = (Application.screenHeight - 9) - 94;
    if (showLines) {
      graphics.setColor(-11842741);
      for (int j = 1; j <= 6; ++j) {
        graphics.drawLine(0, horizonY - (j << 1), Application.screenWidth, horizonY - (j << 1));
      }

      // Anchor 20 is TOP | LEFT. The second copy is drawn one image width to the right so the wrap
      // shows no gap.
      graphics.drawImage(Images.scenery, (int) (offset / 4096L), horizonY - 12, 20);
      graphics.drawImage(Images.scenery, (int) (offset / 4096L + Images.scenery.getWidth()), horizonY - 12, 20);
    }
    graphics.drawImage(Images.footer, Application.screenWidth / 2, Application.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
    Application.getSceneManager().draw(graphics);
  }
}
