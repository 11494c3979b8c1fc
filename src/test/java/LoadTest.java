import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8: loading the saved game, from the main menu after a restart and from the in-game menu. */
public class LoadTest {

	@Test
	public void withoutARecordLoadSaysSoUntilAKey() throws Exception {
		MenuCanvas menu = Phone.startToMenu();
		try {
			RecordStore.deleteRecordStore("Hero");
		} catch (Exception noStoreYet) {
		}
		Phone.press(Phone.DOWN, Phone.FIVE);
		assertSame(menu, Phone.current());
		assertTrue(menu.showMessage);
		assertEquals("没有可用的记录！", menu.title);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(menu.showMessage);
		assertSame(menu, Phone.current());
		// the load closed the store it opened, so the store can be deleted
		RecordStore.deleteRecordStore("Hero");
	}

	@Test
	public void aRecordSavedOnStageOneComesBackAfterARestartAndFromTheInGameMenuOnStageZero() {
		GameCanvas game = Phone.newGame();
		Phone.at(game, 15, 3);
		Phone.press(Phone.RIGHT, Phone.FIVE, Phone.FIVE);
		Phone.at(game, 1, 15);
		Phone.press(Phone.LEFT);
		game.exp = 40;
		game.itemCounts[9] = 1;
		game.useItem((short) 9);
		EventsTest.toStageOne(game);
		Phone.press(Phone.UP, Phone.LEFT);
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIVE);
		assertEquals("保存成功！", ((MenuCanvas) Phone.current()).title);
		GameCanvas saved = game;

		// after a restart, from the main menu
		Phone.startToMenu();
		Phone.press(Phone.DOWN, Phone.FIVE);
		assertSame(Hero.instance.game, Phone.current());
		assertLoaded(saved, Hero.instance.game);

		// from the in-game menu of a new game on stage 0
		game = Phone.newGame();
		assertEquals(0, game.stage);
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIVE);
		assertSame(game, Phone.current());
		assertLoaded(saved, game);
	}

	static void assertLoaded(GameCanvas saved, GameCanvas game) {
		assertEquals(1, game.stage);
		assertEquals(16, game.mapCols);
		assertEquals(60, game.mapRows);
		assertEquals(4, game.triggerAreaCount);
		for (int k = 0; k < game.triggerAreaCount; k++) {
			assertEquals(1, game.triggerAreas[k][0]);
		}
		assertNotNull(game.findEntity((byte) 0xc6));
		assertEquals(saved.objectCount, game.objectCount);
		assertEquals(saved.heroX, game.heroX);
		assertEquals(saved.heroY, game.heroY);
		assertEquals(saved.cameraX, game.cameraX);
		assertEquals(saved.cameraY, game.cameraY);
		assertEquals(1, game.heroDir);
		assertEquals(200, game.gold);
		assertEquals(40, game.exp);
		assertEquals(saved.hp, game.hp);
		assertArrayEquals(saved.itemCounts, game.itemCounts);
		assertEquals(9, game.equipped[0]);
		assertEquals(15, game.defenseBonusPct);
		assertEquals(1, game.skillCount);
		assertEquals(GameCanvas.skillTypeHeal, game.skillList[0]);
		assertEquals(2, game.doneCount);
		assertEquals(0x20, game.doneIds[0]);
		assertEquals(0x51, game.doneIds[1]);
		// the saved stage's map is on the screen with the hero where it was saved
		assertEquals(0x2050E0, Phone.pixel(game.heroX - game.cameraX + 8, game.heroY - game.cameraY + 16));
		assertEquals(0x58A048, Phone.pixel(game.heroX - game.cameraX + 8, game.heroY - game.cameraY + 40));
	}
}
