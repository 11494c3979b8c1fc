/*
 * Full-screen menu that draws a tiled frame from an icon sheet, lists six entries with a cursor
 * image, and runs the chosen entry. Up and down move the selection with wrap-around, skipping
 * disabledItem, and the select keys call runMenuItem. Whether returnScreen is set decides if it
 * acts as the title menu or an in-game menu, and refreshStartLabel must be called after setting
 * it. While showMessage is set, paint shows a message box and the next key press only dismisses
 * it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {
	public Displayable returnScreen = null;

	public int menuTop = 10, menuPad = 14, itemHeight = 18, menuIndent = 6;

	public static Image cursorImage = null;

	public Image iconSheet = null;

	public int maxWidth = 240;

	public String menuItems[] = { "开始游戏", "读取进度", "保存进度", "帮助信息",
			"公司信息", "退出程序" };

	public int selected = 0;

	/**
	 * Index the cursor skips and paint greys out; -1 leaves every entry selectable.
	 */
	public int disabledItem = -1;

	public boolean showMessage = false;

	public String title, message;

	public MenuCanvas() {
		cursorImage = Hero.loadImage(0);
		iconSheet = Hero.loadImage(4);
	} // MenuCanvas()

	public void keyPressed(int key) {
		if (showMessage) {
			showMessage = false;
			repaint();
			return;
		}

		// Number 5 or the -6 soft key code activates the selection; -7 returns to returnScreen
		// when one is set, and the key is still checked as a game action.
		if (Canvas.KEY_NUM5 == key || -6 == key) {
			runMenuItem(selected);
			repaint();
		} else {
			if (-7 == key && null != returnScreen) {
				GameCanvas.display.setCurrent(returnScreen);
			}
			int action = getGameAction(key);
			if (Canvas.UP == action) {
				// The disabled check runs before and after wrapping: with disabledItem 2, UP from
				// 3 lands on 1, and UP from 0 goes to -1 and wraps to 5.
				selected--;
				if (selected == disabledItem)
					selected--;
				if (selected < 0) {
					selected = menuItems.length - 1;
				}
				if (selected == disabledItem)
					selected--;
			} else if (Canvas.DOWN == action) {
				selected++;
				if (selected == disabledItem)
					selected++;
				if (selected > menuItems.length - 1) {
					selected = 0;
				}
				if (selected == disabledItem)
					selected++;
			}
			repaint();
		}
	} // keyPressed()

	/**
	 * Branches on the selected field; the which argument is not read.
	 */
	protected void runMenuItem(int which) {
		if (selected == 0) {
			// With no returnScreen this is a new game: stats and progress are reset and the intro
			// text is shown, returning to the game canvas; otherwise the item resumes
			// returnScreen.
			if (null == returnScreen) {
				Hero.instance.game.resetStats();
				Hero.instance.game.clearDoneIds();
				Hero.instance.game.resetState();
			ScrollTextCanvas sc = new ScrollTextCanvas(

"【前部剧情简介】\n"
+"少侠慕容天为营救宰相女儿，千里追到虎狼山，却发现山贼头领正是自己一直在寻找的“仙女姐姐”。山巅之战，机缘巧合使两人双双落入山洞迷宫，历尽艰险的同时两人之间的爱慕之情也渐渐萌生。在迷宫出口，他们竟发现了冰莲父亲的遗体和石壁遗书，这一切背后所隐藏的大阴谋也开始渐渐显现……"

			, Hero.instance.game);
			GameCanvas.display.setCurrent(sc);
			}else{
				GameCanvas.display.setCurrent(returnScreen);
			}
		}
		if (selected == 1) {
			if (Hero.instance.loadGame()) {
				GameCanvas gc = null;
				if (null == returnScreen) {			
					gc = Hero.instance.game;
				}else{
					gc = (GameCanvas)returnScreen;
				}
				// Keeps the camera and hero heading that loadGame set, reloads the entity pack and
				// the level for the saved stage, then writes those three values back.
				short cx = gc.cameraX;
				short cy = gc.cameraY;
				short hd = gc.heroDir;
				gc.loadEntityPack();
				gc.loadLevel(gc.stage);
				gc.refreshSprites();
				gc.cameraX = cx;
				gc.cameraY = cy;
				gc.heroDir = hd;
				GameCanvas.display.setCurrent(gc);
			} else {
				showMessage = true;
				title = "没有可用的记录！";
				message = "";
			}
		}
		// Under the title menu this index is disabledItem, so saving is only reachable once
		// returnScreen is set.
		if (selected == 2) {
			showMessage = true;
			if (Hero.instance.saveGame()) {
				title = "保存成功！";
				message = "";
			} else {
				title = "保存失败！";
				message = "请释放存储空间";
			}
		}
		if (selected == 3) {
			ScrollTextCanvas sc = new ScrollTextCanvas(
"在上一集中，慕容天救出了宰相的女儿，最后又决定和“仙女姐姐”一起去天山寻找“火龙神弩”，他们能顺利的完成任务吗？让我们和主角一起开始新的冒险吧！\n"
+"在游戏中用上/2、下/8、左/4、右/6键控制主角行走，左软键/5确定，右软键可查看主角状态。"
			, this);
			GameCanvas.display.setCurrent(sc);
		}
		if (selected == 4) {
			ScrollTextCanvas sc = new ScrollTextCanvas("Example Games制作。\n"
			+ "示例公司荣誉出品。\n"
			+ "客服电话：\n"
			+ "000-00000000\n"
			+ "00000000000\n"
			+ "Email：\n"
			+ "support@studio.example\n"
			+ "网址：\n"
			+ "www.studio.example", this);
			GameCanvas.display.setCurrent(sc);
		}
		if (selected == 5) {
			Hero.instance.destroyApp(false);
			Hero.instance.notifyDestroyed();
		}
	} // runMenuItem()

	public void showPasscode(){
		// Packs level into bits 8 and up, equipped[0]-7 into bits 4 and up and equipped[1]-13 into
		// the low bits, then adds the time mod 256 times 65537; level 3 with equipped 9 and 14
		// gives 768+32+1 = 801, and a time remainder of 1 raises it to 66338.
		int code = Hero.instance.game.level << 8;
		code += (Hero.instance.game.equipped[0] - 7) << 4;
		code += Hero.instance.game.equipped[1] - 13;
		code += (int) (System.currentTimeMillis() % 256) * 65537;
		ScrollTextCanvas passcode = new ScrollTextCanvas("慕容天和冰莲顺利赶到社稷坛了吗？他们的爱情之旅还会经历什么样的坎坷呢？金同贵的阴谋最终得逞了吗？欲知后事如何，敬请期待傲世奇侠传第四部！\n您的通关记录密码是 " + code + " 请保存下来以便在下一部中使用", this);
		GameCanvas.display.setCurrent(passcode);		
	
	}
	
	protected final void showNotify() {
		System.gc();
		showMessage = false;
	}
	
	public void paint(Graphics g) {
		int originalColor = g.getColor();
		Font originalFont = g.getFont();
		Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		g.setFont(menuFont);
		int i = 0;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// tile the 16x16 background frame from the sheet
		g.setClip(0, 0, 16, 16);g.drawImage(iconSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(112, 0, 16, 16);g.drawImage(iconSheet, 80, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 112, 16, 16);g.drawImage(iconSheet, 0, 80, Graphics.TOP | Graphics.LEFT);
		g.setClip(112, 112, 16, 16);g.drawImage(iconSheet, 80, 80, Graphics.TOP | Graphics.LEFT);
		for(i = 1; i < 7; i++){
			g.setClip(i * 16, 0, 16, 16);g.drawImage(iconSheet, i * 16 - 16, 0, Graphics.TOP | Graphics.LEFT);
			for(int j = 1; j < 7; j++){
				g.setClip(i * 16, j * 16, 16, 16);g.drawImage(iconSheet, i * 16 - 16, j * 16 - 16, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(i * 16, 112, 16, 16);g.drawImage(iconSheet, i * 16 - 16, 80, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, i * 16, 16, 16);g.drawImage(iconSheet, 0, i * 16 - 16, Graphics.TOP | Graphics.LEFT);
			g.setClip(112, i * 16, 16, 16);g.drawImage(iconSheet, 80, i * 16 - 16, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the caller's clip so text and cursor are not confined to the last cell.
		g.setClip(cx, cy, cw, ch);
		if(!showMessage){
			for (i = 0; i < menuItems.length; i++) {
				if (i == disabledItem) {
					g.setColor(0xCDCDCD);
				} else {
					g.setColor(0xFFFFFF);
				}
				// Rows are itemHeight px apart starting at menuTop; the cursor sits 2 px lower than
				// the text.
				g.drawString(menuItems[i], 38, menuTop + i * itemHeight + 2, Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(cursorImage, 20, menuTop + selected
					* itemHeight + 4, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0xFFFFFF);
			// Each line is centred: on a 128 px wide screen a 64 px string starts at x 32.
			g.drawString(title, (getWidth() - menuFont.stringWidth(title)) / 2, 45 - 10, Graphics.TOP | Graphics.LEFT);
			g.drawString(message, (getWidth() - menuFont.stringWidth(message)) / 2, 65 - 10, Graphics.TOP | Graphics.LEFT);
			String hint = "请按任意键返回";
			g.drawString(hint, (getWidth() - menuFont.stringWidth(hint)) / 2, 85 - 10, Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(originalFont);
		g.setColor(originalColor);
	} // paint()

	public void refreshStartLabel() {
		if (returnScreen != null) {
			// In-game every entry is enabled; at the title the save entry, index 2, is disabled.
			menuItems[0] = "继续游戏";
			disabledItem = -1;
		} else {
			menuItems[0] = "开始游戏";
			disabledItem = 2;
		}
	}

} // class MenuCanvas
