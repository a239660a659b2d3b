/*
 * The scene makes itself current and paints itself once at construction. Soft key 1 turns sound on
 * and tries to play the given MIDI resource with its loop count and volume, dropping any failure.
 * Soft key 2 turns sound off. Both then call initEngine. Other keys and update do nothing.
 */
package Raldeno;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Asks whether to play sound (soft key 1 yes, soft key 2 no), then starts the engine
final class SoundSplash extends BaseScene {
  private final String title;
  private final String question;
  private final int background;
  private final String sound;
  private final int loops;
  private final long volume;
  private final Application midlet;

  SoundSplash(String title, String question, int background, String sound, int loops, long volume, Application midlet) {
    this.title = title;
    this.question = question;
    this.background = background;
    this.sound = sound;
    this.loops = loops;
    this.volume = volume;
    this.midlet = midlet;
    Application.sceneManager.setScene(this);
    // This single paint stays on screen until a key is answered, because the scene has nothing
    // that changes.
    draw(Application.screen.graphics);
    Application.screen.flushGraphics();
  }

  // Nothing else runs yet, so the answer is acted on at once
  public void keyPressed(int key) {
    if (key == Application.softButton1Code) {
      Application.soundEnabled = true;
      try {
        Player player = Manager.createPlayer(getClass().getResourceAsStream(sound), "audio/midi");
        // Under MMAPI a loop count of -1 repeats forever.
        player.setLoopCount(loops);
        player.realize();
        ((VolumeControl) player.getControl("VolumeControl")).setLevel((int) volume);
        player.start();
      } catch (Exception e) {
      }
      // The engine starts whether or not playback worked.
      midlet.initEngine();
    } else if (key == Application.softButton2Code) {
      Application.soundEnabled = false;
      midlet.initEngine();
    }
  }

  public void update(long dt) {
  }

  public void draw(Graphics g) {
    int width = Application.screen.getWidth();
    int height = Application.screen.getHeight();
    g.setColor(background);
    g.fillRect(0, 0, width, height);
    Application.fontLarge.drawString(g, title, width / 2, height / 3);
    Application.fontNormal.drawString(g, question, width / 2, height / 2);
    // The answers sit over the soft keys, at one sixth and five sixths of the width, 14 pixels
    // above the bottom.
    Application.fontNormal.drawString(g, Application.texts.get("SPLASH_YES"), width / 6, height - 14);
    Application.fontNormal.drawString(g, Application.texts.get("SPLASH_NO"), width * 5 / 6, height - 14);
  }
}
