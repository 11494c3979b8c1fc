import java.util.TimerTask;

public class RepaintTask extends TimerTask {
	public GameCanvas canvas;

	public boolean repeatKey;

	public RepaintTask(GameCanvas canvas, boolean repeatKey) {
		this.canvas = canvas;
		this.repeatKey = repeatKey;
	} // RepaintTask()

	/**
	 * repeatKey picks between replaying the last key and forcing a full redraw.
	 */
	public void run() {
		if (repeatKey) {
			canvas.handleGameKey(canvas.lastKey);
		} else {
			canvas.needRedraw = true;
			canvas.repaint();
		}
	} // run()

} // class RepaintTask
