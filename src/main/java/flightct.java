/*
 * MIDlet lifecycle hooks: the first start creates, shows and threads the game canvas, later starts
 * reshow it, pause pauses and destroy stops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class flightct extends MIDlet {

  private static GameCanvas gameCanvas;
  private static Display display;

  public final void startApp() {
    if (gameCanvas == null) {
      display = Display.getDisplay(this);
      gameCanvas = new GameCanvas(this, display);
      display.setCurrent(gameCanvas);
      new Thread(gameCanvas).start();
    } else {
      // Reuses the existing canvas, so resuming starts no second game thread.
      display = Display.getDisplay(this);
      display.setCurrent(gameCanvas);
    }
  }

  public final void pauseApp() {
    if (GameCanvas.pauseCount <= 0 && gameCanvas != null) {
      GameCanvas.pauseGame();
    }
  }

  public final void destroyApp(boolean unconditional) {
    if (gameCanvas != null) {
      GameCanvas.stopGame();
    }
  }
}
