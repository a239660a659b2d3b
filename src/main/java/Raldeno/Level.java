package Raldeno;

// The track and the laps of a championship race
final class Level {
  public static final Level first = new Level("/trck1.tk", 3);

  public final String track;
  public final int laps;

  Level(String track, int laps) {
    this.track = track;
    this.laps = laps;
  }
}
