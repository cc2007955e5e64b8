// Writes the game's data files m.n, a.l, t.t and the flat-colour placeholder art img/*.png; run: java tools/DataGen.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import javax.imageio.ImageIO;

/**
 * Builds one file in the layout StageRenderer reads: type, image ids, seven tables of a count
 * and that many offsets, then the tables' data in table order.
 */
public class DataGen {

	static String dir;
	// per image id: rectangles {x, w, h, rgb} side by side at y 0
	static Vector[] art = new Vector[16];
	static int[] artWidth = new int[16];

	int type;
	int[] imageIds;
	ByteArrayOutputStream[] body = new ByteArrayOutputStream[7];
	Vector[] starts = new Vector[7];
	ByteArrayOutputStream out;

	DataGen(int type, int[] imageIds) {
		this.type = type;
		this.imageIds = imageIds;
		for (int t = 0; t < 7; t++) {
			body[t] = new ByteArrayOutputStream();
			starts[t] = new Vector();
		}
	}

	/** Starts entry of table t; the bytes that follow belong to it. */
	int entry(int t) {
		starts[t].addElement(Integer.valueOf(body[t].size()));
		out = body[t];
		return starts[t].size() - 1;
	}

	void b(int v) {
		out.write(v);
	}

	void s(int v) {
		out.write(v >> 8);
		out.write(v);
	}

	/** Allocates a flat rectangle in the image of slot and returns its left edge. */
	int area(int slot, int w, int h, int rgb) {
		int id = imageIds[slot];
		if (art[id] == null) art[id] = new Vector();
		int x = artWidth[id];
		art[id].addElement(new int[] {x, w, h, rgb});
		artWidth[id] += w;
		return x;
	}

	/** Adds a 9-byte sprite record to the current group (table 0). */
	void rec(int slot, int w, int h, int rgb) {
		int x = area(slot, w, h, rgb);
		b(slot); s(x); s(0); s(w); s(h);
	}

	/** An animation: frames[f] holds 4-int entries {group, record, x, y}. */
	void anim(int height, int[][][] frames) {
		entry(2);
		b(frames.length);
		b(height);
		int first = 0;
		for (int f = 0; f < frames.length; f++) {
			b(first);
			b(frames[f].length);
			first += frames[f].length;
		}
		for (int f = 0; f < frames.length; f++) parts(frames[f]);
	}

	void parts(int[][] parts) {
		for (int i = 0; i < parts.length; i++) {
			b(parts[i][0]); b(parts[i][1]); s(parts[i][2]); s(parts[i][3]);
		}
	}

	void write(String name) throws Exception {
		int offset = 2 + imageIds.length;
		for (int t = 0; t < 7; t++) offset += 1 + 2 * starts[t].size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		out = file;
		b(type);
		b(imageIds.length);
		for (int i = 0; i < imageIds.length; i++) b(imageIds[i]);
		for (int t = 0; t < 7; t++) {
			b(starts[t].size());
			for (int i = 0; i < starts[t].size(); i++) s(offset + ((Integer) starts[t].elementAt(i)).intValue());
			offset += body[t].size();
		}
		for (int t = 0; t < 7; t++) body[t].writeTo(file);
		save(name, file.toByteArray());
	}

	static void save(String name, byte[] data) throws Exception {
		if (data.length > 8000) throw new Exception(name + " is over 8000 bytes");
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(data);
		f.close();
	}

	static void images() throws Exception {
		new File(dir, "img").mkdirs();
		for (int id = 0; id < art.length; id++) {
			if (art[id] == null) continue;
			int h = 1;
			for (int i = 0; i < art[id].size(); i++) h = Math.max(h, ((int[]) art[id].elementAt(i))[2]);
			BufferedImage img = new BufferedImage(artWidth[id], h, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < art[id].size(); i++) {
				int[] r = (int[]) art[id].elementAt(i);
				for (int x = 0; x < r[1]; x++)
					for (int y = 0; y < r[2]; y++) img.setRGB(r[0] + x, y, 0xFF000000 | r[3]);
			}
			ImageIO.write(img, "png", new File(dir, "img/" + (char) ('a' + id) + ".png"));
		}
	}

	// ---- strip 0 of m.n: glyph 0..2 grey of widths 5, 3, 7; 3 yellow; 4 cyan
	static final int[] MENU_GLYPH = {5, 3, 7, 5, 5};
	static final int[] MENU_GLYPH_RGB = {0xD0D0D0, 0xD0D0D0, 0xD0D0D0, 0xF0E040, 0x40E0E0};

	/** Placeholder words: n glyphs of kind g, separated into words of 3 to 6. */
	static int[] words(int n, int g, int seed) {
		int[] w = new int[n];
		for (int i = 0; i < n; i++) w[i] = i > 0 && (i + seed) % 5 == 4 ? 255 : (g == 0 ? (i * 7 + seed) % 3 : g);
		return w;
	}

	static int width(int[] glyphs) {
		int w = 0;
		for (int i = 0; i < glyphs.length; i++) w += glyphs[i] == 255 ? 4 : MENU_GLYPH[glyphs[i]] + 1;
		return w;
	}

	/** A strip item: strip 0, anchor, x (1000 centres), y, width, glyphs. */
	void item(int anchor, int x, int y, int[] glyphs) {
		b(0); b(anchor); s(x); s(y); s(width(glyphs)); b(glyphs.length);
		for (int i = 0; i < glyphs.length; i++) b(glyphs[i]);
	}

	/** Targets for key codes 0 right, 1 left, 2 up, 3 down, 4 fire, 5 left soft, 6 right soft. */
	void targets(int right, int left, int up, int down, int fire, int back) {
		b(right); b(left); b(up); b(down); b(fire); b(fire); b(back); b(255); b(255); b(0);
	}

	static void menu() throws Exception {
		DataGen m = new DataGen(0, new int[] {0, 1, 2, 3, 4, 5, 6});
		// table 0: group k holds the records of image k
		m.entry(0); // 0 main menu: title, entry, selected entry
		m.rec(0, 140, 28, 0x3060C0); m.rec(0, 120, 18, 0x404860); m.rec(0, 120, 18, 0xF0A020);
		m.entry(0); // 1 help pages
		int[] pages = {0x305080, 0x508030, 0x803050, 0x306060, 0x606030, 0x603060, 0x405070};
		for (int p = 0; p < 7; p++) m.rec(1, 150, 110, pages[p]);
		m.entry(0); // 2 level choice: the three levels, an arrow
		m.rec(2, 64, 64, 0xC04040); m.rec(2, 64, 64, 0x40C040); m.rec(2, 64, 64, 0x4060E0); m.rec(2, 6, 20, 0xFFFFFF);
		int[][] pictures = {{0x400000, 0x701010, 0xA02020, 0xD03030, 0xFF5050}, {0x004000, 0x107010, 0x20A020, 0x30D030, 0x60FF60},
				{0x000050, 0x101080, 0x2020B0, 0x3030E0, 0x7070FF}};
		for (int l = 0; l < 3; l++) {
			m.entry(0); // 3..5 the level's progress pictures
			for (int f = 0; f < 5; f++) m.rec(3 + l, 100, 80, pictures[l][f]);
		}
		m.entry(0); // 6 particles, setting on, setting off, highlight
		m.rec(6, 2, 2, 0x808080); m.rec(6, 3, 3, 0xB0B0B0); m.rec(6, 4, 4, 0xFFFFFF);
		m.rec(6, 24, 10, 0x30C030); m.rec(6, 24, 10, 0xC03030); m.rec(6, 150, 32, 0x504010);
		// table 1: sets
		for (int k = 0; k < 5; k++) { // 0..4 main menu with entry k selected
			m.entry(1);
			m.b(6);
			m.parts(new int[][] {{0, 0, 18, 16}});
			for (int i = 0; i < 5; i++) m.parts(new int[][] {{0, i == k ? 2 : 1, 28, 60 + 28 * i}});
		}
		for (int k = 0; k < 3; k++) { // 5..7 settings row k highlighted
			m.entry(1);
			m.b(1);
			m.parts(new int[][] {{6, 5, 13, 56 + 36 * k}});
		}
		for (int p = 0; p < 7; p++) { // 8..14 help page p
			m.entry(1);
			m.b(1);
			m.parts(new int[][] {{1, p, 13, 34}});
		}
		m.entry(1); // 15 level choice arrows
		m.b(2);
		m.parts(new int[][] {{2, 3, 4, 92}, {2, 3, 166, 92}});
		// table 2: animations
		m.anim(4, new int[][][] {{{6, 0, 0, 0}}, {{6, 1, 0, 0}}, {{6, 2, 0, 0}}}); // 0 particle
		m.anim(10, new int[][][] {{{6, 3, 0, 0}}, {{6, 4, 0, 0}}}); // 1 setting on / off
		int[][][] strip = new int[11][3][]; // 2 level strip: frame 0, 5, 10 centre level one, two, three
		for (int f = 0; f < 11; f++)
			for (int j = 0; j < 3; j++) strip[f][j] = new int[] {2, j, 56 + 80 * j - 16 * f, 0};
		m.anim(64, strip);
		for (int l = 0; l < 3; l++) { // 3..5 the level's picture, frames 0..4
			int[][][] frames = new int[5][][];
			for (int f = 0; f < 5; f++) frames[f] = new int[][] {{3 + l, f, 0, 0}};
			m.anim(80, frames);
		}
		// table 3: strip 0, the menu font
		m.entry(3);
		m.b(6); m.b(7); m.b(1); m.b(4);
		for (int g = 0; g < MENU_GLYPH.length; g++) {
			m.s(m.area(6, MENU_GLYPH[g], 7, MENU_GLYPH_RGB[g]));
			m.b(MENU_GLYPH[g]);
		}
		// table 4: screens 0..30
		for (int id = 0; id <= 30; id++) {
			m.entry(4);
			if (id >= 1 && id <= 5) { // main menu: Play, Progress, Settings, Help, Exit
				int k = id - 1;
				m.b(1); m.item8(k, 0, 0);
				m.b(0);
				int[] lengths = {4, 8, 8, 4, 4};
				m.b(5);
				for (int i = 0; i < 5; i++) m.item(0, 1000, 65 + 28 * i, words(lengths[i], i == k ? 3 : 0, i));
				int[] fire = {22, 19, 9, 12, 105};
				m.targets(255, 255, id == 1 ? 5 : id - 1, id == 5 ? 1 : id + 1, fire[k], 255);
			} else if (id >= 9 && id <= 11) { // settings: sound, vibration, rotation
				int k = id - 9;
				m.b(1); m.item8(5 + k, 0, 0);
				m.b(3);
				for (int r = 0; r < 3; r++) m.item8(1, 136, 58 + 36 * r);
				// items 4, 10 and 11 are the rotation lines
				m.b(12);
				m.item(0, 1000, 20, words(8, 3, 0));
				m.item(0, 20, 59, words(5, 0, 1));
				m.item(0, 20, 95, words(9, 0, 2));
				m.item(1, 140, 4, words(4, 4, 0));
				m.item(0, 20, 131, words(8, 0, 3));
				m.item(0, 20, 70, words(14, 1, 1));
				m.item(0, 20, 106, words(14, 1, 2));
				m.item(1, 4, 4, words(6, 4, 1));
				m.item(0, 20, 79, words(10, 1, 3));
				m.item(0, 20, 115, words(10, 1, 4));
				m.item(0, 20, 142, words(14, 1, 5));
				m.item(0, 20, 151, words(10, 1, 6));
				m.targets(255, 255, id == 9 ? 11 : id - 1, id == 11 ? 9 : id + 1, 102 + k, 3);
			} else if (id >= 12 && id <= 18) { // help pages; on page one items 4, 10, 11 tell of rotation
				int p = id - 12;
				m.b(1); m.item8(8 + p, 0, 0);
				m.b(0);
				m.b(13);
				m.item(0, 1000, 16, words(p + 1, 3, 4));
				for (int i = 1; i < 12; i++) m.item(0, 20, 30 + 9 * i, words(12 + (i * 5 + p) % 10, 0, i + p));
				m.item(1, 140, 4, words(4, 4, 0));
				m.targets(p < 6 ? id + 1 : 255, p > 0 ? id - 1 : 255, 255, 255, 255, 4);
			} else if (id >= 19 && id <= 24) { // level choice, from Progress (19..21) or Play (22..24)
				int l = (id - 19) % 3;
				boolean play = id >= 22;
				m.b(1); m.item8(15, 0, 0);
				m.b(1); m.item8(2, 0, 70);
				// item 0, the level's name, hides while the strip slides
				m.b(3);
				m.item(0, 1000, 146, words(l + 1, 2, 0));
				m.item(0, 1000, 20, words(play ? 4 : 8, 3, 0));
				m.item(1, 140, 4, words(4, 4, 0));
				m.targets(l < 2 ? id + 1 : 255, l > 0 ? id - 1 : 255, 255, 255, play ? 28 + l : 25 + l, play ? 1 : 22 + l);
			} else if (id >= 25) { // the level's progress picture (25..27), ready or result (28..30)
				int l = (id - 25) % 3;
				m.b(0);
				m.b(1); m.item8(3 + l, 38, 50);
				if (id <= 27) {
					m.b(2);
					m.item(0, 1000, 20, words(8, 3, 0));
					m.item(1, 140, 4, words(4, 4, 0));
					m.targets(255, 255, 255, 255, 255, 19 + l);
				} else { // the prompt blinks
					m.b(1);
					m.item(0, 1000, 150, words(6, 3, 0));
					m.targets(255, 255, 255, 255, 255, 25 + l);
				}
			} else { // 0, 6..8 unused
				m.b(0); m.b(0); m.b(0);
				m.targets(255, 255, 255, 255, 255, 255);
			}
		}
		m.write("m.n");
	}

	/** An 8-byte screen entry: set or animation, anchor 0, height 0, x, y. */
	void item8(int n, int x, int y) {
		b(n); b(0); s(0); s(x); s(y);
	}

	static final int[] PIECE_RGB = {0xE03030, 0x30C030, 0x3060F0, 0xF0E030, 0xD040D0};
	static final int[] SPECIAL_RGB = {0x30E0E0, 0xFF8000, 0xFFFFFF, 0x8040FF, 0xA06030};

	/** The stage file: image 7 holds the board art, image 8 the panel font, as high as its strip. */
	static void stage() throws Exception {
		DataGen a = new DataGen(1, new int[] {7, 8});
		a.entry(0); // 0 cell set: unused, playable cell, cleared cell, locked frame
		a.rec(0, 1, 1, 0); a.rec(0, 14, 14, 0x283848); a.rec(0, 14, 14, 0x307060); a.rec(0, 14, 14, 0x909090);
		a.entry(0); // 1 cursor bars, white then yellow
		a.rec(0, 18, 2, 0xFFFFFF); a.rec(0, 2, 18, 0xFFFFFF); a.rec(0, 18, 2, 0xFFFF00); a.rec(0, 2, 18, 0xFFFF00);
		a.entry(0); // 2 hint
		a.rec(0, 4, 4, 0xFF60A0); a.rec(0, 4, 4, 0x802040);
		for (int p = 0; p < 5; p++) { // 3..7 piece p: whole, locked inside, fading 10, 8, 6, 4
			a.entry(0);
			a.rec(0, 12, 12, PIECE_RGB[p]);
			for (int size = 8; size >= 4; size -= 2) a.rec(0, size, size, PIECE_RGB[p]);
			a.rec(0, 10, 10, PIECE_RGB[p]);
		}
		for (int k = 0; k < 5; k++) { // 8..12 specials 25..29: whole, blink
			a.entry(0);
			a.rec(0, 12, 12, SPECIAL_RGB[k]); a.rec(0, 8, 8, SPECIAL_RGB[k]);
		}
		a.entry(0); // 13 panel box
		a.rec(0, 74, 23, 0x202060);
		a.entry(0); // 14 time bar frame and fill
		a.rec(0, 74, 7, 0x404040); a.rec(0, 74, 7, 0x40C040);
		a.entry(0); // 15 score popup
		a.rec(0, 20, 5, 0xFFFF80);
		// table 1: the 24 level blocks, index stage + 8 * level
		a.entry(1);
		for (int level = 0; level < 3; level++)
			for (int stage = 0; stage < 8; stage++) a.board(stage, level);
		// table 2: animations; origin is 6 px up and left of the cell, frames 26 px
		a.anim(26, new int[][][] {{{1, 0, 4, 4}, {1, 0, 4, 20}, {1, 1, 4, 4}, {1, 1, 20, 4}},
				{{1, 2, 4, 4}, {1, 2, 4, 20}, {1, 3, 4, 4}, {1, 3, 20, 4}}}); // 0 cursor
		a.anim(26, new int[][][] {{{2, 0, 0, 0}}, {{2, 1, 0, 0}}}); // 1 hint
		for (int p = 0; p < 5; p++) // 2..6 pieces: normal, locked, fade-out
			a.anim(26, new int[][][] {{{3 + p, 0, 7, 7}}, {{0, 3, 6, 6}, {3 + p, 1, 9, 9}}, {{3 + p, 4, 8, 8}},
					{{3 + p, 1, 9, 9}}, {{3 + p, 2, 10, 10}}, {{3 + p, 3, 11, 11}}});
		for (int k = 0; k < 5; k++) // 7..11 specials, blinking
			a.anim(26, new int[][][] {{{8 + k, 0, 7, 7}}, {{8 + k, 1, 9, 9}}});
		int[][][] popup = new int[8][][]; // 12 score popup, rising
		for (int f = 0; f < 8; f++) popup[f] = new int[][] {{15, 0, 44, 26 - 2 * f}};
		a.anim(26, popup);
		// table 3: strip 0, the panel font: 0..51 letters, 52..61 digits, 62..72 signs
		a.entry(3);
		a.b(1); a.b(9); a.b(1); a.b(4);
		int letter = a.area(1, 5, 9, 0xE0E0E0);
		int sign = a.area(1, 3, 9, 0xA0A0A0);
		for (int g = 0; g < 73; g++) {
			if (g >= 52 && g <= 61) {
				a.s(a.area(1, 5, 9, PIECE_RGB[(g - 52) % 5] ^ ((g - 52) / 5) * 0x606060));
				a.b(5);
			} else {
				a.s(g < 52 ? letter : sign);
				a.b(g < 52 ? 5 : 3);
			}
		}
		a.entry(4);
		a.entry(5); // board size
		a.s(112); a.s(112);
		a.write("a.l");
		// t.t: record 0 start panel, 1 cleared, 2 time up
		int[][] texts = {{11, 4, 21, 4, 11}, {2, 11, 4, 0, 17, 4, 3}, {19, 8, 12, 4, 255, 20, 15}};
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		int offset = 2 * texts.length;
		for (int i = 0; i < texts.length; i++) {
			t.write(offset >> 8); t.write(offset);
			offset += 2 + texts[i].length;
		}
		for (int i = 0; i < texts.length; i++) {
			t.write(0); t.write(texts[i].length);
			for (int j = 0; j < texts[i].length; j++) t.write(texts[i][j]);
		}
		save("t.t", t.toByteArray());
	}

	/**
	 * A 67-byte level block, 8 x 8 as the board area: sprite set 0, columns, rows, then the
	 * cells: 1 tile, 3 locked, 23 the cursor's tile, 0 a hole. Level 0 plays the inner 6 x 6, level
	 * 1 all but the corners, level 2 all; stages 1..3 of every four add holes, 4..7 locked tiles.
	 */
	void board(int stage, int level) {
		b(0); b(8); b(8);
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++) {
				boolean edgeR = r == 0 || r == 7, edgeC = c == 0 || c == 7;
				int code = level == 0 && (edgeR || edgeC) || level == 1 && edgeR && edgeC ? 0 : 1;
				int v = stage % 4;
				if (v == 1 && (r == 3 || r == 4) && (c == 3 || c == 4) || v == 2 && (r == 3 || r == 4) && (c == 1 || c == 6)
						|| v == 3 && (r == 2 || r == 5) && (c == 2 || c == 5)) code = 0;
				if (stage >= 4 && code == 1 && (r == 2 || r == 5) && c % 2 == stage % 2) code = 3;
				if (r == 6 && c == 3) code = 23;
				b(code);
			}
	}

	public static void main(String[] args) throws Exception {
		dir = args[0];
		menu();
		stage();
		images();
	}
}
