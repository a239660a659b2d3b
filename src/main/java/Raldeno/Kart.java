/*
 * Simulates one kart's movement along the track in fixed point, where 4096 stands for 1.0, and
 * keeps its lap times and on-screen position. Each frame, update branches on the control mode.
 * Mode 1 reacts to the input methods (steering, braking, boost) and records samples into the
 * renderer's pending snapshot. Mode 0 picks lanes and speeds by itself from the track's return
 * value and the other karts. Any other mode replays positions from the best snapshot. A kart is
 * set up with setControlMode, setPosition, setCheckpointCount and setOpponents, then start, and it
 * reads frameDelta, elapsedTime and track data from Application.renderer.
 */
package Raldeno;

final class Kart {

  /**
   * Bound on the lateral offset in mode 1: past it, lateral is clamped to lateralLimitValue, which
   * holds the same 3481, and a speed above 0x1e000 drops to 90%.
   */
  private static long  lateralLimit      = 3481L;
  private static long  lateralLimitValue = 3481L;
  private Vec2         frameVec                = new Vec2();
  private Vec2         lastFrameVec            = new Vec2();
  private Vec2         moveVec                 = new Vec2();
  private TrackNode    track;
  /**
   * Set to 1 when trackPos wraps past the track length, and cleared once a lap time has been
   * recorded for that wrap.
   */
  private int          lapWrapped                = 0;
  private Vec2         trackPoint;
  public Vec2          surfaceNormal;
  private Kart[]       others;
  private int          otherCount;
  private long         accel;
  private long         decel;
  private long         topSpeed                = 0x1F4000L;
  private long         startLateral;
  private long         targetSpeed;
  private long         speed;
  private long         lateralTarget;
  private long         lateral;
  private long         steerRate;
  /**
   * trackPos is the distance within the current lap, kept in [0, trackLength], while absPos is the
   * total distance and never wraps; gaps between karts and race progress use absPos.
   */
  private long         trackPos;
  private long         absPos;
  private int          braking;
  private int          steerDir;
  private int          mode;
  private int          position;
  protected SpriteSet[]   kartSprites;
  private SpriteSet[]   helmetSprites;
  private long         prevTrackPos;
  private long         prevLateralTarget;
  /**
   * 0 before start, 1 while racing, 2 after the last lap time is recorded.
   */
  private int          state;
  private int          checkpointCount;
  /**
   * elapsedTime at each lap completion; 0 marks a lap not yet done, so the first zero slot is the
   * next one to fill.
   */
  private long[]       checkpointTimes;
  private String       name;
  private long         speedScale;
  private long         lengthScale;
  private long         boostRatio;
  private long         turnFactor;
  private int          checkpointRank;
  /**
   * Positive while a boost runs and counts down by frameDelta; then it is set to -0xa000 and
   * counts up to 0, and useBoost works only at exactly 0.
   */
  private long         boostTimer;
  private BoostEffect  boostEffect;
  private Obstacle     renderState;

  /**
   * The sprite size for sample i is scaled by startAngle + i*step, where step = (0x1000 -
   * startAngle)/(sampleCount - 1); with startAngle 0x800 and 5 samples, step is 0x200 and the
   * factors run 0x800 to 0x1000. sampleCount must therefore be at least 2.
   */
  public Kart() {
    accel = 0x0c8000L;
    decel = 0x12C000L;
    trackPoint = new Vec2();
    surfaceNormal = new Vec2();
    renderState = new Obstacle();
    renderState.width = 0x55000L;
    renderState.height = 0x28000L;
    // This sets the static sample count that every later SpriteSet size array here is built
    // against.
    SpriteSet.sampleCount = SpriteSet.kartFrames;
    renderState.solid = 0;
    long startAngle = Application.renderer.computeProgress();
    long endAngle = (0x1000L - startAngle) / (SpriteSet.sampleCount - 1);
    int[] spriteW = new int[SpriteSet.sampleCount];
    int[] spriteH = new int[SpriteSet.sampleCount];
    for (int i = 0; i < SpriteSet.sampleCount; i++) {
      // Three divisions by 0x1000 bring the product of track scale, kart width and size factor,
      // all in 4096 fixed point, back to whole units.
      spriteW[i] = (int) (Application.renderer.track.scale * renderState.width
                                 / 0x1000L * (startAngle + i * endAngle) / 0x1000L / 0x1000L);
      spriteH[i] = (int) (Application.renderer.track.scale * renderState.height
                                 / 0x1000L * (startAngle + i * endAngle) / 0x1000L / 0x1000L);
    }
    // Only slots 0 to 3 of the seven are loaded here.
    kartSprites = new SpriteSet[7];
    kartSprites[0] = RaceScene.getResourceLoader().loadSprite("/kart_35.png", 0, 1, spriteW, spriteH);
    kartSprites[1] = RaceScene.getResourceLoader().loadSprite("/kart_20.png", 0, 1, spriteW, spriteH);
    kartSprites[2] = RaceScene.getResourceLoader().loadSprite("/kart_10.png", 0, 1, spriteW, spriteH);
    kartSprites[3] = RaceScene.getResourceLoader().loadSprite("/kart_0.png", 0, 1, spriteW, spriteH);
    // The second pass keeps the width but uses a third of the height for the helmet sprites.
    for (int i = 0; i < SpriteSet.sampleCount; i++) {
      spriteW[i] = (int) (Application.renderer.track.scale * renderState.width
                                 / 0x1000L * (startAngle + i * endAngle) / 0x1000L / 0x1000L);
      spriteH[i] = (int) (Application.renderer.track.scale * renderState.height
                                / 3 / 0x1000L * (startAngle + i * endAngle) / 0x1000L / 0x1000L);
    }
    helmetSprites = new SpriteSet[7];
    helmetSprites[0] = RaceScene.getResourceLoader().loadSprite("/kask_blue_35.png", 0, 1, spriteW, spriteH);
    helmetSprites[1] = RaceScene.getResourceLoader().loadSprite("/kask_blue_20.png", 0, 1, spriteW, spriteH);
    helmetSprites[2] = RaceScene.getResourceLoader().loadSprite("/kask_blue_20.png", 0, 1, spriteW, spriteH);
    helmetSprites[3] = RaceScene.getResourceLoader().loadSprite("/kask_blue_0.png", 0, 1, spriteW, spriteH);
    state = 0;
    mode = 0;
    braking = 0;
    speedScale = 0x1000L;
    lengthScale = 0x1000L;
    turnFactor = 0x1000L;
    boostRatio = 0x14cdL;
    checkpointRank = 100;
    position = -1;
    boostEffect = null;
  }

  /**
   * Returns 1 if some other kart is ahead by a positive gap below range and aims for the same lane
   * value laneTarget; the mode 0 logic uses it before moving into a lane.
   */
  private int isBlocked(long laneTarget, long range) {
    for (int i = 0; i < otherCount; i++) {
      long dist;
      if ( (dist = others[i].absPos - absPos) < range && dist > 0L)
        if (others[i].lateralTarget == laneTarget)
          return 1;
    }
    return 0;
  }

  public final long getTrackPos() {
    return trackPos;
  }

  public final long getTotalDistance() {
    return absPos;
  }

  public final long getLateral() {
    return lateral;
  }

  public final long getSpeed() {
    return speed;
  }

  /**
   * Speed relative to topSpeed, scaled by lengthScale; with speed equal to topSpeed and
   * lengthScale 0x1800, this gives 0x1800.
   */
  public final long getDisplaySpeed() {
    return speed * lengthScale / topSpeed;
  }

  /**
   * Only sets the flag; unlike brake, it neither checks the mode nor clears targetSpeed.
   */
  public final void startBraking(int player) {
    braking = 1;
  }

  public final void releaseSteer(int player) {
    steerDir = 0;
  }

  public final int isSteeringLeft() {
    if (steerDir < 0)
      return 1;
    return 0;
  }

  public final int isSteeringRight() {
    if (steerDir > 0)
      return 1;
    return 0;
  }

  /**
   * Mode 1 takes topSpeed and acceleration as given; mode 0 scales both by speedScale/4096, so a
   * speedScale of 0x800 halves them. In any other mode only the state is reset, and state 0 makes
   * a mode 0 update place the kart without moving it.
   */
  public final void setPosition(long trackPos, long lateral, long topSpeed,
                                long acceleration) {
    if (mode == 1) {
      startLateral = lateral;
      this.lateral = startLateral;
      accel = acceleration;
      this.topSpeed = topSpeed;
      this.trackPos = trackPos;
      absPos = trackPos;
    }
    else if (mode == 0) {
      startLateral = lateral;
      accel = acceleration * speedScale / 0x1000L;
      this.topSpeed = topSpeed * speedScale / 0x1000L;
      this.trackPos = trackPos;
      this.lateral = startLateral;
      absPos = trackPos;
    }
    state = 0;
  }

  /**
   * One time slot per lap, all starting at 0 (not reached).
   */
  public final void setCheckpointCount(int i) {
    checkpointCount = i;
    checkpointTimes = new long[checkpointCount];
    for (int idx = 0; idx < checkpointCount; idx++)
      checkpointTimes[idx] = 0L;
  }

  /**
   * Must follow setPosition and setCheckpointCount. In mode 1 the value -0x2710000 in
   * prevLateralTarget means no heading has been measured yet.
   */
  public final void start() {
    checkpointRank = 100;
    track = Application.renderer.getTrackData().firstNode;
    lapWrapped = 0;
    if (mode == 1) {
      boostEffect = new BoostEffect();
      boostEffect.loadFrames("/NitroAnim.png", 16, 16);
      boostEffect.setFrame(0, 200, 0, 0);
      boostEffect.setFrame(1, 200, 0, 0);
      boostEffect.setFrame(2, 200, 0, 0);
      boostEffect.setFrame(3, 200, 0, 0);
      lateralTarget = startLateral;
      lateral = startLateral;
      steerRate = 0L;
      track = Application.renderer.getTrackData().firstNode;
      speed = 0L;
      prevTrackPos = trackPos;
      prevLateralTarget = -0x2710000L;
    }
    else if (mode == 0) {
      lateralTarget = startLateral;
      lateral = startLateral;
      track = Application.renderer.getTrackData().firstNode;
      speed = 0L;
      // The magnitude of locate's return value lowers the initial target speed; a return of 0x400
      // gives (0x1000 - 0x400)*topSpeed/0x1000, which is 75% of topSpeed.
      long pos = Application.renderer.getTrackData().locate(trackPos, lateral, track, trackPoint, surfaceNormal);
      long mag = pos;
      if (pos < 0)
        mag = -pos;
      targetSpeed = (0x1000L - mag) * topSpeed / 0x1000L;
    }
    state = 1;
    boostTimer = 0L;
  }

  /**
   * Called once per frame; every step is scaled by the renderer's frameDelta.
   */
  public final void update() {
    if (mode == 1) {
      // Records one sample each time the whole part of elapsedTime/4096 equals the snapshot's
      // sample count, while racing or still rolling after the finish.
      if (state == 1 || state == 2 && speed > 0L)
        if (Application.renderer.getPendingSnapshot() != null) {
          int sampleCount = Application.renderer.getPendingSnapshot().getSampleCount();
          int lap = (int) Application.renderer.elapsedTime / 0x1000;
          if (lap == sampleCount)
            Application.renderer.getPendingSnapshot().record(absPos, lateral);
        }
      if (boostTimer > 0L) {
        if (boostEffect != null)
          boostEffect.update();
        // When the boost runs out, a cooldown of 0xa000 starts.
        if ( (boostTimer -= Application.renderer.frameDelta) <= 0L) {
          boostTimer = -0xa000L;
          if (boostEffect != null)
            boostEffect.stop();
        }
      }
      else if (boostTimer < 0L) {
        if ( (boostTimer += Application.renderer.frameDelta) > 0L)
          boostTimer = 0L;
      }
      // steerRate moves toward +0x1000 or -0x1000 by 3*frameDelta*turnFactor/4096 per frame and
      // decays back to 0 without input; with turnFactor 0x1000 and frameDelta 0x100 it changes by
      // 0x300 per frame.
      Kart same = this;
      if (mode == 1 && same.state == 1) {
        long frameDelta = Application.renderer.frameDelta;
        if (same.steerDir == 0) {
          if (same.steerRate > 0L) {
            same.steerRate -= frameDelta * 3 * same.turnFactor / 0x1000L;
            if (same.steerRate < 0L)
              same.steerRate = 0L;
          }
          else if (same.steerRate < 0L) {
            same.steerRate += frameDelta * 3 * same.turnFactor / 0x1000L;
            if (same.steerRate > 0L)
              same.steerRate = 0L;
          }
        }
        else if (same.steerDir == 1) {
          same.steerRate += frameDelta * 3 * same.turnFactor / 0x1000L;
          if (same.steerRate > 0x1000L)
            same.steerRate = 0x1000L;
        }
        else if (same.steerDir == -1) {
          same.steerRate -= frameDelta * 3 * same.turnFactor / 0x1000L;
          if (same.steerRate < -0x1000L)
            same.steerRate = -0x1000L;
        }
        same.lateral += frameDelta * same.steerRate / 0x1000L;
        if (same.lateral < -lateralLimit) {
          same.lateral = -lateralLimitValue;
          if (same.speed > 0x1e000L)
            same.speed = 9000 * same.speed / 10000;
        }
        else if (same.lateral > lateralLimit) {
          same.lateral = lateralLimitValue;
          if (same.speed > 0x1e000L)
            same.speed = 9000 * same.speed / 10000;
        }
        // Snaps the lane to -0x999, 0 or 0x999 using thresholds of ±0x666; the other karts compare
        // these values in their lane checks.
        if (same.lateral < -0x666) {
          same.lateralTarget = -0x999;
        }
        else if (same.lateral > 0x666) {
          same.lateralTarget = 0x999;
        }
        else {
          same.lateralTarget = 0L;
        }
      }
      // The heading is measured from the last moved-from position to the current one, and only
      // when the kart has moved.
      if (speed > 0L && prevTrackPos != trackPos) {
        Vec2 prevPos = new Vec2();
        Application.renderer.getTrackData().locate(prevTrackPos, 0L, null, lastFrameVec, prevPos);
        Application.renderer.getTrackData().locate(trackPos, 0L, track, moveVec, frameVec);
        moveVec.x -= lastFrameVec.x;
        moveVec.y -= lastFrameVec.y;
        moveVec.normalize();
        long mag = Vec2.angle(moveVec);
        if (prevLateralTarget > -0x2710000L) {
          long diff;
          // A jump of 0x12c000 or more subtracts 0x168000, and one of -1228800 or less adds the
          // same amount, so a heading crossing the range's wrap point still gives a small diff.
          if ( (diff = prevLateralTarget - mag) >= 0x12c000L)
            diff -= 0x168000L;
          else if (diff <= -1228800L)
            diff += 1474560;
          // The heading change pushes the kart sideways; a diff of 0x2C00 moves lateral by 0x100.
          long correction = diff / 44;
          lateral += correction;
          if (lateral < -lateralLimit) {
            lateral = -lateralLimitValue;
            if (speed > 0x1e000L)
              speed = 9000 * speed / 10000;
          }
          else if (lateral > lateralLimit) {
            lateral = lateralLimitValue;
            if (speed > 0x1e000L)
              speed = 9000 * speed / 10000;
          }
          if (lateral < -0x666) {
            lateralTarget = -2457L;
          }
          else if (lateral > 0x666) {
            lateralTarget = 0x999L;
          }
          else {
            lateralTarget = 0L;
          }
          // On sharper turns (|diff| above 409), speed changes by lateral*15 in a direction set by
          // the sign of diff.
          if (FixedMath.abs(diff) > 409)
            if (diff > 0L)
              speed -= lateral * 15;
            else
              speed += lateral * 15;
        }
        prevTrackPos = trackPos;
        prevLateralTarget = mag;
      }
      // A finished kart brakes to a stop.
      if (state == 2) {
        targetSpeed = 0L;
        braking = 1;
      }
      else if (state == 1 && braking == 0) {
        // Cruise target is topSpeed*lengthScale/4096, times boostRatio/4096 while boosting, then
        // 80%; topSpeed 0x1F4000 with lengthScale 0x1000 gives 0x190000.
        if (boostTimer > 0L)
          targetSpeed = topSpeed * lengthScale / 0x1000L * boostRatio
              / 0x1000L;
        else
          targetSpeed = topSpeed * lengthScale / 0x1000L;
        targetSpeed *= 800;
        targetSpeed /= 1000;
      }
      if (speed < targetSpeed) {
        speed += Application.renderer.frameDelta * accel / 0x1000L * lengthScale
            / 0x1000L;
        if (speed > targetSpeed)
          speed = targetSpeed;
      }
      else if (speed > targetSpeed) {
        long frameDelta = Application.renderer.frameDelta;
        long decelStep;
        // Braking uses the full decel, while coasting down to a lower target uses 25% of it.
        if (braking > 0)
          decelStep = frameDelta * decel;
        else
          decelStep = frameDelta * ( (long) (25 * decel / 100) );
        long decelUnits = decelStep / 0x1000L;
        speed -= decelUnits;
        if (speed < targetSpeed)
          speed = targetSpeed;
      }
      long slack;
      // Steering costs speed: a full steerRate of 0x1000 takes 0x32000 off this frame's advance,
      // never below 0.
      if ( (slack = speed - FixedMath.abs(steerRate) * 50) < 0L)
        slack = 0L;
      long step = slack * Application.renderer.frameDelta / 0x1000L;
      int blocker = 0;
      // Looks for a kart 0 to 0x23000 ahead of the spot this step would reach and within 0x666
      // sideways; the index is stored +1 so that 0 means none, and the last match wins.
      for (int j = 0; j < otherCount; j++) {
        long gap;
        if ( (gap = others[j].absPos - (absPos + step)) > 0L
            && gap < 0x23000L)
          if (FixedMath.abs(lateral - others[j].lateral) < 0x666)
            blocker = j + 1;
      }
      if (blocker == 0) {
        trackPos += step;
        absPos += step;
        if (trackPos > Application.renderer.getTrackData().trackLength) {
          trackPos -= Application.renderer.getTrackData().trackLength;
          lapWrapped = 1;
        }
        else if (trackPos < 0L)
          trackPos = Application.renderer.getTrackData().trackLength + trackPos;
        // A time is recorded only once the kart is 0xc8000 into the new lap and has covered over
        // 0x12c000 in total.
        if (lapWrapped == 1 && trackPos > 0xc8000L
            && absPos > 0x12c000L) {
          lapWrapped = 0;
          // Fills the first empty slot; filling the last one ends the race and stores the finish
          // time in the pending snapshot.
          for (int cp = 0; cp < checkpointCount; cp++) {
            if (checkpointTimes[cp] == 0L) {
              checkpointTimes[cp] = Application.renderer.elapsedTime;
              if (cp == checkpointCount - 1) {
                state = 2;
                if (Application.renderer.getPendingSnapshot() != null)
                  Application.renderer.getPendingSnapshot()
                      .record(Application.renderer.elapsedTime);
              }
              checkpointRank = Application.renderer.getPlayerRank();
              break;
            }
          }
        }
      }
      else {
        // When blocked, this kart and its target drop to 70% while the kart ahead speeds up by
        // 20%.
        targetSpeed *= 7;
        targetSpeed /= 10;
        speed *= 7;
        speed /= 10;
        others[blocker - 1].speed *= 12;
        others[blocker - 1].speed /= 10;
      }
      Application.renderer.getTrackData().locate(trackPos, lateral, track, trackPoint, surfaceNormal);
      renderState.x = trackPoint.x;
      renderState.y = trackPoint.y;
    }
    else if (mode == 0) {
      // The value locate returns, as magnitude, sets the target speed: 5325/4096 of topSpeed when
      // it is 0, less as it grows.
      Kart kart = this;
      long pos = Application.renderer.getTrackData().locate(kart.trackPos, kart.lateral, kart.track, kart.trackPoint, kart.surfaceNormal);
      kart.renderState.x = kart.trackPoint.x;
      kart.renderState.y = kart.trackPoint.y;
      if (kart.state == 0)
        return;
      long mag = pos;
      if (pos < 0L)
        mag = -pos;
      kart.targetSpeed = 5325 * (0x1000L - mag) / 0x1000L * kart.topSpeed
          / 0x1000L;
      if (kart.state == 2)
        kart.targetSpeed = 0L;
      // clear becomes 1 when no other kart is behind within 0x190000.
      Kart self = kart;
      int idx = 0;
      int free;
      while (true) {
        if (idx >= self.otherCount) {
          free = 1;
          break;
        }
        long gap;
        if ( (gap = self.absPos - self.others[idx].absPos) < 0x190000L
            && gap > 0L) {
          free = 0;
          break;
        }
        idx++;
      }
      int clear = free;
      Kart ahead = kart;
      int idx2 = 0;
      // The speed of the slower kart ahead in this lane, -1 while there is none
      long aheadSpeed;
      while (true) {
        if (idx2 >= ahead.otherCount) {
          aheadSpeed = -1L;
          break;
        }
        long gap;
        if ( (gap = ahead.others[idx2].absPos - ahead.absPos) < 0x190000L
            && gap > 0L
            && ahead.others[idx2].lateralTarget == ahead.lateralTarget
            && ahead.others[idx2].speed < ahead.speed) {
          aheadSpeed = ahead.others[idx2].speed;
          break;
        }
        idx2++;
      }
      long nearSpeed = aheadSpeed;
      // Behind a slower kart, a kart with room behind tries to move to the center lane, or from
      // the center to 2457, if that lane is free within 0x3C000. Otherwise it follows at 90%
      // (3686/4096), or at 80% with its speed set at once.
      if (aheadSpeed >= 0L) {
        if (clear > 0) {
          if (kart.lateralTarget != 0L) {
            if (kart.isBlocked(0L, 0x3C000L) == 0) {
              kart.lateralTarget = 0L;
            }
            else {
              kart.targetSpeed = nearSpeed * 3686 / 0x1000;
            }
          }
          else if (kart.isBlocked(2457L, 0x3C000L) == 0) {
            kart.lateralTarget = 2457L;
          }
          else {
            kart.targetSpeed = 8 * nearSpeed / 10;
            kart.speed = kart.targetSpeed;
          }
        }
        else {
          kart.targetSpeed = 8 * nearSpeed / 10;
          kart.speed = kart.targetSpeed;
        }
      }
      // With nothing slower ahead and room behind, a track value above 1228 moves the kart one
      // lane up from its start lane and one below -0x4cc moves it one lane down. Otherwise it
      // returns to the start lane when that is free within 0x3e8000.
      if (nearSpeed == -1L && clear > 0) {
        if (pos > 1228) {
          if (kart.startLateral == -0x999L)
            kart.lateralTarget = 0L;
          else if (kart.startLateral == 0L)
            kart.lateralTarget = 0x999L;
        }
        else if (pos < -0x4cc) {
          if (kart.startLateral == 0x999L)
            kart.lateralTarget = 0L;
          else if (kart.startLateral == 0L)
            kart.lateralTarget = -0x999L;
        }
        else {
          int blockedFlag;
          if ( (kart.lateralTarget != kart.startLateral)
              && (blockedFlag = kart.isBlocked(kart.startLateral,
                                               0x3e8000L)) == 0)
            kart.lateralTarget = kart.startLateral;
        }
      }
      // Lane changes move 8/10 of frameDelta per frame, without overshooting the target.
      if (kart.lateral < kart.lateralTarget) {
        long lateralStep = 8 * Application.renderer.frameDelta / 10;
        kart.lateral += lateralStep;
        if (kart.lateral > kart.lateralTarget)
          kart.lateral = kart.lateralTarget;
      }
      else if (kart.lateral > kart.lateralTarget) {
        long lateralStep = 8 * Application.renderer.frameDelta / 10;
        kart.lateral -= lateralStep;
        if (kart.lateral < kart.lateralTarget)
          kart.lateral = kart.lateralTarget;
      }
      // Unlike mode 1, mode 0 accelerates and decelerates without lengthScale and always uses the
      // full decel.
      if (kart.speed < kart.targetSpeed) {
        long accelStep = Application.renderer.frameDelta * kart.accel / 0x1000L;
        kart.speed += accelStep;
        if (kart.speed > kart.targetSpeed)
          kart.speed = kart.targetSpeed;
      }
      else if (kart.speed > kart.targetSpeed) {
        long decelStep = Application.renderer.frameDelta * kart.decel / 0x1000L;
        kart.speed -= decelStep;
        if (kart.speed < kart.targetSpeed)
          kart.speed = kart.targetSpeed;
      }
      long step = kart.speed * Application.renderer.frameDelta / 0x1000L;
      int blocker = 0;
      for (int j = 0; j < kart.otherCount; j++) {
        long gap;
        if ( (gap = kart.others[j].absPos - (kart.absPos + step)) > 0L
            && gap < 0x23000L)
          if (FixedMath.abs(kart.lateral - kart.others[j].lateral) < 0x666)
            blocker = j + 1;
      }
      // Works like the mode 1 move, except the rank comes from getKartRank and recording a lap
      // ends the update at once.
      if (blocker == 0) {
        kart.trackPos += step;
        kart.absPos += step;
        if (kart.trackPos > Application.renderer.getTrackData().trackLength) {
          kart.trackPos -= Application.renderer.getTrackData().trackLength;
          kart.lapWrapped = 1;
        }
        else if (kart.trackPos < 0L) {
          kart.trackPos = Application.renderer.getTrackData().trackLength + kart.trackPos;
        }
        if (kart.lapWrapped == 1 && kart.trackPos > 0xc8000L
            && kart.absPos > 0x12c000L) {
          kart.lapWrapped = 0;
          for (int cp = 0; cp < kart.checkpointCount; cp++) {
            if (kart.checkpointTimes[cp] == 0L) {
              kart.checkpointTimes[cp] = Application.renderer.elapsedTime;
              if (cp == kart.checkpointCount - 1)
                kart.state = 2;
              kart.checkpointRank = Application.renderer.getKartRank(kart.position);
              return;
            }
          }
        }
      }
      else {
        kart.targetSpeed *= 7;
        kart.targetSpeed /= 10;
        kart.speed *= 7;
        kart.speed /= 10;
        kart.others[blocker - 1].speed *= 12;
        kart.others[blocker - 1].speed /= 10;
      }
    }
    else {
      // Replay: the best snapshot gives total distance and lateral for the current time, and
      // trackPos is that distance modulo the track length; 2.5 track lengths gives lap 2 and half
      // a track length.
      Kart kart = this;
      if (kart.state <= 0 || Application.renderer.getBestSnapshot() == null)
        return;
      Vec2 pos = new Vec2();
      Application.renderer.getBestSnapshot().sampleAt(Application.renderer.elapsedTime,
          pos);
      kart.absPos = pos.x;
      kart.trackPos = kart.absPos;
      int lap = (int) (kart.absPos / Application.renderer.getTrackData().trackLength);
      kart.trackPos = kart.absPos - lap * Application.renderer.getTrackData().trackLength;
      kart.lateral = pos.y;
      Application.renderer.getTrackData().locate(kart.trackPos, kart.lateral, kart.track, kart.trackPoint, kart.surfaceNormal);
      kart.renderState.x = kart.trackPoint.x;
      kart.renderState.y = kart.trackPoint.y;
    }
  }

  /**
   * This and the next three input methods act only in mode 1 while racing.
   */
  public final void accelerate() {
    if (mode == 1 && state == 1) {
      braking = 0;
      targetSpeed = topSpeed * lengthScale / 0x1000L;
    }
  }

  public final void brake() {
    if (mode == 1 && state == 1) {
      braking = 1;
      targetSpeed = 0L;
    }
  }

  public final void steerLeft() {
    if (mode == 1 && state == 1)
      steerDir = 1;
  }

  public final void steerRight() {
    if (mode == 1 && state == 1)
      steerDir = -1;
  }

  /**
   * Duration is 0x2000 plus twice boostRatio, which is 0x499A with the default 0x14cd.
   */
  public final void useBoost() {
    if (mode == 1 && state == 1 && boostTimer == 0L) {
      boostTimer = 0x2000 + (boostRatio << 1);
      braking = 0;
      targetSpeed = topSpeed * lengthScale / 0x1000L
          * boostRatio / 0x1000L;
      if (boostEffect != null)
        boostEffect.start();
    }
  }

  /**
   * Share of the whole race in 4096 units, capped at 0x1000; halfway through three laps gives
   * 0x800. checkpointCount must not be 0.
   */
  final long getProgress() {
    long progress;
    if ( (progress = 0x1000L * absPos
                     / (checkpointCount * Application.renderer.getTrackData().trackLength)) > 0x1000L)
      return 0x1000L;
    return progress;
  }

  public final int getRaceStatus() {
    return state;
  }

  public final Obstacle getRenderState() {
    return renderState;
  }

  /**
   * ls must hold this kart once among its first count entries, since others has room for count - 1
   * karts.
   */
  public final void setOpponents(int count, Kart[] ls) {
    others = new Kart[count - 1];
    int i1 = 0;
    for (int i2 = 0; i2 < count; i2++) {
      if (ls[i2] != this) {
        others[i1] = ls[i2];
        i1++;
      }
    }
    otherCount = i1;
  }

  public final void setControlMode(int mode) {
    this.mode = mode;
  }

  public final int getMode() {
    return mode;
  }

  public final long getSteerRate() {
    return steerRate;
  }

  /**
   * Index of the first lap with no time, or checkpointCount once all are done.
   */
  public final int getNextCheckpoint() {
    for (int i = 0; i < checkpointCount; i++)
      if (checkpointTimes[i] == 0L)
        return i;
    return checkpointCount;
  }

  /**
   * True when less than 3.2768E06 (0x320000) of the race distance remains, compared as a double.
   */
  public final boolean isNearFinish() {
    double gap;
    if ( (gap = Application.renderer.getTrackData().trackLength * checkpointCount
                - absPos) < 3.2768E06)
      return true;
    return false;
  }

  /**
   * Time since the last recorded lap in thousandths of a 4096 unit; 0x3000 units gives 3000.
   */
  public final int getLapSplit() {
    int cp = getNextCheckpoint();
    long lastCheckpoint = 0L;
    if (cp > 0)
      lastCheckpoint = checkpointTimes[cp - 1];
    return (int) (1000L * (Application.renderer.elapsedTime - lastCheckpoint) / 0x1000L);
  }

  public final int getFinalTime() {
    return (int) (1000L * checkpointTimes[checkpointCount - 1] / 0x1000L);
  }

  /**
   * Length of lap i from the recorded times, or 0 if that lap is not done yet.
   */
  private int getSplitTime(int i) {
    if (i < getNextCheckpoint()) {
      if (i == 0)
        return (int) (1000L * checkpointTimes[i] / 0x1000L);
      return (int) ((1000L * checkpointTimes[i] - 1000L * checkpointTimes[i - 1])
          / 0x1000L);
    }
    return 0;
  }

  public final long getLastSplit() {
    return getSplitTime(checkpointCount - 1);
  }

  /**
   * Shortest finished lap; the 1000000 start value is replaced by 0 when no lap is done.
   */
  final int getBestSplit() {
    int cp = getNextCheckpoint();
    int best = 1000000;
    for (int idx = 0; idx < cp; idx++) {
      int split;
      if ( (split = getSplitTime(idx)) < best)
        best = split;
    }
    if (best < 1000000)
      return best;
    return 0;
  }

  public final void setName(String name) {
    this.name = new String(name);
  }

  public final String getName() {
    return name;
  }

  public final void setSpeedScale(long scale) {
    speedScale = scale;
  }

  public final void setLengthScale(long scale) {
    lengthScale = 0x1800L;
  }

  public final void setBoostRatio(long scale) {
    boostRatio = 0x1b32L;
  }

  public final void setTurnFactor(long scale) {
    turnFactor = 0x2333L;
  }

  public final int getCheckpointRank() {
    return checkpointRank;
  }

  public final void setRank(int i) {
    position = i;
  }

  /**
   * The gauge is 0x1000 when ready and rises from 0 to 0x1000 during the cooldown. While active it
   * is boostTimer divided by the whole part of duration/4096, so a 0x499A duration gives 4710 at
   * the start.
   */
  public final long getBoostTime() {
    if (boostTimer == 0L)
      return 0x1000L;
    if (boostTimer < 0L) {
      return (boostTimer + 0xa000L) / 10;
    }
    return boostTimer / ( (0x2000L + (boostRatio << 1L)) / 0x1000L);
  }

  /**
   * The effect is returned only while a boost is running.
   */
  public final BoostEffect getBoostEffect() {
    if (boostTimer > 0L)
      return boostEffect;
    return null;
  }
}
