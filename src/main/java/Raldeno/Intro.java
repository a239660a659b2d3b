package Raldeno;

import javax.microedition.lcdui.Graphics;

// The logo for a moment, then the sound question
final class Intro implements Runnable {

  Intro() {
    new Thread(this).start();
  }

  public void run() {
    GameScreen screen = Application.screen;
    for (int i = 0; i < 20; i++) {
      screen.graphics.setColor(0);
      screen.graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
      try {
        screen.graphics.drawImage(ImageSet.create(10).frames[0], screen.getWidth() / 2, screen.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } catch (RuntimeException e) {
      }
      screen.flushGraphics();
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    Application.getInstance().showSplash();
  }
}
