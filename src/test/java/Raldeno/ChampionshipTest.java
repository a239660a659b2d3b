package Raldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The stage checks that Application.startLevel runs between races, as Return on the results calls it
public class ChampionshipTest {

  // Races so far and races off the podium this stage, then the step to the next race
  private static void finishRace(final int racesBefore, final int offPodium) throws Exception {
    Boot.toMenu();
    Boot.onGameThread(new Runnable() {
      public void run() {
        Race.raceIndex = racesBefore;
        Race.offPodium[0] = offPodium;
        Application.startLevel();
      }
    });
  }

  private static void assertMessageThen(String message, Class next) throws Exception {
    assertTrue(Application.sceneManager.scene instanceof Navigator);
    assertEquals(message, ((Navigator) Application.sceneManager.scene).message);
    Boot.press(Canvas.FIRE);
    Boot.waitForScene(next);
  }

  @Test
  public void passedStageOneGoesOnToStageTwo() throws Exception {
    finishRace(4, 2);
    assertEquals(5, Race.raceIndex);
    assertEquals(0, Race.getPodiums(0));
    assertMessageThen(Navigator.stage1Result, MainScene.class);
  }

  @Test
  public void failedStageOneStartsItAgain() throws Exception {
    finishRace(4, 3);
    assertEquals(0, Race.raceIndex);
    assertEquals(0, Race.getPodiums(0));
    assertMessageThen(Navigator.stageRetry, MainScene.class);
  }

  @Test
  public void passedStageThreeEndsTheChampionshipAtTheMenu() throws Exception {
    finishRace(17, 0);
    assertEquals(0, Race.raceIndex);
    assertMessageThen(Navigator.finalResult, MenuScene.class);
  }

  @Test
  public void anyOtherRaceShowsTheNextOneAndBackGoesToTheMenu() throws Exception {
    finishRace(1, 1);
    assertEquals(2, Race.raceIndex);
    assertEquals(1, Race.getPodiums(0));
    assertTrue(Application.sceneManager.scene instanceof MainScene);
    Boot.press(Application.softButton2Code);
    Boot.waitForScene(MenuScene.class);
    assertEquals(2, MenuScene.mode);
  }
}
