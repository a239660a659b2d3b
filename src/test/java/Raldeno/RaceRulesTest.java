/*
 * Checks the rules a race rests on, on one race that Boot starts and then pauses, so karts move
 * only when a test calls update or updateFrame with the frameDelta set here. All tests share that
 * race: some reset the karts or restart it, and those that change raceIndex, effects or frameDelta
 * set them back so that later tests find the usual first course.
 */
package Raldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The rules a race rests on, on the karts of a started race that only the test moves
public class RaceRulesTest {
  /**
   * One frame at 25 frames a second in seconds x4096: 4096 / 25 = 163 by integer division.
   */
  private static final long FRAME = 4096L / 25L;
  private static boolean started;
  private RaceScene renderer;

  @Before
  public void startRace() throws Exception {
    // The race starts once for the whole class; frameDelta is set back to one frame before each
    // test, since some tests change it.
    if (!started) {
      started = true;
      Boot.startRace();
    }
    renderer = Application.renderer;
    renderer.frameDelta = FRAME;
  }

  /**
   * One update a frame until the given seconds have passed: one second is 26 updates, as 25 x 163
   * = 4075 is still below 4096.
   */
  private static void run(Kart kart, long seconds) {
    for (long t = 0; t < seconds * 4096L; t += FRAME) {
      kart.update();
    }
  }

  @Test
  public void lapWrapsAtTheTrackEndAndAFinishedKartPlacesAheadOfOneFurtherOn() {
    long length = renderer.getTrackData().trackLength;
    renderer.resetKarts(1);
    Kart finisher = renderer.getKart(1);
    // Kart 1 starts 20 units before the end of a one-lap race and runs until it is 100 units past
    // the track's length.
    finisher.setPosition(length - 20 * 4096L, 0L, 700 * 4096L, 180 * 4096L);
    finisher.start();
    while (finisher.getTotalDistance() < length + 100 * 4096L) {
      finisher.update();
    }
    // Its track position has wrapped back near zero while its total distance keeps growing; the
    // finished status of 2 comes only after one more second.
    assertTrue(finisher.getTrackPos() < 120 * 4096L);
    assertEquals(1, finisher.getRaceStatus());
    run(finisher, 1);
    assertEquals(2, finisher.getRaceStatus());
    assertEquals(1, finisher.getNextCheckpoint());

    Kart further = renderer.getKart(2);
    // Kart 2 is set three lengths on without finishing, so it has run further, yet getPlace must
    // still rank the finished kart ahead.
    further.setPosition(3 * length, 0L, 700 * 4096L, 180 * 4096L);
    assertTrue(further.getTotalDistance() > finisher.getTotalDistance());
    assertTrue(Race.getPlace(1) < Race.getPlace(2));
  }

  @Test
  public void boostIsRefusedUntilItHasRecharged() {
    Kart player = renderer.getPlayerKart();
    // Twenty seconds let the gauge fill; the boost is over within five, a press while the gauge is
    // below 4096 gets no effect, and ten more seconds refill it to exactly 4096.
    run(player, 20);
    player.useBoost();
    assertNotNull(player.getBoostEffect());
    run(player, 5);
    assertNull(player.getBoostEffect());
    player.useBoost();
    assertNull(player.getBoostEffect());
    assertTrue(player.getBoostTime() < 4096L);
    run(player, 10);
    assertEquals(4096L, player.getBoostTime());
    player.useBoost();
    assertNotNull(player.getBoostEffect());
  }

  @Test
  public void steeringLeftMovesTheKartToTheLeftOfTheScreen() {
    Kart player = renderer.getPlayerKart();
    long before = player.getLateral();
    player.steerLeft();
    player.update();
    player.update();
    assertTrue(player.getLateral() > before);
    player.releaseSteer(0);
    // The camera sits on the player's lateral offset: a kart with a larger one shows left of it
    renderer.updateFrame();
    // Only karts more than 1000 units either side of the player are checked; nearer ones may show
    // on either side.
    for (int i = 1; i < renderer.kartCount; i++) {
      Kart other = renderer.getKart(i);
      if (other.getLateral() > player.getLateral() + 1000L) {
        assertTrue(other.getRenderState().screenX < 0L);
      } else if (other.getLateral() < player.getLateral() - 1000L) {
        assertTrue(other.getRenderState().screenX > 0L);
      }
    }
  }

  @Test
  public void boostEndingExactlyOnAFrameStillStopsAndRecharges() {
    Kart player = renderer.getPlayerKart();
    run(player, 15);
    player.useBoost();
    // A boost lasts 0x2000 + 2 * 0x14cd = 18842 units: 115 frames of 163, then one of 97
    for (int i = 0; i < 115; i++) {
      player.update();
    }
    // 115 x 163 = 18745, and a 97-unit frame brings the total to exactly 18842; the next full
    // frame must then find the boost over and recharging.
    renderer.frameDelta = 97L;
    player.update();
    renderer.frameDelta = FRAME;
    player.update();
    assertNull(player.getBoostEffect());
    assertTrue(player.getBoostTime() < 4096L);
  }

  @Test
  public void fireIsNotLostToASteeringKeyPressedBeforeTheNextFrame() {
    run(renderer.getPlayerKart(), 15);
    // Both presses arrive before the single update, and the test needs FIRE still to give a boost.
    Boot.press(Canvas.FIRE);
    Boot.press(Canvas.LEFT);
    Application.game.update(FRAME);
    assertNotNull(renderer.getPlayerKart().getBoostEffect());
  }

  @Test
  public void anAiKartGoesRoundThePlayerStoppedInItsLane() {
    Application.game.start();
    Kart player = renderer.getPlayerKart();
    // Kart 2 starts 100 units behind the player, in the same lane
    Kart behind = renderer.getKart(2);
    assertEquals(player.getLateral(), behind.getLateral());
    // Twenty seconds of braking while updateFrame moves every kart: the player must stand still
    // and kart 2 must have passed it.
    for (long t = 0; t < 20 * 4096L; t += FRAME) {
      player.brake();
      renderer.updateFrame();
    }
    assertEquals(0L, player.getSpeed());
    assertTrue(behind.getTotalDistance() > player.getTotalDistance());
  }

  @Test
  public void eachThemeKeysItsSceneryWhereItStands() {
    Vec2 pos = new Vec2();
    Vec2 dir = new Vec2();
    // Courses 0, 2 and 4: sparse trees, dense trees and snow, lamps and rain
    for (int course = 0; course <= 4; course += 2) {
      // Loading course 0, 2 or 4 takes theme 0, 1 or 2 from Race.courseThemes.
      renderer.loadTrack("/trck1.tk", course);
      TrackMap map = renderer.getTrackData();
      TrackSection section = null;
      TrackNode node = map.firstNode;
      // Walks the node ring once from firstNode, checking a section's objects only when the
      // section changes.
      do {
        if (node.section != section) {
          section = node.section;
          for (int i = 0; i < section.getObjectCount(); i++) {
            Obstacle obj = section.getObject(i);
            // Across the track from its key, not ahead of it or behind it, as drawing far to near needs
            map.locate(obj.trackPos, 0L, null, pos, dir);
            // Projects the object's offset from its key point onto the track direction in x4096
            // units; it must stay under 5 units.
            long along = ((obj.x - pos.x) * dir.x + (obj.y - pos.y) * dir.y) / 4096L;
            assertTrue("course " + course + " at " + obj.trackPos / 4096L, Math.abs(along) < 5 * 4096L);
          }
        }
        node = node.next;
      } while (node != map.firstNode);
    }
    // Restarts the race so that later tests find the course of raceIndex loaded again.
    Application.game.start();
  }

  @Test
  public void lampsAreDrawnAtTheSizeOfTheirBounds() {
    int width = Application.screenWidth;
    int height = Application.screenHeight;
    int drawn = 0;
    int bounds = 0;
    // Course 4 has lamps, grey in their picture; the rain is left out of the frame
    Race.raceIndex = 4;
    Options.effectsEnabled = false;
    try {
      Application.game.start();
      // Past the start gate, which would hide them
      renderer.getPlayerKart().setPosition(400 * 4096L, 0L, 700 * 4096L, 180 * 4096L);
      renderer.frameDelta = 0L;
      Application.screen.render();
      Image frame = Image.createImage(width, height);
      // GameCanvas's paint copies its off-screen buffer onto the test's image, where the lamp grey
      // is counted.
      Application.screen.paint(frame.getGraphics());
      int[] pixels = new int[width * height];
      frame.getRGB(pixels, 0, width, 0, 0, width, height);
      for (int i = 0; i < pixels.length; i++) {
        if ((pixels[i] & 0xFFFFFF) == 0x909090) {
          drawn++;
        }
      }
      int[] box = new int[4];
      Vector objects = renderer.getTrackData().visibleObjects;
      for (int i = renderer.kartCount; i < objects.size(); i++) {
        Obstacle obj = (Obstacle) objects.elementAt(i);
        // Lamps are the only scenery 140 units high; RaceScene draws out to 900 units
        if (obj.height == 140 << 12 && obj.depth >= 0L && obj.depth <= 900 * 4096L && renderer.track.computeBounds(obj, box) > 0) {
          // Bounds are centred on screen x and measured upward from the camera line, so each is
          // turned into a clamped pixel rectangle whose area is added up.
          int left = Math.max(box[0] + width / 2, 0);
          int right = Math.min(box[2] + width / 2, width - 1);
          int top = Math.max(height - box[1] - renderer.cameraOffsetY, 0);
          int bottom = Math.min(height - box[3] - renderer.cameraOffsetY, height - 1);
          if (right >= left && bottom >= top) {
            bounds += (right - left + 1) * (bottom - top + 1);
          }
        }
      }
    } finally {
      Race.raceIndex = 0;
      Options.effectsEnabled = true;
      Application.game.start();
    }
    assertTrue(drawn > 0);
    // Grey pixels must appear, yet stay below 1.5 times the summed area; overlapping bounds are
    // counted twice, which only loosens the check.
    assertTrue(drawn + " pixels drawn in bounds of " + bounds, drawn < bounds * 3 / 2);
  }

  @Test
  public void theGameThreadRestsWhileTheMidletIsPaused() throws Exception {
    // The game thread is the one whose stack runs Application.run; the last such thread found is
    // used.
    long thread = -1;
    for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
      for (int j = 0; j < stack.length; j++) {
        if (stack[j].getClassName().equals(Application.class.getName()) && stack[j].getMethodName().equals("run")) {
          thread = ((Thread) entry.getKey()).getId();
        }
      }
    }
    long before = ManagementFactory.getThreadMXBean().getThreadCpuTime(thread);
    Thread.sleep(500);
    // Over half a second it may use less than 100 ms, 100000000 ns, of CPU time.
    assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(thread) - before < 100000000L);
  }
}
