package Raldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The stage checks that Application.startLevel runs between races, as Return on the results calls it
public class ChampionshipTest {

  // Races so far and races off the podium this stage, then the step to the next race
  private static void finishRace(final int racesBefore, final int offPodium) throws Exception {
    Boot.toMenu();
    Boot.onGameThread(new Runnable() {
      public void run() {
        // racesBefore counts races already run; startLevel moves on from it, so 4 becomes 5.
        Race.raceIndex = racesBefore;
        // Only the player's tally, kart 0, is set.
        Race.offPodium[0] = offPodium;
        Application.startLevel();
      }
    });
  }

  // The rows of the column at x = 10 that the scene's panel covers
  private static int panelHeight(BaseScene scene) {
    Image image = Image.createImage(Application.screenWidth, Application.screenHeight);
    scene.draw(image.getGraphics());
    int[] column = new int[Application.screenHeight];
    // A width of 1 with a scan length of 1 reads the single column at x = 10.
    image.getRGB(column, 0, 1, 10, 0, 1, column.length);
    int rows = 0;
    for (int i = 0; i < column.length; i++) {
      // The alpha byte is masked off before comparing with the panel colour.
      if ((column[i] & 0xFFFFFF) == 0x202838) {
        rows++;
      }
    }
    return rows;
  }

  private static void assertMessageThen(String message, Class next) throws Exception {
    assertTrue(Application.sceneManager.scene instanceof Navigator);
    assertEquals(message, ((Navigator) Application.sceneManager.scene).message);
    // The message fits inside its panel, which leaves 8 pixels each side
    assertTrue(Application.fontNormal.stringWidth(Application.texts.get(message)) <= Application.screenWidth - 16);
    Boot.press(Canvas.FIRE);
    Boot.waitForScene(next);
  }

  @Test
  public void passedStageOneGoesOnToStageTwo() throws Exception {
    // Two races off the podium still passes stage one; three restarts it, as the next test shows.
    finishRace(4, 2);
    assertEquals(5, Race.raceIndex);
    assertEquals(0, Race.getOffPodium(0));
    assertMessageThen(Navigator.stage1Result, MainScene.class);
  }

  @Test
  public void failedStageOneStartsItAgain() throws Exception {
    finishRace(4, 3);
    assertEquals(0, Race.raceIndex);
    assertEquals(0, Race.getOffPodium(0));
    assertMessageThen(Navigator.stageRetry, MainScene.class);
  }

  @Test
  public void passedStageThreeEndsTheChampionshipAtTheMenu() throws Exception {
    // After the eighteenth race, index 17, the championship starts over at 0.
    finishRace(17, 0);
    assertEquals(0, Race.raceIndex);
    assertMessageThen(Navigator.finalResult, MenuScene.class);
  }

  @Test
  public void anyOtherRaceShowsTheNextOneAndBackGoesToTheMenu() throws Exception {
    finishRace(1, 1);
    assertEquals(2, Race.raceIndex);
    assertEquals(1, Race.getOffPodium(0));
    assertTrue(Application.sceneManager.scene instanceof MainScene);
    // The record line shows only once the course has a best time
    int unraced = panelHeight(Application.sceneManager.scene);
    // 61000 ms, shown as 1:01.00; any nonzero time marks the course as raced.
    Options.bestTimes[2] = 61000;
    assertTrue(panelHeight(Application.sceneManager.scene) > unraced);
    Boot.press(Application.softButton2Code);
    Boot.waitForScene(MenuScene.class);
    assertEquals(2, MenuScene.mode);
  }
}
