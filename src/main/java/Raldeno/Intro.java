/*
 * On construction it starts its own thread, which paints logo atlas 10 centred on black twenty
 * times, 100 ms apart (about two seconds). If the atlas fails it paints black only.
 */
package Raldeno;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The logo for a moment, then the sound question
final class Intro implements Runnable {

  Intro() {
    new Thread(this).start();
  }

  public void run() {
    GameScreen screen = Application.screen;
    Image logo = null;
    try {
      logo = ImageSet.create(10).frames[0];
    } catch (RuntimeException e) {
      // startApp goes on without the logo atlas too
    }
    for (int i = 0; i < 20; i++) {
      screen.graphics.setColor(0);
      screen.graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
      if (logo != null) {
        screen.graphics.drawImage(logo, screen.getWidth() / 2, screen.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      screen.flushGraphics();
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    // Runs on the intro thread once the logo time is over.
    Application.getInstance().showSplash();
  }
}
