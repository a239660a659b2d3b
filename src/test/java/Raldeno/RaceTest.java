/*
 * Drives the game through starts and a race. JUnit runs the tests in name order because each one
 * relies on the static state the previous one left in Application, Options and Race. The last test
 * exits through the menu, clears the best times held in memory, and starts again. The value it
 * checks must therefore come back from the record store.
 */
package Raldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One phone's life: a first start, a championship race to its finish, Exit, and a start again
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

  @Test
  public void aFirstStartWithNoStoresGivesTheDefaults() throws Exception {
    Boot.toMenu();
    assertNull(RecordStore.listRecordStores());
    assertEquals(0, Options.language);
    assertTrue(Options.effectsEnabled);
    assertEquals(0, Options.bestTimes[0]);
  }

  @Test
  public void bChampionshipRaceRunsFromStartToFinish() throws Exception {
    Race race = Boot.startRace();
    RaceScene renderer = Application.renderer;
    // The race's clock counts the race, not the loading before it
    assertTrue(renderer.elapsedTime * 1000 / 4096 < Boot.ranFor + 100);
    assertEquals(4, renderer.kartCount);
    assertEquals(Application.texts.get("EDIT_PLAYERS_DEFAULT_PLAYER"), renderer.getKart(0).getName());
    assertEquals(Application.texts.get("RIDER_NAME_2"), renderer.getKart(3).getName());
    // Each step advances 4096/25 = 163 units, so 25 steps fall just short of 4096. The 15000-step
    // cap ends a race that never finishes after 600 times 25 frames.
    int frames = 0;
    while (!race.isOver()) {
      assertTrue("the race must end", ++frames < 25 * 600);
      race.update(4096 / 25);
      renderer.updateFrame();
    }
    Kart player = renderer.getPlayerKart();
    assertEquals(2, player.getRaceStatus());
    assertEquals(Level.first.laps, player.getNextCheckpoint());
    assertTrue(Application.sceneManager.scene instanceof MainScene);
    assertEquals(player.getFinalTime(), Options.bestTimes[0]);
    // A place of 3 or more must count once as off the podium, so place 3 expects 1 and place 2
    // expects 0.
    assertEquals(Race.getPlace(0) >= 3 ? 1 : 0, Race.getOffPodium(0));
  }

  @Test
  public void cExitFromTheMenuSavesAndTheNextStartReadsTheBestTimeBack() throws Exception {
    Application.getInstance().startApp();
    Boot.press(Canvas.FIRE);
    Boot.waitFor("the next race's screen", new Boot.Check() {
      public boolean done() {
        return Application.screen.state == 3 && Application.sceneManager.scene instanceof MainScene;
      }
    });
    // The first race has finished, so the championship has moved on to race index 1.
    assertEquals(1, Race.raceIndex);
    Boot.press(Application.softButton2Code);
    Boot.waitForScene(MenuScene.class);
    Boot.press(Canvas.FIRE);
    Boot.waitFor("the MIDlet to end", new Boot.Check() {
      public boolean done() {
        return Application.getInstance() == null;
      }
    });
    int best = Options.bestTimes[0];
    assertTrue(best > 0);
    // A fresh array of 18 zeros proves that the best time seen after the restart was read from
    // storage and not left in memory.
    Options.bestTimes = new int[18];
    Boot.start();
    Boot.waitFor("the next start", new Boot.Check() {
      public boolean done() {
        return Application.getInstance() != null && Application.texts != null;
      }
    });
    Thread.sleep(200);
    assertEquals(best, Options.bestTimes[0]);
  }
}
