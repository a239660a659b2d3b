package Raldeno;

import javax.microedition.lcdui.Image;

// Pictures of the menu screen, from the landshafts and menu atlases
final class Images {
  public static Image scenery;
  public static Image footer;

  public static void load() {
    scenery = ResourceLoader.getFrames(40)[0];
    footer = ResourceLoader.getFrames(20)[0];
  }
}
