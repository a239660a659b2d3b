/*
 * Shows one of two panels, chosen by the screen state when the scene is built: state 4 shows the
 * results of the race just run, any other state the coming race's number, stage and best time.
 * Fire or soft key 1 goes on to the next level after results, or starts the game otherwise. Soft
 * key 2 resets the game.
 */
package Raldeno;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The championship screen: the finishing order over the race, or the next race over the menu track
final class MainScene extends BaseScene {
  /**
   * This is read once at construction, so a later change of screen state does not switch the
   * panel.
   */
  private final boolean results = Application.screen.state == 4;

  public void update(long dt) {
    int key = takeKey();
    if (key == Canvas.FIRE || key == Application.softButton1Code) {
      if (results) {
        Application.startLevel();
      } else {
        Application.getInstance().startGame();
      }
    } else if (key == Application.softButton2Code) {
      Application.resetGame();
    }
  }

  public void draw(Graphics g) {
    TextBundle texts = Application.texts;
    if (!results) {
      int best = Options.bestTimes[Race.raceIndex];
      String stage = texts.get("STAGE_TITLE") + " " + Race.stageOf(Race.raceIndex + 1);
      // The title counts races from 1: a raceIndex of 2 shows "3/" and then the number of course
      // themes. The record line is left out while the best time is 0.
      drawPanel(g, texts.get("RACE_TITLE") + " " + (Race.raceIndex + 1) + "/" + Race.courseThemes.length, best == 0
          ? new String[] { stage }
          : new String[] { stage, texts.get("RESULT_RECORD") + " " + Race.formatTime(best) });
      return;
    }
    RaceScene renderer = Application.renderer;
    int count = renderer.kartCount;
    String[] lines = new String[count + 2];
    for (int i = 0; i < count; i++) {
      // Each line is stored at its kart's place, so karts are listed in finishing order whatever
      // their index. The two rows after them hold the player's total time and best lap.
      lines[Race.getPlace(i)] = (Race.getPlace(i) + 1) + ". " + renderer.getKart(i).getName();
    }
    Kart player = renderer.getPlayerKart();
    lines[count] = texts.get("RESULT_TIME") + " " + Race.formatTime(player.getFinalTime());
    lines[count + 1] = texts.get("RESULT_BEST_LAP") + " " + Race.formatTime(player.getBestSplit());
    drawPanel(g, texts.get("RESULTS_TITLE"), lines);
  }
}
