package Raldeno;

// The input thread: polls the canvas's key states and hands each new press on as its game action
final class GameLoop implements Runnable {
  private volatile boolean running;

  public final void init() {
    running = true;
  }

  public final void start() {
    new Thread(this).start();
  }

  public final void stop() {
    running = false;
  }

  public void run() {
    // Keys latched before the first poll were pressed before this loop began: read and drop them
    int previous = Application.screen.getKeyStates();
    while (running) {
      int states = Application.screen.getKeyStates();
      int pressed = states & ~previous;
      previous = states;
      for (int action = 1; action <= 12; action++) {
        if ((pressed & (1 << action)) != 0) {
          Application.sceneManager.keyPressed(action);
        }
      }
      try {
        Thread.sleep(30);
      } catch (InterruptedException e) {
      }
    }
  }
}
