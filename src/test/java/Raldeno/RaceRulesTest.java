package Raldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules a race rests on, on the karts of a started race that only the test moves
public class RaceRulesTest {
  private static final long FRAME = 4096L / 25L;
  private static boolean started;
  private RaceScene renderer;

  @Before
  public void startRace() throws Exception {
    if (!started) {
      started = true;
      Boot.startRace();
    }
    renderer = Application.renderer;
    renderer.frameDelta = FRAME;
  }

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
    finisher.setPosition(length - 20 * 4096L, 0L, 700 * 4096L, 180 * 4096L);
    finisher.start();
    while (finisher.getTotalDistance() < length + 100 * 4096L) {
      finisher.update();
    }
    assertTrue(finisher.getTrackPos() < 120 * 4096L);
    assertEquals(1, finisher.getRaceStatus());
    run(finisher, 1);
    assertEquals(2, finisher.getRaceStatus());
    assertEquals(1, finisher.getNextCheckpoint());

    Kart further = renderer.getKart(2);
    further.setPosition(3 * length, 0L, 700 * 4096L, 180 * 4096L);
    assertTrue(further.getTotalDistance() > finisher.getTotalDistance());
    assertTrue(Race.getPlace(1) < Race.getPlace(2));
  }

  @Test
  public void boostIsRefusedUntilItHasRecharged() {
    Kart player = renderer.getPlayerKart();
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
    for (int i = 1; i < renderer.kartCount; i++) {
      Kart other = renderer.getKart(i);
      if (other.getLateral() > player.getLateral() + 1000L) {
        assertTrue(other.getRenderState().screenX < 0L);
      } else if (other.getLateral() < player.getLateral() - 1000L) {
        assertTrue(other.getRenderState().screenX > 0L);
      }
    }
  }
}
