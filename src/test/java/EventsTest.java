/*
 * Drives each event through the emulator by placing the hero next to a trigger area of stage 0 or
 * stage 1 and pressing a direction key into it. It then reads the outcome from GameCanvas fields,
 * from the entity array that Phone.shown returns, from textTable entries and from screen pixels.
 * The helpers support this: objectAt scans the object table, frame steps a timed effect by hand,
 * and toStageOne goes through the door of stage 0. Every test starts a fresh game with
 * Phone.newGame, so no state carries between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10 to 17: the events started by walking into trigger areas of e.pak and i.pak. */
public class EventsTest {

	/** Whether a map object of this stage stands at map pixel (x, y). */
	static boolean objectAt(GameCanvas game, int x, int y) {
		// The table is read as rows of six shorts per object. Rows whose first slot is -1 are
		// skipped, slots 2 and 3 are compared with the pixel position, and slot 5 must match the
		// current stage, so objects of other stages in the table never count.
		for (int k = 0; k < game.objectCount; k++) {
			short[] t = game.objectTable;
			if (t[k * 6] != -1 && t[k * 6 + 2] == x && t[k * 6 + 3] == y && t[k * 6 + 5] == game.stage) {
				return true;
			}
		}
		return false;
	}

	/** Paints one frame of the running effect, as a tick of its timer does. */
	static void frame(GameCanvas game) {
		// Setting needRedraw before repaint makes the paint draw the next frame; settle then waits
		// until that paint has run, so a later pixel read sees it.
		game.needRedraw = true;
		game.repaint();
		Phone.settle();
	}

	static void toStageOne(GameCanvas game) {
		// Tile (18, 9) is beside the door of stage 0; animate waits out the map change before the
		// stage is checked.
		Phone.at(game, 18, 9);
		Phone.press(Phone.RIGHT);
		Phone.animate(game);
		assertEquals(1, game.stage);
	}

	@Test
	public void aDialogTurnsItsPagesUnderAPortraitAndClosesOnTheLast() {
		GameCanvas game = Phone.newGame();
		// The trigger's object stands on tile (3, 2); the hero is put on row 4, so UP steps into
		// the trigger area.
		assertTrue(objectAt(game, 3 * 16, 2 * 16));
		Phone.at(game, 3, 4);
		Phone.press(Phone.UP);
		byte[] dialog = Phone.shown(game);
		// The first byte of the shown entity is the event's id.
		assertEquals(0x10, dialog[0]);
		// the trigger blocks the step
		assertEquals(3 * 16, game.heroY);
		// the portrait, the walking strip's first frame, sits left in the box
		assertEquals(0x2050E0, Phone.pixel(10, GameCanvas.menuY + 10));
		// Pages hold 16 characters, rounded up: a 40-character text gives (40 + 15) / 16 = 3
		// pages.
		int pages = (GameCanvas.textTable[53].length() + 15) / 16;
		assertTrue(pages >= 3);
		// page % 3 cycles the keys so that every page-turning key is tried: page 1 uses LEFT_SOFT,
		// page 2 RIGHT_SOFT and page 3 FIVE. Byte 8 of the dialog is 1 on the first page and grows
		// by one per turn.
		int[] keys = { Phone.FIVE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT };
		for (int page = 1; page < pages; page++) {
			assertEquals(page, dialog[8]);
			Phone.press(keys[page % 3]);
			assertSame(dialog, Phone.shown(game));
		}
		Phone.press(Phone.FIVE);
		assertNull(Phone.shown(game));
		// not recorded as done, so it starts again
		Phone.press(Phone.UP);
		assertSame(dialog, Phone.shown(game));
	}

	@Test
	public void finishingDialogAbMarksEntityE6DoneAndRemovesItsObject() {
		GameCanvas game = Phone.newGame();
		// The object on tile (14, 2) belongs to the dialog's entity and must vanish once the
		// dialog is finished.
		assertTrue(objectAt(game, 14 * 16, 2 * 16));
		Phone.at(game, 6, 4);
		Phone.press(Phone.UP);
		assertEquals((byte) 0xab, Phone.shown(game)[0]);
		// Paging until the window closes works whatever the page count is.
		while (Phone.shown(game) != null) {
			Phone.press(Phone.FIVE);
		}
		assertFalse(objectAt(game, 14 * 16, 2 * 16));
		assertEquals((byte) 0xe6, game.doneIds[0]);
		// With the trigger gone, UP from row 4 shows nothing and the hero walks on: heroY goes
		// from 3 * 16 to 2 * 16.
		Phone.at(game, 14, 4);
		Phone.press(Phone.UP);
		assertNull(Phone.shown(game));
		assertEquals(2 * 16, game.heroY);
	}

	@Test
	public void aPickupAddsItemsAndSilverOnceAndItsObjectStaysGoneAfterAMapChange() {
		GameCanvas game = Phone.newGame();
		// The object count from before the pickup is the baseline for the count checked after the
		// round trip.
		int objects = game.objectCount;
		assertTrue(objectAt(game, 16 * 16, 3 * 16));
		Phone.at(game, 15, 3);
		Phone.press(Phone.RIGHT);
		assertEquals(200, game.gold);
		assertEquals(1, game.itemCounts[1]);
		// textTable[8] is filled with the amounts, and byte 12 of the shown window points at that
		// text.
		assertEquals("得到200两银子和1 个" + Phone.itemName(1), GameCanvas.textTable[8]);
		assertEquals(8, Phone.shown(game)[12]);
		assertFalse(objectAt(game, 16 * 16, 3 * 16));
		Phone.press(Phone.FIVE);
		// The round trip goes to stage 1, then steps DOWN from tile (7, 58) back to stage 0.
		toStageOne(game);
		Phone.at(game, 7, 58);
		Phone.press(Phone.DOWN);
		Phone.animate(game);
		assertEquals(0, game.stage);
		// the round trip leaves the stage's objects in the table once, less the pickup's
		assertEquals(objects - 1, game.objectCount);
		assertFalse(objectAt(game, 16 * 16, 3 * 16));
		Phone.at(game, 15, 3);
		Phone.press(Phone.RIGHT);
		assertNull(Phone.shown(game));
		// The hero now walks onto tile 16 (heroX 256) instead of being stopped, and the silver
		// stays at 200.
		assertEquals(16 * 16, game.heroX);
		assertEquals(200, game.gold);
	}

	@Test
	public void aBattleIsWonByAttacksAndItsAreaRearmsAfterTwentySteps() {
		GameCanvas game = Phone.newGame();
		game.delayMs = 20;
		Phone.at(game, 5, 10);
		Phone.press(Phone.DOWN);
		byte[] battle = Phone.shown(game);
		// Byte 2 of the shown entity is 3 for the battle window and becomes 2 for the window shown
		// after the fight.
		assertEquals(3, battle[2]);
		assertEquals(1, battle[22]);
		// LEFT from option 0 wraps to 3 and RIGHT from 3 wraps to 0, so the options form a ring of
		// four.
		Phone.press(Phone.LEFT);
		assertEquals(3, game.selectedOption);
		Phone.press(Phone.RIGHT);
		assertEquals(0, game.selectedOption);
		// the hero hits for 7, monster 0 for 20
		Phone.press(Phone.FIVE);
		Phone.animate(game);
		// One exchange: the monster's 20 hp less 7 leaves 13, and the hero's 45 less 20 leaves 25.
		assertEquals(13, game.monsterHp);
		assertEquals(25, game.hp);
		Phone.press(Phone.FIVE);
		Phone.animate(game);
		Phone.press(Phone.FIVE);
		Phone.animate(game);
		// The third hit takes the monster from 6 below zero, so it strikes back only twice: 45 - 2
		// * 20 = 5.
		assertEquals(5, game.hp);
		// The silver reward varies by up to 2 above its base of 50.
		assertTrue(game.gold >= 50 && game.gold <= 52);
		assertEquals(1, game.itemCounts[4]);
		assertEquals(7, game.exp);
		assertEquals("战斗胜利。得到 " + game.gold + " 两银子，1 个" + Phone.itemName(4) + "，获得7点经验",
				GameCanvas.textTable[7]);
		assertEquals(2, Phone.shown(game)[2]);
		while (Phone.shown(game) != null) {
			Phone.press(Phone.FIVE);
		}
		// Alternating DOWN and UP steps the hero back and forth over the area. The area must stay
		// quiet for more than 20 steps and trigger again before 30.
		int steps = 0;
		while (Phone.shown(game) == null) {
			Phone.press(steps % 2 == 0 ? Phone.DOWN : Phone.UP);
			steps++;
			assertTrue(steps < 30);
		}
		assertTrue(steps > 20);
		// The same entity array comes back, not a copy.
		assertSame(battle, Phone.shown(game));
	}

	@Test
	public void aBattleIsLostOrFledWithItsMessage() {
		GameCanvas game = Phone.newGame();
		game.delayMs = 20;
		// 15 hp is below the monster's 20-point hit, so one attack turn ends the battle at 0 hp.
		game.hp = 15;
		Phone.at(game, 5, 10);
		Phone.press(Phone.DOWN, Phone.FIVE);
		Phone.animate(game);
		assertEquals(0, game.hp);
		assertEquals("看来我还需要好好练功。", GameCanvas.textTable[7]);
		// After the defeat message, three RIGHT presses move the option from 0 to 3. Fleeing with
		// that option shows its own message and earns no silver.
		Phone.press(Phone.FIVE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIVE);
		assertEquals("师父教导我：三十六计走为上。", GameCanvas.textTable[7]);
		assertEquals(0, game.gold);
	}

	@Test
	public void aMonsterFlaggedForASecondRoundFightsItOnce() {
		GameCanvas game = Phone.newGame();
		game.delayMs = 20;
		// 500 hp lets the hero survive both rounds of monster hits.
		game.hp = game.maxHp = 500;
		Phone.at(game, 13, 15);
		Phone.press(Phone.DOWN);
		byte[] battle = Phone.shown(game);
		// The monster needs three hits per round. After round one its hp is back at 20 with bit
		// 0x40 of byte 5 still clear; once both rounds are fought, the bit is set.
		for (int round = 0; round < 2; round++) {
			for (int hit = 0; hit < 3; hit++) {
				assertSame(battle, Phone.shown(game));
				Phone.press(Phone.FIVE);
				Phone.animate(game);
			}
			if (round == 0) {
				assertEquals(20, game.monsterHp);
				assertEquals(0, battle[5] & 0x40);
			}
		}
		assertEquals(2, Phone.shown(game)[2]);
		assertTrue(game.gold >= 80 && game.gold <= 82);
		assertEquals(1, game.itemCounts[14]);
		assertEquals(1, game.itemCounts[19]);
		assertEquals(0x40, battle[5] & 0x40);
	}

	@Test
	public void aShopSellsWhatTheSilverPaysFor() {
		GameCanvas game = Phone.newGame();
		Phone.at(game, 1, 9);
		Phone.press(Phone.LEFT);
		byte[] list = Phone.shown(game);
		assertEquals(3, list[7]);
		// The price column ends in 50, and a new game starts with no silver, so the first buy is
		// refused and the bag stays at 2.
		assertTrue(GameCanvas.textTable[140].endsWith("   50"));
		Phone.press(Phone.FIVE);
		assertEquals("你的银两不够！", GameCanvas.textTable[7]);
		assertEquals(2, game.itemCounts[0]);
		game.gold = 120;
		// The first FIVE closes the refusal and the second buys: 120 - 50 = 70 silver and a third
		// item 0.
		Phone.press(Phone.FIVE, Phone.FIVE);
		assertEquals("购买了一个" + Phone.itemName(0), GameCanvas.textTable[7]);
		assertEquals(70, game.gold);
		assertEquals(3, game.itemCounts[0]);
		Phone.press(Phone.FIVE);
		assertSame(list, Phone.shown(game));
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(Phone.shown(game));
	}

	@Test
	public void healLearnAndPlaceOrRemoveAMapObject() {
		GameCanvas game = Phone.newGame();
		// Low hp and qi show the heal filling both to the starting maxima of 45 and 35.
		game.hp = 1;
		game.qi = 2;
		Phone.at(game, 1, 12);
		Phone.press(Phone.LEFT);
		assertEquals(45, game.hp);
		assertEquals(35, game.qi);
		Phone.at(game, 1, 15);
		Phone.press(Phone.LEFT, Phone.LEFT);
		assertEquals(1, game.skillCount);
		assertEquals(GameCanvas.skillTypeHeal, game.skillList[0]);
		// The trigger below tile (17, 11) places an object on (17, 10), and the one below (17, 14)
		// takes it away.
		Phone.at(game, 17, 11);
		Phone.press(Phone.DOWN);
		assertTrue(objectAt(game, 17 * 16, 10 * 16));
		Phone.at(game, 17, 14);
		Phone.press(Phone.DOWN);
		assertFalse(objectAt(game, 17 * 16, 10 * 16));
	}

	@Test
	public void aDoorLoadsTheNextStageOnBlackAndUncoversIt() {
		GameCanvas game = Phone.newGame();
		// With a 30-second delay, the timer never steps the effect during the test, so each frame
		// call advances it by exactly one frame.
		game.delayMs = 30000;
		Phone.at(game, 18, 9);
		Phone.hold(Phone.RIGHT);
		// frame 0: black with the loading text
		assertEquals(0, Phone.pixel(4, 4));
		// The white pixels are the loading text on the black screen.
		assertTrue(screenHas(0xFFFFFF));
		assertEquals(0, game.stage);
		frame(game);
		assertEquals(1, game.stage);
		// The first frame has already loaded stage 1: the hero is on tile (7, 52) and the camera
		// on (3, 50) of a 16-column map.
		assertEquals(7 * 16, game.heroX);
		assertEquals(52 * 16, game.heroY);
		assertEquals(3 * 16, game.cameraX);
		assertEquals(50 * 16, game.cameraY);
		assertEquals(16, game.mapCols);
		// style 1: a black centre rectangle shrinks
		frame(game);
		assertEquals(0, Phone.pixel(64, 64));
		assertEquals(0x58A048, Phone.pixel(4, 4));
		// Five more frames finish the uncovering; after them no effect is shown and the centre
		// shows the map.
		for (int k = 0; k < 5; k++) {
			frame(game);
		}
		assertNull(Phone.shown(game));
		assertEquals(0x58A048, Phone.pixel(64, 64));
		Phone.release(Phone.RIGHT);
	}

	@Test
	public void effectsWalkTheHeroShowTextOnBlackAndSparks() {
		GameCanvas game = Phone.newGame();
		Phone.at(game, 9, 17);
		Phone.press(Phone.DOWN);
		Phone.animate(game);
		// The effect has moved the hero to x = 8 * 16, facing direction 2.
		assertEquals(8 * 16, game.heroX);
		assertEquals(2, game.heroDir);
		toStageOne(game);
		Phone.at(game, 4, 55);
		Phone.press(Phone.LEFT);
		// A black corner shows that the text-on-black effect has started; animate then waits for
		// its end.
		Phone.waitUntil(() -> Phone.pixel(4, 4) == 0);
		Phone.animate(game);
		assertNull(Phone.shown(game));
		Phone.at(game, 11, 55);
		Phone.press(Phone.RIGHT);
		// Pixels of colour 0xFFFF60 mark the sparks.
		Phone.waitUntil(() -> screenHas(0xFFFF60));
		Phone.animate(game);
		assertNull(Phone.shown(game));
	}

	/**
	 * Scans the whole 128x128 screen and masks off alpha, because getRGB includes it.
	 */
	static boolean screenHas(int color) {
		java.awt.image.BufferedImage screen = Phone.screen();
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				if ((screen.getRGB(x, y) & 0xFFFFFF) == color) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void theEndingDialogShowsThePasscodeAndReturnsToAFreshMenu() {
		GameCanvas game = Phone.newGame();
		toStageOne(game);
		Phone.at(game, 7, 46);
		Phone.press(Phone.UP);
		assertEquals((byte) 0xc6, Phone.shown(game)[0]);
		// FIVE pages through the ending dialog until the passcode screen takes over.
		while (!(Phone.current() instanceof ScrollTextCanvas)) {
			Phone.press(Phone.FIVE);
		}
		ScrollTextCanvas passcode = (ScrollTextCanvas) Phone.current();
		// The lines are joined so that the passcode is found even if the text wraps it onto the
		// next line.
		StringBuffer text = new StringBuffer();
		for (int k = 0; k < passcode.lines.size(); k++) {
			text.append(passcode.lines.elementAt(k));
		}
		// The pattern captures the digits between the label and the next space.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("密码是 (\\d+) ").matcher(text);
		assertTrue(m.find());
		// level 1 << 8, the starting armour and sword add nothing, plus a multiple of 65537
		assertEquals(0, (Integer.parseInt(m.group(1)) - 256) % 65537);
		// RIGHT_SOFT leads to a main menu with no return screen, item 2 greyed and the game reset
		// to stage 0 with its map loaded.
		Phone.press(Phone.RIGHT_SOFT);
		MenuCanvas menu = (MenuCanvas) Phone.current();
		assertNull(menu.returnScreen);
		assertEquals("开始游戏", menu.menuItems[0]);
		assertEquals(2, menu.disabledItem);
		assertEquals(0, game.stage);
		assertNotNull(game.tileMap);
	}
}
