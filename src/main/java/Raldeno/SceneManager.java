/*
 * Holds the current scene and passes update, draw and keys on to it, and setScreen shows a canvas
 * on the midlet's display. Each call copies the field into a local, so the null check and the call
 * use the same scene even if setScene runs on another thread between them.
 */
package Raldeno;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class SceneManager {
  BaseScene scene;

  public final void setScreen(GameScreen screen) {
    Display.getDisplay(Application.getInstance()).setCurrent(screen);
  }

  public final void setScene(BaseScene scene) {
    this.scene = scene;
  }

  public final void update(long dt) {
    BaseScene current = scene;
    if (current != null) {
      current.update(dt);
    }
  }

  public final void draw(Graphics g) {
    BaseScene current = scene;
    if (current != null) {
      current.draw(g);
    }
  }

  // Hands a key on to the scene, or to the race while no scene is up
  public final void keyPressed(int key) {
    BaseScene current = scene;
    if (current != null) {
      current.keyPressed(key);
    } else if (Application.game != null) {
      Application.game.keyPressed(key);
    }
  }
}
