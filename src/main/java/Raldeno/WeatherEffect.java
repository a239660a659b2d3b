/*
 * Keeps positions and sizes of snow or rain particles; init scatters them at random over the
 * track's screen, so Randomizer.init and the renderer's track must come first, and draw paints
 * each at its current place.
 */
package Raldeno;

import javax.microedition.lcdui.Graphics;

// Snow (vertical) or rain particles; RaceScene moves them, this draws them
final class WeatherEffect {
  public boolean vertical;
  public int count;
  public int[] xs;
  public int[] ys;
  public int[] speeds;
  public int timer;

  public final void init(int count, boolean vertical) {
    this.count = count;
    this.vertical = vertical;
    xs = new int[count];
    ys = new int[count];
    speeds = new int[count];
    for (int i = 0; i < count; i++) {
      xs[i] = FixedMath.abs(Randomizer.nextRandom()) % Application.renderer.track.screenWidth;
      ys[i] = FixedMath.abs(Randomizer.nextRandom()) % Application.renderer.track.screenHeight;
      // Speeds run from 1 to 3, and snow also uses the speed as the flake's square size.
      speeds[i] = 1 + FixedMath.abs(Randomizer.nextRandom()) % 3;
    }
    timer = 3000;
  }

  public final void draw() {
    Graphics g = Application.screen.graphics;
    if (vertical) {
      g.setColor(0xFFFFFF);
      for (int i = 0; i < count; i++) {
        g.fillRect(xs[i], ys[i], speeds[i], speeds[i]);
      }
    } else {
      g.setColor(0xA0B0D0);
      for (int i = 0; i < count; i++) {
        // Each raindrop is a slanted streak from its point to 5 right and 11 up.
        g.drawLine(xs[i], ys[i], xs[i] + 5, ys[i] - 11);
      }
    }
  }
}
