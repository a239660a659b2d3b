package Raldeno;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots the MIDlet headless in this JVM, as the phone would, and runs steps on its game thread
final class Boot {
  private static boolean started;

  // Starts the MIDlet, its record stores in a new folder of this JVM's, as the phone does
  static void start() {
    // Only the first start in a JVM makes a folder. A later start reuses it, so stores written
    // earlier are read back.
    if (System.getProperty("raldeno.home") == null) {
      // The nanoTime name gives each run a new folder, so a first start finds no record stores.
      File home = new File("target/phone-" + System.nanoTime());
      home.mkdirs();
      System.setProperty("raldeno.home", home.getAbsolutePath());
      System.setProperty("user.home", home.getAbsolutePath());
    }
    Headless.main(new String[] { "--rms", "file", "--quiet", "--usesystemclassloader", "Raldeno.Application" });
  }

  // Starts the MIDlet, answers the sound question with no and waits for the menu
  static synchronized void toMenu() throws Exception {
    // Synchronized with the flag, the MIDlet boots once per JVM; later calls only wait for the
    // menu.
    if (!started) {
      started = true;
      start();
      waitFor("the sound question", new Check() {
        public boolean done() {
          return Application.sceneManager.scene instanceof SoundSplash;
        }
      });
      // Return pressed by mistake at the question, which only the soft keys answer
      pressOnKeypad(Application.screen.getKeyCode(Canvas.FIRE));
      // The pause lets the stray press be handled before the real answer arrives.
      Thread.sleep(100);
      pressOnKeypad(Application.softButton2Code);
    }
    waitFor("the menu", new Check() {
      public boolean done() {
        return Application.background != null && Application.screen.state == 3;
      }
    });
  }

  interface Check {
    boolean done();
  }

  static void waitFor(String what, Check check) throws Exception {
    // 800 checks 25 ms apart allow about 20 seconds.
    for (int i = 0; i < 800; i++) {
      if (check.done()) {
        return;
      }
      Thread.sleep(25);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  // Runs a step in the menu state's scene update, on the thread that draws, as a key would
  static void onGameThread(final Runnable step) throws Exception {
    // A one-element array lets the anonymous class set the flag.
    final boolean[] done = new boolean[1];
    final BaseScene previous = Application.sceneManager.scene;
    Application.sceneManager.setScene(new BaseScene() {
      public void update(long dt) {
        // The previous scene is put back before the step runs, so a scene the step sets is the one
        // that stays.
        Application.sceneManager.setScene(previous);
        step.run();
        // Set only after the step, so waitFor returns once the step has finished.
        done[0] = true;
      }

      public void draw(Graphics g) {
      }
    });
    waitFor("the game thread", new Check() {
      public boolean done() {
        return done[0];
      }
    });
  }

  // Milliseconds that the last race started ran before the pause
  static long ranFor;

  // Chooses Start in the menu, lets the race run a moment, then pauses the MIDlet so that only the test moves it
  static Race startRace() throws Exception {
    toMenu();
    press(Canvas.FIRE);
    waitFor("the race", new Check() {
      public boolean done() {
        return Application.screen.state == 4;
      }
    });
    long started = System.currentTimeMillis();
    Thread.sleep(200);
    Application.getInstance().pauseApp();
    // Measured up to the pause, bounding how far the race clock can have run.
    ranFor = System.currentTimeMillis() - started;
    // The wait lets an update already under way finish before the test moves the karts.
    Thread.sleep(300);
    return Application.game;
  }

  // Hands a key on as GameLoop does; the game thread acts on it in its next update
  static void press(int key) {
    Application.sceneManager.keyPressed(key);
  }

  // Presses and lets go of a key as the phone's keypad does, through the display
  static void pressOnKeypad(int keyCode) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
  }

  static void waitForScene(final Class scene) throws Exception {
    waitFor(scene.getName(), new Check() {
      public boolean done() {
        return scene.isInstance(Application.sceneManager.scene);
      }
    });
  }
}
