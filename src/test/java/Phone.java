import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator without a window, as org.microemu.app.Headless does (memory
 * record stores, a 128x128 screen), presses keys on the screen it shows and reads that screen.
 */
final class Phone {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static final int FIVE = Canvas.KEY_NUM5;

	private static Common emulator;

	private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

	private static synchronized void boot() {
		if (emulator != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		emulator = new Common(new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader",
				"system", "--resizableDevice", "128", "128", "Hero")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** Starts the MIDlet afresh, as the phone does, and waits on the second splash screen. */
	static Hero start() {
		boot();
		Hero old = Hero.instance;
		new Thread(() -> emulator.initMIDlet(true)).start();
		waitUntil(() -> Hero.instance != old && current() instanceof SplashCanvas
				&& ((SplashCanvas) current()).finished);
		return Hero.instance;
	}

	static MenuCanvas startToMenu() {
		start();
		press(FIVE);
		waitUntil(() -> current() instanceof MenuCanvas);
		settle();
		return (MenuCanvas) current();
	}

	/** New game from the main menu, past the intro, on the map of stage 0. */
	static GameCanvas newGame() {
		startToMenu();
		press(FIVE);
		press(RIGHT_SOFT);
		return (GameCanvas) current();
	}

	/** The screen shown, or null while no MIDlet has one. */
	static Displayable current() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		return ma == null || ma.getDisplayAccess() == null ? null : ma.getDisplayAccess().getCurrent();
	}

	static void press(int... keys) {
		for (int key : keys) {
			hold(key);
			release(key);
		}
	}

	static void hold(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		settle();
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		settle();
	}

	/**
	 * Waits until the events queued so far, and the paints they asked for, have run, or until the
	 * game has ended.
	 */
	static void settle() {
		for (int k = 0; k < 3 && MIDletBridge.getCurrentMIDlet() == Hero.instance; k++) {
			AtomicBoolean done = new AtomicBoolean();
			Display.getDisplay(Hero.instance).callSerially(() -> done.set(true));
			waitUntil(() -> done.get() || MIDletBridge.getCurrentMIDlet() != Hero.instance);
		}
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The phone's screen as last painted. */
	static BufferedImage screen() {
		settle();
		return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
	}

	/** The colour last painted at (x, y) on the phone's screen. */
	static int pixel(int x, int y) {
		return screen().getRGB(x, y) & 0xFFFFFF;
	}

	/** Puts the hero where its body stands on tile (col, row); a key then walks it on. */
	static void at(GameCanvas game, int col, int row) {
		game.heroX = (short) (col * 16);
		game.heroY = (short) (row * 16 - 16);
		game.moveStep = 16;
	}

	/** The newest window or effect running, or null. */
	static byte[] shown(GameCanvas game) {
		for (int k = game.activeCount - 1; k >= 0; k--) {
			byte[] e = game.activeEntities[k];
			if (e != null && (e[5] & 8) == 0) {
				return e;
			}
		}
		return null;
	}

	/** Waits for the running animation (battle turn, effect, map change) to end. */
	static void animate(GameCanvas game) {
		settle();
		waitUntil(() -> !game.inEvent);
		settle();
	}

	/** An item's name, the part of its text after "/n". */
	static String itemName(int item) {
		String text = GameCanvas.textTable[GameCanvas.itemTextIds[item]];
		return text.substring(text.indexOf("/n") + 2);
	}
}
