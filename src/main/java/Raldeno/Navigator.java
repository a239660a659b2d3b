/*
 * A message screen between scenes. show makes it current, holding the scene to come and a text
 * key. draw puts the game title over that key's text, and fire or soft key 1 swaps in the held
 * scene. The constants are the text keys used as messages.
 */
package Raldeno;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Shows a message, then the scene that follows it
final class Navigator extends BaseScene {
  public static final String stage1Result = "STAGE1_RESULT";
  public static final String stage2Result = "STAGE2_RESULT";
  public static final String stage2Retry = "STAGE2_RETRY";
  public static final String stageRetry = "STAGE_RETRY";
  public static final String finalResult = "FINAL_RESULT";

  private final BaseScene next;
  final String message;

  private Navigator(BaseScene next, String message) {
    this.next = next;
    this.message = message;
  }

  public static void show(BaseScene scene, String message) {
    Application.sceneManager.setScene(new Navigator(scene, message));
  }

  public void update(long dt) {
    int key = takeKey();
    if (key == Canvas.FIRE || key == Application.softButton1Code) {
      Application.sceneManager.setScene(next);
      // activate runs after the swap, so MenuScene, for one, restores its cursor as it reappears.
      next.activate();
    }
  }

  public void draw(Graphics g) {
    drawPanel(g, Application.texts.get("GAME_TITLE"), new String[] { Application.texts.get(message) });
  }
}
