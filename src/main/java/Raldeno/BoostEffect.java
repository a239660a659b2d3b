/*
 * Cuts a horizontal sprite strip into equal frames and cycles through them while running, each
 * frame held for its own time (100 ms unless setFrame changes it) and drawn at its own offset.
 * loadFrames sizes every array, so it must come before setFrame, start, update or draw. update
 * advances by the renderer's frame delta, and draw places the current frame bottom-centred on the
 * set position.
 */
package Raldeno;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The nitro flame: frames shown in turn while the boost lasts
final class BoostEffect {
  private Image[] frames;
  private int[] durations;
  private int[] offsetX;
  private int[] offsetY;
  private int current;
  private int elapsed;
  private boolean running;
  private int x;
  private int y;

  public final void loadFrames(String path, int width, int height) {
    Image image = RaceScene.getResourceLoader().loadSprite(path, 0, 0, null, null).image;
    // Only whole frames count: a strip 250 wide cut 64 wide gives 3 frames, and the last 58
    // columns go unused.
    int count = image.getWidth() / width;
    frames = new Image[count];
    durations = new int[count];
    offsetX = new int[count];
    offsetY = new int[count];
    for (int i = 0; i < count; i++) {
      frames[i] = Image.createImage(image, i * width, 0, width, height, 0);
      durations[i] = 100;
    }
  }

  public final void setFrame(int index, int ms, int dx, int dy) {
    durations[index] = ms;
    offsetX[index] = dx;
    offsetY[index] = dy;
  }

  public final void start() {
    running = true;
    current = 0;
    elapsed = 0;
  }

  public final void stop() {
    running = false;
  }

  public final void update() {
    if (!running) {
      return;
    }
    // Frame delta x1000/4096 as milliseconds, so a delta of 164 adds 40 ms.
    elapsed += (int) (Application.renderer.frameDelta * 1000L / 4096L);
    // A long delta can pass several frames in one call, and the index wraps to 0 after the last
    // frame.
    while (elapsed >= durations[current]) {
      elapsed -= durations[current];
      current = (current + 1) % frames.length;
    }
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void draw() {
    if (running) {
      Application.screen.graphics.drawImage(frames[current], x + offsetX[current], y + offsetY[current], Graphics.BOTTOM | Graphics.HCENTER);
    }
  }
}
