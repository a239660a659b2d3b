package Raldeno;

// Rotation into the frame of a unit direction: y ahead along it, x across it
final class Matrix2D {
  private long dirX;
  private long dirY;

  public static void fromVector(Vec2 dir, Matrix2D m) {
    m.dirX = dir.x;
    m.dirY = dir.y;
  }

  public final void transform(Vec2 in, Vec2 out) {
    long ahead = (in.x * dirX + in.y * dirY) / 4096L;
    out.x = (-in.x * dirY + in.y * dirX) / 4096L;
    out.y = ahead;
  }
}
