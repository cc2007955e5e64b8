/*
 * Reads a packed stage file into a static byte buffer and draws from it: sprites, sprite groups,
 * animation frames, glyph strips and whole screens. Each draw method seeks the shared cursor pos
 * through one of seven offset tables in sections, reads what it needs and restores pos, so the
 * methods can call one another. drawScreen also moves background particles, steps per-row
 * animation frames and counts down params to switch GameScreen.screenId. With settings[2] at 1
 * outside menu mode, images load rotated by 90 degrees and layoutSprites rewrites the sprite
 * rectangles and offsets inside the buffer. load must run before any draw call.
 */
package base.game;

import base.GameScreen;
import base.StageBoard;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class StageRenderer
{
	private static byte[] data;
	private static byte[] auxData;
	private int pos;
	private int auxPos;
	public Image[] images;
	public static byte stageType = GameScreen.MODE_MENU;
	public int[][] sections = new int[7][];
	/**
	 * Current frame of each animation row on screens from 7 up; drawScreen clears it when the
	 * screen id changes.
	 */
	public int[] itemState = new int[100];
	public int lastScreen = -1;
	public boolean firstDraw = true;
	/**
	 * Ten trailing bytes of the screen record, read on its first draw: params[8] is the screen to
	 * switch to (255 for none) and params[9] the number of draws before the switch.
	 */
	public int[] params = new int[10];
	public static int boardWidth;
	public static int boardHeight;
	public int textWidth = 0;
	/**
	 * When positive, drawSprite replaces the sprite width, or the height when rotated, with
	 * clipSize + 3, so 10 gives 13.
	 */
	public int clipSize = -1;
	public int selection = 0;
	public int timer = 0;
	public int step = 0;
	public int tableRow = 0;
	public int tableCol = 0;
	public int lookupValue = 0;
	/**
	 * Frame sequences for row 0 of screens 19 to 24, picked by tableRow and walked backward from
	 * tableCol.
	 */
	private int[][] lookup = {{5, 4, 3, 2, 1, 0}, 
			{0, 1, 2, 3, 4, 5}, {10, 9, 8, 7, 6, 5}, 
			{5, 6, 7, 8, 9, 10}};
	/**
	 * Per particle: x, y, upward speed and animation frame.
	 */
	private int[][] particles = new int[20][4];

	public StageRenderer(String filename) {
		load(filename);
	}

	/**
	 * File layout is a type byte, an image count, one id byte per image, then seven tables of a
	 * count byte and that many shorts. In menu mode only ids 0 and 6 load; other slots stay null
	 * and drawSprite skips them.
	 */
	public void load(String filename)
	{
		// Old buffers are dropped and the collector is run before the new file is read, so memory
		// is freed first.
		images = null;
		data = null;
		auxData = null;
		System.gc();
		// running stays false while loading and turns true only for a play-mode stage.
		GameScreen.running = false;
		data = readResource(filename);
		int count;
		int offset;
		int i;
		pos = 0;
		auxPos = 0;
		stageType = (byte) nextByte();
		if (stageType == GameScreen.MODE_MENU) {
			auxData = null;
		} else if (auxData == null) {
			// auxData was cleared above, so t.t is read again on each non-menu load.
			auxData = readResource("t.t");
		}
		images = new Image[nextByte()];
		for (int slot = 0; slot < images.length; slot++)
		{
			int id = nextByte();
			if (stageType == GameScreen.MODE_MENU)
			{
				if ((id == 0) || (id == 6))
				{
					loadImage(id, slot);
				}
			}
			else
			{
				loadImage(id, slot);
			}
		}
		// Each table is a count byte followed by that many shorts, each an offset into data.
		for (i = 0; i < sections.length; i++) {
			count = nextByte();
			sections[i] = new int[count];
			for (offset = 0; offset < sections[i].length; offset++) {
				sections[i][offset] = nextShort();
			}
		}
		if (stageType == GameScreen.MODE_PLAY) {
			// sections[5][0] points at the board width and height shorts; with settings[2] at 1
			// they are not read and the static values from an earlier load stay.
			pos = sections[5][0];
			if (GameScreen.settings[2] == 0) {
				boardWidth = nextShort();
				boardHeight = nextShort();
			}
			GameScreen.running = true;
		}
		for (i = 0; i < itemState.length; i++) {
			itemState[i] = 0;
		}
		// layoutSprites needs the rotated images for their widths, so it runs after all images
		// have loaded.
		if ((GameScreen.rotateMode == 1) && 
				(GameScreen.settings[2] == 1) && 
				(stageType != GameScreen.MODE_MENU)) {
			layoutSprites();
		}
	}

	public void loadImage(int index, int section) {
		try {
			// Index 0 maps to /img/a.png and index 3 to /img/d.png. A failed load leaves the slot
			// null, and a failed rotation leaves the unrotated image.
			String name = "/img/" + (char) ('a' + index) + ".png";
			images[section] = Image.createImage(name);
			// rotated layout: transform the image as well
			if ((GameScreen.settings[2] == 1) && 
					(stageType != GameScreen.MODE_MENU)) {
				images[section] = Image.createImage(images[section], 0, 0, images[section].getWidth(), 
						images[section].getHeight(), Sprite.TRANS_ROT90);
			}
		} catch (Exception e) {
		}
	}
	private byte[] readResource(String filename) {
		// The buffer is always 8000 bytes: longer files are cut there, shorter ones leave zeros
		// after the data, and a missing resource gives a null stream whose exception is swallowed,
		// leaving all zeros.
		byte[] data = new byte[8000];
		InputStream is = null;
		try {
			try {
				is = getClass().getResourceAsStream("/" + filename);
				int n = 0;
				int got;
				// A stream may hand the file over in several reads.
				while (n < data.length && (got = is.read(data, n, data.length - n)) > 0) {
					n += got;
				}
			} catch (Exception ex) {
			}
		} finally {
			try {
				if (is != null)
					is.close(); 
			} catch (IOException ex) {} 
		}
		return data;
	}
	private int nextByte() {
		return data[(pos++)] & 0xFF;
	}

	private int nextShort() {
		// Big-endian and unsigned: bytes 0x01 0x2C give 300.
		return (nextByte() << 8) + nextByte();
	}

	private int nextAuxByte() { return auxData[(auxPos++)] & 0xFF; }

	private int nextAuxShort()
	{
		return (nextAuxByte() << 8) + nextAuxByte();
	}

	public void drawSprite(Graphics g, int section, int spriteIndex, int x, int y)
	{
		int origPos = pos;
		// Sprite records are 9 bytes: the image index, then left, top, width and height shorts.
		// Sprite 2 of a table at 100 starts at 118.
		pos = (sections[0][section] + spriteIndex * 9);
		int imageNum = nextByte();
		int left = nextShort();
		int top = nextShort();
		int w = nextShort();
		int h = nextShort();
		if (clipSize > 0) {
			if (GameScreen.settings[2] == 0) {
				w = clipSize + 3;
			} else {
				h = clipSize + 3;
			}
		}
		// The clip limits drawing to the width by height box at x, y, and shifting by left and top
		// places that part of the image inside it.
		g.setClip(x, y, w, h);
		if (images[imageNum] != null) {
			g.drawImage(images[imageNum], x - left, y - top, Graphics.TOP | Graphics.LEFT);
		}
		pos = origPos;
	}

	public void drawSprites(Graphics g, int section, int x, int y)
	{
		int origPos = pos;
		pos = sections[1][section];
		// Entries are 6 bytes: sprite table, sprite index, x offset and y offset. Java evaluates
		// the arguments left to right, so the reads stay in order.
		int spriteCount = nextByte();
		for (int i = 0; i < spriteCount; i++) {
			drawSprite(g, nextByte(), nextByte(), nextShort() + x, nextShort() + y);
		}
		pos = origPos;
	}

	public int drawAnimated(Graphics g, int section, int frameIndex, int x, int y)
	{
		int origPos = pos;

		pos = sections[2][section];
		int frameCount = nextByte();
		if (frameIndex >= frameCount) {
			frameIndex = 0;
		}
		// The header is the frame count, one byte that layoutSprites uses as frame height, then
		// two bytes per frame giving its first entry and entry count. The 6-byte entries follow
		// that table, and framePos lands on the pair for frameIndex.
		int framePos = pos + (frameIndex << 1) + 1;
		int spriteCount = data[(framePos + 1)];
		pos = (sections[2][section] + 2 + (frameCount << 1) + (data[framePos] & 0xFF) * 6);

		for (int i = 0; i < spriteCount; i++) {
			drawSprite(g, nextByte(), nextByte(), nextShort() + x, nextShort() + y);
		}
		pos = origPos;

		// Returns the next frame and wraps around: with 3 frames, 0 gives 1 and 2 gives 0.
		frameCount--;
		if (frameCount <= frameIndex)
		{
			return 0;
		}
		return ++frameIndex;
	}

	public void drawItemRow(Graphics g, int section, int[] items, int x, int y)
	{
		drawItems(g, section, items, items.length, x, y, true);
	}

	/**
	 * Strip header is image, thickness, gap and the advance used for item 255, then 3 bytes per
	 * glyph (left short, size). textWidth gets the total advance even when draw is false: sizes 5
	 * and 7 with gap 1 give 14.
	 */
	public void drawItems(Graphics g, int section, int[] items, int count, int primaryOffset, int secondaryOffset, boolean draw)
	{
		int origPos = pos;
		// A glyph's record is at start plus 3 times its value, so glyph 4 sits 12 bytes past the
		// header.
		pos = sections[3][section];
		int imageNum = nextByte();
		int thickness = nextByte();
		int gapNormal = nextByte();
		int gapSpace = nextByte();
		int limit = 0;
		int start = pos;
		for (int i = 0; i < count; i++) {
			int currentOffset = primaryOffset + limit;
			if (items[i] != 255) {
				pos = (start + items[i] * 3);
				int leftX = nextShort();
				int itemSize = nextByte();
				limit += itemSize + gapNormal;
				if (draw) {
					if ((GameScreen.settings[2] == 1) && 
							(stageType != GameScreen.MODE_MENU)) {
						// Rotated, the strip runs down the screen, so primaryOffset becomes y and
						// secondaryOffset becomes x.
						g.setClip(secondaryOffset, currentOffset, thickness, itemSize);
						g.drawImage(images[imageNum], secondaryOffset, currentOffset - leftX, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(currentOffset, secondaryOffset, itemSize, thickness);
						g.drawImage(images[imageNum], currentOffset - leftX, secondaryOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				limit += gapSpace;
			}
		}
		textWidth = limit;
		pos = origPos;
	}

	public void initParticles()
	{
		for (int i = 0; i < particles.length; i++) {
			particles[i][0] = StageBoard.randomBelow(GameScreen.screenWidth);
			particles[i][1] = StageBoard.randomBelow(GameScreen.screenHeight);
			particles[i][2] = (StageBoard.randomBelow(3) + 2);
			particles[i][3] = StageBoard.randomBelow(3);
		}
	}

	public void drawScreen(Graphics g, int screenId) {
		int origPos = pos;
		pos = sections[4][screenId];
		int columns;
		// Screens 1 to 6 draw particles first, beneath everything else. Each particle rises by its
		// speed and respawns at the bottom edge with new values once it is above -25.
		if ((screenId > 0) && (screenId <= 6)) {
			for (int i = 0; i < particles.length; i++) {
				particles[i][1] -= particles[i][2];
				drawAnimated(g, 0, particles[i][3], particles[i][0], particles[i][1]);
				if (particles[i][1] < -25) {
					particles[i][0] = StageBoard.randomBelow(GameScreen.screenWidth);
					particles[i][1] = GameScreen.screenHeight;
					particles[i][2] = (StageBoard.randomBelow(3) + 2);
					particles[i][3] = StageBoard.randomBelow(3);
				}
			}
		}
		// The screen record holds a count and readItem entries for sprite groups, then the same
		// for animation rows, then text items, then the ten params.
		columns = nextByte();

		for (int i = 0; i < columns; i++) {
			int[] data = readItem();
			drawSprites(g, data[0], data[1], data[2]);
		}
		int rows = nextByte();
		if (lastScreen != screenId) {
			for (int i = 0; i < itemState.length; i++) {
				itemState[i] = 0;
			}
			lastScreen = screenId;
			firstDraw = true;
		}
		if (timer > 0) {
			timer--;
		}
		int k;
		for (int i = 0; i < rows; i++) {
			int[] data = readItem();
			// Row 0 of screens 19 to 24 steps back through the lookup row once per draw and keeps
			// the last value after tableCol passes 0.
			if ((screenId >= 19) && 
					(screenId <= 24) && 
					(i == 0)) {
				if (tableCol >= 0) {
					lookupValue = lookup[tableRow][tableCol];
					tableCol--;
				}
				drawAnimated(g, data[0], lookupValue, data[1], data[2]);
			} else {
				if ((screenId == 9) || 
						(screenId == 10) || 
						(screenId == 11)) {
					// A setting of 1 shows frame 0, and a setting of 0 shows frame 1.
					k = 1 - GameScreen.settings[i];
					drawAnimated(g, data[0], k, data[1], data[2]);
				} else {
					if (screenId >= 25) {
						k = 0;
						if ((timer > 30) && 
								(GameScreen.advanced)) {
							// While timer is above 30 in an advanced game, the selection frame is
							// offset by blinkPhase times step.
							k = GameScreen.blinkPhase * step;
						}
						drawAnimated(g, data[0], selection - k, data[1], data[2]);
					} else {
						if (screenId > 6) {
							// Other screens above 6 advance each row's frame on every draw and
							// store it for the next draw.
							itemState[i] = drawAnimated(g, data[0], itemState[i], data[1], data[2]);
						}
					}
				}
			}
		}
		int items = nextByte();

		for (int i = 0; i < items; i++) {
			int visible = 1;
			int itemSection = nextByte();
			int anchor = nextByte();
			int itemX = nextShort();
			int itemY = nextShort();
			int itemWidth = nextShort();
			// 1000 means centered horizontally
			if (itemX == 1000) {
				// Shift binds looser than minus, so width 50 on a 130-pixel screen gives (80 >> 1)
				// + 1 = 41.
				itemX = (MainCanvas.screenWidth - itemWidth >> 1) + 1;
			}
			// anchored to the bottom edge
			if (anchor == 1) {
				// The second strip header byte is the thickness, so itemY counts up from the
				// bottom: 208 - 12 - 4 = 192.
				itemY = MainCanvas.screenHeight - data[(sections[3][itemSection] + 1)] - itemY;
			}
			// The glyph bytes are read even for hidden items, so the cursor stays on the next
			// item.
			int count = nextByte();
			int[] rawItems = new int[count];
			for (int j = 0; j < count; j++) {
				rawItems[j] = nextByte();
			}
			if ((GameScreen.rotateMode == 0) && 
					((screenId == 11) || (screenId == 12))) {
				if ((i == 4) || (i == 10) || (i == 11)) {
					visible = 0;
				}
			}
			if ((screenId >= 19) && 
					(screenId <= 24) && 
					(i == 0) && (tableCol >= 0)) {
				visible = 0;
			}
			// Screens from 28 up show items only after timer has run out, and only on blinkPhase
			// 0.
			if (screenId >= 28) {
				if (timer == 0) { 
					visible = GameScreen.blinkPhase == 0 ? 1 : 0;
				} else {
					visible = 0;
				}
			}
			if (visible != 0) {
				drawItemRow(g, itemSection, rawItems, itemX, itemY);
			}
		}
		// The params bytes are read only on the first draw of a screen; after that, pos is
		// restored without reaching them.
		if (firstDraw) {
			for (int i = 0; i < 10; i++) {
				params[i] = nextByte();
			}
			firstDraw = false;
		}
		if (params[8] != 255)
		{
			params[9] -= 1;
			// With params[9] at 30, the switch happens on the 30th draw.
			if (params[9] <= 0) {
				GameScreen.screenId = params[8];
			}
		}
		pos = origPos;
	}

	private int[] readItem() {
		int[] values = new int[3];
		values[0] = nextByte();
		// Entries are 8 bytes: section, anchor, height, x and y. Height matters only for bottom
		// anchoring, where 208 - 20 - 10 puts y at 178.
		int anchor = nextByte();
		int height = nextShort();
		values[1] = nextShort();
		values[2] = nextShort();
		if (anchor == 1) {
			values[2] = MainCanvas.screenHeight - height - values[2];
		}
		return values;
	}

	public void drawBackground(Graphics g, int num, int x, int y)
	{
		drawSprites(g, 0, x, y);
	}
	
	public int[] readAuxArray(int index) {
		// The aux file starts with a table of short offsets. At the chosen offset one byte is
		// skipped, then come a size and that many bytes; the array has four extra zero slots.
		auxPos = (index << 1);
		auxPos = nextAuxShort();
		nextAuxByte();
		int size = nextAuxByte();
		int[] array = new int[size + 4];
		for (int i = 0; i < size; i++) {
			array[i] = nextAuxByte();
		}
		return array;
	}

	private int[] readSpriteInfo(int section, int spriteIndex) {
		int origPos = pos;
		// Skips the image byte and returns left, top, width and height.
		pos = (sections[0][section] + spriteIndex * 9 + 1);
		int[] info = new int[4];
		for (int i = 0; i < 4; i++) {
			info[i] = nextShort();
		}
		pos = origPos;
		return info;
	}

	public byte[] readBlock(int index)
	{
		// Blocks sit 67 bytes apart from the first group offset. The copy keeps the sprite set,
		// columns and rows, then the cells, so 4 by 3 gives 15 bytes, and pos is left after the
		// block.
		pos = (sections[1][0] + index * 67);
		int spriteSet = nextByte();
		int columns = nextByte();
		int rows = nextByte();
		byte[] block = new byte[rows * columns + 3];
		block[0] = (byte) spriteSet;
		block[1] = (byte) columns;
		block[2] = (byte) rows;
		for (int i = 3; i < block.length; i++) {
			block[i] = (byte) nextByte();
		}
		return block;
	}

	private void layoutSprites()
	{
		int[] tmp = new int[4];

		int[] raw = new int[4];

		// The sprite count is the gap between the sprite and group tables divided by 9 bytes.
		int j = (sections[1][0] - sections[0][0]) / 9;
		for (int m = 0; m < j; m++) {
			pos = (sections[0][0] + m * 9);
			int imageIndex = nextByte();
			for (int k = 0; k < 4; k++) {
				raw[k] = nextShort();
			}
			// The images are already rotated, so getWidth is the old height. The new rectangle is
			// left = width - (top + height), top = old left, with width and height swapped: width
			// 40, top 10 and height 5 give left 25.
			tmp[0] = (images[imageIndex].getWidth() - (raw[1] + raw[3]));
			tmp[1] = raw[0];
			tmp[2] = raw[3];
			tmp[3] = raw[2];

			pos = (sections[0][0] + m * 9);
			writeByte((byte) imageIndex);
			for (int k = 0; k < 4; k++) {
				writeShort(tmp[k]);
			}
		}
		pos = sections[1][0];
		int groupCount = sections[1].length;
		for (int m = 0; m < groupCount; m++) {
			j = nextByte();

			for (int k = 0; k < j; k++) {
				raw[0] = nextByte();
				raw[1] = nextByte();
				int coordPos = pos;
				raw[2] = nextShort();
				raw[3] = nextShort();
				// spriteInfo now holds the rewritten sizes, so index 2 is the old height, and this
				// pass must follow the first. New x = boardWidth - (y + height), and new y = old
				// x.
				int[] spriteInfo = readSpriteInfo(raw[0], raw[1]);

				tmp[2] = (boardWidth - (raw[3] + spriteInfo[2]));
				tmp[3] = raw[2];

				int resumePos = pos;
				pos = coordPos;
				writeShort(tmp[2]);
				writeShort(tmp[3]);
				pos = resumePos;
			}
		}
		int i = sections[2].length;
		for (int n = 0; n < i; n++) {
			pos = sections[2][n];
			j = nextByte();
			// The last frame's start plus its count gives the total number of entries to rewrite.
			int frameHeight = nextByte();
			pos = (sections[2][n] + (j << 1));
			j = nextByte() + nextByte();

			for (int k = 0; k < j; k++) {
				raw[0] = nextByte();
				raw[1] = nextByte();
				int coordPos = pos;
				raw[2] = nextShort();
				raw[3] = nextShort();

				int[] spriteInfo = readSpriteInfo(raw[0], raw[1]);

				tmp[2] = (frameHeight - (raw[3] + spriteInfo[2]));
				tmp[3] = raw[2];

				int resumePos = pos;
				pos = coordPos;
				writeShort(tmp[2]);
				writeShort(tmp[3]);
				pos = resumePos;
			}
		}
	}

	private void writeByte(byte b)
	{
		data[(pos++)] = b;
	}

	private void writeShort(int value)
	{
		// Writes the high and low bytes that nextShort reads back.
		writeByte((byte) (value / 256));
		writeByte((byte) (value % 256));
	}
}
