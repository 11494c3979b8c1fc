/*
 * Calls GameCanvas's rule methods directly on a fresh game and compares each with hand-worked
 * numbers. The methods are isWalkable, computeDamage, getReceivedDamage, getSkillCost, addExp,
 * getExpReward, useItem and recolorImage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: walkable tiles, damage, experience and items. */
public class RulesTest {

	@Test
	public void onlyTheListedTilesAreWalkableMirroredOrNotAndNothingOutsideTheMap() {
		GameCanvas game = Phone.newGame();
		// Each id has a space on both sides, so " 1 " cannot match inside " 11 ".
		String walkable = " 1 2 3 10 11 29 39 40 41 48 63 ";
		for (int tile = 0; tile < 64; tile++) {
			// Index mapCols + 1 is the tile at column 1, row 1, which holds pixel (20, 20).
			// Setting 0x80 must not change the answer.
			game.tileMap[game.mapCols + 1] = (byte) tile;
			assertEquals("tile " + tile, walkable.contains(" " + tile + " "), game.isWalkable(20, 20));
			game.tileMap[game.mapCols + 1] = (byte) (tile | 0x80);
			assertEquals("mirrored tile " + tile, walkable.contains(" " + tile + " "), game.isWalkable(20, 20));
		}
		java.util.Arrays.fill(game.tileMap, (byte) 1);
		// With every tile walkable, only the bounds decide: mapMaxX + 15 is inside, + 16 is
		// outside, and so is -1.
		assertTrue(game.isWalkable(game.mapMaxX + 15, game.mapMaxY + 15));
		assertFalse(game.isWalkable(game.mapMaxX + 16, 20));
		assertFalse(game.isWalkable(20, game.mapMaxY + 16));
		assertFalse(game.isWalkable(-1, 20));
	}

	@Test
	public void damageScalesWithLevelsBonusesAndSkills() {
		GameCanvas game = Phone.newGame();
		game.level = 2;
		// monster 1 is level 2: (4 + 12) * 2 / 2
		assertEquals(16, game.computeDamage((short) 1, (short) 99));
		game.attackBonusPct = 10;
		// A 10% bonus turns 16 into 17.6, kept as 17.
		assertEquals(17, game.computeDamage((short) 1, (short) 99));
		// skill C: 30 + 20% of the monster's 80 hp
		assertEquals(46, game.computeDamage((short) 1, GameCanvas.skillTypeC));
		// monster 4 is level 5: 20 * 25 / 2, less a 25% defence bonus
		assertEquals(250, game.getReceivedDamage((short) 4, (short) 0));
		game.defenseBonusPct = 25;
		// A 25% defence bonus turns 250 into 187.5, kept as 187.
		assertEquals(187, game.getReceivedDamage((short) 4, (short) 0));
		game.level = 5;
		assertEquals(270, game.getSkillCost(GameCanvas.skillTypeC));
	}

	@Test
	public void experienceRaisesTheLevelAndTeachesTheSkillsDueAtIt() {
		GameCanvas game = Phone.newGame();
		// 48 experience leaves level 1; one more reaches level 2, with the maxima at 120 and 110
		// and hp refilled.
		assertEquals("获得48点经验", game.addExp(48));
		assertEquals(1, game.level);
		assertEquals("获得1点经验。慕容天升为11级", game.addExp(1));
		assertEquals(2, game.level);
		assertEquals(120, game.maxHp);
		assertEquals(120, game.hp);
		assertEquals(110, game.maxQi);
		// Even 1000 experience lifts the level by only one, to 3, which teaches the skill named by
		// text 139.
		String text = game.addExp(1000);
		assertEquals(3, game.level);
		String skill = GameCanvas.textTable[139];
		assertTrue(text.endsWith("升为12级，学会" + skill.substring(skill.indexOf("/n") + 2)));
		assertEquals(1, game.skillCount);
		assertEquals(GameCanvas.skillTypeC, game.skillList[0]);
		// a monster of level 2 is worth 5 * 9 halved twice
		assertEquals(11, game.getExpReward((short) 1));
	}

	@Test
	public void itemsRestoreUpToTheMaximumAndEquipmentSwapsWithTheBag() {
		GameCanvas game = Phone.newGame();
		game.hp = 40;
		// The return holds the amount restored: 5 | 0x8000 for hp (40 to 45), 35 for qi, 0 when
		// none is held, and -1 for a maximum raise or equipment.
		assertEquals((short) (5 | 0x8000), game.useItem((short) 0));
		assertEquals(45, game.hp);
		assertEquals(1, game.itemCounts[0]);
		assertEquals(0, game.useItem((short) 5));
		game.itemCounts[5] = 1;
		game.qi = 0;
		assertEquals(35, game.useItem((short) 5));
		assertEquals(0, game.itemCounts[5]);
		game.itemCounts[3] = 1;
		assertEquals(-1, game.useItem((short) 3));
		// Item 3 raises maxHp from 45 to 54.
		assertEquals(54, game.maxHp);
		game.itemCounts[16] = 1;
		assertEquals(-1, game.useItem((short) 16));
		assertEquals(16, game.equipped[1]);
		assertEquals(20, game.attackBonusPct);
		assertEquals(1, game.itemCounts[13]);
		assertEquals(0, game.itemCounts[16]);
	}

	@Test
	public void recolouringMovesBlueDominantPixelsAQuarterTowardTheTarget() {
		GameCanvas game = Phone.newGame();
		Image monster = Hero.loadImage(14);
		int[] argb = new int[1];
		// Reads one pixel, at (10, 10), of the recoloured monster image.
		game.recolorImage(monster, 0x0f, 0, 0).getRGB(argb, 0, 1, 10, 10, 1, 1);
		// 0x2020C0 in 4444 is (2, 2, 12); a quarter toward (15, 0, 0) gives (5, 1, 9)
		assertEquals(0x551199, argb[0] & 0xFFFFFF);
	}
}
