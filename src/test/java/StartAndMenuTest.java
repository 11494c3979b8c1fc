/*
 * Launches the MIDlet and goes from the splash screens to the main menu. It then checks cursor
 * movement, the help and about screens, and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 4 and 5: the start, the main menu, the text screens and exit. */
public class StartAndMenuTest {

	@Test
	public void startShowsBothSplashesThenTheMenuAfterAKey() {
		Phone.start();
		// the second splash (a flat placeholder) waits for a key
		assertEquals(0x104020, Phone.pixel(64, 64));
		Phone.press(Phone.FIVE);
		Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
		MenuCanvas menu = (MenuCanvas) Phone.current();
		assertEquals("开始游戏", menu.menuItems[0]);
		assertEquals(0, menu.selected);
	}

	@Test
	public void upAndDownWrapAndSkipTheGreyedSaveItem() {
		MenuCanvas menu = Phone.startToMenu();
		// Item 2 is greyed, so DOWN from 1 lands on 3 and UP from 3 lands on 1.
		assertEquals(2, menu.disabledItem);
		Phone.press(Phone.DOWN);
		assertEquals(1, menu.selected);
		Phone.press(Phone.DOWN);
		assertEquals(3, menu.selected);
		Phone.press(Phone.UP);
		assertEquals(1, menu.selected);
		// UP from 1 reaches 0, and a second UP wraps to the last item, 5.
		Phone.press(Phone.UP, Phone.UP);
		assertEquals(5, menu.selected);
		Phone.press(Phone.DOWN);
		assertEquals(0, menu.selected);
		// 8 and 2 move the cursor as the arrows do
		Phone.press(Canvas.KEY_NUM8);
		assertEquals(1, menu.selected);
		Phone.press(Canvas.KEY_NUM2);
		assertEquals(0, menu.selected);
	}

	@Test
	public void helpAndAboutScrollToTheirEndAndBack() {
		for (int item = 3; item <= 4; item++) {
			MenuCanvas menu = Phone.startToMenu();
			// Setting the selection directly opens item 3, then 4, with LEFT_SOFT.
			menu.selected = item;
			Phone.press(Phone.LEFT_SOFT);
			ScrollTextCanvas text = (ScrollTextCanvas) Phone.current();
			assertSame(menu, text.returnScreen);
			int presses = 0;
			while (!text.atEnd) {
				// DOWN and FIVE both scroll; fewer than 40 presses must reach the end.
				Phone.press(presses % 2 == 0 ? Phone.DOWN : Phone.FIVE);
				presses++;
				assertTrue(presses < 40);
			}
			int end = text.scrollOffset;
			assertTrue(end > 0);
			// At the end DOWN is ignored and UP goes back one line.
			Phone.press(Phone.DOWN);
			assertEquals(end, text.scrollOffset);
			Phone.press(Phone.UP);
			assertEquals(end - 1, text.scrollOffset);
			Phone.press(Phone.RIGHT_SOFT);
			assertSame(menu, Phone.current());
		}
	}

	@Test
	public void exitEndsTheMidlet() {
		Hero hero = Phone.start();
		Phone.press(Phone.FIVE);
		Phone.waitUntil(() -> Phone.current() instanceof MenuCanvas);
		// UP from 0 wraps to the last item, and FIVE on it ends the MIDlet.
		Phone.press(Phone.UP);
		Phone.hold(Phone.FIVE);
		Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != hero);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Hero);
	}
}
