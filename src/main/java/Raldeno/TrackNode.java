/*
 * One point of a doubly linked track, tied to its section, with fixed-point fields.
 */
package Raldeno;

final class TrackNode {
  public long x;
  public long y;
  public long distance;
  public long segLength;
  public long scale;
  public long projX;
  public long projY;
  public TrackNode next;
  public TrackNode prev;
  public TrackSection section;
}
