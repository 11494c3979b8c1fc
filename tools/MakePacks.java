import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs into src/main/resources: p.pak with flat placeholder
 * pictures, and the plainest game data that lets every job be played: 0.pak (tile layers),
 * i.pak (trigger areas, map table, spawn table) and e.pak (entities). The layouts are those read
 * by Hero.loadPacks, GameCanvas.loadLevel and GameCanvas.loadEntityPack.
 *
 * Run from the repository root: java tools/MakePacks.java
 */
public class MakePacks {

	static final int FLOOR = 1, WALL = 0;

	/** Tiles that GameCanvas.isWalkable lets the hero walk on. */
	static final int[] WALKABLE = { 1, 2, 3, 10, 11, 29, 39, 40, 41, 48, 63 };

	public static void main(String[] args) throws IOException {
		File dir = new File("src/main/resources");
		dir.mkdirs();
		write(new File(dir, "p.pak"), pictures());
		write(new File(dir, "0.pak"), layers());
		write(new File(dir, "i.pak"), areas());
		write(new File(dir, "e.pak"), entities());
	}

	// ---- p.pak: entry count, then per entry a big-endian length and a PNG ----

	static byte[] pictures() throws IOException {
		byte[][] png = {
			flat(8, 8, 0xFFD800),      // 0 menu and list cursor
			flat(47, 116, 0x3060C0),   // 1 hero battle sheet
			flat(128, 128, 0x402010),  // 2 first splash
			flat(128, 128, 0x104020),  // 3 second splash
			flat(96, 96, 0x856E61),    // 4 menu frame sheet, 16x16 pieces
			flat(128, 32, 0x2050E0),   // 5 walking strip, eight 16x32 frames
			tileSheet(),               // 6 64 tiles of 16x16
			flat(128, 24, 0x604830),   // 7 battle command bar
			flat(8, 8, 0xFFFF60),      // 8 spark
			flat(64, 48, 0xA02020),    // 9..14 monsters
			flat(64, 48, 0x20A0A0),
			flat(64, 48, 0x8020A0),
			flat(64, 48, 0xA06020),
			flat(64, 48, 0x60A020),
			flat(64, 48, 0x2020C0),
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(png.length);
		for (byte[] p : png) {
			out.write(p.length >> 8);
			out.write(p.length & 0xFF);
			out.write(p);
		}
		return out.toByteArray();
	}

	static byte[] flat(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		return png(img);
	}

	/** Walkable tiles are green, all others grey. */
	static byte[] tileSheet() throws IOException {
		BufferedImage img = new BufferedImage(256, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int t = 0; t < 64; t++) {
			boolean walkable = false;
			for (int w : WALKABLE) {
				walkable |= w == t;
			}
			g.setColor(new Color(walkable ? 0x58A048 : 0x505050));
			g.fillRect(t % 16 * 16, t / 16 * 16, 16, 16);
		}
		return png(img);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- 0.pak: 2 header bytes, then per layer width, height and the cells row by row ----

	static byte[] layers() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(2);
		// Layer 0, stage 0: 20x20, a wall border with an opening at (19, 9) for the door, and a
		// few inner walls. loadLevel itself walls cells 51, 68, 290 and 291 of stage 0. The wall
		// at (10, 18) closes the scripted walk's area from the east, the way the walk leads.
		int[][] s0 = room(20, 20, true);
		s0[9][19] = FLOOR;
		s0[6][5] = WALL;
		s0[6][6] = WALL;
		s0[15][4] = WALL;
		s0[18][10] = WALL;
		layer(out, s0);
		// Layer 1, stage 1 (layer mode 1): only the left half of each row is stored and the game
		// mirrors it, so this 8x60 half gives a 16x60 map reaching map pixel (144, 896). The
		// bottom border opens at columns 7 and 8 for the door back.
		int[][] s1 = room(8, 60, false);
		s1[59][7] = FLOOR;
		s1[20][4] = WALL;
		s1[40][2] = WALL;
		layer(out, s1);
		return out.toByteArray();
	}

	/** Floor inside a wall border; a half room to be mirrored has no right wall. */
	static int[][] room(int w, int h, boolean rightWall) {
		int[][] cells = new int[h][w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean border = y == 0 || y == h - 1 || x == 0 || (x == w - 1 && rightWall);
				cells[y][x] = border ? WALL : FLOOR;
			}
		}
		return cells;
	}

	static void layer(ByteArrayOutputStream out, int[][] cells) {
		out.write(cells[0].length);
		out.write(cells.length);
		for (int[] row : cells) {
			for (int c : row) {
				out.write(c);
			}
		}
	}

	// ---- i.pak: trigger areas, map table, spawn table ----

	static byte[] areas() {
		int[][] areas = {
			// stage, left, top, right, bottom (tiles, inclusive), entity ids
			{ 0, 3, 3, 3, 3, 0x10 },          // dialog with a map object and a portrait
			{ 0, 6, 3, 6, 3, 0xab },          // dialog that marks 0xe6 done
			{ 0, 14, 3, 14, 3, 0xe6 },        // dialog whose object goes with 0xab
			{ 0, 16, 3, 16, 3, 0x20 },        // pickup
			{ 0, 4, 11, 6, 12, 0x30 },        // battle
			{ 0, 12, 16, 14, 17, 0x31 },      // battle with a second round
			{ 0, 0, 9, 0, 9, 0x40 },          // shop, in the west wall
			{ 0, 0, 12, 0, 12, 0x50 },        // heal point, in the west wall
			{ 0, 0, 15, 0, 15, 0x51 },        // learn the heal skill, in the west wall
			{ 0, 17, 12, 17, 12, 0x60 },      // place a map object
			{ 0, 17, 15, 17, 15, 0x61 },      // remove it
			{ 0, 9, 18, 9, 18, 0x70 },        // scripted walk
			{ 0, 19, 9, 19, 9, 0x80 },        // door to stage 1
			{ 1, 7, 59, 8, 59, 0x81 },        // door back to stage 0
			{ 1, 3, 55, 3, 55, 0x90 },        // text on a black screen
			{ 1, 12, 55, 12, 55, 0x91 },      // sparks
			{ 1, 7, 45, 8, 45, 0xc6 },        // ending dialog
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(areas.length);
		for (int[] a : areas) {
			for (int k = 0; k < 5; k++) {
				out.write(a[k]);
			}
			out.write(a.length - 5);
			for (int k = 5; k < a.length; k++) {
				out.write(a[k]);
			}
		}
		// Map table: layer mode, min x, max x, min y, max y in tiles, for map ids 0 and 1.
		out.write(2);
		bytes(out, 0, 0, 19, 0, 19);
		bytes(out, 1, 0, 15, 0, 59);
		// Spawn table: map left, stage entered, hero x, y, camera x, y (tiles), facing.
		out.write(3);
		bytes(out, 255, 0, 9, 8, 5, 6, 0);   // new game
		bytes(out, 0, 1, 7, 52, 3, 50, 3);   // stage 0 to 1
		bytes(out, 1, 0, 17, 8, 12, 5, 1);   // stage 1 to 0, beside the door
		return out.toByteArray();
	}

	// ---- e.pak: entity count, then each entity as loadEntityPack reads it ----

	static final int OBJECT = 0x02, RECORD_DONE = 0x20, SECOND_ROUND = 0x40;

	static byte[] entities() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[][] ents = {
			// id, group, type, flags, [tile spec, row, column,] type data
			// type 2 dialog: text count, text ids, portrait sprite type and frame
			{ 0x10, 0, 2, OBJECT, 0x45, 3, 3, 1, 53, -5, 0 },
			{ 0xab, 0, 2, OBJECT, 0x45, 3, 6, 1, 30, -4, 5 },
			{ 0xe6, 0, 2, OBJECT, 0x47, 3, 14, 1, 31, -1, -1 },
			// type 5 pickup: pair count, then (item, amount); item 99 is silver in hundreds
			{ 0x20, 0, 5, OBJECT | RECORD_DONE, 0x09, 3, 16, 2, 99, 2, 1, 1 },
			// type 3 battle: monster, silver, item count, then (item, amount)
			{ 0x30, 0, 3, 0, 0, 50, 1, 4, 1 },
			{ 0x31, 0, 3, SECOND_ROUND, 0, 80, 2, 14, 1, 19, 1 },
			// type 15 shop: goods count, item ids
			{ 0x40, 0, 15, 0, 3, 0, 1, 3 },
			{ 0x50, 0, 12, 0 },
			{ 0x51, 0, 7, RECORD_DONE },
			// type 14: kind, tile, 1 places at the hero or 0 removes
			{ 0x60, 0, 14, RECORD_DONE, 127, 12, 1 },
			{ 0x61, 0, 14, 0, 127, 12, 0 },
			{ 0x70, 0, 13, RECORD_DONE },
			// type 4 map change: target stage, uncover style
			{ 0x80, 0, 4, 0, 1, 1 },
			{ 0x81, 1, 4, 0, 0, 3 },
			// type 17: text id
			{ 0x90, 1, 17, 0, 131 },
			{ 0x91, 1, 16, 0 },
			{ 0xc6, 1, 2, OBJECT, 0x45, 44, 7, 1, 130, -5, 2 },
		};
		out.write(ents.length);
		for (int[] e : ents) {
			bytes(out, e);
		}
		return out.toByteArray();
	}

	static void bytes(ByteArrayOutputStream out, int... values) {
		for (int v : values) {
			out.write(v & 0xFF);
		}
	}

	static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}
}
