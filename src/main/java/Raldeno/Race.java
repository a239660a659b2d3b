package Raldeno;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A championship race on course raceIndex, and the championship's tallies
final class Race {
  // Races run so far in this championship
  public static int raceIndex;
  // The theme of each of the 18 courses: 0 sparse trees, 1 dense trees and snow, 2 lamps and rain
  public static final int[] courseThemes = { 0, 0, 1, 0, 2, 1, 2, 0, 1, 2, 0, 1, 2, 1, 0, 2, 1, 2 };
  // Races of this stage each kart finished off the podium
  static int[] offPodium = new int[4];

  private final Level level;
  private boolean over;
  private int pendingKey;

  Race(Level level) {
    this.level = level;
  }

  /**
   * Races 0 to 5 are stage 1, 6 to 11 stage 2, and 12 on stage 3. For example, race 5 gives 1 and
   * race 6 gives 2.
   */
  public static int stageOf(int race) {
    if (race <= 5) {
      return 1;
    }
    return race <= 11 ? 2 : 3;
  }

  public static int getOffPodium(int kart) {
    return offPodium[kart];
  }

  public static void resetStage() {
    offPodium = new int[4];
  }

  public static void resetAll() {
    raceIndex = 0;
    resetStage();
  }

  // The player's top speed, units a second x4096; the AI karts run at 725, 700 and 650
  public static long getPlayerSpeed() {
    return 1000L * 4096L;
  }

  public final void start() {
    RaceScene renderer = Application.renderer;
    renderer.loadTrack(level.track, raceIndex);
    renderer.cameraOffsetY = 21;
    // Detail cycles through 10 to 13 as races go on. For example, race 6 sets 12.
    renderer.setDetail(10 + raceIndex % 4);
    renderer.resetKarts(level.laps);
    renderer.startRace();
    over = false;
  }

  public final boolean isOver() {
    return over;
  }

  // Only the keys that update acts on, so a steering key pressed after FIRE does not take its place
  public final void keyPressed(int key) {
    if (key == Canvas.FIRE || key == Application.softButton2Code) {
      pendingKey = key;
    }
  }

  public final boolean update(long dt) {
    RaceScene renderer = Application.renderer;
    renderer.frameDelta = dt;
    // The key is taken and cleared together, so one press acts in one update only.
    int key = pendingKey;
    pendingKey = 0;
    // The soft key leaves the race before any of the player's input is applied.
    if (key == Application.softButton2Code) {
      Application.resetGame();
      return true;
    }
    Kart player = renderer.getPlayerKart();
    if (Application.isLeftPressed()) {
      player.steerLeft();
    } else if (Application.isRightPressed()) {
      player.steerRight();
    } else {
      player.releaseSteer(0);
    }
    if (Application.isUpPressed()) {
      player.accelerate();
    }
    if (Application.isDownPressed()) {
      player.brake();
    }
    if (key == Canvas.FIRE) {
      player.useBoost();
    }
    if (renderer.getRaceState() == 2) {
      finish();
    }
    return true;
  }

  // Counts the result once: the stage tally and a new best time, then the results
  private void finish() {
    over = true;
    RaceScene renderer = Application.renderer;
    for (int i = 0; i < renderer.kartCount; i++) {
      // Places count from 0, so 3 or more is off the podium.
      if (getPlace(i) >= 3) {
        offPodium[i]++;
      }
    }
    int time = renderer.getPlayerKart().getFinalTime();
    // Zero marks a course with no best time yet, so any finish sets it.
    if (Options.bestTimes[raceIndex] == 0 || time < Options.bestTimes[raceIndex]) {
      Options.bestTimes[raceIndex] = time;
    }
    Application.sceneManager.setScene(new MainScene());
  }

  // Place in the finishing order: finished karts by time, then the others by distance run
  public static int getPlace(int index) {
    RaceScene renderer = Application.renderer;
    Kart kart = renderer.getKart(index);
    boolean finished = kart.getRaceStatus() == 2;
    int place = 0;
    for (int i = 0; i < renderer.kartCount; i++) {
      Kart other = renderer.getKart(i);
      boolean otherFinished = other.getRaceStatus() == 2;
      // Between two finished karts the lower time is ahead; otherwise the longer distance is
      // ahead. Either way, a positive difference means the other kart is ahead.
      long difference = finished && otherFinished ? kart.getFinalTime() - other.getFinalTime()
          : other.getTotalDistance() - kart.getTotalDistance();
      // A finished kart is ahead of every unfinished one, whatever the distances. Equal karts are
      // split by index, so no two karts share a place.
      if (i != index && (otherFinished && !finished || otherFinished == finished && (difference > 0 || difference == 0 && i < index))) {
        place++;
      }
    }
    return place;
  }

  public static String formatTime(int ms) {
    // For example, 61234 ms gives "1:01.23"; hundredths are truncated, not rounded.
    int hundredths = ms / 10 % 100;
    int seconds = ms / 1000 % 60;
    return (ms / 60000) + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ".0" : ".") + hundredths;
  }

  // Position, lap, lap time and the boost gauge along the bottom of the screen
  public final void draw(Graphics g) {
    RaceScene renderer = Application.renderer;
    Kart player = renderer.getPlayerKart();
    int width = Application.screenWidth;
    int y = Application.screenHeight - 19;
    // At the finish the checkpoint count reaches level.laps, so the shown lap is capped below.
    int lap = player.getNextCheckpoint() + 1;
    TextBundle texts = Application.texts;
    Application.fontNormal.drawString(g, texts.get("HUD_POS") + " " + (renderer.getPlayerRank() + 1) + "/" + renderer.kartCount, width / 6, y);
    Application.fontNormal.drawString(g, texts.get("HUD_LAP") + " " + (lap > level.laps ? level.laps : lap) + "/" + level.laps, width / 2, y);
    Application.fontNormal.drawString(g, formatTime(player.getLapSplit()), width * 5 / 6, y);
    g.setColor(0x404040);
    g.fillRect(width / 4, y + 12, width / 2, 5);
    g.setColor(0xFF8000);
    // The gauge is full at 4096. Multiplying before dividing keeps the fraction: a 176-wide screen
    // at 2048 fills 44 of 88 pixels.
    g.fillRect(width / 4, y + 12, (int) (width / 2 * Math.min(player.getBoostTime(), 4096L) / 4096L), 5);
  }
}
