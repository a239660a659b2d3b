/*
 * Checks that starting reaches the menu with one kart on a course whose nodes close into a ring.
 * It also checks that the shipped track loads as a mirror image when courseIndex is 8, and that a
 * text lookup falls back to its key. countLoop is the shared ring check.
 */
package Raldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {

  // Walks the ring of nodes from the first one; fails unless it comes back to it
  private static int countLoop(TrackMap map) {
    int count = 0;
    TrackNode node = map.firstNode;
    do {
      node = node.next;
      count++;
      // The 10000 cap stops an open or endless chain from hanging the test. The count returned
      // equals the number of nodes in the ring.
      assertTrue("the track must close into a loop", node != null && count < 10000);
    } while (node != map.firstNode);
    assertSame(map.firstNode.prev.next, map.firstNode);
    return count;
  }

  @Test
  public void startsToTheMenuOverTheTrackWithOneKart() throws Exception {
    Boot.toMenu();
    // The menu waits: the Return pressed at the sound question does not start a race
    Thread.sleep(300);
    assertTrue(Application.sceneManager.scene instanceof MenuScene);
    assertEquals(3, Application.screen.state);
    assertTrue(Application.soundEnabled == false);
    RaceScene renderer = Application.renderer;
    assertEquals(0, renderer.courseIndex);
    assertEquals(1, renderer.kartCount);
    assertEquals(Application.texts.get("EDIT_PLAYERS_DEFAULT_PLAYER"), renderer.getPlayerKart().getName());
    TrackMap map = renderer.getTrackData();
    assertTrue(countLoop(map) > 100);
    // Length carries a scale of 4096, so this asks for more than 5000 scaled units.
    assertTrue(map.trackLength > 5000 * 4096L);
  }

  @Test
  public void shippedTrackClosesPlainAndMirrored() throws Exception {
    Boot.toMenu();
    TrackMap plain = new TrackMap();
    plain.load(new DataInputStream(getClass().getResourceAsStream("/trck1.tk")));
    int saved = Application.renderer.courseIndex;
    Application.renderer.courseIndex = 8;
    TrackMap mirrored = new TrackMap();
    try {
      mirrored.load(new DataInputStream(getClass().getResourceAsStream("/trck1.tk")));
    } finally {
      // Restored in finally so the shared renderer keeps its course for later tests even if
      // loading throws.
      Application.renderer.courseIndex = saved;
    }
    assertEquals(countLoop(plain), countLoop(mirrored));
    // Both lengths are divided by 4096, and up to 2 units of difference is allowed.
    assertEquals(plain.trackLength / 4096, mirrored.trackLength / 4096, 2);
    // Mirrored, the first bend turns the other way
    TrackNode a = plain.firstNode;
    TrackNode b = mirrored.firstNode;
    for (int i = 0; i < 6; i++) {
      a = a.next;
      b = b.next;
    }
    assertEquals(a.y, b.y, 4096);
    assertEquals(a.x, -b.x, 4096);
    // A nonzero x stops the sign check from passing on a straight stretch where both x values
    // would be 0.
    assertTrue(a.x != 0L);
  }

  @Test
  public void textsGiveTheirTextAndAMissingKeyItself() throws Exception {
    TextBundle texts = TextBundle.load("/gameTexts.EEE", 0);
    assertEquals("Raldeno", texts.get("GAME_TITLE"));
    assertEquals("NO_SUCH_KEY", texts.get("NO_SUCH_KEY"));
  }
}
