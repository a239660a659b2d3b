/*
 * Holds one section of track: its type, length, curvature, variant and a list of obstacles. load
 * fills these from a binary stream, building a sized sprite for each obstacle and appending
 * obstacles in stream order, while addObject keeps the list sorted by trackPos.
 */
package Raldeno;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TrackSection {

  public static int TYPE_STRAIGHT = 0;
  public static int TYPE_CURVE = 1;
  public static int TYPE_SPECIAL = 2;

  private Vector objects = new Vector();
  public int type;
  public int length;
  public int curvature;
  public int variant;

  public final int getObjectCount() {
    return objects.size();
  }

  public final Obstacle getObject(int index) {
    return (Obstacle) objects.elementAt(index);
  }

  // Keeps the objects sorted by their position along the track
  public final void addObject(Obstacle obj) {
    int count = objects.size();

    for (int i = 0; i < count; i++) {
      Obstacle existing;
      // Inserts before the first strictly greater trackPos, so an object whose position equals an
      // existing one goes after it.
      if ((existing = getObject(i)).trackPos > obj.trackPos) {
        objects.insertElementAt(obj, i);
        return;
      }
    }

    objects.addElement(obj);
  }

  public final void load(DataInputStream stream) throws IOException {
    type = stream.readByte();
    // Stored in units of ten, so a byte of 3 gives 30.
    length = stream.readByte() * 10;
    curvature = stream.readByte();

    // Courses 8 to 14 flip the sign of the curvature.
    if (Application.renderer.courseIndex >= 8 && Application.renderer.courseIndex <= 14) {
      curvature = -curvature;
    }

    variant = stream.readByte();

    byte objectCount;
    // A zero or negative count skips the object data.
    if ((objectCount = stream.readByte()) > 0) {
      for (int i = 0; i < objectCount; i++) {
        Obstacle obj;
        obj = new Obstacle();

        int pathLen;
        char[] path = new char[pathLen = stream.readInt()];

        for (int j = 0; j < pathLen; j++) {
          path[j] = (char) stream.readByte();
        }

        String filePath = new String(path);
        String loadPath = "/" + filePath;
        System.out.println("ERROR: tu nie powinnismy nigdy wejsc - mapy bez obiektow musza byc exportowane !!!");

        obj.solid = stream.readInt();
        obj.variant = stream.readInt();

        // Any positive variant becomes 2.
        if (obj.variant > 0) {
          obj.variant = 2;
        }

        long progress = Application.renderer.computeProgress();
        // Spreads samples evenly from progress to 4096; with progress 0 and five samples, step is
        // 1024, giving 0, 1024, 2048, 3072, 4096.
        long step = (4096L - progress) / (SpriteSet.sampleCount - 1);
        int[] ys = new int[SpriteSet.sampleCount];
        int[] xs = new int[SpriteSet.sampleCount];

        for (int j = 0; j < SpriteSet.sampleCount; j++) {
          // Width is divided by 4096 before multiplying, which drops its remainder; the product is
          // then divided by 2^24.
          xs[j] = (int) ((((Application.renderer.track.scale) * (obj.width / 4096L)) * (progress + j * step)) / 16777216L);
          ys[j] = (int) ((((Application.renderer.track.scale) * (obj.height / 4096L)) * (progress + j * step)) / 16777216L);
        }

        obj.sprite = RaceScene.getResourceLoader().loadSprite(loadPath, 0, 1, xs, ys);

        // Appended directly rather than through addObject, so objects stay in stream order.
        objects.addElement(obj);
      }
    }
  }
}
