/*
 * Runs a tile-map role-playing game on a full-screen canvas. loadScene reads trigger areas, map
 * bounds and tile rows (loadLevel) and event records (loadEntityPack) from packed resources; each
 * paint draws tiles, depth-sorted map objects, the hero, then the newest running event. Events are
 * byte arrays moved from entities into activeEntities by triggerAtPoint; applyEntity starts them,
 * drawEntity animates them per paint or timer tick, handleMenuInput feeds them keys, finishEntity
 * closes them and handleOptionSelect hands option-list choices to the owning event. paint sets
 * ready and handleGameKey clears it, so one key is acted on per paint. Stats, items, skills and
 * finished event ids persist in one record-store record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas
{
  /**
   * Assigned from outside this class; keyPressed uses it to switch to the menu screen on the left
   * soft key, so it must be set before that key can be pressed.
   */
  public static Display display = null;
  /**
   * Set by the constructor, so it refers to the most recently built canvas.
   */
  public static GameCanvas instance = null;
	/**
	 * Runs while a movement key is held; it is cancelled on key release, on any key handleGameKey
	 * rejects, and as soon as a move starts an event, so a held key never feeds an event.
	 */
	public Timer repeatTimer;
  /**
   * Used as both the first delay and the period of the repeat timer, in milliseconds.
   */
  public int repeatInterval = 180;

	/**
	 * Set true at the end of paint and cleared by handleGameKey, so keys arriving before the next
	 * paint finishes are dropped.
	 */
	public boolean ready = false;
  /**
   * Current stage number; loadEntityPack and loadLevel keep only records whose group equals it (or
   * whose group is outside the 0..15 range), and drawSprites shows only objects of this stage.
   */
  public short stage = 0;
	/**
	 * Map the hero came from; loadScene sets it before loadLevel, which uses it with stage to pick
	 * the entry position and camera from i.pak.
	 */
	public short mapId = -1;
  
  public int lastKey;
  /**
   * Indexed by byte-sized text ids. Entries 7 and 8 are rewritten at run time as message text for
   * result dialogs, and entries from 140 on hold the rows of the option list being built. Item and
   * skill entries keep a description, then the two characters "/n", then the short name.
   */
  public static String[] textTable = new String[170];
  public static Image tileSheet;
  /**
   * tileSheet is cut into tileCols * tileRows (64) images of tileW x tileH by loadTileImages, in
   * row-major order.
   */
  public static short tileCols = 16;
  public static short tileRows = 4;
  public static Image[] tileImages = new Image[tileCols*tileRows];
  public short pendingLevel = 0;
  public short cameraX, cameraY;
  public short mapRows, mapCols;
  public static short tileW = 16;
  public static short tileH = 16;
  /**
   * One byte per cell of the loaded window, mapCols per row: the low seven bits index tileImages
   * (127 means empty) and bit 0x80 draws the tile mirrored.
   */
  public byte[] tileMap;
  /**
   * layerMode is the layer number read for this level; it also decides how many layers loadLevel
   * skips in 0.pak, whether the layer is mirrored (mode 1) and which tile fills the battle
   * background. startX and startY are the entry position in map pixels.
   */
  public int layerMode, startX, startY;
  /**
   * Pixel bounds of the loaded window, read in tiles and multiplied by the tile size; tileMap cell
   * (0,0) lies at (mapMinX, mapMinY).
   */
  public int mapMinX, mapMaxX, mapMinY, mapMaxY;
  /**
   * Pixels from a screen edge at which scrollCamera starts moving the view.
   */
  public short edgeMargin = 30;
  /**
   * drawMap repaints the tile layer only while this is set and clears it afterwards; movement,
   * scrolling, key handling and showNotify set it again.
   */
  public boolean needRedraw = true;
  /**
   * Counts every record ever placed in objectTable since loadLevel, including those later marked
   * removed with kind -1; new records are always appended at this index.
   */
  public short objectCount = 0;
  public int objectStride = 6;
  /**
   * Map objects, objectStride (6) shorts each: kind, tile, x, y in pixels, depth y, group. Kind -1
   * marks a removed record. loadLevel empties the table (or seeds it) and refreshSprites then adds
   * the stage's objects. 300 shorts hold 50 records.
   */
  public short objectTable[] = new short[300];
  
  /**
   *对话框参数 
   */
  public static short menuW = 120;
  /**
   * The dialog box is menuW x menuH at (menuInset, menuY); each page shows optionRows lines of
   * optionChars characters, lineH apart, starting menuPad below its top, with the portrait
   * iconOffX in from its left.
   */
  public static short menuH = 39;
  public static short menuY = 87;
  public static short lineH = 14;
  public static short iconOffX = 2;
  public static short textX = 20;
  public static short menuPad = 4;
  public static short menuInset = 4;
  public static short menuSpacing = 10;
  public static short optionRows = 2;
  public static short optionChars = 8;
  public static int colorWhite = 0xFFFFFF, colorBlack = 0;
  /**
   *选项菜单参数
   */
  public static short panelW = 127;
  /**
   * Geometry of the option-list panel: rows start rowPadY below panelY, optionLineH apart, text at
   * textOffX; the caption box sits 80 pixels down and the soft-key labels listRowH above the
   * bottom.
   */
  public static short panelH = 127;
  public static short panelX = 0;
  public static short panelY = 0;
  public static short optionLineH = 14;
  public static short textOffX = 20;
  public static short rowPadY = 4;
  public static short listPad = 4;
  public static short listRowH = 10;
  /**
   * colorBlue is plain blue in RGB, set for the selected row; colorText is used for the other
   * rows.
   */
  public static int colorTint = 0xD0FFFFFF, colorBlue = 0xFF, colorText = 0;
  /**
   *地图事件参数
   */
  public short entityCount = 0;
  public byte entities[][] = new byte[60][];
  public short activeCount = 0;
  /**
   * Running events. Slots become reusable when set to null or when the record carries the done bit
   * 0x08; useMenuKey and drawActiveEntity treat the highest usable index as the newest event.
   */
  public byte activeEntities[][] = new byte[30][];
  public short doneCount = 0;
  /**
   * Ids of finished events. They survive reloads and saves; loadEntityPack sets the done bit on
   * every freshly read record whose id is listed here.
   */
  public byte doneIds[] = new byte[200];
  /**
   * Trigger areas from i.pak, laid out as stage, flags, left, top, right, bottom (all in tiles,
   * inclusive), id count, then event ids. Flag bit 0x01 blocks the area; a won battle sets it and
   * clearPendingFlags clears it every 20 steps.
   */
  public byte triggerAreas[][] =  new byte[60][];
  public short triggerAreaCount = 0;
  /**
   * Copy of a battle record taken when the fight starts, so finishEntity can restore the payload
   * that the fight changed (gold roll, swapped monster index).
   */
  public byte savedEntity[];
  /**
   * Per monster index, the battle picture set: image 9 + kind is loaded and split at splitX[kind],
   * and kind 6 is recoloured before splitting.
   */
  public short spriteKind[] = new short[]{
    0, 1, 1, 0, 2, 1, 3, 5, 0, 1, 5, 4, 5, 5, 5, 5, 5, 5, 3, 5, 6
  };
  /**
   * Monster levels drive max HP (20 * L * L), attack, damage scaling and experience reward; every
   * entry is at least 1, so dividing by them is defined.
   */
  public short monsterLevels[] = new short[]{
    1, 2, 3, 2, 5, 4, 5, 7, 6, 7, 8, 10, 9, 11, 10,
    13, 13, 15, 10, 14, 18
  };
  public String monsterNames[] = new String[]{
    "雪蝠", "冰魅", "腐魅", "毒血蝠", "雪妖", "鬼魅", 
    "爪牙", "魔兵", "噬人蝠", "狂魅王", "绿魔兵", "火龙",
    "绿魔兵", "蜈魔兵", "蜈魔兵", "狂魔", "狂魔兵", "狂魔王",
    "爪牙头", "狂魔兵", "血魔将"
  };
  /**
   * Width in pixels of the left part of each battle picture; the left part becomes the standing
   * pose and the rest the attack pose.
   */
  public short splitX[] = new short[]{
    40, 35, 39, 41, 46, 38, 44
  };
	/**
	 * Index 0 is the monster's standing pose and index 1 its attack pose, both cut from one
	 * picture in applyEntity or finishEntity.
	 */
	public Image battleSprites[] = new Image[2];
	/**
	 * Drives timed effects and battle animation at delayMs intervals; stopDelayTimer cancels it.
	 */
	public Timer delayTimer;
  public short delayMs = 150;
  /**
   * True from startDelayTimer until stopDelayTimer; while set, handleMenuInput swallows every key.
   */
  public boolean inEvent = false;
  /**
   * 状态量
   */
  public short animFrame = 0;
  /**
   * Amount restored by an item or the healing skill; bit 0x8000 marks an HP gain so the battle
   * shows it in yellow, otherwise it is drawn in blue.
   */
  public short damageValue = 0;
  /**
   * Highlighted row of the option list, 0xff meaning cancelled. After a battle it also carries the
   * outcome read by finishEntity: 0 won, 1 lost, 2 fled.
   */
  public short menuCursor = 0;
  /**
   * First list row shown; the cursor is kept within menuScroll .. menuScroll + visibleRows - 1.
   */
  public short menuScroll = 0;
  /**
   * Experience earned by the current fight, added up each time a monster reaches 0 HP and granted
   * by addExp when the fight ends.
   */
  public short rewardPending = 0;
  public short spare = 0;
  public short combatState = 0;
  /**
   * Index in the battle command bar: 0 attack, 1 skill list, 2 item list, 3 flee; it wraps across
   * menuLength entries.
   */
  public short selectedOption = 0;
  /**
   * Skill chosen for the hero's turn, or 99 for a plain attack.
   */
  public short chosenSkill = 0;
  /**
   * Characters of the current dialog text already returned by readText.
   */
  public int textPos = 0;
  /**
   * Caption drawn when an option list has no rows.
   */
  public String pendingMessage = null;
  public short monsterHp;
  /**
   * Random 0..n-1 added to the damage number shown on screen only; the HP actually subtracted
   * leaves it out.
   */
  public int shakeOffset = 0;

  /**
   * Trigger area that fired most recently; a won battle sets its flag bit 0x01 so the same area
   * does not fire again until clearPendingFlags.
   */
  public static byte[] currentTrigger = null;
  public static short visibleRows = 5;
  public static short menuLength = 4;
  /**
   * Returned for sprite id -5 by getTileImage; drawHero and dialog portraits draw from it as an
   * 8-frame strip.
   */
  public static Image monsterSprite = null;

  /**
   *物品说明文本编号
   */
  public static final short itemTextIds[] = new short[]{
    10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
    21, 22, 23, 24, 25, 26, 27, 28, 137, 29
  };

  /**
   * Price by item id, in the same item numbering as itemCounts and itemTextIds; the shop compares
   * it with gold.
   */
  public static final int itemPrices[] = new int[]{
    50, 200, 500, 10000, 100, 500, 1000,
    0, 0, 0, 25000, 40000, 80000,
    0, 0, 0, 30000, 45000, 100000,
    0, 10000
  };

  /**
   * Toggled by key 9; when set, tryMove slides the hero around a blocking corner instead of
   * stopping.
   */
  public boolean autoSlide = false;
  /**
   * Inserted into the level-up message built by addExp.
   */
  public String heroName = "慕容天";
  public int maxHp;
  public int hp;
  public int maxQi;
  public int qi;
  public int level;
  public int exp;
  public int gold;
  /**
   * Count held of each item id; useItem, shops, battle loot and item events change it.
   */
  public short[] itemCounts = new short[50];
  /**
   * Slot 0 holds the worn armour id (7..12) and slot 1 the weapon id (13..18); useItem picks the
   * slot as (id - 7) / 6 and puts the old piece back into itemCounts.
   */
  public short[] equipped = new short[]{ 7, 13, 0xff, 0xff };
  /**
   * Number of valid entries in skillList.
   */
  public short skillCount = 0;
  /**
   * Percentages set by equipping gear in useItem; attack raises computeDamage's base, defence
   * lowers getReceivedDamage.
   */
  public short attackBonusPct = 0;
  public short defenseBonusPct = 0;

  /**
   * Skill ids index skillStatIds and skillLevelReq. The heal skill's requirement is 99, so addExp
   * never grants it; only a type 7 event adds it.
   */
  public static short skillTypeA = 0;
  public static short skillTypeB = 1;
  public static short skillTypeHeal = 2;
  public static short skillTypeC = 3;
  public static short skillTypeD = 4;

  /**
   * Text id holding each skill's description and name, indexed by skill id.
   */
  public static short skillStatIds[] = new short[]{
    133, 134, 135, 139, 162
  };

  /**
   * Skills known, in learning order; addExp and type 7 events append to it.
   */
  public short[] skillList = new short[10];

  /**
   * Level at which addExp adds each skill, indexed by skill id.
   */
  public short skillLevelReq[] = new short[]{
     8, 11, 99, 3, 16
  };

  public boolean moving = false;
  /**
   * Top-left of the hero's 16 x 32 frame in map pixels.
   */
  public short heroX = 512;
  public short heroY = 480;
  /**
   * Facing set by moveHero: 0 down, 1 left, 2 right, 3 up; drawHero picks frame heroDir * 2 +
   * animToggle.
   */
  public short heroDir = 0;
  /**
   * Pixels per step; keys 1 and 3 switch it between 8 and 16, and a type 13 event resets it to 8.
   */
  public short moveStep = 8;
  public short animToggle = 0;
  /**
   * Size of one hero frame; drawHero clips to it.
   */
  public short frameW = 16;
  public short frameH = 32;
  /**
   * Box used to keep the hero inside the map window and to drive scrollCamera.
   */
  public short hitOffX = 0;
  public short hitOffY = 0;
  public short hitW = 16;
  public short hitH = 32;
  /**
   * 12 x 12 foot box 18 pixels below the frame top; walkability and trigger checks use it, and
   * paint uses its bottom as the depth line for map objects.
   */
  public short bodyOffX = 2;
  public short bodyOffY = 18;
  public short bodyW = 12;
  public short bodyH = 12;
  /**
   * Largest sideways shift tryMove tries when sliding around an obstacle.
   */
  public short bodyStep = 16;
  /**
   * Steps taken without the camera scrolling; at 20 moveHero clears every trigger area's blocking
   * flag.
   */
  public short stepCount = 0;

  public GameCanvas()
  {
    super();

    instance = this;
  }

  /**
   * 绘制带白色描边的文字
   */
  public static final void drawOutlinedText(Graphics g, String s, int x, int y) {
    // Four white copies one pixel off in each direction, then black on top, give an outline that
    // keeps text readable on any background.
    g.setColor(colorWhite);
    g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
    g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
    g.setColor(colorBlack);
    g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Returns true when keyPressed should go on to its soft-key, step-size and repeat handling. It
   * returns false when no paint has happened since the last key, when an event takes the key, or
   * when the move ran into a trigger.
   */
  public final boolean handleGameKey(int keyCode){
    if(!ready){
      return false;
    }
    // Cleared here and set again only at the end of paint, so at most one key is handled per
    // frame.
    ready = false;
    // While any event is running, keys go to it instead of moving the hero, and key repeat is not
    // started.
    if(hasActiveEntity()){
      if(useMenuKey(keyCode)){
        needRedraw = true;
        repaint();
      }

      return false;
    }

		// Bit 0x02 of the result is set for keys that are not directions and for moves that hit no
		// trigger; it is clear when a trigger fired.
		byte moved = moveHero(keyCode);

    repaint();
    // The move may have fired a trigger and pushed an event; stopping the repeat keeps a held key
    // from feeding it.
    if(hasActiveEntity()){
      if(null != repeatTimer){
        repeatTimer.cancel();
        repeatTimer = null;
      }
    }
    
		if((moved & 0x02) != 0){
			return true;
		}
		else{
			return false;
		}
	}

  /**
   * Always returns true; the hero only stops when no event is active, so an event started mid-walk
   * keeps the walking flag until it ends.
   */
  protected final boolean releaseKey(int keyCode) {

		if(null != repeatTimer) {
			repeatTimer.cancel();
			repeatTimer = null;
		}

		// When an event is running the flag is left alone.
		if(!hasActiveEntity()) {
			stopMove();
		}

		return true;
	}

  /**
   * Replaces any running repeat timer, so only one is ever scheduled from here.
   */
  public final void startRepeat(int keyCode) {

		// Built before the old timer is cancelled; the second argument distinguishes this task
		// from the one startDelayTimer schedules.
		RepaintTask task = new RepaintTask(this, true);

		if(null != repeatTimer) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
    
		// A cancelled Timer cannot be reused, so a new one is created each time.
		repeatTimer = new Timer();
		repeatTimer.schedule(task, repeatInterval, repeatInterval);
	}

	/**
	 * Order matters: handleGameKey has already moved the hero or fed an event before the special
	 * keys below are looked at.
	 */
	public final void keyPressed(int keyCode) {
    
    lastKey = keyCode;
		// When the key was not taken as a plain game key, any running repeat is stopped so it
		// cannot keep firing.
		if(!handleGameKey(keyCode)) {
			if(null != repeatTimer) {
				repeatTimer.cancel();
				repeatTimer = null;
			}
			return;
		}
    
    // Keys 1 and 3 choose the walking step and return before startRepeat.
    if(keyCode == Canvas.KEY_NUM1) {
      
      moveStep = 8;
      return;
    }
        
    if(keyCode == Canvas.KEY_NUM3) {
      
      moveStep = 16;
      return;
    }

    // Key 9 toggles sliding but has no return, so it also starts key repeat.
    if(keyCode == Canvas.KEY_NUM9) {

      autoSlide = !autoSlide;
    }
    /**
     *状态面板（右软键）
     */
    if(keyCode == -7) {

      // 40 bytes cover the header, the fields read by the panel and the battle-phase slot at index
      // 22.
      byte list[] = new byte[40];

      initEntity(list, (byte) (-5), (byte) 0, (byte) 11);
      list[7] = 5;
      list[22] = 0;
      addEntity(list);

      // applyEntity returns false for a status panel (finishEntity does not end type 11), so it
      // stays active until the player closes it.
      if(applyEntity(list)) {

        removeEntity(list);
      }
      return;
    }
    /**
     *主菜单（左软键）
     */
    if(keyCode == -6) {

      MenuCanvas menu = new MenuCanvas();
      menu.returnScreen = this;
      menu.refreshStartLabel();
      display.setCurrent(menu);
      return;
    }

		startRepeat(keyCode);
	}
  
	/**
	 * Releasing a key stops repeat and walking, then repaints so the last state is shown.
	 */
	public final void keyReleased(int keyCode) {

		releaseKey(keyCode);
    
    repaint();
	}

  /**
   * Another screen may have covered the canvas, so the tile layer is redrawn in full on the next
   * paint.
   */
  protected final void showNotify() {
    System.gc();
    needRedraw = true;
  }
    
    /**
     * Draw order gives depth: tiles, objects whose depth line is at or above the hero's feet, the
     * hero, objects below the feet, then the event overlay.
     */
    public final void paint(Graphics g){
        // Depth line at the bottom of the foot box: heroY + 18 + 12, e.g. heroY 480 gives 510.
        int feetY = heroY+bodyOffY+bodyH;
        drawMap(g);
        drawSprites(g, feetY, false);
        drawHero(g);
        drawSprites(g, feetY, true);
        drawActiveEntity(g); 
        // Reopens input for handleGameKey once a full frame has been drawn.
        ready = true;
    } 

    /**
     * 绘制可见范围内的地图图块
     */
    protected final void drawTileLayer(
            Graphics g,
            int layerW,
            int layerH,
            int viewX,
            int viewY,
            int viewW,
            int viewH) {
        // Draws the cells covering a view given in pixels relative to (mapMinX, mapMinY); the
        // caller drawMap passes the camera offset and screen size.
        int x,
                y,
                dx,
                dy,
                tileFrame;
        int startCol,
                endCol,
                startRow,
                endRow;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Column range of the view, e.g. viewX 40 with 16-pixel tiles and a 128-pixel view:
        // startCol 40 / 16 = 2, endCol 167 / 16 = 10.
        startCol = viewX / layerW;
        endCol = (viewX + viewW - 1) / layerW;
        startRow = viewY / layerH;
        endRow = (viewY + viewH - 1) / layerH;
        Image img;
        for (y = startRow; y <= endRow; y++) {
            for (x = startCol; x <= endCol; x++) {
                // Cells are stored row by row, mapCols per row.
                tileFrame = tileMap[y * mapCols + x];
                // Image index 127 marks an empty cell whatever the mirror bit.
                if (127 == (tileFrame & 0x7F)) {
                    continue;
                }
                // Cell position minus the camera offset inside the window gives the screen
                // position; cell 2 with cameraX - mapMinX = 40 lands at x = -8.
                dx = layerW * x - (cameraX - mapMinX);
                dy = layerH * y - (cameraY - mapMinY);
                img = tileImages[tileFrame & 0x7F];
                if(null  == img){
                  continue;
                }
                // Bit 0x80 draws the same tile image mirrored through the device graphics API.
                if((tileFrame & 0x80) != 0){

                	dg.drawImage(img,
                    dx, dy,
                    Graphics.LEFT | Graphics.TOP,
                    DirectGraphics.FLIP_HORIZONTAL);

                }
                else{

                	g.drawImage(img, dx, dy, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
  
  /**
   * Sprite ids 127 and -4 select a map tile (low seven bits of frame), -5 the monsterSprite strip,
   * -6 a loaded hero image; any other id yields null.
   */
  public final Image getTileImage(int spriteId, int frame) {
    
    if((spriteId == 127)|| (spriteId == -4)){

      return tileImages[frame & 0x7F];
    }
    
    if(spriteId == -5) {
      
      return monsterSprite;
    }
    
    if(spriteId == -6) {
      
      return Hero.images[frame];
    }
    
    return null;
  }
  
  /**
   * The -5 strip holds 8 frames of frameW pixels side by side; the negative offset slides the
   * strip so the wanted frame falls inside a frameW-wide clip, e.g. frame 5 gives -80.
   */
  public final int getImageOffset(int spriteId, int frame) {
    
    if(spriteId == -5) {
      return -(frame % 8) * frameW;
    }
    
    return 0;
  }
	
	/**
	 * Starts over at stage 0, with 255 as the map the hero came from.
	 */
	public final void resetState() {
		
		stage = 0;
		loadScene(255, stage, true);
	}

  /**
   * Reads e.pak: a record count, then per record id, group, type and flags; flag 0x02 adds a tile
   * byte and a row and column; then a payload that depends on the type. Records of other stages
   * are dropped, and records whose id is in doneIds get the done bit.
   */
  protected final void loadEntityPack() {
    
    InputStream is = null;
    int entCount;

    try {
      
      is = getClass().getResourceAsStream("/e.pak");
        
      // Each record is expanded into a fixed 27-byte array so every event has the same header
      // layout and a battle-phase slot at index 22.
      entCount = is.read();
      entityCount = 0;
      for(int i=0; i<entCount; i++) {
        byte ea[] = new byte[27];

        ea[0] = (byte) is.read(); // id
        ea[1] = (byte) is.read(); // group
        ea[2] = (byte) is.read(); // type
        ea[5] = (byte) is.read();
        // Flag 0x02 means the event owns a map object: tile code at [6], row at [24], column at
        // [25].
        if((ea[5] & 2) != 0){
          ea[6] = (byte) is.read();
          ea[24] = (byte) is.read();
          ea[25] = (byte) is.read();
        }

        // Index 3 links another event by id; when this dialog ends, finishEntity marks the linked
        // event done. Only three ids get a link, all other records get -1.
        ea[3] = -1;
        if((ea[0] & 0xff) == 0xab){
          ea[3] = (byte) 0xe6;
        }
        if(((ea[0] & 0xff) == 0xa6)){
          ea[3] = (byte) 0xc7;
        }
        if(((ea[0] & 0xff) == 0xb9) ){
          ea[3] = (byte) 0xeb;
        }
        // Index 4 is the owner id; -1 means the event is drawn without an owner behind it.
        ea[4] = -1;

        // Battle payload: monster index, gold, item count, then item id and count pairs from index
        // 10.
        if(ea[2] == 3){

          ea[7] = (byte) is.read(); // monster index
          ea[8] = (byte) is.read(); // gold count
          ea[9] = (byte) is.read(); // item count
          // Item pairs start at index 10, right after the count at 9, e.g. two items fill 10..13.
          for(short k=0; k < ea[9]; k++) {

            ea[9 + k * 2 + 1] = (byte) is.read();
            ea[9 + k * 2 + 2] = (byte) is.read();
          }
        }

        // Dialog payload: the number of text ids at 11, the ids from 12, then the portrait sprite
        // id and frame at 9 and 10.
        if(ea[2] == 2){

          ea[11] = (byte) is.read(); // text id count
          for(short k=0; k < (ea[11] & 0xff); k++) {

            ea[11 + k + 1] = (byte) is.read();
          }
          ea[9] = (byte) is.read(); // portrait sprite type
          ea[10] = (byte) is.read(); // portrait frame
        }
        
        // Map change payload: target stage and transition effect code.
        if(ea[2] == 4){

          ea[7] = (byte) is.read(); // target map id
          ea[8] = (byte) is.read(); // effect type
        }
        
        // Item gain payload: pair count at 7, then item id and count pairs from index 8.
        if(ea[2] == 5){

          ea[7] = (byte) is.read(); // item count
          for(short k=0; k < ea[7]; k++) {

            ea[7 + k * 2 + 1] = (byte) is.read();
            ea[7 + k * 2 + 2] = (byte) is.read();
          }
        }
        
        // Map object edit payload: kind at 7, tile at 8, mode at 9 (1 adds, 2 turns a record into
        // a two-tile object, other values remove).
        if(ea[2] == 14){

          ea[7] = (byte) is.read();
          ea[8] = (byte) is.read();
          ea[9] = (byte) is.read();
        }
        // Shop payload: number of wares at 7 followed by their item ids.
        if(ea[2] == 15){

          ea[7] = (byte) is.read();
          for(short k=0; k < ea[7]; k++) {

            ea[7 + k + 1] = (byte) is.read();
          }
        }
        // Black-screen text payload: the text id to show.
        if(ea[2] == 17){

          ea[7] = (byte) is.read();
        }

        // Groups above 15 are kept on every stage.
        if((ea[1] == stage) || (ea[1] > 15)){

          entities[entityCount] = ea;
          entityCount++;
        }
      }
    
      is.close();
    }
    catch(Exception e) {
    }
 
    
    // Finished events stay in the list but carry the done bit, so triggers skip them and
    // refreshSprites places no objects for them.
    for(short k=0; k<entityCount; k++){

      for(int l=0; l<doneCount; l++) {

        if((doneIds[l] & 0xff) == (entities[k][0] & 0xff)) {

          entities[k][5] |= 8;
          break;
        }
      }
    }

    System.gc();
  }

  /**
   * Returns the next slice of at most size characters of textTable[text[12]], starting at textPos
   * and advancing it, or null once the text is used up. E.g. a 20-character text with textPos 16
   * and size 8 returns characters 16..19 and leaves textPos at 20.
   */
  protected final String readText(byte text[], int size){

    // Only the first text id of a dialog record is read.
    int id = text[12] & 0xFF;
    
    if(textTable[id].length() ==  textPos){

      return null;
    }
    if(size > textTable[id].length() - textPos){

      size = textTable[id].length()- textPos;
    }

		textPos += size;

    return textTable[id].substring(textPos-size, textPos);
  }

  /**
   * True when readText has consumed the whole text; handleMenuInput uses it to close a dialog on
   * the key pressed after the last page.
   */
  protected final boolean isTextEnd(byte text[]){

    return textTable[text[12] & 0xFF].length() == textPos;
  }


  /**
   * Sends a key to the newest running event and then drops every active entry whose finished bit
   * 0x01 is set; returns whether the key was used.
   */
  public final boolean useMenuKey(int keyCode){

    if(activeCount <= 0){
      return false;
    }

    // Scans downward from the highest slot, skipping empty and done slots, and stops at slot 0
    // whatever it holds.
    short checkIndex = activeCount;
    byte ea[];

    //Find newest active entity:
    do {

      ea = activeEntities[--checkIndex];
    } while((( ea == null) || ((ea[5] & 8) != 0) ) && (0 < checkIndex));
    
    // Events with id 0xff do not take keys.
    if((ea != null) && ((ea[0] & 0xff) != 0xff)){
      
      boolean handled = handleMenuInput(ea, keyCode);

      // Finished entries are removed only after the handler ran, since it may have pushed a new
      // event into a freed slot.
      for(short j = 0; j < activeCount; j++){
        if((activeEntities[j] != null) && ((activeEntities[j][5] & 0x01)) != 0) {
          activeEntities[j] = null;
        }
      }

      return handled;
    }

    else{
      return false;
    }
  }

  /**
   * Forgets every finished event id; loadEntityPack will no longer mark any record done.
   */
  public final void clearDoneIds() {

    doneCount = 0;
  }

  /**
   * True when any active slot holds a record without the done bit.
   */
  public final boolean hasActiveEntity(){

    if(activeCount <= 0){
      return false;
    }

    for(int k=0; k<activeCount; k++) {

      if((activeEntities[k] != null)
        &&((activeEntities[k][5] & 0x08) == 0)) {

        return true;
      }
    }

    return false;
  }
  
  /**
   * 检查当前方向是不是触发点
   */
  public final boolean checkDirectionHit(short dir, short x, short y, short w, short h){
    
    // Picks one probe point on the leading side of the box: top middle for up (3), bottom middle
    // for down (0), left middle for left (1), right middle for right (2). E.g. down with x 514, y
    // 498, w and h 12 probes (520, 510), tile (32, 31).
    short x1 = 0;
    short y1 = 0;
    
    if(dir == 3) {
      x1 = (short) (x + w / 2);
      y1 = y;
    }
    else if(dir == 0) {
      x1 = (short) (x + w / 2);
      y1 = (short) (y + h);
    }
    else if(dir == 1) {
      x1 = x;
      y1 = (short) (y + h / 2);
    }
    else if(dir == 2) {
      x1 = (short) (x + w);
      y1 = (short) (y + h / 2);
    }

    // Only areas of this stage, or with the high nibble of their stage byte set, are tested; the
    // first area that fires ends the search.
    for(short k=0; k < triggerAreaCount; k++){

      if((triggerAreas[k][0] == stage) || ((triggerAreas[k][0] & 0xf0) != 0)){
        if(triggerAtPoint(triggerAreas[k], (short) (x1 / tileW),
            (short) (y1 / tileH))){
          return true;
        }
      }
    }
    return false;
  }

  /**
   *  寻找Entity
   */
  public final byte[] findEntity(byte type) {
    
    // -1 is the empty id used in event headers, so it never matches.
    if(type == -1) {
      
      return null;
    }
    
    // Running events are searched first, so a record pushed into activeEntities is found even when
    // it did not come from the stage list.
    for(int k=0; k<activeCount; k++) {

      if((activeEntities[k] != null)
        &&((activeEntities[k][0] & 0xff) == (type & 0xff))) {

        return activeEntities[k];
      }
    }
    
    for(int k=0; k<entityCount; k++) {

      if((entities[k] != null)
        &&((entities[k][0] & 0xff) == (type & 0xff))) {

        return entities[k];
      }
    }
    
    return null;
  }

  /**
	 *  绘制当前活动的事件
   */
	public final void drawActiveEntity(Graphics g){

    // Draws the newest running event, starting it first if needed, then removes finished entries;
    // when the effect ended this frame it recurses so the next event shows in the same paint.
    if(activeCount <= 0){
      return;
    }

    short checkIndex = activeCount;
    boolean changed = false;
    byte ea[];

    //Find newest active entity:
    do {

      ea = activeEntities[--checkIndex];
    } while(((ea == null) || ((ea[5] & 0x08) != 0)) && (0 < checkIndex));
    
    // Bit 0x10 marks a started event; events pushed without starting (map changes, scripted walks,
    // object edits) begin here on their first paint.
    if((ea != null) && ((ea[5] & 0x08) == 0)){
      if(( ea[5] & 0x10) == 0){
        applyEntity(ea);
      }
      changed = drawEntity(g, ea);
    }
    else{
      /* Nothing to draw. */
      return;
    }

    int type = ea[2];

    for(int j=0; j<activeCount; j++){
      if((activeEntities[j] != null) && ((activeEntities[j][5] & 0x01) != 0)){
        activeEntities[j] = null;
      }

    }

    // Battles are excluded from the recursion, since they draw their own follow-up dialog through
    // finishEntity.
    if(changed && (type != 3)){
      drawActiveEntity(g);
    }
    return;
  }
  
  public final void drawHero(Graphics g){

    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    // The hero's frame for the facing and step phase, e.g. facing right (2) on the second phase is
    // frame 5 of the strip.
    Image img = getTileImage(-5, (heroDir * 2) + animToggle);

    int dx = this.heroX - cameraX;
    int dy = this.heroY - cameraY;

    int ox = getImageOffset(-5, (heroDir * 2) + animToggle);

    // Clipping to one frame hides the neighbouring frames of the strip; the original clip is put
    // back afterwards.
    g.setClip(dx, dy, frameW, frameH);
    g.drawImage(img, dx + ox, dy, Graphics.LEFT | Graphics.TOP);

    g.setClip(cx, cy, cw, ch);
  }

	/**
	 * Places the map object of every not-done stage event; updateObjectTable itself skips events
	 * without flag 0x02 or of another stage.
	 */
	public final void refreshSprites() {

  	for(int k=0; k<entityCount; k++){
      
    	final byte ea[] = entities[k];

    	if((ea[5] & 8) == 0){

        updateObjectTable(ea, true);
    	}
    }
  }

  /**
   *  处理事件界面的按键
   */
  public final boolean handleMenuInput(byte[] ea, int keyCode){

    // Keys pressed during a timed animation are swallowed but reported as used.
    if(inEvent){
      return true;
    }

    // Direction keys are read as game actions so devices with different key codes behave the same.
    int action = getGameAction(keyCode);

    // Dialog: key 5 or either soft key turns the page, and after the last page marks the dialog
    // finished so finishEntity closes it.
    if(ea[2] == 2){

      if((keyCode == Canvas.KEY_NUM5)
        || (keyCode == -6)
        || (keyCode == -7)){

        if(isTextEnd(ea)){

          ea[5] |= 1;
        }

        finishEntity(ea);
      }
    }
    
    else if(ea[2] == 11){

      // Status panel: confirm builds and opens a type 8 item list (id -3) owned by this panel,
      // listing each held item as its text plus its count.
      if((keyCode == Canvas.KEY_NUM5)
        || (keyCode == -6)){

        // 54 bytes hold the header, the row count at 7 and up to 23 text-id and item-id pairs from
        // index 8.
        byte list[] = new byte[6 + 46 + 2];

        pendingMessage = "没有可用物品";
        initEntity(list, (byte) (-3), (byte) 0, (byte) 8);
        byte items = 0;
        // Row k keeps its text id at 8 + 2k and its item id at 9 + 2k; the text is written to
        // textTable[140 + k].
        for(byte i=0; i<50; i++){
          if(itemCounts[i] > 0){
            textTable[140+ items] = textTable[itemTextIds[i]]
              +"："+ itemCounts[i] +" 个";
            list[7 + items * 2 + 1] = (byte) (140 + items);
            list[7 + items * 2 + 2] = i;
            items++;
          }
        }

        list[7] = items;
        // The owner id lets drawEntity draw the panel behind the list and lets finishEntity pass
        // the choice back.
        list[4] = ea[0];

        addEntity(list);

        // applyEntity returns false for a list, so it stays active.
        if(applyEntity(list)){
          removeEntity(list);
        }
      }
      else if(keyCode == -7){

        // Right soft key closes the panel.
        ea[22] = -1;
        ea[5] |= 1;
      }
      else{
        return false;
      }

      finishEntity(ea);
    }
    else if(ea[2] == 8){
      
      // Option list: confirm finishes it with the current row, the right soft key finishes it with
      // 0xff (cancel), up and down move the cursor with wrap-around.
      if((keyCode == Canvas.KEY_NUM5)
        || (keyCode == -6)){

        ea[5] |= 1;
      }
      else if(keyCode == -7){

        menuCursor = 0xff;
        ea[5] |= 1;
      }
      else if(UP == action){
          // Moving above the first row wraps to the last and scrolls so the last visibleRows rows
          // show, e.g. 7 rows and 5 visible: cursor 6, scroll 2.
          menuCursor--;
          if(menuCursor < menuScroll){
            if(menuCursor < 0){
              menuCursor = (short) (ea[7]-1);
              if(ea[7] >= visibleRows){
                menuScroll = (short) (menuCursor+1-visibleRows);
              }
              else{
                menuScroll = 0;
              }
            }
            else{
              menuScroll = menuCursor;
            }
          }
      }
      else if(DOWN == action){
          // Moving past the last row wraps to the top; moving below the window scrolls it by one,
          // e.g. cursor 4 to 5 with scroll 0 gives scroll 1.
          menuCursor++;

          if(menuCursor > (ea[7]-1)){
                menuCursor = 0;
                menuScroll = 0;
          }
          else if(menuCursor >= (menuScroll+visibleRows)){
            if(ea[7] >= visibleRows){

              menuScroll = (short) (menuCursor+1-visibleRows);
            }
            else{
              menuScroll = 0;
            }
          }
      }
      else{
        return false;
      }

      // Closes the list when it was finished and hands the choice to its owner.
      finishEntity(ea);

      byte owner[] = findEntity(ea[4]);

      // The key counts as used, and so triggers a repaint, only for lists without an owner or
      // owned by a shop.
      if((owner != null) && (owner[2] != 15)){
        return false;
      }

      return true;
    }
    
    else if(ea[2] == 3) {
      
      // Right soft key returns from the skill or item list to the command bar.
      if(keyCode == -7) {
        
        if((ea[22] == 12) || (ea[22] == 7)) {
          
          ea[22] = 1;
        }
      }
      else if((keyCode == Canvas.KEY_NUM5)
        || (keyCode == -6)){

        // Confirm acts only on the command bar (phase 1).
        if(ea[22] == 1) {
          if(selectedOption == 1){
            ea[22] = 7;
            // Opens a list of the skills whose qi cost the hero can pay now, each row showing the
            // skill's text id and carrying its skill id.
            byte list[] = new byte[6 + skillCount * 2 + 10];
    
            initEntity(list, (byte) (-5), (byte) 0, (byte) 8);
            pendingMessage = "没有可用绝技";
            list[7] = (byte) skillCount;
            byte items = 0;
            for(short j=0; j<skillCount; j++){
              if(getSkillCost(skillList[j]) <= qi){
                list[7 + items * 2 + 1] = (byte) skillStatIds[skillList[j]];
                list[7 + items * 2 + 2] = (byte) skillList[j];
                items++;
              }
            }
            list[7] = items;
            list[4] = ea[0];

            addEntity(list);

            if(applyEntity(list)) {
              removeEntity(list);
            }

            return true;
          }
          else if(selectedOption == 0){
            // Plain attack: phase 6 with skill 99, animated by the delay timer.
            combatState = 0;
            ea[22] = 6;
            chosenSkill = 99; //"普通攻击";
            startDelayTimer(delayMs);
          }
          else if(selectedOption == 3){
            // Fleeing ends the battle with outcome 2, which finishEntity turns into the flee
            // message.
            ea[5] |= 1;
            menuCursor = 2;
            return finishEntity(ea);
          }
          else if(selectedOption == 2){
            // Item list during battle; its rows use two spaces before the count instead of the
            // status panel's colon.
            ea[22] = 12;

            byte list[] = new byte[6 + 46 + 2];
            initEntity(list, (byte) (-5), (byte) 0, (byte) 8);
            pendingMessage = "没有可用物品";
            byte items = 0;
            for(byte i=0; i<50; i++){
              if(itemCounts[i] > 0){
                textTable[140+ items] = textTable[itemTextIds[i]]
                  +"  "+ itemCounts[i] +" 个";
                list[7 + items * 2 + 1] = (byte) (140 + items);
                list[7 + items * 2 + 2] = i;
                items++;
              }
            }

            list[7] = items;
            list[4] = ea[0];

            addEntity(list);

            if(applyEntity(list)) {
              removeEntity(list);
            }
            return true;
          }
          else{
            ea[5] |= 1;
          }
        }

        return true;
      }
      else {

        // Left and right only move the command cursor while the bar is waiting; in other phases
        // the key is ignored.
        if(ea[22] != 1) {

          return false;
        }
        
        if(LEFT == action) {
          
          // Wraps from the first command to the last, e.g. 0 to 3 with menuLength 4.
          if((--selectedOption) < 0){
            
            selectedOption = (short) (menuLength-1);
          }
        }
        else if(RIGHT == action) {

          if((++selectedOption) >= menuLength){
            
            selectedOption = 0;
          }
        }
      }
      
      // Lets finishEntity react (phase 0 becomes 1) after any of the keys above.
      finishEntity(ea);
      return false;
    }
    else{

      return false;
    }

    return true;
  }

  /**
   * Fires an area when the tile point lies inside its inclusive rectangle: every listed event that
   * exists and is not done is pushed to the active list, and events that finish on start are
   * removed again. Returns true only when at least one event was pushed.
   */
  public final boolean triggerAtPoint(byte area[], short cx, short cy){

			if((area[2] <= cx)
        && (area[3] <= cy)
        && (area[4] >= cx)
        && (area[5] >= cy)) {

        // A blocked area (flag bit 0x01) never fires, even when the point is inside it.
        if((area[1] & 0x01) != 0){ // 是否已经里面了

          return false;
        }

        // Remembered so a battle won from this area can block it afterwards.
        currentTrigger = area;
				int m = -1;
        for(short k=0; k<area[6]; k++) {

          byte ek[] = findEntity(area[6 + k + 1]);
          if((ek == null) || ((ek[5] & 8) != 0)) {
            continue;
          }

          m = 1;
          addEntity(ek);
          // Map changes, scripted walks and object edits are only queued with the finished bit
          // cleared; drawActiveEntity starts them on the next paint.
          if((ek[2] == 4) || (ek[2] == 13) || (ek[2] == 14)) {

            ek[5] &= ~1;
          }
          else{
            // Other events start now; applyEntity returning true means they are already over.
            if(applyEntity(ek)){
        			removeEntity(ek);
            }
          }
        }

        return m!=-1;
			}
      else{
        return false;
      }
  }

	/**
	 * Start any animation sequence.
	 */
	protected final void startDelayTimer(int ms)
	{
    // The second argument marks this task as the animation tick rather than key repeat.
    RepaintTask task = new RepaintTask(this, false);

    // Every timed effect counts its frames from 0.
    animFrame = 0;

		delayTimer = new Timer();
		delayTimer.schedule(task, ms, ms);
    // Set after scheduling so handleMenuInput ignores keys from the first tick on.
    inEvent = true;
	}

	/**
	 * Stop any animation sequence.
	 */
	protected final void stopDelayTimer()
	{
		// inEvent is cleared only when a timer was running.
		if(null != delayTimer)
		{
			delayTimer.cancel();
			delayTimer = null;
      inEvent = false;
		}
	}
  /**
   * 启动事件
   */
  protected final boolean applyEntity(byte ekl[]){

    // Starts an event: marks it started, clears finished, and runs its type's start action.
    // Returns true when the event is already over and the caller should remove it, false when it
    // stays active.
    ekl[5] |= 0x10;
    ekl[5] &= ~0x01;

    // A done event does nothing and reports itself over.
    if((ekl[5] & 8) != 0){
      return true;
    }
    
    // Event 0x2b also removes the two-tile object (tile code 0x7c) one column left of and one row
    // below the hero, the same record finishEntity places after the stage 7 battle.
    if(ekl[0] == 0x2b){
      byte linked[] = new byte[27];
      
      linked[5] |= 0x02;
      linked[1] = (byte) stage;
      linked[6] = 0x7c;
      linked[25] = (byte) ((this.heroX - 16) / 16);
      linked[24] = (byte) (this.heroY / 16 + 1);

      updateObjectTable(linked, false);
    }

    //Dialog:
    if(ekl[2] == 2) {
      
      // Index 8 counts pages shown; finishEntity below raises it to 1, and drawEntity re-reads the
      // text from the start each paint, keeping only the last page's lines.
      ekl[8] = 0;

      textPos = 0;

      return finishEntity(ekl);
    }
    /**
     * 商店
     */
    if(ekl[2] == 15){

      // Shop: each ware becomes a row "item text plus price" in textTable[140 + k], and the list
      // is owned by the shop so a purchase comes back through handleOptionSelect.
      byte list[] = new byte[54];

      initEntity(list, (byte) (-3), (byte) 0, (byte) 8);

      for(byte k=0; k < ekl[7]; k++) {

        textTable[140 + k] = textTable[itemTextIds[ekl[7 + k + 1]]]
          + "   "+ itemPrices[ekl[7 + k+1]];
        list[7 + k * 2 + 1] = (byte) (140 + k);
        list[7 + k * 2 + 2] = ekl[7 + k + 1];
      }

      list[7] = ekl[7];
      list[4] = ekl[0];

      addEntity(list);

      if(applyEntity(list)) {
        removeEntity(list);
      }
    // The shop stays active behind its list.
    return false;
    }

    //Effect
    if(ekl[2] == 13) moveStep = 8;
    // These types run on the delay timer; drawEntity advances and ends them.
    if((ekl[2] == 4) || (ekl[2] == 13) || (ekl[2] == 17) || (ekl[2] == 16)) {
      
      startDelayTimer(delayMs);
      return false;
    }
    /**
     * 地图物件的增删
     */
    if(ekl[2] == 14) {
      
      // Map object edit, finished at once: mode 1 appends a record at the hero's position, other
      // modes change the newest live record with this tile in this event's group.
      if(ekl[9] != 1) {
        
        short id;
        // Mode 2 turns the record into a two-tile object (kind -4); other modes remove it (kind
        // -1).
        if(ekl[9] == 2){
          id = -4;
        }
        else{
          id = -1;
        }

        for(int k=objectCount-1; k>=0; k--){
          if((objectTable[k* objectStride + 0] != -1)
            && (objectTable[k* objectStride + 1] == ekl[8])
            && (objectTable[k* objectStride + 5] == ekl[1])){
            objectTable[k* objectStride + 0] = id;
            break;
          }
        }
      }
      else{
        objectTable[objectCount* objectStride + 0] = ekl[7];
        objectTable[objectCount* objectStride + 1] = ekl[8];
        objectTable[objectCount* objectStride + 2] = heroX;
        objectTable[objectCount* objectStride + 3] = heroY;
        if(ekl[8] == 0x36){
          objectTable[objectCount* objectStride + 4] = (short) (heroY + 32);
        }
        else{
          objectTable[objectCount* objectStride + 4] = 0;
        }
        objectTable[objectCount* objectStride + 5] = ekl[1];
        objectCount++;
      }

      // Over at once, so the event is flagged finished and applyEntity returns true.
      ekl[5] |= 0x01;

      if((ekl[5] & 0x20) != 0) {

        markDone(ekl);
      }

      return true;
    }
    /**
     *战斗
     */
    if(ekl[2] == 3) {
      
      // Battle start: resets the step counter, keeps a copy of the record, fills the monster's HP,
      // rolls the gold, cuts the monster and hero battle images, and lets finishEntity move to
      // phase 1.
      stepCount = 0;
      menuCursor = 0;
      // A byte-by-byte copy, so changes made to the record during the fight do not reach
      // savedEntity.
      savedEntity = new byte[27];
      for(int k=0; k<27; k++){
        savedEntity[k] = ekl[k];
      }
      ekl[22] = 0;
      monsterHp = getMaxHp(ekl[7]);
      // A non-zero gold reward gains 0..2, e.g. 5 with the clock at 2 mod 3 gives 7; finishEntity
      // restores the original from savedEntity afterwards.
      if(ekl[8] != 0){
        ekl[8] += System.currentTimeMillis() % 3;
      }
	    rewardPending = 0;
      
      int tw, th;
      Image img = null;

      int type = spriteKind[ekl[7]];

      // With r 15 and g 0, recolorImage only shifts pixels where blue dominates, a quarter of the
      // way toward red.
      if(type == 6){

        img = recolorImage(Hero.loadImage(14), 0x0f, 0x0, 0x0);
      }
      else{
        img = Hero.loadImage(9+type);
      }

      tw = img.getWidth();
      th = img.getHeight();
      // The picture is split at splitX: the left part becomes the standing pose, the rest the
      // attack pose drawn in phase 5.
      battleSprites[0] = DirectUtils.createImage(splitX[type], th, 0);
      battleSprites[0].getGraphics().drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);

      battleSprites[1] = DirectUtils.createImage(tw-splitX[type], th, 0);
      battleSprites[1].getGraphics().drawImage(img, -splitX[type], 0, Graphics.LEFT | Graphics.TOP);


      // Dropping the reference and collecting before the next load keeps only one source picture
      // in memory at a time.
      img = null;
      System.gc();

      img = Hero.loadImage(1);
      // Three hero battle frames are cut from image 1: 45 x 48 from the top, 47 x 49 from y 49,
      // and a 27 x 16 piece from (3, 100); finishEntity frees them when the fight ends.
      Hero.images[0] = DirectUtils.createImage(45, 48, 0);
      Hero.images[0].getGraphics().drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
      Hero.images[1] = DirectUtils.createImage(47, 49, 0);
      Hero.images[1].getGraphics().drawImage(img, 0, -49, Graphics.LEFT | Graphics.TOP);
      Hero.images[10] = DirectUtils.createImage(27, 16, 0);
      Hero.images[10].getGraphics().drawImage(img, -3, -100, Graphics.LEFT | Graphics.TOP);
      img = null;

      System.gc();

	    // The command bar image drawn by drawBattleBackground.
	    Hero.images[8] = Hero.loadImage(7);

      // The record's finished bit is clear, so finishEntity moves phase 0 to 1 and returns false,
      // keeping the battle active.
      return finishEntity(ekl);
    }
    /**
     *选项列表与状态面板
     */
    if((ekl[2] == 8) || (ekl[2] == 11)) {
      
      // Lists and the status panel start at the first row and stay open.
      menuCursor = 0;
      menuScroll = 0;
      ekl[5] &= ~1;
      return finishEntity(ekl);
    }
    /**
     *回血回气 
     */
    if(ekl[2] == 12) {
      
      // Full restore of HP and qi, over at once.
      hp = maxHp;
      qi = maxQi;
      ekl[5] |= 1;

      if((ekl[5] & 0x20) != 0) {

        markDone(ekl);
      }

      return true;
    }
    /**
     *学会技能 
     */
    if(ekl[2] == 7) {
      
      // Adds the healing skill; nothing stops it being added more than once if the event runs
      // again.
      skillList[skillCount] = skillTypeHeal;
      skillCount++;
      ekl[5] |= 1;

      if((ekl[5] & 0x20) != 0) {

        markDone(ekl);
      }

      return true;
    }
    /**
     *获得物品
     */
    if(ekl[2] == 5) {
      
      // Item gain: adds every item and gold amount, builds the message in textTable[8], then shows
      // it as a dialog.
      ekl[5] |= 1;
      textTable[8] = "得到";
      
      for(int k=0; k < ekl[7]; k++) {

        if(k > 0) {

          textTable[8] += "和";
        }

        // Item id 99 stands for gold in hundreds, e.g. a pair (99, 3) adds 300 gold.
        if(ekl[7 + k * 2 + 1] == 99) {

          gold += ekl[7 + k * 2 + 2] * 100;
          textTable[8] += (ekl[7 + k * 2 + 2] * 100) + "两银子";
        }
        else {

          itemCounts[ekl[7 + k * 2 + 1]] += ekl[7 + k * 2 + 2];

          // Only the short name after "/n" goes into the message; texts without the separator are
          // used whole.
          int di = textTable[itemTextIds[ekl[7 + k * 2 + 1]]].indexOf("/n");
          String name;
          if(di == -1) {

          	name = textTable[itemTextIds[ekl[7 + k * 2 + 1]]];
          }
          else {

            name = textTable[itemTextIds[ekl[7 + k * 2 + 1]]].substring(di +2);
          }

          textTable[8] += ekl[7 + k * 2 + 2] + " 个" + name;
        }
      }

      //Show "get" dialog:

      byte linked[] = new byte[27];
      // A throwaway dialog record with id -5, portrait sprite -5 frame 0 and a single text id, 8,
      // the message just built.
      initEntity(linked, (byte) (-5), (byte) 0, (byte) 2);
      linked[9] = -5;
      linked[10] = 0;
      linked[11] = 1;
      linked[12] = 8;

      addEntity(linked);

      if(applyEntity(linked)) {

        removeEntity(linked);
      }
      
      // The picked-up item's map object is removed.
      if((ekl[5] & 2) != 0) {

        updateObjectTable(ekl, false);
      }

      if((ekl[5] & 0x20) != 0) {

        markDone(ekl);
      }

      return true;
    }
    return true;
  }

  /**
   * Note the argument order x, w, y, h; the previous colour is restored afterwards.
   */
  public final void drawBorderRect(Graphics g, int x, int w, int y, int h) {

    int color = g.getColor();
    g.setColor(0, 128, 255);
    g.drawRect(x, y, w, h);
    g.setColor(color);
  }

  /**
   * 选项说明文字，超过9个字分两行
   */
  public final void drawCaption(Graphics g, String s) {

    g.setFont(ScrollTextCanvas.font);
    g.setColor(colorBlack);
    if(s.length() > 9) {
      g.drawString(s.substring(0, 9), panelX + 4, panelY + 82, Graphics.LEFT | Graphics.TOP);
      g.drawString(s.substring(9, s.length()), panelX + 4, panelY + 96, Graphics.LEFT | Graphics.TOP);
    }
    else {
      g.drawString(s, panelX + 4, panelY + 82, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * 战斗背景与指令栏
   */
  public final void drawBattleBackground(Graphics g, int x, int y, int w, int h) {

    // The layer mode picks one tile that is repeated over the whole screen.
    int bgTile;
    if(layerMode == 0) {
      bgTile = 39;
    }
    else if(layerMode == 1) {
      bgTile = 48;
    }
    else if(layerMode == 2) {
      bgTile = 12;
    }
    else {
      bgTile = 29;
    }

    // Only whole tiles are drawn; a screen size not divisible by the tile size leaves a strip on
    // the right or bottom.
    for(int col=0; col < getWidth() / tileW; col++) {
      for(int row=0; row < getHeight() / tileH; row++) {
        g.drawImage(tileImages[bgTile], col * tileW, row * tileH, Graphics.LEFT | Graphics.TOP);
      }
    }

    // The command bar sits at the bottom; the red box marks command selectedOption, 25 pixels
    // apart, e.g. option 2 at x 72.
    int barY = getHeight() - Hero.images[8].getHeight();
    g.drawImage(Hero.images[8], 0, barY, Graphics.LEFT | Graphics.TOP);
    g.setColor(255, 0, 0);
    g.drawRect(22 + 25 * selectedOption, barY + 8, 24, 7);
  }

  public final short getMonsterLevel(short index){

    return monsterLevels[index];
  }

  /**
   * 20 * L * L, e.g. level 5 gives 500; the highest table level, 18, gives 6480, which fits in a
   * short.
   */
  public final short getMaxHp(short index){

    short monsterLevel = getMonsterLevel(index);

    return (short) (20 * monsterLevel * monsterLevel);
  }

  public final short getMonsterAttack(short index){

    short monsterLevel = getMonsterLevel(index);

    // Integer division by the hero's level, e.g. a level 5 monster against hero level 2 hits for
    // 20 * 25 / 2 = 250.
    return (short) (20 * monsterLevel * monsterLevel / level);
  }

  public final short computeDamage(short index, short skill){

    short monsterLevel = getMonsterLevel(index);
  
  	// Plain attack base, raised by the weapon bonus, e.g. level 3 with 10%: 27 * 110 / 100 = 29;
  	// against a level 2 monster it becomes 29 * 3 / 2 = 43.
  	int t = (level * level + 6 * level) * (100 + attackBonusPct) / 100;
  
    // Skills replace the base with a fixed amount plus a share of the monster's max HP, each with
    // a cap, e.g. skill 3 on an 80-HP monster: 30 + 16 = 46, before the level scaling.
    if(skill == skillTypeC){

      t = 30 + ((2 * getMaxHp(index)) / 10);
      if(t > 430){
        t = 430;
      }
    }
    else if(skill == skillTypeA){

      t = 230 + ((22 * getMaxHp(index)) / 100);
      if(t > 974){
        t = 974;
      }
    }
    else if(skill == skillTypeB){

      t = 300 + ((25 * getMaxHp(index)) / 100);
      if(t > 1425){
        t = 1425;
      }
    }
    else if(skill == skillTypeD){

      t = 1000 + ((20 * getMaxHp(index)) / 100);
      if(t > 2600){
        t = 2600;
      }
    }

    // monsterLevel comes from monsterLevels, whose entries are all at least 1.
    t = t * level / monsterLevel;

    if(t < 0){

      t = 0;
    }
    return (short) t;
  }


  public final short getReceivedDamage(short index, short skill){

    int damage = getMonsterAttack(index);
   
    // Armour reduces the monster's attack by its percentage, e.g. 250 with 20% gives 200; the
    // result is clamped to 0..30000.
    damage = damage * (100 - defenseBonusPct) / 100;

    if(damage < 0){

      damage = 0;
    }
    if(damage > 30000){

      damage = 30000;
    }

    return (short) damage;
  }

  public final short getSkillCost(short skill){

    // Cost grows with the hero's level until each skill's cap, e.g. skill 0 at level 3 costs 4 * 9
    // + 19 * 3 + 300 = 393 qi; healing always costs 200 and unknown ids cost nothing.
    int skillLevel = level;
     
    if(skill == skillTypeC){
      if(skillLevel > 10){
       skillLevel = 10;
      }
      return (short) ((skillLevel * skillLevel * 3 + 19 * skillLevel + 100)  );
    }
    else if(skill == skillTypeA){
      if(skillLevel > 14){
       skillLevel = 14;
      }
      return (short) ((skillLevel * skillLevel * 4 + 19 * skillLevel + 300)  );
    }
    else if(skill == skillTypeB){
      if(skillLevel > 16){
       skillLevel = 16;
      }
      return (short) ((skillLevel * skillLevel * 3 + 10 * skillLevel + 900)  );
    }
    else if(skill == skillTypeD){
      if(skillLevel > 21){
       skillLevel = 21;
      }
      return (short) ((skillLevel * skillLevel * 4 + 10 * skillLevel + 1500)  );
    }
    else if(skill == skillTypeHeal){
      return 200;
    }
    else{
      return 0;
    }
  }

  public final int getExpReward(short index){

    int reward = 5;
    int m;

    // Multiplies by 3 then halves the same number of times, giving about 5 * 1.5^L with the
    // halvings rounding down, e.g. level 2: 45, 22, 11.
    for(m=0; m<monsterLevels[index]; m++){
      reward *= 3;
    }
    for(m=0; m<monsterLevels[index]; m++){
      reward /= 2;
    }

    return reward;
  }

  /**
   * Adds points, checks the total against the threshold for the next level and, if reached, raises
   * the level by one, refills HP and qi, adds newly unlocked skills and returns the message. Only
   * one level is gained per call.
   */
  public final String addExp(int points){

    exp+= points;

    String text = "获得"+points +"点经验";

    int xp = 0;
    // The threshold is a running sum over levels 2 .. level + 1 of lv * lv * (lv + 1) * (factor +
    // 3200) / 1000, where factor starts at 800 and grows by (165 + lv) / 150 per level.
    for(int l=1; l<level+1; l++){

      int lv = l + 1;
      int base = lv * lv * (lv + 1);
      int factor = 800;
      for(int m=1; m<lv; m++){
        factor = factor * (165 + lv) / 150;
      }
      // For level 1 the only term is lv 2: factor 800 * 167 / 150 = 890, and 12 * 4090 / 1000 =
      // 49, so 49 experience reaches level 2.
      xp += base * (factor + 3200) / 1000;
    }

    int newLevel = level + 1;

    if(exp >= xp){
      // New maxima from the new level, e.g. level 2: HP 15 * 4 + 60 = 120, qi 20 * 4 + 30 = 110.
      maxHp = hp = 15 * newLevel * newLevel + 30 * newLevel;
      maxQi = qi = 20 * newLevel * newLevel + 15 * newLevel;
      // The displayed level is 9 above the stored one, so level 2 is announced as 11.
      text += "。"+ heroName +"升为"+ (newLevel+9)+"级";

      /**
       * 学武功说明
       */
      for(int m=0; m<skillLevelReq.length; m++){
        // Adds each skill whose required level lies in (old, new], e.g. reaching level 3 adds
        // skill 3.
        if((skillLevelReq[m] > level) && (skillLevelReq[m] <= newLevel)){
          skillList[skillCount]= (short) m;
          skillCount++;

          // Only the name after "/n" is used in the message.
          int di = textTable[skillStatIds[m]].indexOf("/n");
          String name;
          if(di == -1){
          	name = textTable[skillStatIds[m]];
          }
          else{
            name = textTable[skillStatIds[m]].substring(di +2);
          }

          text += "，学会"+ name;
        }
      }

      level = newLevel;
    }

    return text;
  }

  /**
   * Uses or equips one item. Returns 0 when none is held or nothing happened, -1 for equipment and
   * permanent raises, the HP gained with bit 0x8000 set for HP potions, and the qi gained for qi
   * potions.
   */
  public final short useItem(short id){
  
    if(itemCounts[id] <= 0){

      return 0;
    }
    // Weapons 13..18 set the attack bonus and armour 7..12 the defence bonus.
    if(id == 13){
      
      attackBonusPct = 0;
    }
    else if(id == 14){
      
      attackBonusPct = 10;
    }
    else if(id == 15){
      
      attackBonusPct = 15;
    }
    else if(id == 16){
      
      attackBonusPct = 20;
    }
    else if(id == 17){
      
      attackBonusPct = 25;
    }
    else if(id == 18){
      
      attackBonusPct = 100;
    }
    
    else if(id == 7){
      defenseBonusPct = 0;
    }
    else if(id == 8){
      defenseBonusPct = 10;
    }
    else if(id == 9){
      defenseBonusPct = 15;
    }
    else if(id == 10){
      defenseBonusPct = 20;
    }
    else if(id == 11){
      defenseBonusPct = 25;
    }
    else if(id == 12){
      defenseBonusPct = 50;
    }

    if((id >= 7) && (id <= 18)){
      
      // Swaps gear: the old piece goes back into the bag and the new one leaves it; the slot is
      // (id - 7) / 6, 0 for armour and 1 for weapons.
      itemCounts[equipped[(id - 7) / 6]]++;
      itemCounts[id]--;
      equipped[(id - 7) / 6] = id;
      return -1;
    }

    int points = 0;
    

    if((id == 0 ) || (id == 1 ) || (id == 2 )){

      if(id == 0){
        points = 50;
      }
      if(id == 1){
        points = 200;
      }
      if(id == 2){
        // 30% of max HP, capped at what is missing, e.g. maxHp 120 and hp 100: 36 is cut to 20.
        points = maxHp * 30 / 100;
      }

      if((maxHp-hp) < points){
        points = (short) (maxHp-hp);
      }
      hp += points;

      // Bit 0x8000 tells the battle display this was HP, not qi.
      points |= 0x8000;

      itemCounts[id]--;
    }

    if((id == 4) || (id == 5) || (id == 6)){

      if(id == 4){
        points = 300;
      }
      if(id == 5){
        points = 500;
      }
      if(id == 6){
        points = maxQi * 30 / 100;
      }

      if((maxQi-qi) < points){
        points = (short) (maxQi-qi);
      }
      qi += points;

      itemCounts[id]--;
    }

    // Items 3 and 20 raise max HP or max qi by 20% without refilling them.
    if((id == 3) || (id == 20)){

      if(id == 3){
        maxHp = maxHp * 120 / 100;
      }
      if(id == 20){
        maxQi = maxQi * 120 / 100;
      }

      itemCounts[id]--;
      return -1;
    }
    
    // Items not handled above, such as 19, return 0 and are not consumed.
    return (short) points;
  }

  /**
   *存档
   */
  public final boolean saveGame() {

    // Writes the whole game state as one record; returns false if any storage or stream step
    // fails.
    try {

      // Opening with create first means the delete that follows finds the store even on the very
      // first save.
      RecordStore.openRecordStore("Hero", true).closeRecordStore();
      RecordStore.deleteRecordStore("Hero");

      // Recreated empty, so the store holds exactly the record written below.
      RecordStore rs = RecordStore.openRecordStore("Hero", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      
      // Field order and widths must stay in step with loadGame, which reads them back in the same
      // sequence.
      dos.writeShort(mapId);
      dos.writeShort(stage);
      dos.writeShort(cameraX);
      dos.writeShort(cameraY);
      dos.writeShort(heroX);
      dos.writeShort(heroY);
      dos.writeShort(heroDir);
      dos.writeInt(maxHp);
      dos.writeInt(hp);
      dos.writeInt(maxQi);
      dos.writeInt(qi);
      dos.writeInt(level);
      dos.writeInt(exp);
      dos.writeInt(gold);
      // The item counts and equipment slots are written at fixed lengths, 50 and 4; skills and
      // finished ids are written with their counts first.
      for(int k=0; k<50; k++){
        
        dos.writeShort(itemCounts[k]);
      }
      for(int k=0; k<4; k++){
      
        dos.writeShort(equipped[k]);
      }
      dos.writeShort(attackBonusPct);
      dos.writeShort(defenseBonusPct);
      dos.writeShort(skillCount);
      for(short j=0; j<skillCount; j++){
        
        dos.writeShort(skillList[j]);
      }

      dos.writeShort(doneCount);
      for(short j=0; j<doneCount; j++){

        dos.writeByte(doneIds[j]);
      }
      baos.flush();

      byte[] record = baos.toByteArray();

      // The record goes in only after the whole state is serialised, so a failure part-way adds
      // nothing.
      rs.addRecord(record, 0, record.length);

      baos.close();
      dos.close();

      rs.closeRecordStore();
    } catch (Exception e) {

      return false;
    }

    return true;
  }

  /**
   * Reads the first record back into the fields saveGame wrote; returns false when the store is
   * empty or any read fails. Map data is not reloaded here.
   */
  public final boolean loadGame() {

    try {

      RecordStore rs = RecordStore.openRecordStore("Hero", true);

      RecordEnumeration en = rs.enumerateRecords(null, null, false);

      // An empty store is closed before reporting that there is nothing to load.
      if (en.numRecords() == 0) {

        rs.closeRecordStore();
        return false;
      }

      // Only the first record of the enumeration is read, which is the only one saveGame ever
      // leaves.
      byte data[] = en.nextRecord();

      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      
      mapId = dis.readShort();
      stage = dis.readShort();
      cameraX = dis.readShort();
      cameraY = dis.readShort();
      heroX = dis.readShort();
      heroY = dis.readShort();
      heroDir = dis.readShort();
      maxHp = dis.readInt();
      hp = dis.readInt();
      maxQi = dis.readInt();
      qi = dis.readInt();
      level = dis.readInt();
      exp = dis.readInt();
      gold = dis.readInt();
      for(int k=0; k<50; k++){
        
        itemCounts[k] = dis.readShort();
      }
      for(int k=0; k<4; k++){
      
        equipped[k] = dis.readShort();
      }
      attackBonusPct = dis.readShort();
      defenseBonusPct = dis.readShort();
      skillCount = dis.readShort();
      for(int k=0; k<skillCount; k++){
        
        skillList[k] = dis.readShort();
      }
      
      doneCount = dis.readShort();
      for(int k=0; k<doneCount; k++){

        doneIds[k] = dis.readByte();
      }
      
      bais.close();
      dis.close();

      en.destroy();

      rs.closeRecordStore();

    } catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * 改变色彩
   */
  public final Image recolorImage(Image img, int r, int g, int b){

    // Copies the image into a new mutable one, reads its pixels as 4-bit ARGB, shifts selected
    // pixels a quarter of the way toward the colour (r, g, b), each a value 0..15, and writes them
    // back.
    short[] pixels = new short[img.getWidth() * img.getHeight()];
    Image mod = DirectUtils.createImage(img.getWidth(), img.getHeight(), 0);

    Graphics mg = mod.getGraphics();
    mg.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);

    DirectGraphics dg = DirectUtils.getDirectGraphics(mg);
    dg.getPixels(pixels,0, img.getWidth(),0,0, img.getWidth(), img.getHeight(),
      DirectGraphics.TYPE_USHORT_4444_ARGB);

    for(int j=0; j < img.getWidth() * img.getHeight(); j++){

      // Fully transparent pixels are skipped.
      if((pixels[j] & 0xf000) != 0){

        int cr = (pixels[j] & 0x0f00) >> 8;
        int cg = (pixels[j] & 0x00f0) >> 4;
        int cb = (pixels[j] & 0x000f);
        
        int dark = 2;

        // With a non-zero green target every visible pixel changes; otherwise only pixels whose
        // blue exceeds both red and green.
        if((g != 0 || ((cb > cg) && (cb > cr)))){

          // 向目标色靠拢四分之一
          int rr = ((r-cr) >> dark) + cr;
          // Each channel moves a quarter of the gap with a shift, e.g. 4 toward 15 gives (11 >> 2)
          // + 4 = 6, and 8 toward 0 gives (-8 >> 2) + 8 = 6.
          int rg = ((g-cg) >> dark) + cg;
          int rb = ((b-cb) >> dark) + cb;

          // The alpha nibble is kept; only the three colour nibbles are replaced.
          pixels[j] &= 0xf000;
          pixels[j] |= (rr << 8) & 0x0f00;
          
          pixels[j] |= (rg << 4) & 0x00f0;
          pixels[j] |= (rb) & 0x000f;
          
        }
      }
    }

    // Pixels are written back with the same 4-bit layout they were read in.
    dg.drawPixels(pixels, true,
        0,mod.getWidth(),0,0,
        mod.getWidth(), mod.getHeight(),
        0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    
    return mod;
  }

   /**
   *效果动画
   */
  protected final boolean drawEntity(Graphics g, byte ekl[]) {
    
    // Draws the owning event first, so an option list appears on top of the screen that opened it.
    if(ekl[4] != -1) drawEntity(g, findEntity(ekl[4]));
    
    String t;

    // Draws one frame of the event by type and advances its timed effect. Returns true when a
    // timed effect ended in this frame; clip, colour and font are restored before returning.
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    int originalColor = g.getColor();
    Font font = g.getFont();

    boolean effectEnded = false;

    // Dialogs, lists and the status panel wait on keys, so any running animation timer is stopped.
    if((ekl[2] == 2) || (ekl[2] == 8) || (ekl[2] == 11)) {
      
      stopDelayTimer();
    }
    // Skill-learning and object-edit events have nothing to draw and end at once.
    if((ekl[2] == 7) || (ekl[2] == 14)){

		  ekl[5] |= 1;
      ekl[5] &= ~0x10;
      effectEnded = true;
    }
    // Scripted walk: ticks 1 and 2 step the hero with key 4 on stage 0 or key 2 elsewhere, tick 3
    // sets the facing, tick 4 stops the timer and ends the event.
    if((ekl[2] == 13) && inEvent) {

        animFrame++;

        if(animFrame < 3) {
          
	        if(stage == 0){
            moveHero(Canvas.KEY_NUM4);
          }
          else{
            moveHero(Canvas.KEY_NUM2);
          }
        }
        else if(animFrame < 4) {
	        if(stage == 0){
	          heroDir = 2;
          }
          else{
	          heroDir = 0;
          }
        }
        
        else {

          stopDelayTimer();

          ekl[5] |= 1;
          ekl[5] &= ~0x10;
          
          if((ekl[5] & 0x20) != 0) {

            markDone(ekl);
          }

          repaint();
          effectEnded = true;
        }
    }
    /**
     *黑屏显示一段文字 
     */
    if(ekl[2] == 17) {
      
      animFrame++;
      
      if((animFrame > 1)&&(animFrame < 15)) {
        
      	g.setColor(colorBlack);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(ScrollTextCanvas.font);

        int lines;
        int length = textTable[ekl[7] & 0xff].length();

        // Enough lines for the text, e.g. 16 characters give 3 lines of 7, 7 and 2.
        for(lines=0; lines<((length/7) + 1); lines++){

          if((lines*7) >= length){

            break;
          }
          int pos = (lines+1)*7;
          if(pos > length){
            pos = length;
          }
          String line = textTable[ekl[7] & 0xff].substring(lines*7, pos);

          if((line != null) && (line.length() > 0)){

            drawOutlinedText(g, line, 20, 66 + lines * 17);
          }
        }
      }

      if(animFrame > 15) {

        stopDelayTimer();

        ekl[5] |= 1;
        ekl[5] &= ~0x10;

        repaint();
        effectEnded = true;
      }
    }

    if(ekl[2] == 16) {

      animFrame++;

      int[] sparkMasks = new int[]{1, 18, 1, 12, 1, 31};
      int[] sparkOffsets = new int[]{8, 8, 4, 4, 0x10, 0x00, 0x00, 0x10, 0xc, 0xc};

      // Bits 1..5 of sparkMasks[(frame-1)%5] choose which of five sparks appear, and spark k rises
      // 6*k px every 5 frames. Positions are map pixels from (144, 896). The effect ends at frame 18
      // (sparkMasks.length*3).
      for(int k=0; k<5; k++){
        
        if((sparkMasks[(((animFrame-1) % 5))] & (1 << (k+1))) != 0){

          g.drawImage(Hero.images[9],
                  144 + sparkOffsets[k*2] - cameraX,
                  896 + sparkOffsets[k*2+1] - animFrame/5*k*6 - cameraY,
                  Graphics.LEFT | Graphics.TOP);
        }
      }

      if(animFrame == (sparkMasks.length*3)){

        stopDelayTimer();

        ekl[5] |= 1;
        ekl[5] &= ~0x10;

        repaint();
        effectEnded = true;
      }
    }

    // Map change: tick 0 blacks the screen (showing the loading text when the effect code's high
    // nibble is 0), tick 1 loads the target stage, the following ticks reveal the new map, and the
    // event ends once the counter reaches 7.
    if((ekl[2] == 4) && inEvent) {
      
      int len = 7;

      if(animFrame >= len){

        stopDelayTimer();

        ekl[5] |= 1;
        ekl[5] &= ~0x10;

        repaint();
        effectEnded = true;
      }
      else if(animFrame <= 0){
        g.setColor(colorBlack);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        if((ekl[8] & 0xf0) == 0){

          animFrame++;

          drawOutlinedText(g, "地图载入中……", 14, 56);
        }
      }
      else if(animFrame == 1){
        animFrame++;

        // loadScene gets the old stage as the map the hero came from, which selects the entry
        // record of the new stage.
        short oldStage = stage;
        stage = ekl[7];
        loadScene(oldStage, ekl[7], true);
      }
      else{

        // The counter is raised before drawing, so the reveal is drawn for frames 3 to 7 and the
        // last step leaves no black.
        animFrame++;

        g.setColor(colorBlack);

        // Low nibble 1: a black box shrinking toward the centre, e.g. 128 x 128 at frame 3 is 74
        // wide from x 27.
        if((ekl[8] & 0x0f) == 1){
          
          g.fillRect((getWidth() * animFrame / 2 / len),
                  (getHeight() * animFrame / 2 / len),
                  getWidth() - (getWidth() * animFrame / len),
                  getHeight() - (getHeight() * animFrame / len));
        }
        else if((ekl[8] & 0x0f) == 2){

          // Low nibble 2: a black frame of four bars whose thickness shrinks with frames left, len
          // - animFrame.
          int animFrame2 = len-animFrame;

          g.fillRect(0, 0, getWidth(), getHeight() * animFrame2 / 2 / len);
          g.fillRect(0, getHeight() * animFrame2 / 2 / len,
                  (getWidth() * animFrame2 / 2 / len),
                  getHeight() - (getHeight() * animFrame2 * 2 / 2 / len));
          g.fillRect(getWidth() - (getWidth() * animFrame2 / 2 / len),
                  getHeight() * animFrame2 / 2 / len,
                  (getWidth() * animFrame2 / 2 / len),
                  getHeight() - (getHeight() * animFrame2 * 2 / 2 / len));
          g.fillRect(0,
                  getHeight() - (getHeight() * animFrame2 / 2 / len) - 1,
                  (getWidth()),
                  (getHeight() * animFrame2 / 2 / len));
        }

        else if((ekl[8] & 0x0f) == 3){

          // Low nibbles 3 to 6 shrink a black band toward the bottom, the top, the right or the
          // left edge.
          g.fillRect(0,
                  (getHeight() * animFrame / len),
                  getWidth(),
                  getHeight() - (getHeight() * animFrame / len));
        }
        else if((ekl[8] & 0x0f) == 4){

          g.fillRect(0, 0, getWidth(), getHeight() - (getHeight() * animFrame / len));
        }
        else if((ekl[8] & 0x0f) == 5){

          g.fillRect(
                  (getWidth() * animFrame / len),
                  0,
                  getWidth() - (getWidth() * animFrame / len),
                  getHeight());
        }
        else if((ekl[8] & 0x0f) == 6){

          g.fillRect(0,
                  0,
                  getWidth() - (getWidth() * animFrame / len),
                  getHeight());
        }
      }
    }

    // Dialog: white rounded box, optional portrait, and the lines of the current page.
    if(ekl[2] == 2) {

      // 有头像时文字不左移
      int textShift = 16;

      g.setColor(colorWhite);
      g.fillRoundRect(menuInset, menuY, menuW, menuH, 6, 6);

      g.setColor(0x2a5cad);
      g.drawRoundRect(menuInset, menuY, menuW, menuH, 6, 6);
      // A portrait is shown when either the sprite id or the frame is not -1; sprite -4 draws a
      // second tile below the first for a two-tile figure.
      if((ekl[9]!= -1) || (ekl[10] != -1)) {
        Image img = getTileImage(ekl[9], ekl[10]);
        int ox = getImageOffset(ekl[9], ekl[10]);
        g.setClip(menuInset + iconOffX, menuY + menuPad, 16, 32);
        g.drawImage(img, menuInset + iconOffX + ox, menuY + menuPad, Graphics.LEFT | Graphics.TOP);
        if(ekl[9] == -4){
          g.drawImage(
            getTileImage(ekl[9], ekl[10] + 1),
            menuInset + iconOffX, menuY + menuPad + tileH, Graphics.LEFT | Graphics.TOP
          );
        }
        
        g.setClip(cx, cy, cw, ch);
        textShift = 0;
      }

      // The text is re-read from its start each paint; after the loop rows holds the two lines of
      // page ekl[8], e.g. page 2 keeps characters 16..31.
      textPos = 0;
      String[] rows = new String[optionRows];

      for(short k=0; k<ekl[8]; k++) {
        
        for(short l=0; l<optionRows; l++){

          String ts = readText(ekl, optionChars);
          rows[l] = ts;
        }
      }

      for(int k=0; k<optionRows; k++) {

        String ts = rows[k];
        // Past the end of the text readText gives null, which stops the line loop.
        if(ts == null) {
          
          break;
        }

        g.setColor(colorBlack);
        g.setFont(ScrollTextCanvas.font);
        g.drawString(ts, menuInset + textX - textShift, menuY + menuPad + k * lineH,
          Graphics.LEFT | Graphics.TOP);
      }
    }
    
    /**
     *选项对话框 
     */
    if(ekl[2] == 8) {

      // Option list: panel, border, caption box at panelY + 80, visible rows, cursor and soft-key
      // labels.
      g.setColor(0xcfc2bc);
      g.fillRect(panelX, panelY, panelW, panelH);

      drawBorderRect(g, panelX, panelW, panelY, panelH);
      drawBorderRect(g, panelX, panelW, panelY + 80, 30 );

      // An empty list shows the message chosen by whoever built it.
      if(ekl[7] == 0){

        drawCaption(g, pendingMessage);
      }
      // Rows menuScroll .. menuScroll + visibleRows - 1, stopping at the row count in ekl[7].
      for(int k=menuScroll; k<(menuScroll + visibleRows); k++) {
        
        if(k >= ekl[7]){
          break;
        }

        String ts = textTable[ekl[7 + k * 2 + 1] & 0xFF];

        // Row texts may hold a description before "/n" and the shown name after it; the
        // description becomes the caption of the highlighted row.
        int di = ts.indexOf("/n");
        String info, name;
        if(-1 == di) {
          name = ts;
          info = "";
        }
        else {
          info = ts.substring(0, di);
          name = ts.substring(di +2);
        }

        if(ts == null) {
          
          break;
        }
        g.setFont(ScrollTextCanvas.font);
        if(k == menuCursor){
          
          drawCaption(g, info);

          g.setColor(colorBlue);
          g.drawImage(Hero.loadImage(0), panelX + 2, panelY
              + rowPadY + (k - menuScroll) * optionLineH,
            Graphics.LEFT | Graphics.TOP);
        }
        else{
        
          g.setColor(colorText);
        }

        g.drawString(name, panelX + textOffX, panelY
          + rowPadY + (k - menuScroll) * optionLineH,
          Graphics.LEFT | Graphics.TOP);
      }

      g.setFont(ScrollTextCanvas.font);
      // Labels for the left (confirm) and right (back) soft keys.
      drawOutlinedText(g, "确定", panelX + 2, panelY+panelH - listRowH-3);
      drawOutlinedText(g, "返回", panelX + panelW - 26, panelY+panelH - listRowH -3);
    }

    /**
     * 战斗画面
     */
    if(ekl[2] == 3) {
      // Battle screen: background and command bar, monster name and HP bar, hero HP and qi bars,
      // then the drawing and state change of the current phase.
      int sx = 0;
      int heroSpan = 60;
      int sy = 0;
      int rowY = 25;
      int sw = 128;
      int sh = getHeight() - 12;
      int heroRowY = 25;

      drawBattleBackground(g, sx, sy, sw, sh);

      g.setFont(ScrollTextCanvas.font);
      drawOutlinedText(g, monsterNames[ekl[7]], 2, 2);

      final int hpX = 38;
      // The monster HP bar scales to the remaining share, e.g. a 128-pixel screen gives barLen 84
      // and half HP fills 42 pixels.
      int barLen = getWidth() - 6 - hpX;

      g.setColor(colorBlack);
      g.drawRect(hpX + 3, 4, barLen + 1, 6);
      g.setColor(0xFF0000);
      g.fillRect(hpX + 4, 5,
        barLen * monsterHp / getMaxHp(ekl[7]), 5);

      int hpW = 34;
      g.setColor(0xFF0000);
      // Hero HP and qi bars are 34 pixels at full, side by side at the bottom.
      g.fillRect(hpX, getHeight() - 16, (hpW) * hp / maxHp, 5);
      g.setColor(0x0000FF);
      g.fillRect(hpX + 51, getHeight() - 16, (hpW) * qi / maxQi, 5);

      // The standing monster is hidden while its attack pose shows (phase 5) and jitters by one
      // pixel while it takes a hit (phase 8).
      if(ekl[22] != 5){

        if(ekl[22] == 8){

          g.drawImage(battleSprites[0], sx + (animFrame%2), sy + rowY, Graphics.LEFT | Graphics.TOP);
        }
        else{

	        g.drawImage(battleSprites[0], sx, sy + rowY, Graphics.LEFT | Graphics.TOP);
        }
      }

      int hx = sx + sw - heroSpan + 14;
      int hy = heroRowY + sy + rowY + 13;

      // The standing hero is hidden while an attack frame is drawn instead.
      if(ekl[22] != 6) g.drawImage(Hero.images[0], hx, hy, Graphics.LEFT | Graphics.TOP);

      // Back on the command bar the timer is stopped, so the battle waits for keys.
      if(ekl[22] == 1) {
        stopDelayTimer();
      }
      else if(ekl[22] == 6) {

        // Each attack runs for a fixed number of ticks (plain 2, skills 3: 4, 0: 6, 1: 10, 4: 4),
        // then picks a random jitter and moves to phase 8.
        if(chosenSkill == 99) {

	        g.drawImage(Hero.images[1], hx - 19 - 20, hy - 13 - 10, Graphics.LEFT | Graphics.TOP);

	        animFrame++;
	        if(animFrame == 2) {

	          shakeOffset = (int) (System.currentTimeMillis() % 3);
	          animFrame = 0;
	          ekl[22] = 8;
	        }
        }
        else if(chosenSkill == skillTypeC) {

          g.drawImage(Hero.images[10], hx - 45, hy - 13, Graphics.LEFT | Graphics.TOP);

	        g.drawImage(Hero.images[1], hx - 19, hy - 13, Graphics.LEFT | Graphics.TOP);

	        animFrame++;
	        if(animFrame == 4) {

	          shakeOffset = (int) (System.currentTimeMillis() % 4);
	          animFrame = 0;
	          ekl[22] = 8;
	        }
        }
        else if(chosenSkill == skillTypeHeal) {

	        // Healing restores up to 160 HP at once and goes straight to phase 11 to show the
	        // gain.
	        g.drawImage(Hero.images[0], hx, hy, Graphics.LEFT | Graphics.TOP);

          damageValue = 160;
          if(damageValue > (maxHp - hp)){
            damageValue = (short) (maxHp - hp);
          }
          hp += damageValue;
          damageValue |= 0x8000;
	        animFrame = 0;
	        ekl[22] = 11;
        }
        else if(chosenSkill == skillTypeA) {

          // From tick 2 on three copies of the sword frame are drawn at these x, y offsets.
          int[] copyOffsets = new int[]{5, 12, 0, 0, 12, 0 };

          if(animFrame > 1){
            for(int k=0; k<3; k++){
	            g.drawImage(Hero.images[10], sx + sw - heroSpan - 31 + copyOffsets[k*2],
                heroRowY + sy + rowY + copyOffsets[k*2+1], Graphics.LEFT | Graphics.TOP);
            }
          }

	        g.drawImage(Hero.images[1], sx + sw - heroSpan - 5,
            heroRowY + sy + rowY, Graphics.LEFT | Graphics.TOP);

	        animFrame++;
	        if(animFrame == 6) {

	          animFrame = 0;
	          shakeOffset = (int) (System.currentTimeMillis() % 5);
	          ekl[22] = 8;
	        }
        }
        else if(chosenSkill == skillTypeB) {

	        g.drawImage(Hero.images[1], sx + sw - heroSpan - 5,
            heroRowY + sy + rowY, Graphics.LEFT | Graphics.TOP);
	        g.drawImage(Hero.images[10], sx + sw - heroSpan - 31,
            heroRowY + sy + rowY, Graphics.LEFT | Graphics.TOP);

          // Seven falling pieces, piece k starting at tick fallStarts[k] and falling 15 pixels a
          // tick for fallFrames[k] ticks, e.g. piece 2 is at y 0 and 15 on ticks 4 and 5 and rests
          // at 30 from tick 6.
          int[] fallStarts = new int[]{ 1, 0, 4, 3, 0, 4, 1 };
          int[] fallFrames = new int[]{ 3, 4, 2, 3, 4, 2, 3 };
	          for(int k=0; k<7; k++){
              if(fallStarts[k] <= animFrame){
                int yy;
                if((fallStarts[k]+fallFrames[k]-1) < animFrame){
                  yy = sy + fallFrames[k]*15;
                }
                else{
                  yy = sy + (animFrame-(fallStarts[k]))*15;
                }
                // The cursor image is rotated to point downward for each piece.
                dg.drawImage(MenuCanvas.cursorImage, sx + 7*k, yy, Graphics.LEFT | Graphics.TOP,
                  DirectGraphics.ROTATE_270);
              }
            }
	        animFrame++;
	        if(animFrame == 10) {

	          animFrame = 0;
	          shakeOffset = (int) (System.currentTimeMillis() % 7);
	          ekl[22] = 8;
	        }
        }
        else if(chosenSkill == skillTypeD) {

          // Three sword frames rotated a quarter turn, 12 pixels apart.
          for(int k=0; k<3; k++){
            dg.drawImage(Hero.images[10], hx - 50 - k*12,
              hy - 13 - 20, Graphics.LEFT | Graphics.TOP,
              DirectGraphics.ROTATE_90);
          }

	        g.drawImage(Hero.images[1], hx - 19,
            hy - 13, Graphics.LEFT | Graphics.TOP);

	        animFrame++;
	        if(animFrame == 4) {

	          shakeOffset = (int) (System.currentTimeMillis() % 4);
	          animFrame = 0;
	          ekl[22] = 8;
	        }
        }
        else {
          
	        // An unknown skill id stops the timer and leaves the phase unchanged.
	        stopDelayTimer();

        }
      }
      else if(ekl[22] == 11) {

        // Shows the amount restored rising 2 pixels a tick for 5 ticks, yellow for HP and blue for
        // qi, then returns to the command bar.
        if(animFrame < 5) {

          t = "+" + (damageValue & 0x7fff);

          if((damageValue & 0x8000) != 0){

            g.setColor(0x00ffff00);
          }
          else{
		        g.setColor(0x000000ff);
          }
          
          g.drawString(t, sx + sw - heroSpan + 8, sy + rowY + 32 - animFrame * 2, Graphics.LEFT | Graphics.TOP);
	        animFrame++;
        }
        else {

          animFrame = 0;
	        ekl[22] = 1;
        }
      }
      else if(ekl[22] == 9) {

        // Monster's hit on the hero: the number rises for 5 ticks, then the damage is taken; at 0
        // HP the battle ends as lost (outcome 1).
        if(animFrame < 5) {
          
          short took = (short) (getReceivedDamage(ekl[7], chosenSkill) + shakeOffset);

          t = "-" + took;
		      g.setColor(colorWhite);
          g.drawString(t, sx + sw - heroSpan + 8, heroRowY + sy + rowY + 16 - animFrame * 2, Graphics.LEFT | Graphics.TOP);
          animFrame++;
        }
        else {

          // The amount subtracted is recomputed without the jitter shown above.
          short took = getReceivedDamage(ekl[7], chosenSkill);
          hp -= took;

          if(hp <= 0){

            hp = 0;
            ekl[5] |= 1;
	          menuCursor = 1;

            return finishEntity(ekl);
          }
          else{

            animFrame = 0;
	          ekl[22] = 1;
          }
        }
      }
      else if(ekl[22] == 8) {

        if(animFrame < 5) {
          
          // Hero's hit on the monster: the number rises for 5 ticks, then the damage is applied;
          // at 0 HP the reward is booked and the battle ends as won, otherwise the monster attacks
          // (phase 5).
          short took = (short) (computeDamage(ekl[7], chosenSkill) + shakeOffset);

          t = "-" + took;
		      g.setColor(colorWhite);
          g.drawString(t, sx + 16, sy + rowY - animFrame * 2, Graphics.LEFT | Graphics.TOP);
          animFrame++;
        }

        if(animFrame == 5) {

          short took = computeDamage(ekl[7], chosenSkill);
          monsterHp -= took;

          if(monsterHp <= 0){

            // Booked before the HP is clamped, so a two-phase fight sums the rewards of both
            // monsters.
            rewardPending += getExpReward(ekl[7]);
            monsterHp = 0;
          }

          animFrame = 0;

          if(monsterHp == 0){

            menuCursor = 0;
            ekl[5] |= 1;
            return finishEntity(ekl);
          }
          else{

	          ekl[22] = 5;
          }
        }

			}
      else if(ekl[22] == 5) {

            // Monster attack pose: most monsters are drawn near the hero for 4 ticks; monsters 11
            // and 20 stay in place for 10 ticks with sparks, each spark shown between its first
            // and last tick.
            animFrame++;

            int lim;

            if((ekl[7] != 11) && (ekl[7] != 20)){
              // The pose's right edge is placed at x 70, e.g. a 40-pixel pose starts at 30.
              sx = 60 - battleSprites[1].getWidth() + 10;
		          sy = 7;
              lim = 4;
            }
            else{
              lim = 10;
		        }
            g.drawImage(battleSprites[1], sx, sy + rowY, Graphics.LEFT | Graphics.TOP);

	          if((ekl[7] == 11) || (ekl[7] == 20)) {

              int[] sparkFirst = new int[]{ 1, 2, 3, 3, 3, 4, 4, 4 };
              int[] sparkLast = new int[]{ 2, 3, 4, 4, 4, 7, 7, 7 };
              int[] sparkX = new int[]{ 0, 8, 23, 18, 16, 48, 22, 46 };
              int[] sparkY = new int[]{ 0, 8, 18, 23, 16, 32, 38, 46  };

              for(int y=0; y<8; y++){
	              if((sparkFirst[y] <= animFrame) && (sparkLast[y] >= animFrame)){
                  g.drawImage(Hero.images[9], 50 + sparkX[y],
                    45 + sparkY[y], Graphics.LEFT | Graphics.TOP);
                }
              }
            }

            if(animFrame >= lim){
              animFrame = 0;
              // The jitter for the hero's damage number is chosen as phase 9 starts.
              shakeOffset = (int) (System.currentTimeMillis() % 4);
              ekl[22] = 9;
            }
      }
    }
    /**
     * 绘制属性面板
     */
    if(ekl[2] == 11) {
      
      // Status panel: stats on a brown background, level shown 9 above the stored one.
      final int statusBg = 0x856e61;
      int sx;
      int sy;
      g.setColor(statusBg);
      g.fillRect(0, 0, getWidth(), getHeight());
      sx = 2;
      sy = 2;
      g.setColor(colorWhite);
      g.setFont(ScrollTextCanvas.font);
      g.drawString("级别:" + (level +9)
        +"  " + "经验值:" + exp, sx, sy, Graphics.LEFT | Graphics.TOP);
      sy += lineH - 1;
      g.drawString("生命值:" + hp +"/"+ maxHp, sx, sy,
        Graphics.LEFT | Graphics.TOP);
      sy += lineH -1;
      g.drawString("气力值:" + qi +"/"+ maxQi, sx, sy,
        Graphics.LEFT | Graphics.TOP);
      sy += lineH -1;
      // Shown attack and defence are derived for display only, e.g. level 2 with a 10% weapon
      // shows 20 * 2 * 110 / 100 = 44.
      g.drawString("攻击力:" + (20 * level * (100+attackBonusPct) / 100)+
        "  防御力:" +
        (10 * level * (100+defenseBonusPct) / 100), sx, sy,
        Graphics.LEFT | Graphics.TOP);
      sy += lineH -1;
      g.drawString("金钱:" + gold, sx, sy,
        Graphics.LEFT | Graphics.TOP);
      sy += lineH -1;

      // Weapon from slot 1 and clothing from slot 0, each by its short name after "/n".
      int di = textTable[itemTextIds[equipped[1]]].indexOf("/n");
      String name;
      if(-1 == di){
          name = textTable[itemTextIds[equipped[1]]];
      }
      else{
        name = textTable[itemTextIds[equipped[1]]].substring(di +2);
      }
      g.drawString("武器:" + name, sx, sy, Graphics.LEFT | Graphics.TOP);
      sy += lineH -1;

      di = textTable[itemTextIds[equipped[0]]].indexOf("/n");
      if(-1 == di){
          name = textTable[itemTextIds[equipped[0]]];
      }
      else{
        name = textTable[itemTextIds[equipped[0]]].substring(di +2);
      }
      g.drawString("衣服:" + name, sx, sy, Graphics.LEFT | Graphics.TOP);
      sy += lineH -1;
      
      g.drawString("查看物品", sx, getHeight() - 13,
        Graphics.LEFT | Graphics.TOP);
      g.drawString("返回", getWidth() - 13 * 2, getHeight() - 13,
        Graphics.LEFT | Graphics.TOP);
    }

    
    // Font, colour and clip are restored so later drawing in the same paint is unaffected.
    g.setFont(font);
    g.setColor(originalColor);
    g.setClip(cx, cy, cw, ch);

    // An effect that ended and carries flag 0x20 is recorded as done.
    if(effectEnded && ((ekl[5] & 0x20) != 0)) {
      markDone(ekl);
    }
    
    return effectEnded;
  }

  /**
   * 事件结束处理
   */
  protected final boolean finishEntity(byte ekl[]){

    // Dialog: when finished, marks the linked event done, removes map objects, records this dialog
    // as done if flagged, and returns true; otherwise it moves to the next page and returns false.
    if(ekl[2] == 2) {

      if((ekl[5] & 0x01) != 0) {

        // The linked event is marked done and its map object removed; when it is not loaded, a
        // stub with only its id records it in doneIds so it loads as done later.
        if(ekl[3] != -1) {

          byte linkedEntity[] = findEntity(ekl[3]);

          if(null != linkedEntity) {
              markDone(linkedEntity);
              updateObjectTable(linkedEntity, false);
          }
          else {
            byte stub[] = new byte[27];
            stub[0] = ekl[3];
            markDone(stub);
          }
        }

        // A dialog's own map object is removed only when it is also flagged to be recorded as
        // done.
        if(((ekl[5] & 2) != 0)
          && ((ekl[5] & 0x20) != 0)) {

          updateObjectTable(ekl, false);
        }

        if((ekl[5] & 0x20) != 0) {

          markDone(ekl);
        }
        
        // Clearing the started bit lets drawActiveEntity run applyEntity again if the record is
        // pushed anew.
        ekl[5] &= ~0x10;

	      // Finishing dialog 0xc6 restarts the game.
	      if((ekl[0] & 0xff) == 0xc6){
          Hero.instance.resetGame();
        }

        return true; //Finished dialogs.
      }

      ekl[8]++; //Next page.
    }
    /**
     * 选项对话框
     */
    else if(ekl[2] == 8) {

      // Option list: nothing happens until it is finished with a chosen row or a cancel.
      if((ekl[5] & 0x01) == 0) {

        return false;
      }
      
      short parentOption;
      
      if(menuCursor == 0xff){

        parentOption = 0xff; //Cancel.
      }
      else{

        // The chosen value is the item or skill id kept next to the row's text id.
        parentOption = ekl[7 + menuCursor * 2 + 2];
      }
      // An empty list always reports a cancel.
      if(ekl[7] == 0){
        parentOption = 0xff;
      }
      //Option selected:

      if(ekl[4] != -1){

        byte parent[] = findEntity(ekl[4]);

        // A true result closes the list; a false one keeps it open by clearing its finished bit.
        if(handleOptionSelect(parentOption, parent)){

          // Detaching the owner stops drawEntity from drawing it behind this list.
          ekl[4] = -1;
          return true;
        }
        else{

          ekl[5] &= ~0x01;
          
          return false;
        }
      }

      return true;
    }
    else if(ekl[2] == 3){

      // Battle end, or the switch to a second monster when the record has flag 0x40 and the first
      // monster was beaten.
      if((ekl[5] & 0x01) != 0){
        
        if(((ekl[5] & 0x40) != 0) && (0 == menuCursor)) {
          
          // Clears both the finished bit and 0x40, so the second fight cannot chain again.
          ekl[5] &= ~0x41;
          // The follow-up monster for each first monster that has one; the table of pictures,
          // levels and names is indexed by the new value.
          if(ekl[7] == 6) {
            
            ekl[7] = 7;
          }
          else if(ekl[7] == 8) {
            
            ekl[7] = 12;
          }
          else if(ekl[7] == 9) {
            
            ekl[7] = 13;
          }
          else if(ekl[7] == 18) {
            
            ekl[7] = 19;
          }
          
          // Back to the command bar with full HP and pictures of the new monster; returning false
          // keeps the battle running.
          ekl[22] = 1;

          monsterHp = getMaxHp(ekl[7]);
          int tw, th;
          Image img = null;

          int type = spriteKind[ekl[7]];
          img = Hero.loadImage(9+type);
          tw = img.getWidth();
          th = img.getHeight();
          battleSprites[0] = DirectUtils.createImage(splitX[type], th, 0);
          battleSprites[0].getGraphics().drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
          
          battleSprites[1] = DirectUtils.createImage(tw-splitX[type], th, 0);
          battleSprites[1].getGraphics().drawImage(img, -splitX[type], 0, Graphics.LEFT | Graphics.TOP);

          img = null;
          System.gc();
          return false;
        }
        else{

          // The monster pictures are released first; the hero battle frames are released after the
          // result dialog is queued.
          battleSprites[0] = null;
          battleSprites[1] = null;
          
          System.gc();

          String t = "";

          // Won: adds the gold and loot, grants the booked experience and blocks the trigger area
          // that started the fight.
          if(0 == menuCursor){

            String won = "战斗胜利。得到 ";

            if(ekl[8] >0){
              won += ekl[8] +" 两银子";
            }
            // The gold added is the amount rolled at the start of this fight.
            gold += ekl[8];

            for(int k=0; k<ekl[9]; k++) {

              int di = textTable[itemTextIds[ekl[9 + k * 2 + 1]]].indexOf("/n");
              String name;

              if(di == -1) {

              	name = textTable[itemTextIds[ekl[9 + k * 2 + 1]]];
              }
              else {

                name = textTable[itemTextIds[ekl[9 + k * 2 + 1]]].substring(di +2);
              }
              won += "，"+ ekl[9 + k * 2 + 2] +" 个"+ name;
              itemCounts[ekl[9 + k * 2 + 1]] += ekl[9 + k * 2 + 2];
            }
	          t = won + "，";
            String extra = addExp(rewardPending);
            if(extra != null){
            	t += extra;
            }
            // Until clearPendingFlags runs, the same area cannot start the fight again.
            currentTrigger[1] |= 0x01;

            if((ekl[5] & 0x20) != 0) {
    
              markDone(ekl);
            }

            if((ekl[5] & 2) != 0) {

	            updateObjectTable(ekl, false);
            }
          }
          if(1 == menuCursor){
            t = "看来我还需要好好练功。";
          }
          if(2 == menuCursor){
            t = "师父教导我：三十六计走为上。";
          }
          // Restores the payload from the copy taken at the start, so the next fight with this
          // record rolls gold again and starts with the first monster.
          for(int k=7; k<27; k++){
            ekl[k] = savedEntity[k];
          }
          // Flag 0x40 is put back if the start copy had it, so a lost or fled two-phase fight can
          // be replayed in full.
          if((savedEntity[5] & 0x40) != 0){
            ekl[5] |= 0x40;
          }
          savedEntity = null;

          // Winning the fight with event 0x01 on stage 7 snaps the hero to a tile column, places
          // two objects either side of him and pushes fourteen listed events.
          if((stage == 7) && (0 == menuCursor)
            && (ekl[0] == 0x01)){
            heroX = (short) (heroX / 16 * 16);
            byte linked[] = new byte[27];
            
            linked[5] |= 0x02;
            linked[1] = (byte) stage;
            linked[6] = 0x7c;
            linked[25] = (byte) ((this.heroX - 16) / 16);
            linked[24] = (byte) (this.heroY / 16 + 1);

            // Tile codes 0x7c and 0x7a both have high bits 0x40, so each becomes a two-tile object
            // raised one tile.
            updateObjectTable(linked, true);

            linked[6] = 0x7a;
            linked[25] = (byte) ((this.heroX + 16) / 16);
            linked[24] = (byte) (this.heroY / 16 + 1);

            updateObjectTable(linked, true);

            addEntity(findEntity((byte) 0xb4));
            addEntity(findEntity((byte) 0xb3));
            addEntity(findEntity((byte) 0xb2));
            addEntity(findEntity((byte) 0xda));
            addEntity(findEntity((byte) 0x2c));
            addEntity(findEntity((byte) 0xb1));
            addEntity(findEntity((byte) 0xb0));
            addEntity(findEntity((byte) 0xaf));
            addEntity(findEntity((byte) 0xae));
            addEntity(findEntity((byte) 0xad));
            addEntity(findEntity((byte) 0x2b));
            addEntity(findEntity((byte) 0x5e));
            addEntity(findEntity((byte) 0xab));
            addEntity(findEntity((byte) 0x2a));
          }
          
          // The outcome message goes into textTable[7] and is shown as a dialog with portrait
          // sprite -5.
          byte list[] = new byte[27];
  
          initEntity(list, (byte) (-5), (byte) 0, (byte) 2);
          list[9] = -5;
          list[10] = 0;
          textTable[7] = t;
          list[11] = 1;
          list[12] = 7;
  
          addEntity(list);
  
          if(applyEntity(list)) {
            removeEntity(list);
          }
  
  	      // Hero battle frames and the command bar are freed once the dialog is queued.
  	      Hero.images[8] = null;
  	      Hero.images[10] = null;
  	      Hero.images[1] = null;
  	      Hero.images[0] = null;
  	      System.gc();
          return true;
        }
      }
      else{
        // Before the battle has been answered, phase 0 becomes 1 so the command bar shows.
        if(ekl[22] == 0){

          ekl[22] = 1;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Carries out an option-list choice for the list's owner. Returns true when the list should
   * close, false to keep it open.
   */
  protected final boolean handleOptionSelect(short option, byte parent[]){

    if(parent[2] == 3) {
      
      // Skill list in battle: cancel returns to the command bar; a skill is paid for in qi (plain
      // attack 99 is free) and its attack animation starts.
      if(parent[22] == 7) {

        if(option == 0xff){

          parent[22] = 1;
        }
        else{

          chosenSkill = option;
          if(chosenSkill != 99){
	          qi -= getSkillCost(chosenSkill);
          }

          parent[22] = 6;
          startDelayTimer(delayMs);
        }
      }
      else if(parent[22] == 12) {

        // Item list in battle: cancel and item 19 return to the command bar; other items are used.
        if(option == 0xff){

          parent[22] = 1;
        }
        else if(option == 19){

          parent[22] = 1;
          return true;
        }
        else{

          damageValue = useItem(option);

          // Equipment and permanent raises return -1 and end the turn silently; potions go to
          // phase 11 to show the gain.
          if(damageValue == -1){
            
            parent[22] = 1;
          }
          else{

            startDelayTimer(delayMs);
            parent[22] = 11;
          }
        }
      }
      else if(parent[22] == 0) {

        // A list closing while the battle is still in phase 0 lets finishEntity start it.
        return finishEntity(parent);
      }

      return true;
    }
    else if(parent[2] == 11) {
      
      // Status panel: cancel only closes the list and gives the panel the keys again.
      if(option == 0xff){

        return true; //Give focus back.
      }
      if(option == 19){
        textTable[7] = "此物品目前无法使用！";
      }
      else{
        // The item is used, then textTable[7] tells what happened: equipping for ids 7..18, using
        // for the rest.
        useItem(option);

        int di = textTable[itemTextIds[option]].indexOf("/n");
        String part;
        if(-1 == di){
          part = textTable[itemTextIds[option]];
        }
        else{
          part = textTable[itemTextIds[option]].substring(di +2);
        }

        if((option >= 7) && (option <= 18)){
          textTable[7] = "装备"+ part;
        }
        else{
          textTable[7] = "使用了一个"+ part;
        }
      }

      // Sends confirm to the panel, which builds a fresh item list with the new counts.
      handleMenuInput(parent, Canvas.KEY_NUM5);

      byte linked[] = new byte[27];
      initEntity(linked, (byte) (-5), (byte) 0, (byte) 2);
      // The result dialog is owned by id -3, the id of the item list just rebuilt, so it is drawn
      // on top of it.
      linked[4] = -3;
      linked[9] = -1;
      linked[10] = -1;
      linked[11] = 1;
      linked[12] = 7;

      addEntity(linked);

      if(applyEntity(linked)) {
        removeEntity(linked);
      }

        return true;
    }
    else if(parent[2] == 15) {
      
      // Shop: cancel hides the shop itself; a purchase keeps the list open (return false).
      if(option == 0xff){

        /* Hide parent window. */
        parent[5] |= 1;
        return true;
      }

      String name;

      // Gold is checked against the price before buying; too little gold shows a message instead.
      if(itemPrices[option] > gold){

        textTable[7] = "你的银两不够！";
      }
      else{
        int di = textTable[itemTextIds[option]].indexOf("/n");

        if(-1 == di){
        	name = textTable[itemTextIds[option]];
        }
        else{
          name = textTable[itemTextIds[option]].substring(di +2);
        }

        // One item is bought per confirm and its price taken from gold.
        textTable[7] = "购买了一个"+ name;
        itemCounts[option]++;
        gold -= itemPrices[option];
      }

      byte linked[] = new byte[27];
      initEntity(linked, (byte) (-5), (byte) 0, (byte) 2);
      linked[4] = -3;
      linked[9] = -1;
      linked[10] = -1;
      linked[11] = 1;
      linked[12] = 7;

      addEntity(linked);

      if(applyEntity(linked)) {
        removeEntity(linked);
      }

    return false;
    }
    
    // Any other owner is finished and closed along with the list.
    parent[5] |= 0x01;
    finishEntity(parent);
    
    return false;
  }

  /**
   * 在地图物件表中加入或移除事件对应的图块
   */
  public final void updateObjectTable(byte[] ea, boolean add) {

    // Adds a record for an event's map object, or marks every matching record removed. Only events
    // with flag 0x02 on the current stage count.
    if((ea[5] & 2) == 0) {
      return;
    }
    if((ea[1] & 0xf) != stage) {
      return;
    }

    int kind = 0;
    int liftY = 0;
    // The top two bits of the tile code choose the kind: 0x40 a two-tile object (-4) raised one
    // tile, 0x80 a mirrored tile (-8), 0x00 a single tile (127); 0xC0 leaves kind 0.
    if((ea[6] & 0xc0) == 64) {
      kind = -4;
      liftY = tileH;
    }
    else if((ea[6] & 0xc0) == 128) {
      kind = -8;
      liftY = 0;
    }
    else if((ea[6] & 0xc0) == 0) {
      kind = 127;
      liftY = 0;
    }

    // The low six bits are the tile index, e.g. code 0x7c gives kind -4 and tile 60.
    byte tile = (byte) (ea[6] & ~0xc0);

    // Removal compares kind, tile, pixel position and group, so it only hits records placed from
    // the same event data.
    if(!add) {
      for(int k=0; k<objectCount; k++) {
        if((objectTable[k * objectStride + 0] != -1)
          && (objectTable[k * objectStride + 0] == kind)
          && (objectTable[k * objectStride + 1] == tile)
          && (objectTable[k * objectStride + 2] == ea[25] * tileW)
          && (objectTable[k * objectStride + 3] == ea[24] * tileH - liftY)
          && (objectTable[k * objectStride + 5] == ea[1])) {
          objectTable[k * objectStride + 0] = -1;
        }
      }
      return;
    }

    // Position comes from the event's column and row, e.g. column 31, row 31 with 16-pixel tiles
    // and a two-tile object: x 496, y 480.
    objectTable[objectCount * objectStride + 0] = (short) kind;
    objectTable[objectCount * objectStride + 1] = tile;
    objectTable[objectCount * objectStride + 2] = (short) (ea[25] * tileW);
    objectTable[objectCount * objectStride + 3] = (short) (ea[24] * tileH - liftY);
    // The depth line is the bottom of the event's tile, e.g. row 31 gives 512; paint compares it
    // with the hero's feet.
    objectTable[objectCount * objectStride + 4] = (short) (ea[24] * tileH + tileH);
    objectTable[objectCount * objectStride + 5] = ea[1];
    objectCount++;
  }

  /**
   * 初始化事件数据头
   */
  public static final void initEntity(byte[] p, byte id, byte user, byte type) {
    
    // Fills the header only: id, group, type, no flags, no owner, no link; the other bytes keep
    // their current values.
    p[0] = id;
    p[1] = user;
    p[2] = type;
    p[5] = 0;
    p[4] = -1;
    p[3] = -1;
  }

  /**
   * Reuses the first empty or done slot, otherwise appends; the same record can be present twice
   * if pushed twice.
   */
  public final void addEntity(byte[] p) {
    
    for(short k=0; k<activeCount; k++){
      if((activeEntities[k] == null) ||
        ((activeEntities[k][5] & 0x08) != 0)){

        activeEntities[k] = p;
        return;
      }
    }

    activeEntities[activeCount++] = p;
  }

  /**
   * Matches by array identity and clears only the first slot holding it.
   */
  public final void removeEntity(byte[] p) {
    
    for(short k=0; k<activeCount; k++){

      if(activeEntities[k] == p){

        activeEntities[k] = null;
        break;
      }
    }
  }

  /**
   * Unblocks every trigger area, letting won fights be met again.
   */
  public final void clearPendingFlags() {

    for(short k=0; k<triggerAreaCount; k++){
      triggerAreas[k][1] &= ~0x01;
    }
  }

  /**
   * Loads level id: trigger areas of the current stage from i.pak, then the level's bounds and
   * layer, the entry position for the current (mapId, stage) pair, the window of tile rows from
   * 0.pak, and finally fixed per-level changes. Read errors are swallowed.
   */
  protected final void loadLevel(short id) {
    
    // The object table is emptied here; loadScene refills it with refreshSprites afterwards.
    objectCount = 0;
    DataInputStream is = null;
    try {
      
      // The old map is released before reading so both maps are never held at once.
      tileMap = null;
      System.gc();
      is = new DataInputStream(getClass().getResourceAsStream("/i.pak"));
      int areaCount = is.read();

      triggerAreaCount = 0;
      for(int k=0; k<areaCount; k++){

        // Area layout: stage, left, top, right, bottom, id count, then the event ids.
        byte areaStage = (byte) is.read();
        byte left = (byte) is.read();
        byte top = (byte) is.read();
        byte right = (byte) is.read();
        byte bottom = (byte) is.read();
        byte idCount = (byte) is.read();
        // The array is sized by the stored id count plus the 7 header bytes.
        byte area[] = new byte[idCount + 7];

        area[0] = areaStage;
        area[1] = 0;
        area[2] = left;
        area[3] = top;
        area[4] = right;
        area[5] = bottom;
        area[6] = idCount;

        for(short l=0; l<area[6]; l++) {

          area[6 + l + 1] = (byte) is.read();
        }

        // Filtering uses the stage field, so callers must set stage before loading.
        if((area[0] == stage) || ((area[0] & 0xf0) != 0)){
          triggerAreas[triggerAreaCount++] = area;
        }
      }

      // Level table: a count, then 5 bytes per level (layer mode, min and max column, min and max
      // row); e.g. id 2 skips the first 10 bytes.
      int cnt = is.read();
      is.skip(id*5);
      layerMode = is.read();
      mapMinX = is.read()*tileW;
      mapMaxX = is.read()*tileW;
      mapMinY = is.read()*tileH;
      mapMaxY = is.read()*tileH;
      // The rest of the table is skipped so the stream sits at the entry records.
      is.skip((cnt-1-id)*5);

      // Entry records are read in turn until one matches the map came from and the current stage;
      // if none matches, the values of the last record stay.
      cnt = is.read();
      for(int i=0;i<cnt;i++) {
          
          int fromId = is.read();
          int destId = is.read();
          
        startX = is.read()*tileW;
        startY = is.read()*tileH;
        cameraX = (short)(is.read()*tileW);
        cameraY = (short)(is.read()*tileH);
        heroDir = (short)is.read();
        
        if((fromId == mapId) && (destId == stage)){
          break;
        }
      }
      
      is.close();
      System.gc();
      
      is = new DataInputStream(getClass().getResourceAsStream("/0.pak"));
      // 0.pak starts with two header bytes, then each layer as width, height and width * height
      // cells.
      is.readFully(new byte[2]);
      
      // Layers before this level's layer mode are skipped whole.
      for(int i=0;i<layerMode;i++) {

        int width = is.read(), height=is.read();
        
        int size = width*height;
        is.skip(size);
      }
      
      int width = is.read(), height=is.read();
      // Window size in cells, inclusive of both bounds, e.g. columns 0..496 pixels give 32.
      mapCols = (short)((mapMaxX - mapMinX) /tileW + 1);
      mapRows = (short)((mapMaxY - mapMinY) /tileH + 1);

      tileMap = new byte[mapCols*mapRows];
      
      //copy required data:
      for(int y=0;y<height;y++) {

      	// Layer mode 1 stores only the left half of each row; the right half is its mirror image.
      	if(layerMode == 1) {
          
          is.readFully(tileMap, (y - mapMinY/tileH)*mapCols, width);

          // 右半边为左半边的镜像
          for(int copied=0; copied < width; copied++){

            // Column width + c copies column width - 1 - c, e.g. with width 10 column 10 takes
            // column 9 and column 11 takes column 8.
            tileMap[(y)*mapCols + width + copied] = tileMap[(y)*mapCols + width - 1  - copied];
          }

        }
        else if((y < mapMinY/tileH) || (y > mapMaxY/tileH)) {
          
          // Rows outside the window are skipped.
          is.skip(width);
          continue;
        }
        else {
          
          // Only the window's columns are kept: the columns left of it are skipped, mapCols cells
          // are read, and the rest of the row is skipped.
          is.skip(mapMinX/tileW);
            
            is.readFully(tileMap,(y - mapMinY/tileH)*mapCols,mapCols);
          
            is.skip(width - 1 - mapMaxX/tileW);
          
        }
      }
      
      is.close();
      System.gc();
      
    } catch (Exception e) {
    }

	  // Level 0 gets four cells overwritten with tile 15 after loading.
	  if(id == 0){

      tileMap[291] = 0xf;
      tileMap[290] = 0xf;
      tileMap[68] = 0xf;
      tileMap[51] = 0xf;
    }
   // Level 2 starts with one two-tile object already in the table.
   if(id == 2){

      objectTable[0] = -4;
      objectTable[1] = 0x2e;
      objectTable[2] = 19*16;
      objectTable[3] = 48*16;
      objectTable[4] = 50*16;
      objectTable[5] = id;
      objectCount = 1;
   }

      // While event 0x01 is not done, level 7 starts with four single-tile objects from this
      // table, 6 shorts each.
      if((id == 7) && ((findEntity((byte) 0x01)[5] & 0x08) == 0)) {
          
        short[] tiles = new short[]{
          0x7f, 42, 9*16, 57*16, 58*16, id,
          0x7f, 43, 10*16, 57*16, 58*16, id,
          0x7f, 44, 9*16, 56*16, 58*16, id,
          0x7f, 45, 10*16, 56*16, 58*16, id
        };

        System.arraycopy(tiles, 0, objectTable, 0, 24);

        objectCount = 4;
      }
  }

  /**
   * Fills the fixed texts; item and skill entries hold a description, "/n" and the name, at the
   * indices listed in itemTextIds and skillStatIds. Entries 140 to 159 are left for run-time list
   * rows.
   */
  public final void loadTextTable() {

    textTable[10] = "\u6cbb\u7597\u8dcc\u6253\u635f\u4f24\u7684\u826f\u836f\uff0c\u52a0\u884050\u70b9/n\u91d1\u521b\u836f";
    textTable[11] = "\u4e00\u79cd\u6062\u590d\u4f53\u529b\u7684\u7075\u836f\uff0c\u52a0\u8840200\u70b9/n\u798f\u7075\u6563";
    textTable[12] = "\u6b66\u6797\u5947\u836f\uff0c\u52a0\u6ee1\u8840\u768430%/n\u5927\u8fd8\u4e39";
    textTable[13] = "\u540d\u8d35\u795e\u836f\uff0c\u5f53\u524d\u8840\u6700\u5927\u503c\u52a020%/n\u7d2b\u9704\u91d1\u4e39";
    textTable[14] = "\u6062\u590d\u4ed9\u6c14\u7684\u826f\u836f\uff0c\u4ed9\u6c14\u52a0300\u70b9/n\u767e\u82b1\u6c14\u8840\u4e38";
    textTable[15] = "\u4ed9\u5c71\u7075\u836f\uff0c\u4ed9\u6c14\u52a0500\u70b9/n\u7075\u829d\u8349";
    textTable[16] = "\u4ed9\u59d1\u6240\u917f\uff0c\u52a0\u6ee1\u6c14\u768430%/n\u78a7\u534e\u743c\u6d46";
    textTable[17] = "\u767e\u70bc\u7cbe\u94a2\u6253\u9020\u800c\u6210/n\u7cbe\u94a2\u7532";
    textTable[18] = "\u6df7\u4e4c\u91d1\u4e1d\u7f16\u5236\u800c\u6210\uff0c\u9632\u5fa1+10%/n\u91d1\u7f15\u7532";
    textTable[19] = "\u8f9f\u9b3c\u9a71\u90aa\u4e4b\u5b9d\u7532\uff0c\u9632\u5fa1+15%/n\u8f9f\u90aa\u7532";
    textTable[20] = "\u5730\u5e9c\u9547\u754c\u4e4b\u5b9d\uff0c\u9632\u5fa1+20%/n\u7384\u51a5\u7532";
    textTable[21] = "\u9f99\u9cde\u6240\u5236\uff0c\u575a\u97e7\u65e0\u6bd4\uff0c\u9632\u5fa1+25%/n\u9f99\u9cde\u7532";
    textTable[22] = "\u4e43\u795e\u7269\uff0c\u7d2b\u91d1\u9f99\u62a4\u4f53\uff0c\u9632\u5fa1\u52a0\u500d/n\u7d2b\u91d1\u9f99\u7eb9\u94e0";
    textTable[23] = "\u9ed1\u6697\u4e4b\u5251\uff0c\u4f7f\u7528\u8005\u53d7\u8bc5\u5492/n\u571f\u51a5\u5251";
    textTable[24] = "\u964d\u5996\u9664\u9b54\u4e4b\u5229\u5668\uff0c\u653b\u51fb+10%/n\u8f9f\u9b3c\u5251";
    textTable[25] = "\u805a\u5929\u5730\u7075\u6c14\u4e4b\u7384\u94c1\u94f8\u6210\uff0c\u653b\u51fb+15%/n\u7384\u94c1\u5251";
    textTable[26] = "\u4f20\u8bf4\u6709\u5251\u9b54\u85cf\u8eab\u4e8e\u6b64\uff0c\u653b\u51fb+20%/n\u9b3c\u715e\u5251";
    textTable[27] = "\u5f11\u9b54\u4e4b\u65f6\uff0c\u6709\u9f99\u541f\u4e4b\u58f0\uff0c\u653b\u51fb+25%/n\u9f99\u541f\u5251";
    textTable[28] = "\u4e7e\u5764\u771f\u4eba\u6614\u65e5\u65a9\u9b54\u6240\u7528\uff0c\u653b\u51fb\u52a0\u500d/n\u4e7e\u5764\u4f0f\u9b54\u5251";
    textTable[29] = "\u4ed9\u754c\u79d8\u836f\uff0c\u5f53\u524d\u6c14\u6700\u5927\u503c\u52a020%/n\u5929\u4e00\u795e\u6c34";
    textTable[30] = "\u597d\u5427\uff0c\u5e08\u5144\uff0c\u90fd\u542c\u4f60\u7684\uff01";
    textTable[31] = "\u54a6\uff1f\u5c0f\u5e08\u59b9\uff01\u4f60\u5728\u8fd9\u513f\u5e72\u4ec0\u4e48\uff1f";
    textTable[32] = "\u554a\uff1f\uff01\u5e08\u5144\uff01\u662f\u4f60\uff1f\u4f60\u3001\u4f60\u5413\u6b7b\u6211\u4e86\uff01\u6211\u8fd8\u4ee5\u4e3a\u2026\u2026";
    textTable[33] = "\u6211\u4e0d\u662f\u597d\u597d\u7684\u4e48\uff01\u4f60\u600e\u4e48\u4f1a\u5728\u8fd9\u513f\uff1f";
    textTable[34] = "\u6211\u4e0d\u76f8\u4fe1\u5e08\u5144\u4f60\u4f1a\u6b7b\uff0c\u628a\u5bb0\u76f8\u5973\u513f\u9001\u56de\u4eac\u57ce\u540e\uff0c\u5c31\u56de\u6765\u5230\u5904\u627e\u2026\u2026\u545c\uff5e\uff5e";
    textTable[35] = "\u50bb\u4e2b\u5934\uff0c\u4e56\uff0c\u522b\u54ed\uff01";
    textTable[36] = "\u554a\uff1f\uff01\u90a3\u4e2a\u5c71\u8d3c\u5934\u600e\u4e48\u4f1a\u548c\u4f60\u5728\u4e00\u8d77\uff1f";
    textTable[37] = "\u5973\u8d3c\uff0c\u7eb3\u547d\u6765\uff01\uff01";
    textTable[38] = "\u5e08\u59b9\u5148\u522b\u52a8\u624b\uff01\u51b0\u83b2\u662f\u6211\u4eec\u81ea\u5df1\u4eba\uff01\u8be6\u60c5\u6211\u4ee5\u540e\u518d\u6162\u6162\u8ddf\u4f60\u8bf4\u2026\u2026";
    textTable[39] = "\u51b0\u83b2\uff0c\u4f60\u600e\u4e48\u4e86\uff01\uff1f";
    textTable[40] = "\u51b0\u83b2\u7a81\u7136\u5168\u8eab\u53d8\u7eff\uff0c\u795e\u5fd7\u4e0d\u6e05";
    textTable[41] = "\u5e08\u5144\uff0c\u4f60\u770b\uff01\u5979\u662f\u600e\u4e48\u4e86\uff1f\u597d\u53ef\u6015\uff5e\uff5e";
    textTable[42] = "\u7cdf\u4e86\uff0c\u5979\u597d\u8c61\u662f\u88ab\u5165\u9b54\u4e86\uff01\u5e08\u59b9\uff0c\u6211\u4eec\u5feb\u8054\u624b\u53d1\u52a8\u201c\u9a71\u9b54\u5492\u201d\uff01";
    textTable[43] = "\u53d1\u52a8\u201c\u9a71\u9b54\u5492\u201d";
    textTable[44] = "\u51b0\u83b2\u6062\u590d";
    textTable[45] = "\u6211\u3001\u6211\u600e\u4e48\u4e86\uff1f";
    textTable[46] = "\u4f60\u521a\u624d\u5165\u9b54\u4e86\uff01\u600e\u4e48\u4f1a\u8fd9\u6837\u5462\uff1f";
    textTable[47] = "\u7ec8\u4e8e\u8d70\u51fa\u6765\u4e86\uff0c\u6211\u4eec\u8fd8\u662f\u8d76\u7d27\u53bb\u5929\u5c71\u5427\uff0c\u53d6\u706b\u9f99\u795e\u5f29\u8981\u7d27\uff01";
    textTable[48] = "\u5bf9\u554a\uff01\u4f60\u600e\u4e48\u4f1a\u88ab\u5165\u9b54\u5462\uff1f";
    textTable[49] = "\u4ece\u8fd9\u91cc\u4e00\u76f4\u5f80\u4e1c\uff0c\u5c31\u53ef\u4ee5\u5230\u5929\u5c71\u4e86\u3002";
    textTable[50] = "\u6211\u3001\u6211\u4e0d\u77e5\u9053\uff01\u6211\u4ec0\u4e48\u90fd\u4e0d\u77e5\u9053\uff01\u4f60\u4eec\u4e0d\u8981\u95ee\u4e86\uff01\u545c\uff5e\u545c\uff5e";
    textTable[51] = "\u51b0\u83b2\u4f60\u522b\u6fc0\u52a8\uff0c\u6211\u4eec\u521a\u624d\u5df2\u7ecf\u7528\u201c\u9a71\u9b54\u5492\u201d\u6682\u65f6\u9547\u4f4f\u4e86\u4f60\u4f53\u5185\u9b54\u6027\u7684\u53d1\u4f5c\uff0c\u4f60\u5148\u4f11\u606f\u4e00\u4e0b\uff01";
    textTable[52] = "\u201c\u9a71\u9b54\u5492\u201d\u53ea\u80fd\u6682\u65f6\u9547\u4f4f\u9b54\u6027\u7684\u53d1\u4f5c\uff0c\u5374\u4e0d\u80fd\u6e05\u9664\u3002\u8fd9\u8be5\u600e\u4e48\u529e\u5462\uff1f";
    textTable[53] = "\u5e08\u5144\uff0c\u6211\u4ee5\u524d\u542c\u5e08\u5085\u8bf4\u8fc7\uff0c\u8981\u5f7b\u5e95\u7834\u89e3\u5165\u9b54\u5927\u6cd5\uff0c\u987b\u7528\u201c\u964d\u9b54\u7206\u708e\u9635\u201d\uff01\u4f46\u5e38\u4eba\u82e5\u65e0\u4ed9\u6c14\u62a4\u4f53\u662f\u65e0\u6cd5\u627f\u53d7\u7684\uff0c\u9664\u975e\u6709\u5929\u5c71\u7684\u5343\u5e74\u96ea\u83b2\u542b\u5728\u53e3\u4e2d\uff0c\u65b9\u53ef\u62b5\u4f4f\u70c8\u708e\u2026\u2026";
    textTable[54] = "\u54e6\uff1f\u662f\u5417\uff1f\u90a3\u6b63\u597d\uff01\u6211\u4eec\u8fd9\u5c31\u8d77\u7a0b\u53bb\u5929\u5c71\u3002\u4e00\u4e3a\u5bfb\u627e\u5343\u5e74\u96ea\u83b2\uff1b\u4e8c\u662f\u5c3d\u5feb\u627e\u5230\u201c\u706b\u9f99\u795e\u5f29\u201d\uff0c\u522b\u8ba9\u91d1\u540c\u8d35\u4ed6\u4eec\u62a2\u5148\u4e86\u3002";
    textTable[55] = "\u6069\uff01\u6211\u542c\u5e08\u5144\u7684\uff01";
    textTable[56] = "\u597d\u7684\u3002";
    textTable[57] = "\u51b0\u83b2\u59b9\u59b9\uff0c\u4f60\u8fd8\u597d\u4e48\uff1f\u4e00\u8def\u600e\u4e48\u90fd\u4e0d\u8bf4\u8bdd\uff1f";
    textTable[58] = "\u4f60\u4eec\u4e0d\u8981\u518d\u5bf9\u6211\u90a3\u4e48\u597d\uff01\u6211\u5c31\u5feb\u53d8\u6210\u9b54\u9b3c\u4e86\uff01\u545c\u545c\uff5e\uff5e\u4f60\u4eec\u90fd\u8d70\u5427\uff01\u8d70\u5f00\uff01\u545c\uff5e";
    textTable[59] = "\u51b0\u83b2\u59b9\u59b9\uff0c\u6211\u4eec\u4e0d\u4f1a\u4e22\u4e0b\u4f60\u4e0d\u7ba1\u7684\uff01\u522b\u54ed\u4e86\uff0c\u597d\u5417\uff1f";
    textTable[60] = "\u5e08\u5144\u522b\u7ba1\u5979\uff0c\u8fd9\u4e2a\u5973\u4eba\u600e\u4e48\u8fd9\u4e48\u51f6\uff0c\u8ba9\u5979\u53d8\u9b54\u597d\u4e86\uff01\u771f\u662f\u7684\u2026\u2026";
    textTable[61] = "\u5e08\u59b9\uff01\u4e0d\u8bb8\u4f60\u8fd9\u6837\u8bf4\uff01";
    textTable[62] = "\u5e08\u5144\u4f60\u3001\u4f60\u5c45\u7136\u4e3a\u4e86\u8fd9\u4e2a\u5973\u4eba\u51f6\u6211\uff1f\uff01\u4f60\u662f\u4e0d\u662f\u770b\u4e0a\u5979\u4e86\uff1f\u545c\uff5e\uff5e";
    textTable[63] = "\u5c0f\u59b9\uff0c\u5bf9\u4e0d\u8d77\u2026\u2026\u90fd\u662f\u6211\u7684\u9519\uff01\u4f60\u4eec\u522b\u5435\u4e86\u597d\u5417\uff1f";
    textTable[64] = "\u597d\u4e86\uff0c\u5c0f\u5e08\u59b9\uff0c\u522b\u54ed\u4e86\uff0c\u662f\u5e08\u5144\u9519\u4e86\uff01\u6765\uff0c\u5e08\u5144\u80cc\u4f60\u8d70\u5427\uff01";
    textTable[65] = "\u54fc\uff5e\uff5e\uff0c\u8fd9\u8fd8\u5dee\u4e0d\u591a\uff0c\u8fd8\u662f\u5e08\u5144\u597d\uff01";
    textTable[66] = "\u4f60\u5c31\u548c\u6211\u7684\u4eb2\u59b9\u59b9\u4e00\u6837\uff0c\u6211\u5f53\u7136\u8981\u5bf9\u4f60\u597d\u4e86\uff01";
    textTable[67] = "\u6211\u2026\u2026\uff0c\u96be\u9053\u4f60\u5c31\u6c38\u8fdc\u53ea\u628a\u6211\u5f53\u59b9\u59b9\u5417\uff1f\u2026\u2026";
    textTable[68] = "\u5c0f\u5e08\u59b9\u8f7b\u8f7b\u7684\u5728\u6155\u5bb9\u5929\u7684\u80cc\u4e0a\u8bf4\u7740\uff0c\u6155\u5bb9\u5929\u5e76\u6ca1\u6709\u53d1\u73b0\u3002\u4e00\u6ef4\u6eda\u70eb\u7684\u773c\u6cea\u6ef4\u5728\u4e86\u4ed6\u7684\u80a9\u8180\u4e0a\u2026\u2026";
    textTable[69] = "\u554a\uff5e\u5927\u5e08\u5144\uff01\u8fd9\u662f\u4ec0\u4e48\u5996\u602a\uff1f\u597d\u53ef\u6015\u5440\uff01\uff01";
    textTable[70] = "\u8fd9\u597d\u50cf\u662f\u4f20\u8bf4\u4e2d\u7684\u96ea\u5996\uff0c\u5b83\u600e\u4e48\u4f1a\u5728\u4eba\u95f4\u51fa\u73b0\uff1f\u5feb\u95ea\u5f00\uff01\u6211\u6765\u5bf9\u4ed8\u5b83\uff01";
    textTable[71] = "\u8001\u4eba\u5bb6\uff0c\u4f60\u600e\u4f1a\u72ec\u81ea\u4e00\u4eba\u5728\u8fd9\u51b0\u96ea\u7edd\u5730\u4e4b\u4e2d\uff1f";
    textTable[72] = "\u54c8\u54c8\u2026\u2026\u597d\u4e45\u6ca1\u6709\u770b\u5230\u4eba\u7c7b\u5566\uff01\u9664\u4e86\u8fd9\u4e9b\u4e0d\u77e5\u4ece\u54ea\u513f\u8dd1\u51fa\u6765\u7684\u8822\u7269\uff01\u563f\u563f\uff0c\u5e74\u8f7b\u4eba\uff0c\u8273\u798f\u4e0d\u6d45\u554a\uff01";
    textTable[73] = "\u5550\uff0c\u8bf4\u4ec0\u4e48\u5440\uff0c\u771f\u6ca1\u7f9e\uff01";
    textTable[74] = "\u8001\u4eba\u5bb6\uff0c\u60a8\u662f\u2026\u2026\uff1f";
    textTable[75] = "\u54c8\u54c8\u2026\u2026\u543e\u4e43\u767d\u5c71\u4e00\u53df\uff0c\u4e00\u76f4\u5728\u8fd9\u5c71\u4e2d\u4fee\u9053\uff0c\u8fd1\u6765\u5374\u603b\u88ab\u8fd9\u4e9b\u9b54\u7269\u6253\u6270\uff0c\u771f\u70e6\uff01";
    textTable[76] = "\u5594\uff0c\u8001\u4eba\u5bb6\uff0c\u90a3\u5c31\u8ba9\u665a\u8f88\u66ff\u60a8\u6e05\u9664\u8fd9\u4e9b\u70e6\u4eba\u7684\u5783\u573e\u5427\uff01";
    textTable[77] = "\u597d\u5c0f\u5b50\uff01\u6709\u80c6\u8bc6\uff01\u6765\uff0c\u6211\u5148\u4f20\u4f60\u4e00\u62db\u534a\u5f0f\uff01";
    textTable[78] = "\u5b66\u4f1a\u4ed9\u672f\u2014\u201c\u6c14\u8840\u5f52\u5143\u201d";
    textTable[79] = "\u5c0f\u5b50\uff0c\u521a\u624d\u90a3\u4e2a\u662f\u514d\u8d39\u7684\u3002\u6211\u8fd9\u91cc\u8fd8\u6709\u4e00\u4e9b\u597d\u5b9d\u8d1d\uff0c\u4f60\u60f3\u4e0d\u60f3\u8981\uff1f\u4e0d\u8fc7\u4ef7\u94b1\u4e0d\u4fbf\u5b9c\u54e6\uff5e";
    textTable[80] = "\u4fee\u9053\u4e4b\u4eba\u8fd8\u8fd9\u6837\u8d2a\u94b1\uff1f\u7f9e\uff01\u7f9e\uff01\u7f9e\uff01";
    textTable[81] = "\u5e08\u59b9\u4e0d\u5f97\u65e0\u793c\uff01";
    textTable[82] = "\u5947\u602a\uff0c\u8fd9\u4e9b\u9b54\u5175\u600e\u4e48\u4f1a\u5728\u4eba\u95f4\u51fa\u73b0\u5462\uff1f\u4ed6\u4eec\u5e94\u8be5\u90fd\u88ab\u5c01\u5370\u5728\u5929\u5916\u4ed9\u5c71\u2014\u2014\u6708\u534e\u3001\u592a\u865a\u4e24\u5ea7\u5c71\u4e0b\u554a\uff1f\u83b2\u59b9\uff0c\u4f60\u77e5\u9053\u8fd9\u662f\u600e\u4e48\u56de\u4e8b\u4e48\uff1f";
    textTable[83] = "\u597d\u7684\uff0c\u83b2\u59b9\uff0c\u6211\u4eec\u52a0\u7d27\u8d76\u8def\u5427\uff01";
    textTable[84] = "\u6211\u3001\u6211\u4e5f\u4e0d\u5927\u6e05\u695a\u2026\u2026";
    textTable[85] = "\u4f60\u4e4b\u524d\u4e0d\u662f\u8ddf\u4ed6\u4eec\u4e00\u4f19\u513f\u7684\u5417\uff1f";
    textTable[86] = "\u5148\u522b\u95ee\u4e86\uff01\u5feb\uff0c\u83b2\u59b9\uff0c\u628a\u5343\u5e74\u96ea\u83b2\u542b\u5728\u5634\u91cc\uff0c\u6211\u4eec\u8981\u53d1\u52a8\u201c\u964d\u9b54\u7206\u708e\u9635\u201d\u4e86\uff01";
    textTable[87] = "\u53d1\u52a8\u964d\u9b54\u7206\u708e\u9635\uff0c\u51b0\u83b2\u6cbb\u6108\uff01";
    textTable[88] = "\u83b2\u59b9\uff0c\u611f\u89c9\u597d\u4e9b\u4e86\u4e48\uff1f";
    textTable[89] = "\u6069\uff0c\u597d\u591a\u4e86\u2026\u2026";
    textTable[90] = "\u4f60\u4eec\u5bf9\u6211\u8fd9\u4e48\u597d\uff0c\u6211\u4e5f\u4e0d\u60f3\u518d\u9690\u7792\u4e86\uff1a\u6211\u4ece\u6709\u8bb0\u5fc6\u5f00\u59cb\uff0c\u5c31\u5728\u91d1\u540c\u8d35\u90a3\u513f\u63a5\u53d7\u6b8b\u9177\u7684\u8bad\u7ec3\uff0c\u4e3a\u4ed6\u5356\u547d\u3001\u66ff\u4ed6\u6740\u4eba\uff0c\u6211\u2026\u2026\u6211\u53ea\u662f\u4ed6\u624b\u4e2d\u7684\u4e00\u4e2a\u68cb\u5b50\u7f62\u4e86\u3002\u5176\u4ed6\u7684\u4e8b\u60c5\u4ed6\u4e5f\u4ece\u4e0d\u8ba9\u6211\u77e5\u9053\u2026\u2026\u545c\u545c\uff5e\uff5e\u4ed6\u6740\u4e86\u6211\u7684\u5168\u5bb6\uff0c\u8fd8\u628a\u6211\u53d8\u6210\u4e86\u4ed6\u7684\u6740\u4eba\u51f6\u5668\uff01\u6211\u4e00\u5b9a\u8981\u6740\u4e86\u4ed6\uff0c\u4e3a\u5168\u5bb6\u62a5\u4ec7\uff01\u545c\u545c\uff5e\uff5e";
    textTable[91] = "\u83b2\u59b9\u4f60\u522b\u4f24\u5fc3\u4e86\uff0c\u4e00\u5207\u90fd\u8fc7\u53bb\u4e86\uff01";
    textTable[92] = "\u662f\u554a\uff0c\u51b0\u83b2\u59d0\u59d0\uff01\u2026\u2026\u90a3\u4e3a\u4ec0\u4e48\u8fd9\u4e9b\u4eba\u4f1a\u53d8\u6210\u5996\u602a\u5462\uff1f";
    textTable[93] = "\u6211\u4e5f\u4e0d\u77e5\u9053\uff0c\u4ed6\u4eec\u539f\u6765\u90fd\u662f\u91d1\u540c\u8d35\u7684\u8fd1\u536b\u961f\u554a\uff0c\u6211\u4e5f\u5f88\u5403\u60ca\uff01";
    textTable[94] = "\u90a3\u4f60\u6700\u8fd1\u6709\u6ca1\u6709\u53d1\u73b0\u4ec0\u4e48\u5f02\u5e38\u7684\u60c5\u51b5\u5462\uff1f";
    textTable[95] = "\u55ef\u2026\u2026\u6709\uff01\u8fd9\u4e00\u5e74\u591a\u6765\uff0c\u6211\u90fd\u6ca1\u6709\u89c1\u8fc7\u91d1\u540c\u8d35\uff0c\u4ed6\u597d\u8c61\u5728\u5fd9\u4ec0\u4e48\u79d8\u5bc6\u7684\u4e8b\u60c5\uff0c\u8fd8\u4e0e\u4ec0\u4e48\u201c\u5c01\u5370\u201d\u6709\u5173\uff0c\u8fd8\u6709\u5e9c\u4e2d\u7ecf\u5e38\u6709\u4ec6\u4eba\u79bb\u5947\u6b7b\u4ea1\uff0c\u4e14\u90fd\u51c4\u60e8\u65e0\u6bd4\uff01\u5168\u8eab\u7684\u8840\u90fd\u8c61\u88ab\u5438\u5e72\u4e86\uff01";
    textTable[96] = "\u54e6\uff0c\u73b0\u5728\u53ef\u4ee5\u786e\u5b9a\u7684\u662f\u91d1\u540c\u8d35\u4ed6\u4eec\u5df2\u7ecf\u5f00\u59cb\u884c\u52a8\u4e86\uff01\u6211\u4eec\u5f53\u52a1\u4e4b\u6025\u662f\u627e\u5230\u201c\u706b\u9f99\u795e\u5f29\u201d\uff0c\u5343\u4e07\u4e0d\u80fd\u88ab\u4ed6\u4eec\u5148\u5f97\u5230\uff01";
    textTable[97] = "\u901a\u5411\u5fa1\u795e\u5cf0\uff0c\u636e\u8bf4\u85cf\u6709\u5929\u5c71\u96ea\u83b2\u3002";
    textTable[98] = "\u8fd9\u91cc\u5e94\u8be5\u5c31\u662f\u706b\u9f99\u6d1e\u7684\u5165\u53e3\u5427\uff1f";
    textTable[99] = "\u554a\uff01\u90a3\u91cc\u6709\u4e00\u6761\u9f99\uff01\u597d\u53ef\u6015\u5440\uff01";
    textTable[100] = "\u770b\uff01\u706b\u9f99\u795e\u5f29\uff01\u5c31\u5728\u9f99\u7684\u540e\u9762\uff01\u770b\u6765\u8981\u5148\u6740\u4e86\u8fd9\u6761\u706b\u9f99\u624d\u80fd\u62ff\u5230\u4e86\u2026\u2026";
    textTable[101] = "\u5e08\u5144\u5c0f\u5fc3\uff01\u554a\uff5e\uff5e\uff5e\uff5e";
    textTable[102] = "\u5728\u90a3\u4e00\u5239\u90a3\uff0c\u5c0f\u5e08\u59b9\u6321\u5728\u4e86\u6155\u5bb9\u5929\u8eab\u524d\u2026\u2026";
    textTable[103] = "\u5c0f\u5e08\u59b9\uff01\u5c0f\u5e08\u59b9\uff01\u4f60\u600e\u4e48\u4e86\uff1f\u4f60\u4e0d\u80fd\u6b7b\u554a\uff01";
    textTable[104] = "\u5e08\u5144\u2026\u2026\u80fd\u2026\u2026\u80fd\u4e3a\u4f60\u6b7b\uff0c\u6211\u2026\u2026\u6211\u771f\u7684\u5f88\u9ad8\u5174\u2026\u2026";
    textTable[105] = "\u5e08\u59b9\uff01\u545c\u545c\uff5e\uff5e\u4f60\u522b\u8bf4\u4e86\u2026\u2026";
    textTable[106] = "\u4e0d\uff01\u5e08\u5144\uff0c\u8bf7\u8ba4\u771f\u542c\u6211\u8bf4\u6700\u540e\u4e00\u53e5\u8bdd\uff0c\u597d\u5417\uff1f\u6211\u2026\u2026\u6211\u6bd4\u4e16\u754c\u4e0a\u4efb\u4f55\u4eba\u2026\u2026\u90fd\u2026\u2026\u7231\u4f60\u2026\u2026\u2026\u2026\u2026\u2026\u6211\u957f\u5927\u4e86\uff01\u2026\u2026";
    textTable[107] = "\u5c0f\u5e08\u59b9\uff01\uff01\u2026\u2026\u2026\u2026";
    textTable[108] = "\u5c0f\u5e08\u59b9\u2026\u2026\u545c\u545c\uff5e\uff5e";
    textTable[109] = "\u5929\u54e5\uff0c\u522b\u96be\u8fc7\u4e86\uff0c\u73b0\u5728\u8fd8\u4e0d\u662f\u96be\u8fc7\u7684\u65f6\u5019\uff01\u6211\u4eec\u7684\u8840\u6d77\u6df1\u4ec7\u8fd8\u6ca1\u62a5\u5462\uff01\u8fd8\u6709\uff0c\u8fd9\u4e00\u8def\u4e0a\u9047\u5230\u7684\u9b54\u5175\u8d8a\u6765\u8d8a\u591a\uff0c\u6211\u603b\u6709\u79cd\u4e0d\u7965\u7684\u9884\u611f\uff01";
    textTable[110] = "\u662f\u554a\uff0c\u6211\u4e5f\u89c9\u5f97\u4e0d\u5bf9\u52b2\uff01\u6211\u4eec\u8fd8\u662f\u5148\u8d76\u56de\u4eac\u57ce\uff0c\u53bb\u5bb0\u76f8\u5927\u4eba\u90a3\u91cc\u770b\u770b\u5427\uff01";
    textTable[111] = "\u770b\uff01\u524d\u9762\u597d\u50cf\u6709\u4e00\u7fa4\u9b54\u5175\u5728\u56f4\u653b\u4e00\u4e2a\u4eba\uff01";
    textTable[112] = "\u6211\u4eec\u5feb\u53bb\u5e2e\u5fd9\uff01";
    textTable[113] = "\u54a6\uff1f\u4f60\u4e0d\u662f\u5bb0\u76f8\u5e9c\u7684\u62a4\u9662\u603b\u7ba1\u4e48\uff1f\u600e\u4e48\u4f1a\u5728\u8fd9\u91cc\u5462\uff1f";
    textTable[114] = "\u6155\u5bb9\u5c11\u4fa0\u2026\u2026\u5feb\uff01\u2026\u2026\u5feb\u53bb\u6551\u76f8\u7237\uff01\u4e0d\u77e5\u4ece\u54ea\u513f\u6765\u4e86\u597d\u591a\u5996\u602a\uff0c\u4ed6\u4eec\u95ef\u8fdb\u76f8\u5e9c\uff0c\u6211\u4eec\u62b5\u6321\u4e0d\u4f4f\u4e86\uff0c\u76f8\u7237\u4ed6\u2026\u2026";
    textTable[115] = "\u554a\uff1f\u7cdf\u4e86\uff01\u51b0\u83b2\uff0c\u6211\u4eec\u5feb\u53bb\u76f8\u5e9c\uff01";
    textTable[116] = "\u5996\u9b54\uff01\u6211\u8981\u8ba9\u4f60\u4eec\u7070\u98de\u70df\u706d\uff01";
    textTable[117] = "\u6155\u5bb9\u8d24\u4f84\uff0c\u591a\u4e8f\u4f60\u6765\u7684\u53ca\u65f6\u554a\uff01";
    textTable[118] = "\u76f8\u7237\u60a8\u53d7\u60ca\u4e86\uff01\u8fd9\u5230\u5e95\u662f\u600e\u4e48\u56de\u4e8b\uff1f";
    textTable[119] = "\u8d24\u4f84\u5148\u522b\u591a\u95ee\uff0c\u6551\u9a7e\u8981\u7d27\u554a\uff01";
    textTable[120] = "\u53d1\u751f\u4ec0\u4e48\u4e8b\u4e86\uff1f";
    textTable[121] = "\u4eca\u5929\u5723\u4e0a\u5728\u793e\u7a37\u575b\u796d\u5929\uff0c\u91d1\u540c\u8d35\u5e26\u4e86\u5927\u961f\u7684\u5996\u602a\u58eb\u5175\u524d\u53bb\u523a\u6740\uff0c\u5982\u679c\u88ab\u4ed6\u5f97\u901e\uff0c\u5929\u4e0b\u9ece\u6c11\u5c31\u8981\u906d\u6b83\u4e86\uff01";
    textTable[122] = "\u554a\uff1f\u8be5\u6b7b\u7684\u91d1\u540c\u8d35\uff01\u6211\u9a6c\u4e0a\u5c31\u53bb\u793e\u7a37\u575b\uff01\u65e0\u8bba\u662f\u4e3a\u62a5\u7236\u4ec7\u8fd8\u662f\u4e3a\u4e86\u5929\u4e0b\u7684\u9ece\u6c11\u767e\u59d3\uff0c\u6211\u90fd\u8981\u548c\u4ed6\u51b3\u4e00\u6b7b\u6218\uff01";
    textTable[123] = "\u5929\u54e5\uff0c\u6211\u548c\u4f60\u4e00\u8d77\u53bb\uff01";
    textTable[124] = "\u83b2\u59b9\uff0c\u6211\u591c\u89c2\u5929\u8c61\uff0c\u53d1\u73b0\u5317\u6597\u661f\u5012\u8f6c\uff0c\u5929\u7eb2\u4e71\u8c61\uff0c\u5fc5\u6709\u5927\u7978\u5c06\u964d\u4e34\u4eba\u95f4\uff01\u6b64\u53bb\u793e\u7a37\u575b\u5371\u673a\u91cd\u91cd\uff0c\u51f6\u591a\u5409\u5c11\uff0c\u4f60\u8fd8\u662f\u7559\u4e0b\u5427\uff01";
    textTable[125] = "\u4e0d\uff0c\u5929\u54e5\uff01\u4f60\u53bb\u54ea\u513f\u6211\u5c31\u53bb\u54ea\u513f\uff01\u6211\u6c38\u8fdc\u4e0d\u8981\u548c\u4f60\u5206\u5f00\uff0c\u5373\u4f7f\u6b7b\u6211\u4e5f\u8981\u548c\u4f60\u6b7b\u5728\u4e00\u8d77\uff01";
    textTable[126] = "\u83b2\u59b9\uff0c\u6211\u660e\u767d\u4f60\u7684\u5fc3\u610f\uff01\u6240\u4ee5\u6211\u66f4\u8981\u4f60\u597d\u597d\u7684\u6d3b\u7740\uff0c\u6211\u5e0c\u671b\u4f60\u80fd\u8fc7\u4e0a\u5e78\u798f\u5feb\u4e50\u7684\u751f\u6d3b\u2026\u2026";
    textTable[127] = "\u6ca1\u6709\u4e86\u4f60\u7684\u5b58\u5728\uff0c\u53c8\u6709\u4f55\u5e78\u798f\u53ef\u8a00\u5462\uff1f\u5929\u54e5\uff0c\u6211\u3001\u6211\u7231\u4f60\u2026\u2026\u6211\u4e0d\u80fd\u6ca1\u6709\u4f60\uff01";
    textTable[128] = "\u597d\uff0c\u83b2\u59b9\uff01\u90a3\u6211\u4eec\u5c31\u4e00\u540c\u53bb\u5427\uff01\u4e3a\u4e86\u56fd\u4ec7\u5bb6\u6068\uff0c\u4e3a\u4e86\u5929\u4e0b\u82cd\u751f\uff0c\u4e3a\u4e86\u2026\u2026\u9274\u8bc1\u6211\u4eec\u7684\u7231\uff01";
    textTable[129] = "\u5e08\u5144\uff0c\u6211\u4eec\u8fd8\u662f\u5148\u53bb\u627e\u5929\u5c71\u96ea\u83b2\u5427\u3002";
    textTable[130] = "\u5929\u5c71\u5df2\u7ecf\u5230\u4e86\uff0c\u8d76\u7d27\u4e0a\u53bb\u5427\u3002";
    textTable[131] = "\u5929\u5c71\u706b\u9f99\u6d1e\uff0c\u5c0f\u5e08\u59b9\u8eab\u4ea1\u3002";
    textTable[132] = "\u751f\u547d\u548c\u6c14\u529b\u6062\u590d";
    textTable[133] = "\u9a7e\u5fa1\u5251\u6c14\uff0c\u4ee5\u4e00\u5316\u4e09/n\u957f\u7a7a\u4e09\u5f0f";
    textTable[134] = "\u5251\u4ed9\u5b97\u5e08\u6240\u521b\uff0c\u4ee5\u6c14\u5fa1\u5251/n\u4e07\u5251\u7a7f\u5fc3";
    textTable[135] = "\u5251\u4ed9\u7279\u6709\u7684\u8fd0\u529f\u7597\u4f24\u6280\u80fd/n\u6c14\u8840\u5f52\u5143";
    textTable[136] = "\u5f97\u5230\u201c\u5929\u5c71\u96ea\u83b2\u201d\u3002";
    textTable[137] = "\u4e0a\u53e4\u795e\u5175\uff0c\u636e\u8bf4\u9644\u6709\u795e\u9f99\u7684\u7075\u9b42/n\u706b\u9f99\u795e\u5f29";
    textTable[138] = "\u524d\u65b9\u4e0d\u8fdc\u5c31\u662f\u706b\u9f99\u6d1e\uff0c\u7531\u4f20\u8bf4\u4e2d\u66b4\u70c8\u65e0\u6bd4\u7684\u706b\u9f99\u9547\u5b88\uff01";
    textTable[139] = "\u5251\u4ed9\u7684\u521d\u7ea7\u5251\u6c14\u62db\u5f0f/n\u767d\u8679\u8d2f\u65e5";

    textTable[160] = "\u6211\u4eec\u8fd8\u662f\u5148\u53bb\u6551\u90a3\u4e2a\u4eba\u5427\uff01";
    textTable[161] = "\u554a\uff1f\uff01\u539f\u6765\u8fd9\u91cc\u5c31\u662f\u51fa\u53e3\uff0c\u6211\u4eec\u597d\u50cf\u5df2\u7ecf\u5230\u864e\u72fc\u5c71\u811a\u4e0b\u4e86\u3002";
    textTable[162] = "\u9053\u5bb6\u5bc6\u4f20\u5fa1\u5251\u4e4b\u672f/n\u5288\u661f\u65a9\u6708";
  }

  /**
   * Cuts the sheet into 16 x 16 tiles in row-major order, e.g. tile 18 is column 2, row 1, drawn
   * from offset (-32, -16); the sheet itself is released afterwards.
   */
  public static final void loadTileImages(){

    tileSheet = Hero.loadImage(6);

    int k = 0;
    
    for(k=0; k<(tileCols * tileRows); k++){

      tileImages[k] = DirectUtils.createImage(tileW, tileH, 0);
      tileImages[k].getGraphics().drawImage(tileSheet, -(k%tileCols) * tileW,
        -(k/tileCols) * tileH, Graphics.LEFT | Graphics.TOP);
    }
    tileSheet = null;
  }

  /**
   * Records the map the hero comes from, reloads event records, and when reload is set rebuilds
   * the map and its objects, then places the hero at the entry position.
   */
  public final void loadScene(int fromMap, int toStage, boolean reload) {

    mapId = (short) fromMap;
    // Event records are reloaded before the level so refreshSprites can place objects for the new
    // stage.
    loadEntityPack();
    if(reload) {
      loadLevel((short) toStage);
      refreshSprites();
    }
    // startX and startY come from the last loadLevel, so without reload the hero returns to the
    // previous entry point.
    heroX = (short) startX;
    heroY = (short) startY;
  }

  /**
   * col and row count from the window's top-left cell.
   */
  public final byte getTile(int col, int row) {

    return tileMap[row * mapCols + col];
  }

  /**
   * A pixel is walkable only inside the loaded window and on one of the tile indices listed below;
   * the mirror bit is ignored.
   */
  public final boolean isWalkable(int x, int y) {

    if((x >= mapMinX) && (x < mapMaxX + tileW) && (y >= mapMinY) && (y < mapMaxY + tileH)) {

      int tile = getTile((x - mapMinX) / tileW, (y - mapMinY) / tileH) & 0x7f;
      // 可通行的图块编号
      if((tile != 1) && (tile != 2) && (tile != 3) && (tile != 10) && (tile != 11) && (tile != 29)
        && (tile != 39) && (tile != 40) && (tile != 41) && (tile != 48) && (tile != 63)) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * The tile layer is repainted only when something moved; otherwise the previous frame's tiles
   * are left in place.
   */
  public final void drawMap(Graphics g) {

    if(needRedraw) {
      drawTileLayer(g, tileW, tileH, cameraX - mapMinX, cameraY - mapMinY, getWidth(), getHeight());
      needRedraw = false;
    }
  }

  /**
   * 绘制地图物件，front 为真时只画遮住主角的部分
   */
  public final void drawSprites(Graphics g, int depthY, boolean front) {

    // Draws live objects of this stage whose depth line is on the requested side of the hero's
    // feet, skipping those well outside the screen.
    for(int k=0; k<objectCount; k++) {

      if((objectTable[k * objectStride + 0] != -1)
        && ((objectTable[k * objectStride + 5] & 0xf) == stage)
        && (front ? objectTable[k * objectStride + 4] > depthY : objectTable[k * objectStride + 4] <= depthY)) {

        int padX = 0;
        int padY = 0;
        short kind = objectTable[k * objectStride + 0];
        // Single and mirrored tiles get 16 pixels of slack and two-tile objects 32 pixels at the
        // top and left, so partly visible objects are still drawn.
        if((kind == 127) || (kind == -8)) {
          padX = 16;
          padY = 16;
        }
        if((kind == -4) || (kind == -7)) {
          padX = 16;
          padY = 32;
        }

        Image img = null;
        Image img2 = null;

        if((objectTable[k * objectStride + 2] > cameraX - padX)
          && (objectTable[k * objectStride + 2] < cameraX + getWidth())
          && (objectTable[k * objectStride + 3] > cameraY - padY)
          && (objectTable[k * objectStride + 3] < cameraY + getHeight())) {

          // Two-tile objects draw the next tile index 16 pixels below the first.
          if(kind == -4) {
            img = getTileImage(127, objectTable[k * objectStride + 1]);
            img2 = getTileImage(127, objectTable[k * objectStride + 1] + 1);
          }
          if((kind == 127) || (kind == -8)) {
            img = getTileImage(127, objectTable[k * objectStride + 1]);
          }
          // Kind -7 draws both tiles recoloured toward green on every paint.
          if(kind == -7) {
            g.drawImage(recolorImage(getTileImage(127, objectTable[k * objectStride + 1]), 0, 15, 0),
              objectTable[k * objectStride + 2] - cameraX,
              objectTable[k * objectStride + 3] - cameraY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(recolorImage(getTileImage(127, objectTable[k * objectStride + 1] + 1), 0, 15, 0),
              objectTable[k * objectStride + 2] - cameraX,
              objectTable[k * objectStride + 3] - cameraY + 16, Graphics.LEFT | Graphics.TOP);
          }

          int shiftX;
          int shiftY;
          // Tile 54 is drawn 16 pixels left and 16 pixels down from its stored position.
          if(objectTable[k * objectStride + 1] == 54) {
            shiftX = 16;
            shiftY = 16;
          }
          else {
            shiftX = 0;
            shiftY = 0;
          }

          if(null != img) {
            // Kind -8 draws the tile mirrored.
            if(kind == -8) {
              DirectUtils.getDirectGraphics(g).drawImage(img,
                objectTable[k * objectStride + 2] - cameraX - shiftX,
                objectTable[k * objectStride + 3] - cameraY + shiftY,
                Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            }
            else {
              g.drawImage(img,
                objectTable[k * objectStride + 2] - cameraX - shiftX,
                objectTable[k * objectStride + 3] - cameraY + shiftY,
                Graphics.LEFT | Graphics.TOP);
            }
          }
          if(null != img2) {
            g.drawImage(img2, objectTable[k * objectStride + 2] - cameraX,
              objectTable[k * objectStride + 3] - cameraY + 16, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
    }
  }

  /**
   * 让镜头跟随主角，返回镜头是否移动
   */
  public final boolean scrollCamera(int x, int y, int w, int h) {

    // Moves the camera one pixel at a time until the box is at least edgeMargin inside each screen
    // edge or the map edge is reached; returns whether it moved.
    boolean scrolled = false;
    short oldX;
    int camX = oldX = cameraX;
    short oldY;
    int camY = oldY = cameraY;

    for(; (x - camX < edgeMargin) && (camX > mapMinX); camX--) {
      scrolled = true;
    }
    // E.g. a 128-pixel screen, margin 30 and width 16: the camera moves right while the box is
    // more than 82 pixels from its left edge.
    for(; (x - camX > getWidth() - edgeMargin - w) && (camX < mapMaxX - getWidth() + tileW); camX++) {
      scrolled = true;
    }
    for(; (y - camY < edgeMargin) && (camY > mapMinY); camY--) {
      scrolled = true;
    }
    for(; (y - camY > getHeight() - edgeMargin - h) && (camY < mapMaxY - getHeight() + tileH); camY++) {
      scrolled = true;
    }

    // Only the difference is applied to the fields.
    cameraX += camX - oldX;
    cameraY += camY - oldY;

    // Any scroll forces a full tile redraw.
    if(scrolled) {
      needRedraw = true;
    }
    return scrolled;
  }

  public final void resetStats() {

    gold = 0;
    exp = 0;
    level = 1;
    // Level 1 starts with 45 HP and 35 qi, no gold and two of item 0.
    maxHp = hp = 15 * level * level + 30 * level;
    maxQi = qi = 20 * level * level + 15 * level;
    for(int k=0; k<50; k++) {
      itemCounts[k] = 0;
    }
    itemCounts[0] = 2;
  }

  /**
   * Turns the hero, toggles the step frame, and moves unless the new position fires a trigger. Bit
   * 0x01 of the result means a direction key was handled, bit 0x02 that no trigger fired; keys
   * without a direction return 2.
   */
  public final byte moveHero(int keyCode) {

    // Soft keys never move the hero.
    if((keyCode != -6) && (keyCode != -7)) {

      int action = getGameAction(keyCode);
      short newX = this.heroX;
      short newY = this.heroY;

      if(UP == action) {
        heroDir = 3;
        newY -= moveStep;
        animToggle = (short) (1 - animToggle);
      }
      else if(DOWN == action) {
        heroDir = 0;
        newY += moveStep;
        animToggle = (short) (1 - animToggle);
      }
      else if(LEFT == action) {
        heroDir = 1;
        newX -= moveStep;
        animToggle = (short) (1 - animToggle);
      }
      else {
        if(RIGHT != action) {
          return 2;
        }
        heroDir = 2;
        newX += moveStep;
        animToggle = (short) (1 - animToggle);
      }

      // Triggers are tested at the new position before the move, so an event can start without the
      // hero stepping.
      moving = true;
      byte result = 1;
      if(!checkTriggers(newX, newY)) {
        result |= 2;
        // A step that does not scroll the camera counts toward clearing trigger blocks; a scroll
        // skips both the redraw flag and the count, since scrollCamera already set needRedraw.
        if(tryMove(newX, newY, keyCode)
          && !scrollCamera((short) (this.heroX + hitOffX), (short) (this.heroY + hitOffY), hitW, hitH)) {
          needRedraw = true;
          stepCount++;
          // Every 20 counted steps all trigger areas are unblocked.
          if(stepCount >= 20) {
            clearPendingFlags();
            stepCount = 0;
          }
        }
      }
      else {
        needRedraw = true;
      }
      return result;
    }
    return 2;
  }

  public final void stopMove() {

    moving = false;
  }

  /**
   * Probes two boxes at the new position, one shifted by the foot offset and one not, so either
   * can fire a trigger.
   */
  protected final boolean checkTriggers(int x, int y) {

    if(checkDirectionHit(heroDir, (short) (x + bodyOffX), (short) (y + bodyOffY), bodyW, bodyH)) {
      return true;
    }
    if(checkDirectionHit(heroDir, (short) x, (short) (y + bodyOffY), bodyW, bodyH)) {
      return true;
    }
    return false;
  }

  /**
   * 按碰撞边检测移动，开启自动滑步时沿障碍边缘寻找可通行位置
   */
  public final boolean tryMove(short newX, short newY, int keyCode) {

    // Checks the two corners of the foot box on the side being moved toward; if either is blocked
    // and sliding is on, searches sideways for a free spot. Returns true when blocked with no
    // slide found, otherwise whether the position changed within the map window.
    int bodyX = newX + bodyOffX;
    int bodyY = newY + bodyOffY;
    int ax;
    int ay;
    int bx;
    int by;
    short slideX;
    short slideY;

    // Moving left tests the left edge and slides vertically, moving up tests the top edge and
    // slides horizontally, and likewise for right and down.
    if(newX - this.heroX < 0) {
      ax = bodyX;
      ay = bodyY;
      bx = ax;
      by = ay + bodyH - 1;
      slideX = 0;
      slideY = this.bodyStep;
    }
    else if(newY - this.heroY < 0) {
      ax = bodyX;
      ay = bodyY;
      bx = ax + bodyW - 1;
      by = ay;
      slideY = 0;
      slideX = this.bodyStep;
    }
    else if(newX - this.heroX > 0) {
      ax = bodyX + bodyW - 1;
      ay = bodyY;
      bx = ax;
      by = ay + bodyH - 1;
      slideX = 0;
      slideY = this.bodyStep;
    }
    else {
      // No movement at all returns false before any test.
      if(newY - this.heroY <= 0) {
        return false;
      }
      ax = bodyX;
      ay = bodyY + bodyH - 1;
      bx = ax + bodyW - 1;
      by = ay;
      slideY = 0;
      slideX = this.bodyStep;
    }

    boolean aOk = isWalkable(ax, ay);
    boolean bOk = isWalkable(bx, by);
    if(!aOk || !bOk) {
      // Without sliding, a blocked move leaves the hero in place.
      if(!autoSlide) {
        return true;
      }
      // The shift tried is slideX - remX and slideY - remY, starting at 0 and growing by one pixel
      // per pass up to bodyStep - 1, first forward then backward.
      int remX = slideX;
      int remY = slideY;
      while((remX != 0) || (remY != 0)) {
        // E.g. moving up with a wall 5 pixels wide at the left corner: the shift of 5 finds both
        // corners free, and the hero moves up and 5 pixels right in one step.
        boolean fwdA = isWalkable(ax + slideX - remX, ay + slideY - remY);
        boolean fwdB = isWalkable(bx + slideX - remX, by + slideY - remY);
        if(fwdA && fwdB) {
          newX += slideX - remX;
          newY += slideY - remY;
          break;
        }
        boolean backA = isWalkable(ax - slideX + remX, ay - slideY + remY);
        boolean backB = isWalkable(bx - slideX + remX, by - slideY + remY);
        if(backA && backB) {
          newX -= slideX - remX;
          newY -= slideY - remY;
          break;
        }
        if(slideX > 0) {
          remX--;
        }
        if(slideY > 0) {
          remY--;
        }
      }
      // No free shift was found, so the hero stays put.
      if((remX == 0) && (remY == 0)) {
        return true;
      }
    }

    boolean moved = false;
    // Each axis is applied only if the hit box stays inside the loaded window, so a diagonal slide
    // can keep one axis and drop the other.
    if((newX + hitOffX >= mapMinX) && (newX + hitOffX + hitW <= mapMinX + mapCols * tileW) && (newX != this.heroX)) {
      moved = true;
      this.heroX = newX;
    }
    if((newY + hitOffY >= mapMinY) && (newY + hitOffY + this.hitH <= mapMinY + mapRows * tileH) && (newY != this.heroY)) {
      moved = true;
      this.heroY = newY;
    }
    return moved;
  }

  /**
   * Sets the done bit and adds the id to doneIds unless it is already there.
   */
  public final void markDone(byte[] ea) {

    ea[5] |= 8;
    short k;
    // Linear search by unsigned id; the loop stops either at a match or at doneCount.
    for(k=0; (k < doneCount) && ((doneIds[k] & 0xff) != (ea[0] & 0xff)); k++) {
    }
    if(k == doneCount) {
      doneIds[doneCount++] = ea[0];
    }
  }

}
