package Raldeno;

import java.io.DataInputStream;

final class RaceData {

  // The track files carry nothing after their sections
  public final void load(DataInputStream stream) {
  }
}
