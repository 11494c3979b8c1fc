/*
 * Starts the program by reading every resource entry from one pack file into the static packs
 * table. It then shows two splash images while the game canvas is built, and finally hands the
 * display to the menu. loadImage decodes images straight out of packs, so loadPacks must run
 * before any canvas is created. The static instance lets the menu reach the game canvas and the
 * load and save calls.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Hero extends MIDlet implements CommandListener {
	public static Hero instance = null;

	public static Image images[] = new Image[11];

	private Display display; // 显示设备

	public SplashCanvas splash;

	public GameCanvas game;

	public static byte[][] packs = null;

	public Hero() {
		instance = this;
		display = Display.getDisplay(this);
	} // Hero()

	public void startApp() {
		loadPacks();
		// 显示第一张图片
		splash = new SplashCanvas(2);
		display.setCurrent(splash);
		GameCanvas.display = display;
		game = new GameCanvas();
		game.loadTextTable();
		GameCanvas.monsterSprite = loadImage(5);
		GameCanvas.loadTileImages();

		// 延时500ms
		long current = System.currentTimeMillis();
		// Spins for about 500 ms so the first splash stays on screen after loading finishes.
		while (System.currentTimeMillis() - current < 500) {
		}

		// 显示第二张图片
		splash.image = null;
		splash = null;
		System.gc();
		splash = new SplashCanvas(3);
		display.setCurrent(splash);
		// finish sets the splash flag, and the loop below spins until a key press on the splash
		// clears it.
		splash.finish();
		// wait until a key is pressed on the splash screen
		while (splash.finished) {
		}
		splash.image = null;
		splash = null;
		System.gc();
		MenuCanvas mc = new MenuCanvas();
		mc.refreshStartLabel();
		display.setCurrent(mc);
		images[9] = loadImage(8);
	} // startApp()

	/**
	 * Shows the passcode screen, which returns to a fresh title menu, then sets the stage back to
	 * 0 and clears the game's progress.
	 */
	public final void resetGame() {
		MenuCanvas mc = new MenuCanvas();
		mc.refreshStartLabel();
		mc.showPasscode();
		game.stage = 0;
		game.clearDoneIds();
		game.resetState();

	}
	
	public final void pauseApp() {
	} // pauseApp()

	public final void destroyApp(boolean unconditional) {
	} // destroyApp()

	public final void commandAction(Command c, Displayable d) {
	} // commandAction()

	public static final Image loadImage(int which) {
		Image img = Image.createImage(packs[which], 0, packs[which].length);
		// the two splash images are only needed once
		if (which == 2 || which == 3) {
			packs[which] = null;
		}
		return img;
	} // loadImage()

	public final void loadPacks()
	{
		try
		{
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/p.pak"));
			int len = is.read();
			packs = new byte[len][];
			for(int i = 0; i < len; i++)
			{
				// Each entry length is two bytes, high byte first: bytes 0x01 0x2C give 1*256+44 =
				// 300.
				int l = is.read() * 256 + is.read();
				packs[i] = new byte[l];
				is.readFully(packs[i]);
			}
			is.close();
			is = null;
			System.gc();
		}
		catch(Exception e)
		{
		}
	}

	public final boolean loadGame() {
		return GameCanvas.instance.loadGame();
	} // loadGame()

	public final boolean saveGame() {
		return GameCanvas.instance.saveGame();
	} // saveGame()

} // class Hero
