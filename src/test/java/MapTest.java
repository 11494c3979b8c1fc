/*
 * Covers new game, walking, the in-game menu and the status panel through the emulator, mostly
 * starting from Phone.newGame. Each test presses keys, then checks GameCanvas and MenuCanvas
 * fields and screen pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 3, 6, 7 and 9: new game, walking, the in-game menu and the status panel. */
public class MapTest {

	@Test
	public void newGameResetsStatsShowsTheIntroAndEntersStageZeroAtItsSpawn() {
		Phone.startToMenu();
		GameCanvas game = Hero.instance.game;
		// A changed level and item count before choosing new game show that the start resets both.
		game.level = 7;
		game.itemCounts[0] = 9;
		Phone.press(Phone.FIVE);
		ScrollTextCanvas intro = (ScrollTextCanvas) Phone.current();
		assertTrue(intro.lines.elementAt(0).toString().startsWith("【前部剧情简介】"));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(game, Phone.current());
		assertEquals(1, game.level);
		assertEquals(45, game.hp);
		assertEquals(45, game.maxHp);
		assertEquals(35, game.qi);
		assertEquals(35, game.maxQi);
		assertEquals(2, game.itemCounts[0]);
		assertEquals(0, game.stage);
		// The spawn is tile (9, 8), in pixels.
		assertEquals(9 * 16, game.heroX);
		assertEquals(8 * 16, game.heroY);
		// the map is drawn: a floor tile under the hero's feet, a wall tile at (5, 6)
		assertEquals(0x58A048, Phone.pixel(game.heroX - game.cameraX + 8, game.heroY - game.cameraY + 40));
		assertEquals(0x505050, Phone.pixel(5 * 16 - game.cameraX + 8, 6 * 16 - game.cameraY + 8));
	}

	@Test
	public void theHeroStepsFacesIsStoppedByWallsAndTheCameraFollows() {
		GameCanvas game = Phone.newGame();
		// One RIGHT moves the hero 8 pixels, 144 to 152. The directions are: 2 after a right step,
		// 3 after 2, 0 after 8 and 1 after 4.
		Phone.press(Phone.RIGHT);
		assertEquals(152, game.heroX);
		assertEquals(2, game.heroDir);
		Phone.press(Canvas.KEY_NUM3, Canvas.KEY_NUM2);
		assertEquals(112, game.heroY);
		assertEquals(3, game.heroDir);
		Phone.press(Canvas.KEY_NUM1, Canvas.KEY_NUM8);
		assertEquals(120, game.heroY);
		assertEquals(0, game.heroDir);
		int cameraX = game.cameraX;
		Phone.press(Canvas.KEY_NUM3);
		for (int k = 0; k < 4; k++) {
			Phone.press(Canvas.KEY_NUM2);
		}
		// Twelve presses of 4 are more than the way to the wall needs, so the hero ends at x 24.
		// The camera clamps at mapMinX.
		for (int k = 0; k < 12; k++) {
			Phone.press(Canvas.KEY_NUM4);
		}
		// the body (2 px in from the frame) stops at the west wall
		assertEquals(24, game.heroX);
		assertEquals(1, game.heroDir);
		assertTrue(game.cameraX < cameraX);
		assertEquals(game.mapMinX, game.cameraX);
		// the walls at (5, 6) and (6, 6) stop a step up into them
		Phone.at(game, 5, 8);
		Phone.press(Phone.UP);
		assertEquals(6 * 16, game.heroY);
		Phone.press(Phone.UP);
		assertEquals(6 * 16, game.heroY);
	}

	@Test
	public void aHeldKeyRepeatsTheStepAndNineTogglesSliding() {
		GameCanvas game = Phone.newGame();
		// 9 flips autoSlide on and back off.
		Phone.press(Canvas.KEY_NUM9);
		assertTrue(game.autoSlide);
		Phone.press(Canvas.KEY_NUM9);
		assertFalse(game.autoSlide);
		int y = game.heroY;
		Phone.hold(Phone.DOWN);
		// A rise of 24 pixels needs three 8-pixel steps, more than one press gives, so it proves
		// the held key repeats.
		Phone.waitUntil(() -> game.heroY >= y + 24);
		Phone.release(Phone.DOWN);
	}

	@Test
	public void theInGameMenuResumesAndSaves() {
		GameCanvas game = Phone.newGame();
		// LEFT_SOFT opens the in-game menu with the game as its return screen, continue first and
		// nothing greyed.
		Phone.press(Phone.LEFT_SOFT);
		MenuCanvas menu = (MenuCanvas) Phone.current();
		assertSame(game, menu.returnScreen);
		assertEquals("继续游戏", menu.menuItems[0]);
		assertEquals(-1, menu.disabledItem);
		Phone.press(Phone.FIVE);
		assertSame(game, Phone.current());
		// RIGHT_SOFT also leaves the menu back to the game.
		Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
		assertSame(game, Phone.current());
		Phone.press(Phone.LEFT_SOFT);
		menu = (MenuCanvas) Phone.current();
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIVE);
		assertTrue(menu.showMessage);
		assertEquals("保存成功！", menu.title);
		// UP only dismisses the message; the selection stays on the save item, 2.
		Phone.press(Phone.UP);
		assertFalse(menu.showMessage);
		assertEquals(2, menu.selected);
		// a state that cannot be written makes the save fail
		game.skillCount = 11;
		Phone.press(Phone.FIVE);
		assertEquals("保存失败！", menu.title);
		assertEquals("请释放存储空间", menu.message);
	}

	@Test
	public void theStatusPanelShowsStatsAndItsItemListUsesAndEquips() {
		GameCanvas game = Phone.newGame();
		// RIGHT_SOFT opens the status panel, whose byte 2 is 11.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(11, Phone.shown(game)[2]);
		assertEquals(0x856E61, Phone.pixel(120, 60));
		// Items 14 and 19 and a low hp are set before FIVE opens the item list, byte 2 = 8 with
		// byte 7 = 3.
		game.itemCounts[14] = 1;
		game.itemCounts[19] = 1;
		game.hp = 10;
		Phone.press(Phone.FIVE);
		byte[] list = Phone.shown(game);
		assertEquals(8, list[2]);
		assertEquals(3, list[7]);
		// Item 0 fills hp from 10 to 45 and drops its count from 2 to 1.
		Phone.press(Phone.FIVE);
		assertEquals(45, game.hp);
		assertEquals(1, game.itemCounts[0]);
		assertEquals("使用了一个" + Phone.itemName(0), GameCanvas.textTable[7]);
		Phone.press(Phone.FIVE, Phone.DOWN, Phone.FIVE);
		// Equipping 14 puts the worn 13 back in the bag and sets a 10% attack bonus.
		assertEquals(14, game.equipped[1]);
		assertEquals(1, game.itemCounts[13]);
		assertEquals(10, game.attackBonusPct);
		assertEquals("装备" + Phone.itemName(14), GameCanvas.textTable[7]);
		Phone.press(Phone.FIVE, Phone.DOWN, Phone.DOWN, Phone.FIVE);
		assertEquals("此物品目前无法使用！", GameCanvas.textTable[7]);
		// Item 19 cannot be used, so its count stays at 1.
		assertEquals(1, game.itemCounts[19]);
		Phone.press(Phone.FIVE, Phone.RIGHT_SOFT);
		assertEquals(11, Phone.shown(game)[2]);
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(Phone.shown(game));
		// with nothing in the bag the list says so
		java.util.Arrays.fill(game.itemCounts, (short) 0);
		Phone.press(Phone.RIGHT_SOFT, Phone.FIVE);
		assertEquals(0, Phone.shown(game)[7]);
		assertEquals("没有可用物品", game.pendingMessage);
	}
}
