/**
 * Runnable that renders one game frame through GameCanvas.renderFrame on each run.
 */
final class RenderTask implements Runnable {

  public RenderTask() {
  }

  public final void run() {
    GameCanvas.renderFrame();
  }
}
