/*
 * Full-screen canvas showing one pack image centred; finish sets finished and any key press clears
 * it, which startApp polls to wait for a key.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {
	public Image image;

	/**
	 * volatile since keyPressed writes it while startApp's loop reads it.
	 */
	public volatile boolean finished = false;

	public SplashCanvas(int which) {
		image = Hero.loadImage(which);
	} // SplashCanvas()

	public void finish() {
		finished = true;
		repaint();
	} // finish()

	protected void keyPressed(int keyCode) {
		finished = false;
	} // keyPressed()

	public void paint(Graphics g) {
		g.drawImage(image, getWidth() / 2, getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	} // paint()

} // class SplashCanvas
