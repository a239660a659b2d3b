/*
 * A three-item menu whose cursor moves with up and down and wraps at both ends. Fire or soft key 1
 * acts on the cursor's item: 0 resets the races and starts the game, 1 toggles sound and its
 * music, and 2 stops the loop. The static mode keeps the last item acted on, and activate puts the
 * cursor back there.
 */
package Raldeno;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The main menu: Start, Sound, Exit
final class MenuScene extends BaseScene {
  public static int mode;
  private int selected;

  public void activate() {
    selected = mode;
  }

  public void update(long dt) {
    int key = takeKey();
    if (key == Canvas.UP) {
      // Adding 2 modulo 3 steps back one without going negative, so 0 goes to 2.
      selected = (selected + 2) % 3;
    } else if (key == Canvas.DOWN) {
      selected = (selected + 1) % 3;
    } else if (key == Canvas.FIRE || key == Application.softButton1Code) {
      mode = selected;
      if (selected == 0) {
        Race.resetAll();
        Application.getInstance().startGame();
      } else if (selected == 1) {
        Application.soundEnabled = !Application.soundEnabled;
        if (Application.soundEnabled) {
          Application.playMusic("/skiJump.mid");
        } else {
          Application.stopMusic();
        }
      } else {
        Application.stopLoop();
      }
    }
  }

  public void draw(Graphics g) {
    String[] items = new String[3];
    items[0] = Application.texts.get("MENU_START");
    items[1] = Application.texts.get(Application.soundEnabled ? "MENU_SOUND_ON" : "MENU_SOUND_OFF");
    items[2] = Application.texts.get("MENU_EXIT");
    int lineHeight = Application.fontNormal.getHeight() + 8;
    // The items sit in the bottom 100 pixels, the first 12 below the top of that area. The
    // highlight bar spans the middle half of the width and starts 4 above the text.
    int y = Application.screenHeight - 100 + 12;
    for (int i = 0; i < 3; i++) {
      if (i == selected) {
        g.setColor(0x3060C0);
        g.fillRect(Application.screenWidth / 4, y + i * lineHeight - 4, Application.screenWidth / 2, lineHeight);
      }
      Application.fontNormal.drawString(g, items[i], Application.screenWidth / 2, y + i * lineHeight);
    }
  }
}
