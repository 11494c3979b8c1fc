import java.util.TimerTask;

public class RepaintTask extends TimerTask {
	public GameCanvas canvas;

	public boolean done;

	public RepaintTask(GameCanvas canvas, boolean done) {
		this.canvas = canvas;
		this.done = done;
	} // RepaintTask()

	/**
	 * done picks between replaying the last key and forcing a full redraw.
	 */
	public void run() {
		if (done) {
			canvas.handleGameKey(canvas.lastKey);
		} else {
			canvas.needRedraw = true;
			canvas.repaint();
		}
	} // run()

} // class RepaintTask
