package Raldeno;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Builds a polyline of nodes from track sections and answers lookups along it. Fixed-point values
 * use 4096 as one, so a normalized direction has components in -4096..4096.
 */
final class TrackMap {

  public static int SCALE = 150;

  private Vector touchedSections;
  private Matrix2D transform;
  private Vec2 deltaVec;
  private Vec2 projectedVec;

  private static final long STEP_SIZE = 128 * 64;

  public TrackNode firstNode;
  private TrackNode quarterNode;
  private TrackNode halfNode;
  private TrackNode threeQuarterNode;

  public long trackLength;
  private TrackSection[] sections;
  public Vector visibleObjects;

  public Vec2 smoothedPos;

  public TrackMap() {
    touchedSections = new Vector(3, 2);
    transform = new Matrix2D();
    deltaVec = new Vec2();
    projectedVec = new Vec2();
    visibleObjects = new Vector();
    smoothedPos = new Vec2();
    firstNode = null;
  }

  /**
   * Finds the segment holding trackPos and writes the point lateralOffset*SCALE off to its side
   * into outPos. Returns null only when trackPos lies before firstNode.
   */
  private TrackNode locatePosition(long trackPos, long lateralOffset, TrackNode startNode, Vec2 outPos, Vec2 outDir) {
    TrackNode current = startNode;

    if (current == null) {
      // Starts at a quarter anchor. Each anchor sits three nodes before its crossing, so the
      // forward walk begins behind the target.
      if (trackPos < trackLength / 4 + 200 * 1024L) {
        current = firstNode;
      } else if (trackPos < trackLength / 2 + 200 * 1024L) {
        current = quarterNode;
      } else if (trackPos < (3 * trackLength) / 4 + 200 * 1024L) {
        current = halfNode;
      } else {
        current = threeQuarterNode;
      }
    }

    while (true) {
      if (current.distance > trackPos) {
        current = current.prev;
        break;
      }
      // A next node with a smaller distance is the wrap back to firstNode on a closed loop, so the
      // walk stops there.
      if (current.next != null && current.next.distance > current.distance) {
        current = current.next;
        continue;
      }
      break;
    }

    if (current == null) {
      return null;
    }

    long segOffset = trackPos - current.distance;
    outDir.x = current.next.x - current.x;
    outDir.y = current.next.y - current.y;
    outDir.normalize();

    outPos.x = current.x + (segOffset * outDir.x) / 4096;
    outPos.y = current.y + (segOffset * outDir.y) / 4096;
    // (dir.y, -dir.x) is dir turned a quarter, so a positive offset moves to one side and a
    // negative offset to the other.
    outPos.x += (lateralOffset * SCALE * outDir.y) / 4096;
    outPos.y += (lateralOffset * SCALE * -outDir.x) / 4096;

    return current;
  }

  /**
   * Projects the nodes ahead and every object in the sections they touch into view space.
   * specialObjects come first in visibleObjects.
   */
  public final TrackNode collectObjects(long trackPos, long lateralOffset, TrackNode startNode, long projRange, Vec2 outPos, Vec2 outDir, Obstacle[] specialObjects, int specialCount) {
    TrackNode start;

    if ((start = locatePosition(trackPos, lateralOffset, null, outPos, outDir)) == null) {
      return null;
    }

    // Blend the heading with the previous one once it has been set
    if (smoothedPos.x > -40960L) {
      outDir.x = (1229 * outDir.x + 6963 * smoothedPos.x) / 8192;
      outDir.y = (1229 * outDir.y + 6963 * smoothedPos.y) / 8192;
      outDir.normalize();
    }

    smoothedPos.x = outDir.x;
    smoothedPos.y = outDir.y;

    touchedSections.removeAllElements();

    Matrix2D.fromVector(outDir, transform);

    // Starts one node back so the segment under the viewer is projected too.
    TrackNode node = start;
    if (start.prev != null) {
      node = node.prev;
    }

    touchedSections.addElement(node.section);

    TrackSection prevSection = node.section;
    TrackNode endNode = node;
    long totalRange = 0L;

    do {
      deltaVec.x = node.x - outPos.x;
      deltaVec.y = node.y - outPos.y;
      transform.transform(deltaVec, projectedVec);

      node.projX = projectedVec.x;
      node.projY = projectedVec.y;

      if (node.section != prevSection) {
        touchedSections.addElement(node.section);
        prevSection = node.section;
      }

      // Stops on depth or on summed segment length past projRange, whichever comes first.
      if (node.projY > projRange || totalRange > projRange) {
        break;
      }

      // Stops at an open end, or after a full lap back to endNode.
      if (node.next == null || node.next == endNode) {
        break;
      }

      node = node.next;
      totalRange += node.segLength;
    } while (true);

    visibleObjects.removeAllElements();

    for (int i = 0; i < specialCount; i++) {
      visibleObjects.addElement(specialObjects[i]);
    }

    int sectionCount = touchedSections.size();

    for (int i = 0; i < sectionCount; i++) {
      int objectCount = ((TrackSection) touchedSections.elementAt(i)).getObjectCount();

      for (int j = 0; j < objectCount; j++) {
        visibleObjects.addElement(((TrackSection) touchedSections.elementAt(i)).getObject(j));
      }
    }

    int visibleCount = visibleObjects.size();

    for (int i = 0; i < visibleCount; i++) {
      Obstacle obj = (Obstacle) visibleObjects.elementAt(i);
      deltaVec.x = obj.x - outPos.x;
      deltaVec.y = obj.y - outPos.y;
      transform.transform(deltaVec, projectedVec);
      obj.screenX = projectedVec.x;
      obj.depth = projectedVec.y;
    }

    return start;
  }

  /**
   * Averages the turn scale of four consecutive nodes, and returns the neutral 4096 when the
   * position is off the track.
   */
  public final long locate(long trackPos, long lateralOffset, TrackNode startNode, Vec2 outPos, Vec2 outDir) {
    TrackNode node;
    if ((node = locatePosition(trackPos, lateralOffset, startNode, outPos, outDir)) == null) {
      return 4096L;
    }
    return (node.scale + node.next.scale + node.next.next.scale + node.next.next.next.scale) / 4;
  }

  /**
   * Linear interpolation of projX at depth targetY. Example: (0,0) and (200,100) at targetY 25
   * give 50. Returns null after 60 nodes. start.prev must exist, because the segment used is
   * node.prev to node.
   */
  public static TrackNode interpolateNode(long targetY, TrackNode start, Vec2 outPos) {
    TrackNode node = start;
    int skip = 0;

    while (node.projY <= targetY) {
      node = node.next;

      if (++skip > 60) {
        return null;
      }
    }

    long x1 = node.prev.projX;
    long y1 = node.prev.projY;
    long x2 = node.projX;
    long y2 = node.projY;
    outPos.x = (x1 * (y2 - targetY) + x2 * (targetY - y1)) / (y2 - y1);

    return node.prev;
  }

  private void initFirstNode(long startX, long startY, TrackSection section) {
    firstNode = new TrackNode();
    firstNode.x = 0L;
    firstNode.y = 0L;
    firstNode.distance = 0L;
    firstNode.next = null;
    firstNode.prev = null;
    firstNode.section = section;
    firstNode.scale = 4096L;
    trackLength = 0L;
    // Sentinel that tells collectObjects there is no earlier heading to blend with.
    smoothedPos.x = -409600L;
    smoothedPos.y = -409600L;
  }

  private int countNodes() {
    if (firstNode == null) {
      return 0;
    }

    int count = 1;
    TrackNode node = firstNode;

    // Stops at firstNode so a closed loop is counted once.
    while (node.next != null && node.next != firstNode) {
      node = node.next;
      count++;
    }

    return count;
  }

  /**
   * Index 0 is firstNode. On a closed loop, large indices wrap around instead of returning null.
   */
  private TrackNode nodeAt(int index) {
    if (firstNode == null) {
      return null;
    }

    TrackNode node = firstNode;

    for (int i = 0; i != index; i++) {
      if ((node = node.next) == null) {
        return null;
      }
    }

    return node;
  }

  /**
   * The walk needs a null next, so this may only run while the list is still open.
   */
  private TrackNode appendNode(long x, long y) {
    if (firstNode == null) {
      System.out.println("ERROR: m_pFirstTrackNode is null...");
    }

    TrackNode last;
    for (last = firstNode; last.next != null; last = last.next) {
    }

    // Each squared delta is divided by 4096 so the sum stays in the same fixed-point unit as the
    // coordinates.
    long segLen = FixedMath.sqrt((x - last.x) * (x - last.x) / 4096L + (y - last.y) * (y - last.y) / 4096L);

    last.next = new TrackNode();
    last.next.x = x;
    last.next.y = y;
    last.next.scale = 4096L;
    last.next.distance = last.distance + segLen;
    last.next.segLength = segLen;
    last.next.next = null;
    last.next.prev = last;

    trackLength = last.next.distance;

    return last.next;
  }

  public final void placeSparseObjects() {
    Vec2 pos = new Vec2();
    Vec2 dir = new Vec2();
    long hOffset = 50L * 4096L;

    TrackNode node;
    if ((node = locatePosition(100 * 16384L, 0L, null, pos, dir)) != null) {
      Obstacle obj = Obstacle.create(1, 0L, 0L, 100 * 16384L);
      obj.trackPos = 100 * 16384L;
      node.section.addObject(obj);
    }

    long lateralScale = 4096L;
    // Repeated entries weight the draw: 2 and 3 each 2/8, 4 to 7 each 1/8.
    int[] variantChoices = new int[]{2, 3, 2, 3, 4, 5, 6, 7};

    do {
      int variant;
      if ((variant = variantChoices[FixedMath.abs(Randomizer.nextRandom()) % 8]) == 2 || variant == 3) {
        lateralScale = 2 * 4096L;
      } else if (variant >= 4 || variant <= 7) {
        // Gives 4512 plus 0..4055. For example, a roll of 50 gives 4512+2048=6560.
        lateralScale = 4512L + (FixedMath.abs(Randomizer.nextRandom()) % 100 * 4096L) / 100;
      }

      long lateral = 4096L;
      // Rolls 51..99 (49 of 100) put the object on the negative side.
      if (FixedMath.abs(Randomizer.nextRandom()) % 100 > 50) {
        lateral = -4096L;
      }

      if ((node = locatePosition(hOffset, lateral * lateralScale / 4096L, null, pos, dir)) != null) {
        Obstacle obj = Obstacle.create(variant, pos.x, 0L, pos.y);
        obj.trackPos = hOffset;
        node.section.addObject(obj);
      }

      // Spacing is 70..139 track units.
      hOffset += (70 + FixedMath.abs(Randomizer.nextRandom()) % 70) * 4096L;
    } while (hOffset <= trackLength);
  }

  public final void placeDenseObjects() {
    Vec2 pos = new Vec2();
    Vec2 dir = new Vec2();
    long hOffset = 50L * 4096L;

    TrackNode node;
    if ((node = locatePosition(200L * 4096L, 0L, null, pos, dir)) != null) {
      Obstacle obj = Obstacle.create(1, 0L, 0L, 200L * 4096L);
      obj.trackPos = 200L * 4096L;
      node.section.addObject(obj);
    }

    long lateralScale = 4096L;
    // Draw weights: 10 and 11 each 3/10, 4 to 7 each 1/10.
    int[] variantChoices = new int[]{10, 11, 10, 11, 10, 11, 4, 5, 6, 7};

    do {
      int variant;
      if ((variant = variantChoices[FixedMath.abs(Randomizer.nextRandom()) % 10]) == 10 || variant == 11) {
        lateralScale = 4915L + (FixedMath.abs(Randomizer.nextRandom()) % 100 * 4096L) / 100;
      } else if (variant >= 4 || variant <= 7) {
        lateralScale = 4506L + (FixedMath.abs(Randomizer.nextRandom()) % 100 * 4096L) / 100;
      }

      long lateral = 4096L;
      if (FixedMath.abs(Randomizer.nextRandom()) % 100 > 50) {
        lateral = -4096L;
      }

      if ((node = locatePosition(hOffset, lateral * lateralScale / 4096L, null, pos, dir)) != null) {
        Obstacle obj = Obstacle.create(variant, pos.x, 0L, pos.y);
        obj.trackPos = hOffset;
        node.section.addObject(obj);
      }

      hOffset += (70 + FixedMath.abs(Randomizer.nextRandom()) % 70) * 4096L;
    } while (hOffset <= trackLength);
  }

  public final void placeSpecialObjects() {
    Vec2 pos = new Vec2();
    Vec2 dir = new Vec2();
    long hOffset = 50L * 4096L;

    TrackNode node;
    if ((node = locatePosition(200L * 4096L, 0L, null, pos, dir)) != null) {
      Obstacle obj = Obstacle.create(1, 0L, 0L, 200L * 4096L);
      obj.trackPos = 200L * 4096L;
      node.section.addObject(obj);
    }

    long lateralScale = 4096L;
    int[] variantChoices = new int[]{12, 13};

    do {
      int variant;
      if ((variant = variantChoices[FixedMath.abs(Randomizer.nextRandom()) % 2]) == 12 || variant == 13) {
        lateralScale = 8192L + (FixedMath.abs(Randomizer.nextRandom()) % 100 * 4096L) / 100;
      }

      long lateral = 4096L;
      if (FixedMath.abs(Randomizer.nextRandom()) % 100 > 50) {
        lateral = -4096L;
      }

      if ((node = locatePosition(hOffset, lateral * lateralScale / 4096L, null, pos, dir)) != null) {
        Obstacle obj = Obstacle.create(variant, pos.x, 0L, pos.y);
        obj.trackPos = hOffset;
        node.section.addObject(obj);
      }

      // Spacing is 300..499 track units.
      hOffset += (300L + FixedMath.abs(Randomizer.nextRandom()) % 200) * 4096L;
    } while (hOffset <= trackLength);

    hOffset = 300L * 4096L;

    // Places 14 and 15 as a pair on opposite sides, 100 units apart, every 250 units. The bound
    // stops 350 units short so the second of the pair stays within trackLength.
    do {
      if ((node = locatePosition(hOffset, 4506L, null, pos, dir)) != null) {
        Obstacle obj = Obstacle.create(14, pos.x, 0L, pos.y);
        obj.trackPos = hOffset;
        node.section.addObject(obj);
      }

      if ((node = locatePosition(hOffset + 100L * 4096L, -4506L, null, pos, dir)) != null) {
        Obstacle obj = Obstacle.create(15, pos.x, 0L, pos.y);
        obj.trackPos = hOffset + 100L * 4096L;
        node.section.addObject(obj);
      }

      hOffset += 250L * 4096L;
    } while (hOffset <= trackLength - 350L * 4096L);
  }

  protected final void placeBends() {
    Vec2 pos = new Vec2();
    Vec2 dir = new Vec2();
    int sectionCount = sections.length;

    // Only sections from index 1 on are checked. The sharpness test is |curvature|/length >=
    // 3686/4096, about 0.9.
    for (int i = 0; i < sectionCount - 1; i++) {
      TrackSection section;
      if ((section = sections[i + 1]).type == TrackSection.TYPE_CURVE && FixedMath.abs((section.curvature * 4096) / section.length) >= 3686) {
        TrackNode node = firstNode;

        if (firstNode != null) {
          do {
            if (node.section == section) {
              break;
            }

            node = node.next;
          } while (node != null);
        } else {
          node = null;
        }

        TrackNode markerNode = node;
        if (node != null) {
          // The marker goes 100 units before the first node of the bend, on the side given by the
          // curvature sign.
          long hOffset = markerNode.distance - 100L * 4096L;

          if (section.curvature > 0) {
            node = locatePosition(hOffset, 4915L, null, pos, dir);
            Obstacle obj = Obstacle.create(8, pos.x, 0L, pos.y);
            obj.trackPos = hOffset;
            node.section.addObject(obj);
          } else {
            node = locatePosition(hOffset, -4915L, null, pos, dir);
            Obstacle obj = Obstacle.create(9, pos.x, 0L, pos.y);
            obj.trackPos = hOffset;
            node.section.addObject(obj);
          }
        }
      }
    }
  }

  public final void load(DataInputStream stream) throws IOException {
    // Read as a signed byte, so at most 127 sections.
    byte sectionCount = stream.readByte();
    sections = new TrackSection[sectionCount];

    for (int i = 0; i < sectionCount; i++) {
      sections[i] = new TrackSection();
      sections[i].load(stream);
    }

    firstNode = null;

    int sectionTotal = sections.length;

    for (int i = 0; i < sectionTotal; i++) {
      TrackSection section;
      if ((section = sections[i]).type == TrackSection.TYPE_STRAIGHT) {
        long len = section.length * 4096L;
        int nodeCount = countNodes();

        if (nodeCount == 0) {
          initFirstNode(0L, 0L, section);
          nodeCount = 1;
        }

        // The first straight runs along +y from the origin. Later ones continue the heading of the
        // last segment.
        if (nodeCount == 1) {
          TrackNode last = appendNode(0L, len / 2L);
          last.section = section;
          last = appendNode(0L, len);
          last.section = section;
          continue;
        }

        TrackNode prev = nodeAt(nodeCount - 2);
        TrackNode last = nodeAt(nodeCount - 1);
        Vec2 dir = new Vec2();
        dir.x = last.x - prev.x;
        dir.y = last.y - prev.y;
        dir.normalize();

        TrackNode mid = appendNode(last.x + (dir.x * len / 2L) / 4096L, last.y + (dir.y * len / 2L) / 4096L);
        mid.section = section;

        // Close the loop when the straight would end at the first node
        if (FixedMath.abs(last.x + (dir.x * len) / 4096L - firstNode.x) < 819L && FixedMath.abs(last.y + (dir.y * len) / 4096L - firstNode.y) < 819L) {
          mid.next = firstNode;
          firstNode.prev = mid;
          long segLen = FixedMath.sqrt((firstNode.x - mid.x) * (firstNode.x - mid.x) / 4096L + (firstNode.y - mid.y) * (firstNode.y - mid.y) / 4096L);
          trackLength = mid.distance + segLen;
          continue;
        }

        TrackNode end = appendNode(last.x + (dir.x * len) / 4096L, last.y + (dir.y * len) / 4096L);
        end.section = section;
        continue;
      }

      if (section.type == TrackSection.TYPE_CURVE) {
        // curvature*4096 is used as the total heading change, in the degree units that index the
        // 360-entry tables after dividing by 4096.
        long radius = section.curvature * 4096L;
        long arcLen = section.length * 4096L;
        // arcLen divided by the step count |radius|/STEP_SIZE. Example: curvature 90 with arcLen
        // 122880 gives 45 steps of 2730. STEP_SIZE is 8192, that is 2 degrees per step.
        long chordLen = FixedMath.abs((arcLen * 4096L) / ((radius * 4096L) / STEP_SIZE));
        int nodeCount = countNodes();
        long startAngle = 0L;
        long endAngle = 0L;

        if (nodeCount == 0) {
          initFirstNode(0L, 0L, section);
          nodeCount = 1;
        }

        if (nodeCount != 1) {
          TrackNode prev = nodeAt(nodeCount - 2);
          TrackNode last = nodeAt(nodeCount - 1);
          Vec2 dir = new Vec2();
          dir.x = last.x - prev.x;
          dir.y = last.y - prev.y;
          dir.normalize();
          startAngle = Vec2.angle(dir);
        }

        endAngle = startAngle + radius;
        TrackNode last = nodeAt(nodeCount - 1);

        // Step the heading angle until the section's turn is used up
        while (true) {
          if (radius > 0L) {
            startAngle += STEP_SIZE;
            if (startAngle > endAngle) {
              break;
            }
          } else {
            startAngle -= STEP_SIZE;
            if (startAngle < endAngle) {
              break;
            }
          }

          Vec2 dir = new Vec2();

          int index;
          // A single wrap each way, so the heading must stay within -360..719 degrees.
          if ((index = (int) (startAngle / 4096L)) >= 360) {
            index -= 360;
          }
          if (index < 0) {
            index += 360;
          }
          dir.x = FixedMath.cosTable[index];
          dir.y = FixedMath.sinTable[index];

          last = appendNode(last.x + (dir.x * chordLen) / 4096L, last.y + (dir.y * chordLen) / 4096L);
          last.section = section;

          if (FixedMath.abs(last.x - firstNode.x) >= 819L || FixedMath.abs(last.y - firstNode.y) >= 819L) {
            continue;
          }

          // The node that landed on firstNode is dropped, and its predecessor joins the loop.
          TrackNode tail = last.prev;
          tail.next = firstNode;
          firstNode.prev = tail;
          long len = FixedMath.sqrt((tail.x - firstNode.x) * (tail.x - firstNode.x) / 4096L + (tail.y - firstNode.y) * (tail.y - firstNode.y) / 4096L);
          trackLength = tail.distance + len;
          break;
        }

        continue;
      }

      if (section.type == TrackSection.TYPE_SPECIAL) {
        int radiusScale = section.variant;
        int nodeCount = countNodes();

        if (nodeCount < 2) {
          continue;
        }

        TrackNode last;
        for (last = firstNode; last.next != null && last.next != firstNode; last = last.next) {
        }

        // Cubic Bezier joining the last node back to the first one
        TrackNode prev = last;
        Vec2 p0 = new Vec2();
        p0.x = prev.x;
        p0.y = prev.y;
        Vec2 p3 = new Vec2();
        p3.x = firstNode.x;
        p3.y = firstNode.y;

        Vec2 chord = new Vec2();
        chord.x = p3.x - p0.x;
        chord.y = p3.y - p0.y;
        long chordLen = chord.normalize();

        Vec2 p1 = new Vec2();
        p1.x = p0.x - prev.prev.x;
        p1.y = p0.y - prev.prev.y;
        p1.normalize();

        p1.x *= 1638L * chordLen / 4096L;
        p1.x /= 4096L;
        p1.y *= 1638L * chordLen / 4096L;
        p1.y /= 4096L;
        p1.x += p0.x;
        p1.y += p0.y;

        Vec2 p2 = new Vec2();
        p2.x = p3.x - firstNode.next.x;
        p2.y = p3.y - firstNode.next.y;
        p2.normalize();

        p2.x *= 1638L * chordLen / 4096L;
        p2.x /= 4096L;
        p2.y *= 1638L * chordLen / 4096L;
        p2.y /= 4096L;
        p2.x += p3.x;
        p2.y += p3.y;

        // variant is the sample count across t in 0..4096, so it must be positive.
        long step = 4096 / radiusScale;

        long t = step;
        while (t <= 4096L) {
          long tt = t * t / 4096L;
          long ttt = t * tt / 4096L;
          long omt = 4096L - t;
          long omt2 = omt * omt / 4096L;
          long omt3 = omt * omt2 / 4096L;

          // Every term is at 4096 scale; the final /4096 in appendNode's arguments brings it back
          // to coordinates.
          long outX = omt3 * p0.x + (3 * t * omt2 * p1.x) / 4096L + (3 * tt * omt * p2.x) / 4096L + ttt * p3.x;
          long outY = omt3 * p0.y + (3 * t * omt2 * p1.y) / 4096L + (3 * tt * omt * p2.y) / 4096L + ttt * p3.y;

          prev = appendNode(outX / 4096L, outY / 4096L);
          prev.section = section;

          // The sample that comes within 200*1024 of firstNode is dropped, and its predecessor
          // closes the loop.
          if (FixedMath.sqrt((prev.x - firstNode.x) * (prev.x - firstNode.x) / 4096L + (prev.y - firstNode.y) * (prev.y - firstNode.y) / 4096L) <= 200 * 1024L) {
            TrackNode penultimate = prev.prev;
            long len = FixedMath.sqrt((penultimate.x - firstNode.x) * (penultimate.x - firstNode.x) / 4096L + (penultimate.y - firstNode.y) * (penultimate.y - firstNode.y) / 4096L);
            trackLength = penultimate.distance + len;
            penultimate.next = firstNode;
            firstNode.prev = penultimate;
            firstNode.segLength = len;
            break;
          }

          t += step;
        }
      }
    }

    // The sections must close the loop, or firstNode.prev is null here.
    trackLength = firstNode.prev.distance + FixedMath.sqrt((firstNode.x - firstNode.prev.x) * (firstNode.x - firstNode.prev.x) / 4096L + (firstNode.y - firstNode.prev.y) * (firstNode.y - firstNode.prev.y) / 4096L);

    TrackNode node = firstNode;
    halfNode = null;
    quarterNode = null;
    threeQuarterNode = null;

    do {
      boolean done = false;

      if (node.next == null || node.next == firstNode) {
        done = true;
      }

      if (quarterNode == null && node.distance > trackLength / 4) {
        quarterNode = node.prev.prev.prev;
      }

      if (halfNode == null && node.distance > trackLength / 2) {
        halfNode = node.prev.prev.prev;
      }

      if (threeQuarterNode == null && node.distance > (3 * trackLength) / 4) {
        threeQuarterNode = node.prev.prev.prev;
      }

      if (node.prev != null && node.next != null) {
        Vec2 dirIn = new Vec2();
        dirIn.x = node.x - node.prev.x;
        dirIn.y = node.y - node.prev.y;
        long lenIn = dirIn.normalize();

        Vec2 dirOut = new Vec2();
        dirOut.x = node.next.x - node.x;
        dirOut.y = node.next.y - node.y;
        long lenOut = dirOut.normalize();

        long dot = (dirIn.x * dirOut.x + dirIn.y * dirOut.y) / 4096L;
        long absAngle;
        // 737280 is 180*4096 and 1474560 is 360*4096, in the same degree units as above.
        if ((absAngle = FixedMath.acos(dot)) > 737280L) {
          absAngle = 1474560L - absAngle;
        }

        long scale;
        // Turn per unit of the two adjacent segment lengths, capped at 2048 and clamped at 0.
        if ((scale = (4096L * FixedMath.abs(absAngle)) / (lenOut + lenIn)) > 512 * 4) {
          scale = 2048L;
        }

        if (scale < 0L) {
          scale = 0L;
        }

        node.scale = FixedMath.abs(scale);
      }

      if (done) {
        break;
      }

      node = node.next;
    } while (true);
  }
}
