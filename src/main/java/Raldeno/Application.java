/*
 * Acts as the MIDlet entry point and the owner of the game's shared static state (screen, scene
 * manager, renderer, race, background), which other classes reach directly. The first startApp
 * loads images, fonts, settings and texts. initEngine uses those texts, then builds the renderer
 * and track and starts a thread running run(). run() measures each frame's time in milliseconds
 * and turns it into 12-bit fixed-point seconds (4096 per second). Screen state 3 drives the
 * background and menu scenes; any other state drives the current Race. startLevel and resetGame
 * reuse the renderer, so initEngine must have run first.
 */
package Raldeno;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Application extends MIDlet implements Runnable {
  public boolean menuActive;
  private boolean firstStart = true;
  /**
   * Written by pauseApp on the platform's thread and read by the game thread in run(); volatile
   * makes the change visible to the loop.
   */
  private volatile boolean paused;
  public static boolean soundEnabled;
  public static RaceScene renderer;
  private static Player musicPlayer;
  /**
   * Cleared by stopLoop; run() finishes its current pass, then destroys the MIDlet.
   */
  private boolean isRunning;
  /**
   * Set by the constructor and cleared at the end of run(), so getInstance() returns null after
   * shutdown.
   */
  public static Application instance;
  public static int screenWidth,  screenHeight;
  public static ImageSet fontNormal = null;
  public static ImageSet fontBold = null;
  public static ImageSet fontLarge = null;
  public static TextBundle texts = null;
  public static Application getInstance() {
    return instance;
  }
  public static Race game;
  public static Race getGame() {
    return game;
  }
  public static ParallaxBackground background;
  public static GameScreen screen = new GameScreen();
  public static SceneManager sceneManager = new SceneManager();
  public static GameLoop gameLoop;
  public static boolean multilanguage;
  /**
   * Platform soft-key codes, read from application properties with -6 and -7 as fallbacks.
   */
  public static int softButton1Code = 0;
  public static int softButton2Code = 0;

  /**
   * Millisecond time of the previous frame; it is reset after loading, pausing and race end so the
   * next delta does not include that wait.
   */
  private long lastTime;

  public Application() {
    instance = this;
  }

  public static SceneManager getSceneManager() {
    return sceneManager;
  }

  public final void startGame() {
    // Clearing the scene stops the menu scene from updating or drawing during the race, and any
    // state other than 3 sends run() down the race branch.
    Application.screen.showLoading(null, 0, Application.texts.get("ID_GAME_LOADING"));
    this.menuActive = false;
    Application.sceneManager.setScene(null);
    game = new Race(Level.first);
    game.start();
    // The race's clock starts now, not when the loading began
    lastTime = System.currentTimeMillis();
    Application.screen.state = 4;
  }

  /**
   * Ends a race: it restores the menu track view in state 3, advances raceIndex and, at
   * stage-boundary races, judges the stage. The value from Race.getOffPodium(0) must be below 3
   * for stage 1, below 2 for stage 2 and exactly 0 for stage 3. For example, stage 2 with a value
   * of 1 passes and shows stage2Result. Stage 3 shows finalResult before resetAll. A failed check
   * rewinds the race index through setStage and shows a retry screen.
   */
  public static void startLevel() {
    Application.renderer.loadTrack("/trck1.tk", 0);
    Application.renderer.cameraOffsetY = 103;
    Application.renderer.setDetail(1);
    sceneManager.setScreen(Application.screen);
    screen.state = 3;
    playMusic("/skiJump.mid");
    ++Race.raceIndex;
    int raceType = Race.stageOf(Race.raceIndex);
    // Races 0, 5, 11 and 18 trigger the stage check
    boolean stageCheck = (Race.raceIndex == 0 || Race.raceIndex == 5 || Race.raceIndex == 11 || Race.raceIndex == 18);
    if(stageCheck) {
    boolean passed = false;
    int offPodium = Race.getOffPodium(0);
    if (raceType == 1) {
      if (offPodium < 3) {
        passed = true;
      }
    } else if (raceType == 2) {
      if (offPodium < 2) {
        passed = true;
      }
    } else if (raceType == 3) {
      if (offPodium == 0) {
        passed = true;
      }
    }
    if (passed) {
      if (raceType == 1) {
        Race.resetStage();
        Navigator.show(new MainScene(), Navigator.stage1Result);
      } else if (raceType == 2) {
        Race.resetStage();
        Navigator.show(new MainScene(), Navigator.stage2Result);
      } else if (raceType == 3) {
        Navigator.show(new MenuScene(), Navigator.finalResult);
        Race.resetAll();
      }
    } else {
      // Stage 2 has its own retry screen; every other failing stage type uses stageRetry.
      if (raceType == 2) {
        setStage(raceType);
        Navigator.show(new MainScene(), Navigator.stage2Retry);
      } else {
        setStage(raceType);
        Navigator.show(new MainScene(), Navigator.stageRetry);
      }
    }
    } else {
      sceneManager.setScene(new MainScene());
    }
  }
  /**
   * Rewinds raceIndex to the first race index of the stage (0, 5 or 11). Other stage values only
   * reset the stage.
   */
  private static void setStage(int stage) {
    Race.resetStage();
    if (stage == 1) {
      Race.raceIndex = 0;
    } else if (stage == 2) {
      Race.raceIndex = 5;
    } else if (stage == 3) {
      Race.raceIndex = 11;
    }
  }

  /**
   * Uses the same renderer reset as startLevel but opens the menu in mode 2. activate() is called
   * explicitly after setScene.
   */
  public static void resetGame() {
    Application.renderer.loadTrack("/trck1.tk", 0);
    Application.renderer.cameraOffsetY = 103;
    Application.renderer.setDetail(1);
    MenuScene.mode = 2;
    Application.sceneManager.setScreen(Application.screen);
    BaseScene menu = new MenuScene();
    Application.sceneManager.setScene(menu);
    menu.activate();
     screen.state = 3;
     playMusic("/skiJump.mid");      
  }

  public final void showSplash() {
    new SoundSplash(Application.texts.get("GAME_TITLE"), Application.texts.get("SPLASH_ENABLESOUND"), 0, "/sndTube", 1, 100L, this);
  }

  /**
   * Needs texts from startApp for the loading caption. Properties fall back to their defaults when
   * absent.
   */
  public final void initEngine() {
    Application.screen.showLoading("/splash.png", 0, Application.texts.get("ID_GAME_LOADING"));
    Application.playMusic("/skiJump.mid");
    Images.load();
    multilanguage = getBooleanProperty("EnableMultilanguage", true);
    softButton1Code = getIntProperty("SoftButton1_Code", -6);
    softButton2Code = getIntProperty("SoftButton2_Code", -7);
    getBooleanProperty("NetScores", false);
    Application.sceneManager.setScreen(Application.screen);
    Application.sceneManager.setScene(new MenuScene());
    gameLoop = new GameLoop();
    gameLoop.init();
    gameLoop.start();
    screenWidth = Application.screen.getWidth();
    screenHeight = Application.screen.getHeight();
    FixedMath.init();
    SpriteSet.init(6,12);

    int resh = screenHeight;
    int fogDistr = 21;

    renderer = new RaceScene();
        // Horizon band scaled from a 320 pixel high layout
        int vy1 = 80*resh/320;
        int vy0 = 82*resh/320;
        // Integer scaling can make both rows equal on short screens. At 100 pixels both are 25, so
        // vy0 is bumped to 26.
        if(vy0<=vy1){ vy0 = vy1+1;  }
        int ds = 38400/resh;
      // The last size argument is the screen width as a 12-bit ratio to 240, so a 240-pixel width
      // gives 4096.
      renderer.buildTrack(screenWidth,screenHeight,
                  vy1,vy0,
                  ds,
                  (screenWidth << 12)/240,fogDistr);

      renderer.initSky();
      renderer.loadTrack("/trck1.tk", 0);
      renderer.cameraOffsetY = 103;
      renderer.setDetail(1);
      System.out.println("OK OK OK...");
    background = new ParallaxBackground();
    // Restarting the clock just before the thread starts keeps the loading time out of the first
    // frame's delta.
    this.lastTime = System.currentTimeMillis();
    isRunning = true;
    new Thread(this).start();
  }

  /**
   * Only the first call loads resources. Later calls, after a pause, just clear the paused flag.
   * Failures loading the logo or landscape sheets are ignored; failures loading the other sheets
   * propagate.
   */
  public void startApp() {
    if (this.firstStart) {
      Randomizer.init();
      try {
      ResourceLoader.load("/logo.txt", "/logo.png"); } catch(Exception exe) {}
      ResourceLoader.load("/font.txt", "/font.png");
      ResourceLoader.load("/menu.txt", "/menu.png");
      ResourceLoader.load("/trasa.txt", "/trasa.png");
      try {
      ResourceLoader.load("/landshafts.txt", "/landshafts.png");
      } catch(Exception exe) {}
      fontNormal = ImageSet.create(FontIds.normal);
      fontBold = ImageSet.create(FontIds.bold);
      fontLarge = ImageSet.create(FontIds.large);
      softButton1Code = getIntProperty("SoftButton1_Code", -6);
      softButton2Code = getIntProperty("SoftButton2_Code", -7);
      Options.loadSettings();
      Options.loadRecords();
      // A stored language of -1 falls back to language 0 before the texts are loaded.
      if (Options.language == -1) {
        Options.language = 0;
      }
      texts = TextBundle.load("/gameTexts.EEE", Options.language);

      new Intro();
     Display.getDisplay(this).setCurrent(Application.screen);
      if (PlayerNames.current == null) {
        PlayerNames.current = texts.get("EDIT_PLAYERS_DEFAULT_PLAYER");
      }
      this.firstStart = false;
    }
    this.paused = false;
  }

  /**
   * Each key test masks the GameCanvas key-state bits polled at that moment.
   */
  public static boolean isLeftPressed() {
    return (Application.screen.getKeyStates() & GameCanvas.LEFT_PRESSED) != 0;
  }

  public static boolean isRightPressed() {
    return (Application.screen.getKeyStates() & GameCanvas.RIGHT_PRESSED) != 0;
  }

  public static boolean isUpPressed() {
    return (Application.screen.getKeyStates() & GameCanvas.UP_PRESSED) != 0;
  }

  public static boolean isDownPressed() {
    return (Application.screen.getKeyStates() & GameCanvas.DOWN_PRESSED) != 0;
  }

  /**
   * Only the exact string "true" counts as true; any other present value gives false.
   */
  public final boolean getBooleanProperty(String str, boolean propertyDefault) {
    String strResult;
    return ((strResult = this.readProperty(str)) == null ? propertyDefault : strResult.equals("true"));
  }

  public final int getIntProperty(String str, int propertyDefault) {
    String strResult;
    // A present but non-numeric value makes Integer.parseInt throw NumberFormatException.
    return ((strResult = this.readProperty(str)) == null ? propertyDefault : Integer.parseInt(strResult));
  }

  public final String getStringProperty(String str, String propertyDefault) {
    String strResult;
    return ((strResult = this.readProperty(str)) == null ? propertyDefault : strResult);
  }

  /**
   * Returns null both when the property is absent and when the lookup throws, so the callers fall
   * back to their defaults.
   */
  private String readProperty(String key) {
    try {
      return this.getAppProperty(key);
    } catch (Exception exe) {
      return null;
    }
  }

  public void pauseApp() {
    this.paused = true;
  }

  /**
   * gameLoop is null until initEngine runs, so the check allows destruction before the engine
   * exists.
   */
  public void destroyApp(boolean unconditional) {
    Options.save();
    if (gameLoop != null) {
      gameLoop.stop();
    }
  }

  public static void stopLoop() {
    Application.getInstance().isRunning = false;
  }
  /**
   * The current track is stopped even when sound is off, so calling this with sound disabled
   * silences the music. A loop count of -1 repeats the track indefinitely, and creation errors are
   * swallowed.
   */
  public static void playMusic(String path) {
    Application.stopMusic();
    if (!soundEnabled) { return; }
    try { 
      Application.musicPlayer = Manager.createPlayer(getInstance().getClass().getResourceAsStream(path), "audio/midi");
      Application.musicPlayer.setLoopCount(-1);
      Application.musicPlayer.start();    
    } catch (Exception e) {}
  }

  public static void stopMusic() {
    try {
      if (Application.musicPlayer != null) {
        Application.musicPlayer.stop();
        Application.musicPlayer.close();
        Application.musicPlayer = null;
      }
    } catch (Exception e) {}
  }

  public void run() {
    long tg;
    try {
    while (isRunning) {
      // Example: a 50 ms frame gives tmdf = 50 and a step of 4096 * 50 / 1000 = 204.
      long tmdf = (( tg = System.currentTimeMillis() ) - lastTime);
      lastTime = tg;
      if (screen.state == 3) { 
        background.update(4096L * tmdf / 1000L);
        screen.render();
        Application.screen.flushGraphics();   
      } else {
        if(!paused&&screen.isShown()) {
          if(!Application.game.isOver()) {
            // The screen is redrawn only when the race update reports a change.
            boolean redraw = Application.game.update(4096L * tmdf / 1000L);
            if(redraw) {
              screen.render();
              screen.flushGraphics();
            }
          } else { 
            // The stored time is refreshed before the scene update, but this frame still uses the
            // delta computed above.
            lastTime = System.currentTimeMillis();
            sceneManager.update(4096L * tmdf / 1000L);
            screen.render();                   
            screen.flushGraphics();
          }
        } else {
          // Paused or hidden: the race waits a frame at a time
          Thread.sleep(40L);
          lastTime = System.currentTimeMillis();
        }
      } 
    }
    // After the loop ends, settings are saved and the platform is told the MIDlet is finished. Any
    // exception in the loop ends the thread without this step.
    instance.destroyApp(true);
    getInstance().notifyDestroyed();
    instance = null;
    return;
    } catch (Exception exre) {
    }
  }
}
