package Raldeno;

import java.util.Vector;

// A recorded run: one sample of position and lateral offset a second of race time
final class GhostRecord {
  private Vector samples = new Vector();
  private long time;

  public final void record(long absPos, long lateral) {
    Vec2 sample = new Vec2();
    sample.x = absPos;
    sample.y = lateral;
    samples.addElement(sample);
  }

  public final void record(long finishTime) {
    time = finishTime;
  }

  public final long getTime() {
    return time;
  }

  public final int getSampleCount() {
    return samples.size();
  }

  // Position (x) and lateral offset (y) at race time t (seconds x4096), between the two samples around it
  public final void sampleAt(long t, Vec2 out) {
    int count = samples.size();
    if (count == 0) {
      return;
    }
    int index = (int) (t / 4096L);
    Vec2 from = (Vec2) samples.elementAt(index < count ? index : count - 1);
    Vec2 to = index + 1 < count ? (Vec2) samples.elementAt(index + 1) : from;
    long fraction = t % 4096L;
    out.x = from.x + (to.x - from.x) * fraction / 4096L;
    out.y = from.y + (to.y - from.y) * fraction / 4096L;
  }

  public final void release() {
    samples.removeAllElements();
  }
}
