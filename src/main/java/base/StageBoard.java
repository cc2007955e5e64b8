/*
 * Runs one match-three board: it loads a level grid, deals random pieces, takes cursor and swap
 * input, finds runs of three or more and special-piece clears, then drops and refills pieces while
 * it scores, times the stage and draws it. processInput is the per-step entry point: it applies a
 * key, then tick moves a phase machine (match, unlock, fade, flag, fall, re-check, refill, win
 * check) forward one phase, and only once every queued effect has run out. paint is what advances
 * and retires those effects, so phases move only as frames are drawn. All grids are indexed
 * [column][row], and shownCells records which cells have been cleared at least once, which decides
 * the win. getProgress reports an intro countdown and then elapsed time as a percent, and
 * drainEvents hands out the highest event code raised since the last drain.
 */
package base;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageBoard {

    /**
     * 0 while playing. It becomes 1 once every non-hole cell has been cleared at least once (tick
     * phase 6) and -1 once the time limit runs out (getProgress). From then on getProgress returns
     * the frozen progress value.
     */
    public int finished = 0;
    /**
     * Step of tick's phase machine, 0 to 6. It is static, so every board shares it, and loadLevel
     * resets it. paint hides marked pieces while it is 4, and select is only accepted at 0.
     */
    private static int phase;
    /**
     * True while a suggested swap is drawn. hintDelay is the idle time in ms (params[1] seconds)
     * after which tick looks for one.
     */
    private boolean hintReady;
    private long hintDelay;
    /**
     * Highest event code raised since the last drainEvents, where -56 means none. pendingExtra is
     * set to 1 only by event 1.
     */
    private byte pendingEvent = -56;
    private byte pendingExtra = -56;
    /**
     * Stage length in ms, from params[2] seconds. getProgress divides the elapsed time by a
     * hundredth of it.
     */
    private long timeLimit;
    public static int columns;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Number of ordinary piece kinds, which use codes 0 to pieceTypes - 1. paint asks for a locked
     * cell's piece as its code plus this value.
     */
    private static int pieceTypes = 5;
    /**
     * Cell kinds: CELL_EMPTY is a hole, CELL_FULL a normal cell, CELL_LOCKED a cell whose piece
     * survives its first match, and CELL_MATCHED a cell that has been cleared.
     */
    private byte[][] tiles;
    private long createdAt = System.currentTimeMillis();
    /**
     * Piece codes: ordinary kinds, SPAWN_PIECE as the placeholder for a slot waiting for refill,
     * and 25 to 29 for specials.
     */
    private byte[][] pieces;
    private static final byte CELL_EMPTY = 0;
    private static final byte CELL_FULL = 1;
    private static final byte CELL_MATCHED = 2;
    private static final byte CELL_LOCKED = 3;
    /**
     * Direction and effect type codes for tryMove and addEffect. SPAWN_PIECE is also the
     * placeholder piece code, so the value 9 is read both ways.
     */
    private static final byte SLIDE_LEFT = 0;
    private static final byte SLIDE_RIGHT = 1;
    private static final byte SLIDE_UP = 2;
    private static final byte SLIDE_DOWN = 3;
    private static final byte SWAP_LEFT = 4;
    private static final byte SWAP_RIGHT = 5;
    private static final byte SWAP_UP = 6;
    private static final byte SWAP_DOWN = 7;
    private static final byte FADE_OUT = 8;
    private static final byte SPAWN_PIECE = 9;
    private static final byte DROP_IN = 10;
    private static final byte EFFECT_EXTRA = 11;
    /**
     * Special piece codes. The checks that treat a piece as special accept the range 25 to 30.
     */
    private static final byte SPECIAL_ROW = 25;
    private static final byte SPECIAL_COL = 26;
    private static final byte SPECIAL_BLAST = 27;
    private static final byte SPECIAL_COLOR = 28;
    private static final byte SPECIAL_BOMB = 29;
    private static final byte ANIM_SHOW = 1;
    private static final byte ANIM_HOLD = 5;
    private static final byte ANIM_FADE = 2;
    private static final byte ANIM_SWAP = 3;
    private static final byte ANIM_POP = 4;
    /**
     * Value in matchMarks and pendingEvent meaning nothing is set.
     */
    private static final byte NO_PIECE = -56;

    /**
     * Largest row index given a new piece by the last refill, or -1 when refill filled none.
     * resolveBoard sets it to 7. paint lifts drop-in effects by lowestRow + 2 cells.
     */
    private int lowestRow = 0;
    /**
     * Special odds for a refill, from params[3]: a draw below chance must equal chance / 2.
     */
    private int chance;
    /**
     * Moment in ms counted as zero elapsed time. Bonus time pushes it forward.
     */
    private long startTime = 0;

    /**
     * -1 while play goes on. It is set to 30 once the stage ends and the board settles.
     * processInput counts it down, ignoring keys meanwhile, and publishes finishedState once it
     * reaches 0.
     */
    private int pauseTicks = -1;
    /**
     * Bonus time is moved into startTime stepDelay at a time. A bomb sets stallTimer to 30000, so
     * 30000 / 5000 = 6 calls of processInput add 30 s.
     */
    private final long stallLimit = 30000;
    private long stallTimer = 0;
    /**
     * Static, so it is shared by every board; the constructor resets it.
     */
    public static int score = 0;

    /**
     * Last elapsed percent returned while playing, returned unchanged once finished.
     */
    private int progress = 0;
    /**
     * Added to progressAcc at each intro step, so the countdown takes 100 / 5 = 20 steps.
     */
    private static int progressStepValue = 5;

    /**
     * Picks column 0 or 1 of layoutSizes and whether frameTimes starts from shortDelays or
     * longDelays.
     */
    public static int boardType = 0;
    /**
     * Size pairs by boardType: [0] x base of the rotated background, [1] margin subtracted from
     * draw positions, [2] hint marker offset, [3] and [4] popup offsets, [5] and [6] rotated popup
     * offsets, [7] slide step in pixels, [8] cell size.
     */
    private int[][] layoutSizes = {{98, 140}, {6, 8}, {1, 5}, {38, 58}, {20, 16}, {78, 110}, {36, 54}, {4, 5}, {14, 20}};

    /**
     * One row per effect kind 0 to 3, moving left, right, up and down. Each row holds six (dx, dy)
     * pairs in slide steps, going out 1, 2, 3 and back 3, 2, 1. paint reads the pair at frame * 2.
     */
    private int[][] dirOffsets = {{-1, 0, -2, 0, -3, 0, -3, 0, -2, 0, -1, 0}, {1, 0, 2, 0, 3, 0, 3, 0, 2, 0, 1, 0},
        {0, -1, 0, -2, 0, -3, 0, -3, 0, -2, 0, -1}, {0, 1, 0, 2, 0, 3, 0, 3, 0, 2, 0, 1}};
    /**
     * First four pixel offsets of a falling piece. frameTimes takes shortDelays when boardType is
     * 0 and longDelays otherwise.
     */
    private int[] shortDelays = {4, 8, 14, 21};
    private int[] longDelays = {5, 10, 20, 30};
    /**
     * Pixel offset of a falling piece by frame: four entries from a delay table, then cellSize *
     * (t + 2). With a 14 px cell this gives 4, 8, 14, 21, 28, 42, 56 and so on.
     */
    private int[] frameTimes;
    private final int stepDelay = 5000;
    /**
     * stepLengths[i] is i + 2, the frame count of a fall of i rows.
     */
    private int[] stepLengths = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
    public static int cellSize = 14;

    /**
     * Copy of pieces taken by tryMove, so that a swap making no match can be undone.
     */
    private byte[][] savedPieces;
    /**
     * Set to 1 once a cell's cleared look is drawn into boardImage. Clearing a cell not yet shown
     * scores 50 extra, and the stage is won when every non-hole cell is shown.
     */
    private byte[][] shownCells;
    /**
     * Set to 1 while an effect owns a cell, and paint then draws the effect instead of the still
     * piece. The grid stays 8 by 8, so addEffect only marks cells below 8.
     */
    private byte[][] busyCells;
    /**
     * Result of the last findMatches per cell: NO_PIECE, or the piece or special code that clears
     * the cell.
     */
    private byte[][] matchMarks;
    // Each effect: frames left, frame index, kind, sprite, column, row, fall distance.
    private int[][] effects;
    /**
     * Slots in use at the front of effects. Slots with 0 frames left are reused, and tick resets
     * the count to 0 once all effects have ended.
     */
    private int effectCount;
    /**
     * Cursor cell as {column, row}. The start cell in the level data replaces the default.
     */
    private int[] cursor;
    /**
     * Cursor animation frame returned by the renderer and fed back on the next paint.
     */
    private int cursorEffect;
    /**
     * Flips between 0 and 1 on each processInput. It blinks the selected piece and stands in for
     * frame 0 of specials.
     */
    private int blinkPhase;
    /**
     * True after select, so the next direction key tries a swap instead of only moving.
     */
    private boolean selecting;
    /**
     * When false, findMatches and applySpecial add no score and applySpecial leaves matchMarks
     * alone. tryMove clears it for its check.
     */
    private boolean scoring = true;
    private byte[] levelData;
    /**
     * Sprite bases: [0] cursor, [1] first piece, [3] the level byte marking the cursor's start
     * cell, [4] hint marker, [5] first special, [6] score popup.
     */
    private int[] spriteIds = {0, 2, 1, 23, 1, 7, 12};
    /**
     * Animation frames of the two hint markers. hintX/hintY is the target cell and hintToX/hintToY
     * the piece to move.
     */
    private int hintAnimA;
    private int hintAnimB;
    private int hintX;
    private int hintY;
    private int hintToX;
    private int hintToY;
    /**
     * Start of the hint wait, reset each time the board settles.
     */
    private long lastHintTime;
    /**
     * Intro countdown accumulator. It climbs to 100, and then ready is set.
     */
    private int progressAcc;
    /**
     * Set by swapCells when a special was swapped: {special code, its column, its row, partner's
     * piece code}. While it is set, findMatches applies it and reports a match; tick clears it in
     * phase 2.
     */
    private int[] pendingSwap;
    // Each popup: x, y, frames left, frame index.
    private int[][] popups;
    /**
     * Popup slots in use. isIdle resets the count once every popup has finished.
     */
    private int popupCount;

    /**
     * False during the intro drop and countdown. Keys are ignored and no score is given until
     * getProgress sets it.
     */
    public boolean ready;
    /**
     * Background holding the tiles and the cleared looks, built by the first renderBoard.
     */
    private Image boardImage;

    /**
     * Each entry {dc, dr, tc} is taken from the right cell of a horizontal pair: a matching piece
     * at (col+dc, row+dr) lands in (col+tc, row). With the pair at columns 3 and 4, {-3, 0, -2}
     * moves the piece at column 1 into column 2.
     */
    private int[][] matchOffsetsA = {{-2, -1, -2}, {1, -1, 1}, {-3, 0, -2}, {2, 0, 1}, {-2, 1, -2}, {1, 1, 1}};
    /**
     * Same as matchOffsetsA for a vertical pair, relative to its lower cell, as {dc, dr, tr}. With
     * the pair at rows 2 and 3, {0, 2, 1} moves the piece at row 5 into row 4.
     */
    private int[][] matchOffsetsB = {{-1, -2, -2}, {0, -3, -2}, {1, -2, -2}, {-1, 1, 1}, {0, 2, 1}, {1, 1, 1}};
    /**
     * (dc, dr) of the left, up, right and down neighbours, in the order findCorner indexes them.
     */
    private int[][] adjacentOffsets = {{-1, 0, 0}, {0, -1, 0}, {1, 0, 0}, {0, 1, 0}};

    private GameScreen screen;
    /**
     * Sprite set from levelData[0], used for the background cells.
     */
    private static int spriteSet;
    /**
     * cellOffsets[i] is i * cellSize, the pixel offset of column or row i.
     */
    private static int[] cellOffsets = new int[10];

    /**
     * levelData is [0] sprite set, [1] columns, [2] rows, then one byte per cell row by row.
     * params is [0] piece kinds, [1] hint delay in s, [2] time limit in s, [3] special odds. It
     * sets the static columns, rows, cellSize, pieceTypes and score, so the board built last
     * decides them for all.
     */
    public StageBoard(GameScreen screen, byte[] levelData, int[] params) {
        this.screen = screen;
        spriteSet = levelData[0];
        columns = levelData[1];
        rows = levelData[2];
        this.levelData = levelData;
        // boardType selects column 0 or 1 of layoutSizes. cellOffsets has 10 entries, so columns and
        // rows may be at most 9. For example, a cell of 14 gives 0, 14, ... 126.
        cellSize = layoutSizes[8][boardType];
        for (int idx = 0; idx < cellOffsets.length; idx++) {
            cellOffsets[idx] = idx * cellSize;
        }
        frameTimes = new int[24];
        byte temp = 0;
        while (temp < 4) {
            if (boardType == 0) {
                frameTimes[temp] = shortDelays[temp];
            } else {
                frameTimes[temp] = longDelays[temp];
            }
            temp = (byte) (temp + 1);
        }
        temp = 0;
        while (temp < 20) {
            frameTimes[temp + 4] = cellSize * (temp + 2);
            temp = (byte) (temp + 1);
        }
        // Provisional 8 by 8 grids. loadLevel and resolveBoard replace tiles, pieces and
        // matchMarks with columns-by-rows grids, and the first renderBoard replaces shownCells.
        pieces = new byte[8][8];
        savedPieces = new byte[8][8];
        shownCells = new byte[8][8];
        busyCells = new byte[8][8];
        matchMarks = new byte[8][8];
        tiles = new byte[8][8];
        cursor = new int[]{5, 5};
        effects = new int[64][7];
        popups = new int[20][4];
        cursorEffect = 0;
        boardImage = null;
        finished = 0;
        popupCount = 0;
        ready = false;
        progressAcc = 0;
        pendingSwap = null;
        pieceTypes = params[0];
        // Seconds become ms. For example params[2] = 60 gives 60000, which is 600 ms per percent
        // of progress.
        hintDelay = params[1] * 1000;
        timeLimit = params[2] * 1000;
        chance = params[3];
        // The clock starts two seconds late, and getProgress clamps the negative part to 0.
        startTime = System.currentTimeMillis() + 2000;
        lastHintTime = startTime;
        hintReady = false;
        score = 0;
        loadLevel(levelData);
    }

    /**
     * Reads cells from data[3] on, row by row. 1 gives CELL_FULL, 3 gives CELL_LOCKED, and the
     * cursor start byte gives CELL_FULL and puts the cursor there. Any other value leaves a hole.
     * It then deals pieces and draws the background.
     */
    private void loadLevel(byte[] data) {
        phase = 0;
        int idx = 3;
        tiles = new byte[columns][rows];
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (data[idx] > 0) {
                    if (data[idx] == spriteIds[3]) {
                        tiles[col][row] = CELL_FULL;
                        cursor[0] = col;
                        cursor[1] = row;
                    }
                    if (data[idx] == 1) {
                        tiles[col][row] = CELL_FULL;
                    } else if (data[idx] == 3) {
                        tiles[col][row] = CELL_LOCKED;
                    }
                }
                idx++;
                col++;
            }
            row++;
        }
        resolveBoard();
        renderBoard();
        // Keeps the board in its intro until getProgress finishes the countdown.
        ready = false;
    }

    /**
     * Deals random pieces into every non-hole cell, re-rolling until findMatches finds no run,
     * then queues the intro drop. ready is false here, so findMatches scores nothing.
     */
    private void resolveBoard() {
        pieces = new byte[columns][rows];
        int matchCount = 1;
        int count = 0;
        // Re-roll matched pieces until the starting board has no ready-made matches.
        while (matchCount != 0) {
            int row = 0;
            while (row < rows) {
                int col = 0;
                while (col < columns) {
                    // The first pass rolls every non-hole cell whatever matchMarks holds; later
                    // passes re-roll only the marked cells.
                    if (tiles[col][row] != CELL_EMPTY && (matchMarks[col][row] != NO_PIECE || count == 0)) {
                        pieces[col][row] = (byte) randomBelow(pieceTypes);
                    }
                    col++;
                }
                row++;
            }
            findMatches();
            count++;
            matchCount = 0;
            row = 0;
            while (row < rows) {
                int col = 0;
                while (col < columns) {
                    if (matchMarks[col][row] != NO_PIECE) {
                        matchCount = 1;
                        break;
                    }
                    col++;
                }
                row++;
            }
        }
        // Replaces the marks with a clean grid so the first phase starts with none.
        matchMarks = new byte[columns][rows];
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                matchMarks[col][row] = NO_PIECE;
                col++;
            }
            row++;
        }
        // lowestRow 7 with arg rows + 2 makes the drop land flush on an 8-row board: each piece
        // falls for stepLengths[10] = 12 frames, and the last frame draws frameTimes[11] = 9 cells
        // minus (7 + 2) cells, which is 0 px.
        lowestRow = 7;
        row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (tiles[col][row] != CELL_EMPTY) {
                    addEffect(DROP_IN, col, row, pieces[col][row], rows + 2);
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Replaces each column with compactColumn's result, survivors at the bottom and placeholders
     * on top. It reads matchMarks, so it must run while the marks of this cycle are still in
     * place.
     */
    private void applyGravity() {
        int col = 0;
        while (col < columns) {
            byte[] column = compactColumn(col);
            int row = 0;
            while (row < rows) {
                pieces[col][row] = column[row];
                row++;
            }
            col++;
        }
    }

    /**
     * A locked cell that is part of a match becomes a normal cell and loses its mark. Its piece
     * stays while the rest of the run clears, and event 2 is raised for each such cell.
     */
    private void releaseLocks() {
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (tiles[col][row] == CELL_LOCKED && matchMarks[col][row] != NO_PIECE) {
                    tiles[col][row] = CELL_FULL;
                    matchMarks[col][row] = NO_PIECE;
                    setEvent((byte) 2);
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Fills each placeholder left by gravity with a random piece and a drop-in effect, and may
     * make one of them a special.
     */
    private void refill() {
        lowestRow = -1;
        int count = 0;
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (tiles[col][row] != CELL_EMPTY && pieces[col][row] == SPAWN_PIECE) {
                    count++;
                }
                col++;
            }
            row++;
        }
        byte bonusType = NO_PIECE;
        int bonusIndex = -1;
        // A special comes when more than 8 slots are open, or when a draw below chance lands on
        // chance / 2; chance 10 needs a draw of 5, 1 in 10. bonusIndex picks which open slot,
        // counted row by row.
        if (count > 8 || randomBelow(chance) == chance >> 1) {
            bonusType = (byte) (randomBelow(5) + SPECIAL_ROW);
            bonusIndex = randomBelow(count);
        }
        int seen = 0;
        row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (tiles[col][row] != CELL_EMPTY && pieces[col][row] == SPAWN_PIECE) {
                    pieces[col][row] = (byte) randomBelow(pieceTypes);
                    if (bonusType != NO_PIECE && seen == bonusIndex) {
                        pieces[col][row] = bonusType;
                    }
                    // arg = row gives a piece at row r a length of r + 2 frames, changed just
                    // below.
                    addEffect(DROP_IN, col, row, pieces[col][row], row);
                    seen++;
                    if (lowestRow < row) {
                        lowestRow = row;
                    }
                }
                col++;
            }
            row++;
        }
        // SWAP_UP has the value 6, the kind addEffect stores for DROP_IN. Every running drop gets
        // stepLengths[lowestRow + 2], that is lowestRow + 4 frames, so the pieces of this refill
        // fall together.
        if (lowestRow != -1) {
            int idx = 0;
            while (idx < effectCount) {
                if (effects[idx][2] == SWAP_UP && effects[idx][0] != 0) {
                    effects[idx][0] = stepLengths[lowestRow + 2];
                }
                idx++;
            }
        }
    }

    /**
     * Turns each marked cell into CELL_MATCHED so renderBoard paints its cleared look. Cells
     * unlocked by releaseLocks have no mark and stay full.
     */
    private void flagMatches() {
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (matchMarks[col][row] != NO_PIECE) {
                    tiles[col][row] = CELL_MATCHED;
                }
                col++;
            }
            row++;
        }
    }

    /**
     * Queues a fade on each marked cell, drawing the mark's code (piece or special). Each fade
     * raises event 5 through addEffect.
     */
    private void queueMatchEffects() {
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (matchMarks[col][row] != NO_PIECE) {
                    addEffect(FADE_OUT, col, row, matchMarks[col][row], 0);
                }
                col++;
            }
            row++;
        }
    }

    /**
     * True when every non-hole cell has had its cleared look drawn. A board of holes only also
     * gives true.
     */
    private boolean allShown() {
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                if (tiles[col][row] != CELL_EMPTY && shownCells[col][row] == CELL_EMPTY) {
                    return false;
                }
                col++;
            }
            row++;
        }
        return true;
    }

    /**
     * Walks the column from bottom to top and moves each unmarked piece down to the lowest free
     * non-hole cell. dest skips holes, so holes keep their place and pieces fall past them.
     */
    private byte[] compactColumn(int col) {
        byte[] column = new byte[rows];
        int row = 0;
        while (row < rows) {
            // Slots left over keep the placeholder SPAWN_PIECE until refill fills them.
            column[row] = SPAWN_PIECE;
            row++;
        }
        // gap counts marked cells below the current source. Only pieces above a cleared cell get a
        // fall effect.
        int gap = 0;
        int dest = rows - 1;
        int src = 0;
        while (src < rows) {
            int srcRow = rows - src - 1;
            if (matchMarks[col][srcRow] == NO_PIECE) {
                if (tiles[col][srcRow] != CELL_EMPTY) {
                    while (tiles[col][dest] == CELL_EMPTY) {
                        dest--;
                    }
                    int target = dest;
                    dest--;
                    column[target] = pieces[col][srcRow];
                    // For example, a piece at row 2 above one cleared cell at row 3 lands at
                    // target 3 with a fall of 3 - 2 = 1 row. Placeholders get no effect.
                    if (gap > 0 && pieces[col][srcRow] != SPAWN_PIECE) {
                        addEffect(SPAWN_PIECE, col, target, pieces[col][srcRow], target - srcRow);
                    }
                }
            } else {
                gap++;
            }
            src++;
        }
        return column;
    }

    /**
     * Rebuilds matchMarks from horizontal and vertical runs of three or more, then applies any
     * pending special swap, and returns whether either happened. Scoring needs both ready and
     * scoring: each cell of a run of n gets n - 2, plus 50 if not yet shown. A fresh run of 3 thus
     * scores 3 * 51 = 153, and a cell in both a row run and a column run scores twice.
     */
    private boolean findMatches() {
        matchMarks = new byte[columns][rows];
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                matchMarks[col][row] = NO_PIECE;
                col++;
            }
            row++;
        }

        boolean found = false;

        row = 0;
        while (row < rows) {
            // columnRuns(row) returns the run lengths along this row, with 0 for each hole. pos is
            // the first column of the current run: a run adds its length and a hole adds 1.
            int[] runs = columnRuns(row, true);
            int pos = 0;
            int r = 0;
            while (r < runs.length) {
                if (runs[r] >= 3) {
                    int step = 0;
                    while (step < runs[r]) {
                        matchMarks[step + pos][row] = pieces[step + pos][row];
                        if (ready && scoring) {
                            if (shownCells[step + pos][row] == 0) {
                                score += 50;
                            }
                            score += runs[r] - 2;
                        }
                        step++;
                    }
                    if (ready && scoring) {
                        // Popup centred over the run. A run of 3 from column 2 with 14 px cells
                        // gives 28 + 21 - 10 = 39 px.
                        addPopup(cellOffsets[pos] + (cellOffsets[runs[r]] >> 1) - 10, cellOffsets[row]);
                    }
                    found = true;
                }
                pos += runs[r];
                if (runs[r] == 0) {
                    pos++;
                }
                r++;
            }
            row++;
        }

        int col = 0;
        while (col < columns) {
            int[] runs = rowRuns(col, true);
            int pos2 = 0;
            int r2 = 0;
            while (r2 < runs.length) {
                if (runs[r2] >= 3) {
                    int step = 0;
                    while (step < runs[r2]) {
                        matchMarks[col][step + pos2] = pieces[col][step + pos2];
                        if (ready && scoring) {
                            if (shownCells[col][step + pos2] == 0) {
                                score += 50;
                            }
                            score += runs[r2] - 2;
                        }
                        step++;
                    }
                    if (ready && scoring) {
                        addPopup(cellOffsets[col], cellOffsets[pos2] + (cellOffsets[runs[r2]] >> 1) - 10);
                    }
                    found = true;
                }
                pos2 += runs[r2];
                if (runs[r2] == 0) {
                    pos2++;
                }
                r2++;
            }
            col++;
        }

        // Any swap that moves a special counts as a match, so tryMove keeps it even without a run.
        if (pendingSwap != null) {
            applySpecial(pendingSwap);
            found = true;
        }
        return found;
    }

    /**
     * Starts an 8-frame score popup at a board pixel position. There are 20 slots, freed together
     * by isIdle.
     */
    private void addPopup(int x, int y) {
        popups[popupCount][0] = x;
        popups[popupCount][1] = y;
        popups[popupCount][2] = 8;
        popups[popupCount][3] = 0;
        popupCount++;
    }

    /**
     * Collects in marks the cells that the special in spec clears. Only when ready and scoring
     * does it copy them into matchMarks and score 5 per cell, plus 50 for cells not yet shown.
     */
    private void applySpecial(int[] spec) {
        byte[][] marks = new byte[columns][rows];
        // SPECIAL_ROW clears outward from the special's column in both directions along its row,
        // stopping at a hole or the edge.
        if (spec[0] == SPECIAL_ROW) {
            int right = spec[1];
            int c = spec[1];
            while (c < columns && tiles[c][spec[2]] != CELL_EMPTY) {
                marks[c][spec[2]] = (byte) spec[0];
                if (right < c) {
                    right = c;
                }
                c++;
            }
            int left = spec[1];
            c = spec[1];
            while (c >= 0 && tiles[c][spec[2]] != CELL_EMPTY) {
                marks[c][spec[2]] = (byte) spec[0];
                if (left > c) {
                    left = c;
                }
                c--;
            }
            // Popup centred over the cleared stretch. From column 1 to 5 with 14 px cells this
            // gives 56 / 2 + 14 = 42 px.
            addPopup((cellOffsets[right - left] >> 1) + cellOffsets[left], cellOffsets[spec[2]]);
        } else if (spec[0] == SPECIAL_COL) {
            // SPECIAL_COL clears every non-hole cell of its column.
            int row = 0;
            while (row < rows) {
                if (tiles[spec[1]][row] != CELL_EMPTY) {
                    marks[spec[1]][row] = (byte) spec[0];
                }
                row++;
            }
            addPopup(cellOffsets[spec[1]], cellOffsets[3]);
        } else if (spec[0] == SPECIAL_BLAST) {
            // SPECIAL_BLAST clears the 3 by 3 block centred on the special, clipped at the edges
            // and at holes.
            int startCol = spec[1] - 1;
            int startRow = spec[2] - 1;
            int c = startCol;
            while (c < startCol + 3) {
                int r = startRow;
                while (r < startRow + 3) {
                    if (c >= 0 && c < columns && r >= 0 && r < rows && tiles[c][r] != CELL_EMPTY) {
                        marks[c][r] = (byte) spec[0];
                    }
                    r++;
                }
                c++;
            }
            addPopup(cellOffsets[spec[1]], cellOffsets[spec[2]]);
        } else if (spec[0] == SPECIAL_COLOR) {
            // SPECIAL_COLOR clears every cell holding the partner's piece code. Its own cell goes
            // straight into matchMarks, even when scoring is off.
            matchMarks[spec[1]][spec[2]] = (byte) spec[0];
            int row = 0;
            while (row < rows) {
                int col = 0;
                while (col < columns) {
                    if (tiles[col][row] != CELL_EMPTY && pieces[col][row] == spec[3]) {
                        marks[col][row] = (byte) spec[0];
                    }
                    col++;
                }
                row++;
            }
        } else if (spec[0] == SPECIAL_BOMB) {
            marks[spec[1]][spec[2]] = (byte) spec[0];
            // The bomb clears only its own cell but adds 30 s through processInput, granted once:
            // by the scoring pass, not by the check of the swap.
            if (scoring) {
                stallTimer = stallLimit;
            }
        }
        if (ready && scoring) {
            int row = 0;
            while (row < rows) {
                int col = 0;
                while (col < columns) {
                    if (marks[col][row] != 0) {
                        if (shownCells[col][row] == 0) {
                            score += 50;
                        }
                        score += 5;
                        matchMarks[col][row] = marks[col][row];
                    }
                    col++;
                }
                row++;
            }
        }
    }

    /**
     * Splits one row (index is the row) into runs of equal pieces from left to right and returns
     * their lengths. A hole adds a 0 entry and breaks the run. A placeholder never extends a run,
     * and with includeAll false a locked cell never joins the run before it. For example, A A A,
     * hole, B gives {3, 0, 1}.
     */
    private int[] columnRuns(int index, boolean includeAll) {
        int[] runs = new int[20];
        int runIdx = -1;
        // 100 equals no piece code, so the first cell always starts a new run.
        byte runType = 100;
        int col = 0;
        while (col < columns) {
            if (tiles[col][index] == CELL_EMPTY) {
                runs[++runIdx] = 0;
                runType = 100;
            } else if (pieces[col][index] == runType && pieces[col][index] != SPAWN_PIECE && (includeAll || tiles[col][index] != CELL_LOCKED)) {
                runs[runIdx]++;
            } else {
                runIdx++;
                runs[runIdx] = 1;
                runType = pieces[col][index];
            }
            col++;
        }
        runIdx++;
        int[] result = new int[runIdx];
        int k = 0;
        while (k < runIdx) {
            result[k] = runs[k];
            k++;
        }
        return result;
    }

    /**
     * Same as columnRuns, but down one column (index is the column), from top to bottom.
     */
    private int[] rowRuns(int index, boolean includeAll) {
        int[] runs = new int[20];
        int runIdx = -1;
        byte runType = 100;
        int row = 0;
        while (row < rows) {
            if (tiles[index][row] == CELL_EMPTY) {
                runs[++runIdx] = 0;
                runType = 100;
            } else if (pieces[index][row] == runType && pieces[index][row] != SPAWN_PIECE && (includeAll || tiles[index][row] != CELL_LOCKED)) {
                runs[runIdx]++;
            } else {
                runIdx++;
                runs[runIdx] = 1;
                runType = pieces[index][row];
            }
            row++;
        }
        runIdx++;
        int[] result = new int[runIdx];
        int k = 0;
        while (k < runIdx) {
            result[k] = runs[k];
            k++;
        }
        return result;
    }

    /**
     * Snapshot taken before a swap; restoreBoard copies it back.
     */
    private void saveBoard() {
        savedPieces = new byte[columns][rows];
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                savedPieces[col][row] = pieces[col][row];
                col++;
            }
            row++;
        }
    }

    private void restoreBoard() {
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                pieces[col][row] = savedPieces[col][row];
                col++;
            }
            row++;
        }
    }

    /**
     * Looks for a swap that makes a run, in three passes: horizontal pairs, then vertical pairs,
     * then a gap between equal pieces that a side neighbour can fill. It returns {target column,
     * target row, source column, source row}, or null if no pass finds one.
     */
    private int[] findHint() {
        int[] found = null;
        int row = 0;
        while (row < rows) {
            int[] runs = columnRuns(row, false);
            int pos = 0;
            int r = 0;
            while (r < runs.length) {
                // pos moves past the run before the check, so pos - 1 is the last cell of the
                // pair.
                pos += runs[r];
                if (runs[r] == 0) {
                    pos++;
                }
                if (runs[r] == 2) {
                    found = findPairNearRow(pos - 1, row);
                    if (found != null) {
                        return found;
                    }
                }
                r++;
            }
            row++;
        }
        int col = 0;
        while (col < columns) {
            int[] runs = rowRuns(col, false);
            int pos = 0;
            int r = 0;
            while (r < runs.length) {
                pos += runs[r];
                if (runs[r] == 0) {
                    pos++;
                }
                if (runs[r] == 2) {
                    found = findPairNearCol(col, pos - 1);
                    if (found != null) {
                        return found;
                    }
                }
                r++;
            }
            col++;
        }
        int r = 0;
        while (r < rows) {
            col = 0;
            while (col < columns) {
                found = findCorner(col, r);
                if (found != null) {
                    return found;
                }
                col++;
            }
            r++;
        }
        return null;
    }

    /**
     * For the horizontal pair ending at (col, row), returns the first matchOffsetsA entry whose
     * source holds the same piece, with neither source nor target a hole or locked.
     */
    private int[] findPairNearRow(int col, int row) {
        byte piece = pieces[col][row];
        int k = 0;
        while (k < matchOffsetsA.length) {
            int nc = matchOffsetsA[k][0] + col;
            int nr = matchOffsetsA[k][1] + row;
            int nc2 = col + matchOffsetsA[k][2];
            if (nc >= 0 && nr >= 0 && nc < columns && nr < rows
                    && nc2 >= 0 && nc2 < columns
                    && tiles[nc][nr] != CELL_EMPTY && tiles[nc][nr] != CELL_LOCKED
                    && tiles[nc2][row] != CELL_EMPTY && tiles[nc2][row] != CELL_LOCKED
                    && pieces[nc][nr] == piece) {
                return new int[]{nc2, row, nc, nr};
            }
            k++;
        }
        return null;
    }

    /**
     * Same as findPairNearRow for the vertical pair whose lower cell is (col, row), using
     * matchOffsetsB.
     */
    private int[] findPairNearCol(int col, int row) {
        byte piece = pieces[col][row];
        int k = 0;
        while (k < matchOffsetsB.length) {
            int nc = matchOffsetsB[k][0] + col;
            int nr = matchOffsetsB[k][1] + row;
            int nr2 = row + matchOffsetsB[k][2];
            if (nc >= 0 && nr >= 0 && nc < columns && nr < rows
                    && nr2 >= 0 && nr2 < rows
                    && tiles[nc][nr] != CELL_EMPTY && tiles[nc][nr] != CELL_LOCKED
                    && tiles[col][nr2] != CELL_EMPTY && tiles[col][nr2] != CELL_LOCKED
                    && pieces[nc][nr] == piece) {
                return new int[]{col, nr2, nc, nr};
            }
            k++;
        }
        return null;
    }

    /**
     * Treats (col, row) as the middle of a line. If left and right match each other and the cell
     * above or below, moving that cell into the middle makes a row; up and down with left or right
     * makes a column. 50 stands for a neighbour that is off the board, a hole or locked, and for
     * all four when the middle is. The middle's own piece plays no part.
     */
    private int[] findCorner(int col, int row) {
        byte piece = pieces[col][row];
        byte[] neighbors = new byte[4];
        int[][] positions = new int[4][2];
        int k = 0;
        while (k < adjacentOffsets.length) {
            int nc = adjacentOffsets[k][0] + col;
            int nr = adjacentOffsets[k][1] + row;
            if (nc >= 0 && nr >= 0 && nc < columns && nr < rows
                    && tiles[col][row] != CELL_EMPTY && tiles[col][row] != CELL_LOCKED
                    && tiles[nc][nr] != CELL_EMPTY && tiles[nc][nr] != CELL_LOCKED) {
                neighbors[k] = pieces[nc][nr];
                positions[k][0] = nc;
                positions[k][1] = nr;
            } else {
                neighbors[k] = 50;
            }
            k++;
        }
        if (neighbors[0] != 50 && neighbors[0] == neighbors[2] && neighbors[0] == neighbors[1]) {
            return new int[]{col, row, positions[1][0], positions[1][1]};
        }
        if (neighbors[0] != 50 && neighbors[0] == neighbors[2] && neighbors[0] == neighbors[3]) {
            return new int[]{col, row, positions[3][0], positions[3][1]};
        }
        if (neighbors[1] != 50 && neighbors[1] == neighbors[3] && neighbors[1] == neighbors[0]) {
            return new int[]{col, row, positions[0][0], positions[0][1]};
        }
        if (neighbors[1] != 50 && neighbors[1] == neighbors[3] && neighbors[1] == neighbors[2]) {
            return new int[]{col, row, positions[2][0], positions[2][1]};
        }
        return null;
    }

    /**
     * The first call creates the background, fills it black, draws sprite 1 on each non-hole cell
     * and creates shownCells. Later calls draw sprite 2 over each newly matched cell and mark it
     * shown, so no cell is drawn over twice.
     */
    private void renderBoard() {
        if (boardImage == null) {
            boardImage = Image.createImage(cellOffsets[columns], cellOffsets[rows]);
            shownCells = new byte[columns][rows];
            Graphics graphics = boardImage.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, cellOffsets[columns], cellOffsets[rows]);
            int row = 0;
            while (row < rows) {
                int col = 0;
                while (col < columns) {
                    if (tiles[col][row] != CELL_EMPTY) {
                        // settings[2] == 1 is the rotated layout: a cell's row sets x, counted
                        // back from layoutSizes[0], and its column sets y.
                        if (GameScreen.settings[2] == 0) {
                            screen.renderer.drawSprite(graphics, spriteSet, 1, cellOffsets[col], cellOffsets[row]);
                        } else {
                            screen.renderer.drawSprite(graphics, spriteSet, 1, layoutSizes[0][boardType] - cellOffsets[row], cellOffsets[col]);
                        }
                    }
                    col++;
                }
                row++;
            }
        } else {
            Graphics graphics = boardImage.getGraphics();
            int row = 0;
            while (row < rows) {
                int col = 0;
                while (col < columns) {
                    if (tiles[col][row] == CELL_MATCHED && shownCells[col][row] == 0) {
                        if (GameScreen.settings[2] == 0) {
                            screen.renderer.drawSprite(graphics, spriteSet, 2, cellOffsets[col], cellOffsets[row]);
                        } else {
                            screen.renderer.drawSprite(graphics, spriteSet, 2, layoutSizes[0][boardType] - cellOffsets[row], cellOffsets[col]);
                        }
                        shownCells[col][row] = 1;
                    }
                    col++;
                }
                row++;
            }
        }
    }

    private void drawSprite(Graphics graphics, byte sprite, int x, int y) {
        drawSpriteFrame(graphics, sprite, x, y, 0);
    }

    /**
     * Turns a board pixel position into a screen position and draws one sprite. Codes 112, 111 and
     * 113 are the hint marker, cursor and popup, and return the renderer's next frame for the
     * caller to keep; pieces return 0.
     */
    private int drawSpriteFrame(Graphics graphics, byte sprite, int x, int y, int frame) {
        int drawX = x - layoutSizes[1][boardType];
        int drawY = y - layoutSizes[1][boardType];
        if (GameScreen.settings[2] == 1) {
            // Rotated: x comes from the screen width less y and one cell, and y comes from x.
            drawX = GameScreen.screenWidth - y - cellSize - layoutSizes[1][boardType];
            drawY = x - layoutSizes[1][boardType];
        }
        if (sprite == 112) {
            return screen.renderer.drawAnimated(graphics, spriteIds[4], frame, drawX + layoutSizes[2][boardType], drawY + layoutSizes[2][boardType]);
        }
        if (sprite == 111) {
            if (GameScreen.settings[2] == 1) {
                return screen.renderer.drawAnimated(graphics, spriteIds[0], frame, drawX - 8, drawY + 8);
            }
            return screen.renderer.drawAnimated(graphics, spriteIds[0], frame, drawX + 8, drawY + 8);
        }
        if (sprite == 113) {
            if (GameScreen.settings[2] == 1) {
                return screen.renderer.drawAnimated(graphics, spriteIds[6], frame, drawX - layoutSizes[5][boardType], drawY - layoutSizes[6][boardType]);
            }
            return screen.renderer.drawAnimated(graphics, spriteIds[6], frame, drawX - layoutSizes[3][boardType], drawY - layoutSizes[4][boardType]);
        }
        // Frame 0 of a special shows blinkPhase instead. A code at or above pieceTypes (a locked
        // piece plus pieceTypes) is drawn as its base piece with frame 1.
        if (sprite >= 25 && sprite <= 30) {
            int spriteFrame = frame;
            if (frame == 0) {
                spriteFrame = blinkPhase;
            }
            screen.renderer.drawAnimated(graphics, sprite - 25 + spriteIds[5], spriteFrame, drawX, drawY);
        } else if (sprite >= pieceTypes) {
            screen.renderer.drawAnimated(graphics, sprite + spriteIds[1] - pieceTypes, 1, drawX, drawY);
        } else {
            screen.renderer.drawAnimated(graphics, sprite + spriteIds[1], frame, drawX, drawY);
        }
        return 0;
    }

    /**
     * Draws the background, the still pieces, then effects, hint, cursor and popups. It also steps
     * each effect and popup one frame and clears a cell's busy flag when its effect ends, so
     * tick's phases move on only as paint is called.
     */
    public void paint(Graphics graphics, int x, int y) {
        int drawX = x;
        int drawY = y;
        // Rotated: the background image swaps x and y here, while piece positions are swapped
        // inside drawSpriteFrame.
        if (GameScreen.settings[2] == 1) {
            drawX = y;
            drawY = x;
        }
        graphics.drawImage(boardImage, drawX, drawY, 0);

        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < columns) {
                // A still piece is skipped when it is a placeholder, when it is marked during
                // phase 4 (cleared, before gravity), when an effect owns the cell, or when it is
                // the selected cell and blinkPhase is 1.
                if (pieces[col][row] != SPAWN_PIECE && (matchMarks[col][row] == NO_PIECE || phase != 4) && busyCells[col][row] == 0
                        && (!selecting || cursor[0] != col || cursor[1] != row || selecting && cursor[0] == col && cursor[1] == row && blinkPhase == 0)) {
                    if (tiles[col][row] == CELL_FULL || tiles[col][row] == CELL_MATCHED) {
                        drawSprite(graphics, pieces[col][row], cellOffsets[col] + x, cellOffsets[row] + y);
                    } else if (pieces[col][row] >= 25 && pieces[col][row] <= 30) {
                        drawSprite(graphics, pieces[col][row], cellOffsets[col] + x, cellOffsets[row] + y);
                    } else if (tiles[col][row] == CELL_LOCKED) {
                        drawSprite(graphics, (byte) (pieces[col][row] + pieceTypes), cellOffsets[col] + x, cellOffsets[row] + y);
                    }
                }
                col++;
            }
            row++;
        }

        int idx = 0;
        while (idx < effectCount) {
            if (effects[idx][0] != 0) {
                int offXY;
                int len;
                // Kinds 5 and 6 are drops, with frameTimes giving the pixel offset. At boardType 0
                // (cell 14) a one-row drop draws at 4-14, 8-14, 14-14, that is -10, -6 and 0 px.
                if (effects[idx][2] >= 5) {
                    offXY = frameTimes[effects[idx][1]];
                    effects[idx][1]++;
                    if (effects[idx][2] == 6) {
                        offXY -= (lowestRow + 2) * cellSize;
                    }
                    if (effects[idx][6] > 0) {
                        offXY -= effects[idx][6] * cellSize;
                    }
                    if (--effects[idx][0] == 0) {
                        busyCells[effects[idx][4]][effects[idx][5]] = 0;
                    }
                    drawSprite(graphics, (byte) effects[idx][3], x + cellOffsets[effects[idx][4]], y + cellOffsets[effects[idx][5]] + offXY);
                } else if (effects[idx][2] == 4) {
                    effects[idx][1]++;
                    if (--effects[idx][0] == 0) {
                        busyCells[effects[idx][4]][effects[idx][5]] = 0;
                    }
                    drawSpriteFrame(graphics, (byte) effects[idx][3], x + cellOffsets[effects[idx][4]], y + cellOffsets[effects[idx][5]], effects[idx][1] + 1);
                } else {
                    // Kinds 0 to 3 are slides, using pair number frame of dirOffsets scaled by
                    // layoutSizes[7]. A swap lasts 3 frames and so draws only the outward half: 4,
                    // 8, 12 px at a 4 px step.
                    offXY = dirOffsets[effects[idx][2]][effects[idx][1] * 2] * layoutSizes[7][boardType];
                    len = dirOffsets[effects[idx][2]][effects[idx][1] * 2 + 1] * layoutSizes[7][boardType];
                    effects[idx][1]++;
                    if (--effects[idx][0] == 0) {
                        busyCells[effects[idx][4]][effects[idx][5]] = 0;
                    }
                    drawSprite(graphics, (byte) effects[idx][3], x + cellOffsets[effects[idx][4]] + offXY, y + cellOffsets[effects[idx][5]] + len);
                }
            }
            idx++;
        }

        // Hint and cursor are drawn only while pauseTicks is -1, so they vanish once the end pause
        // starts.
        if (pauseTicks == -1) {
            if (hintReady) {
                int shift = 0;
                if (GameScreen.settings[2] == 1) {
                    shift = -20;
                }
                // The returned frames are stored so each marker's animation carries on at the next
                // paint.
                hintAnimA = drawSpriteFrame(graphics, (byte) 112, cellOffsets[hintX] + x + 10, cellOffsets[hintY] + y + 8 + shift, hintAnimA);
                hintAnimB = drawSpriteFrame(graphics, (byte) 112, cellOffsets[hintToX] + x + 10, cellOffsets[hintToY] + y + 8 + shift, hintAnimB);
            }
            if (ready) {
                cursorEffect = drawSpriteFrame(graphics, (byte) 111, cellOffsets[cursor[0]] + x - 8, cellOffsets[cursor[1]] + y - 8, cursorEffect);
            }
        }

        idx = 0;
        while (idx < popupCount) {
            if (popups[idx][2] != 0) {
                drawSpriteFrame(graphics, (byte) 113, popups[idx][0] + x, popups[idx][1] + y, popups[idx][3]);
                popups[idx][3]++;
                popups[idx][2]--;
            }
            idx++;
        }
    }

    /**
     * Exchanges two pieces. If either is now a special, pendingSwap records it, checking the first
     * cell first; otherwise pendingSwap is cleared.
     */
    private void swapCells(int col1, int row1, int col2, int row2) {
        byte temp = pieces[col1][row1];
        pieces[col1][row1] = pieces[col2][row2];
        pieces[col2][row2] = temp;
        pendingSwap = null;
        if (pieces[col1][row1] >= 25 && pieces[col1][row1] <= 30) {
            pendingSwap = new int[]{pieces[col1][row1], col1, row1, pieces[col2][row2]};
        } else if (pieces[col2][row2] >= 25 && pieces[col2][row2] <= 30) {
            pendingSwap = new int[]{pieces[col2][row2], col2, row2, pieces[col1][row1]};
        }
    }

    /**
     * Swaps the cursor piece with its neighbour in direction when neither cell is a hole or
     * locked. It then checks for a match without scoring and undoes the swap if none is found. It
     * returns false only for a swap that was made and undone; with no swap possible it returns
     * true so the caller moves the cursor normally. The selection ends in every case.
     */
    private boolean tryMove(byte direction) {
        boolean moved = false;
        boolean failed = false;
        saveBoard();
        if (direction == SLIDE_LEFT && cursor[0] != 0 && (tiles[cursor[0]][cursor[1]] == CELL_FULL || tiles[cursor[0]][cursor[1]] == CELL_MATCHED)
                && (tiles[cursor[0] - 1][cursor[1]] == CELL_FULL || tiles[cursor[0] - 1][cursor[1]] == CELL_MATCHED)) {
            swapCells(cursor[0], cursor[1], cursor[0] - 1, cursor[1]);
            moved = true;
        }
        if (direction == SLIDE_RIGHT && cursor[0] < columns - 1 && (tiles[cursor[0]][cursor[1]] == CELL_FULL || tiles[cursor[0]][cursor[1]] == CELL_MATCHED)
                && (tiles[cursor[0] + 1][cursor[1]] == CELL_FULL || tiles[cursor[0] + 1][cursor[1]] == CELL_MATCHED)) {
            swapCells(cursor[0], cursor[1], cursor[0] + 1, cursor[1]);
            moved = true;
        }
        if (direction == SLIDE_UP && cursor[1] != 0 && (tiles[cursor[0]][cursor[1]] == CELL_FULL || tiles[cursor[0]][cursor[1]] == CELL_MATCHED)
                && (tiles[cursor[0]][cursor[1] - 1] == CELL_FULL || tiles[cursor[0]][cursor[1] - 1] == CELL_MATCHED)) {
            swapCells(cursor[0], cursor[1], cursor[0], cursor[1] - 1);
            moved = true;
        }
        if (direction == SLIDE_DOWN && cursor[1] < rows - 1 && (tiles[cursor[0]][cursor[1]] == CELL_FULL || tiles[cursor[0]][cursor[1]] == CELL_MATCHED)
                && (tiles[cursor[0]][cursor[1] + 1] == CELL_FULL || tiles[cursor[0]][cursor[1] + 1] == CELL_MATCHED)) {
            swapCells(cursor[0], cursor[1], cursor[0], cursor[1] + 1);
            moved = true;
        }
        // Check the swap without scoring; undo it if it makes no match.
        scoring = false;
        // restoreBoard puts back the snapshot from saveBoard, and event 1 is raised.
        if (!findMatches()) {
            failed = true;
            restoreBoard();
            setEvent((byte) 1);
        }
        scoring = true;
        if (moved) {
            // On an undone swap, each piece bumps toward the other's cell and back over 6 frames,
            // drawn at its own cell. On a kept swap, each piece is drawn at its old cell moving 3
            // steps toward its new one.
            if (failed && direction == SLIDE_LEFT) {
                addEffect(SLIDE_LEFT, cursor[0] - 1, cursor[1], pieces[cursor[0] - 1][cursor[1]], 0);
                addEffect(SLIDE_RIGHT, cursor[0], cursor[1], pieces[cursor[0]][cursor[1]], 0);
            } else if (failed && direction == SLIDE_RIGHT) {
                addEffect(SLIDE_RIGHT, cursor[0] + 1, cursor[1], pieces[cursor[0] + 1][cursor[1]], 0);
                addEffect(SLIDE_LEFT, cursor[0], cursor[1], pieces[cursor[0]][cursor[1]], 0);
            } else if (failed && direction == SLIDE_UP) {
                addEffect(SLIDE_UP, cursor[0], cursor[1] - 1, pieces[cursor[0]][cursor[1] - 1], 0);
                addEffect(SLIDE_DOWN, cursor[0], cursor[1], pieces[cursor[0]][cursor[1]], 0);
            } else if (failed && direction == SLIDE_DOWN) {
                addEffect(SLIDE_DOWN, cursor[0], cursor[1] + 1, pieces[cursor[0]][cursor[1] + 1], 0);
                addEffect(SLIDE_UP, cursor[0], cursor[1], pieces[cursor[0]][cursor[1]], 0);
            } else if (!failed && direction == SLIDE_LEFT) {
                addEffect(SWAP_LEFT, cursor[0] - 1, cursor[1], pieces[cursor[0]][cursor[1]], 0);
                addEffect(SWAP_RIGHT, cursor[0], cursor[1], pieces[cursor[0] - 1][cursor[1]], 0);
            } else if (!failed && direction == SLIDE_RIGHT) {
                addEffect(SWAP_RIGHT, cursor[0] + 1, cursor[1], pieces[cursor[0]][cursor[1]], 0);
                addEffect(SWAP_LEFT, cursor[0], cursor[1], pieces[cursor[0] + 1][cursor[1]], 0);
            } else if (!failed && direction == SLIDE_UP) {
                addEffect(SWAP_UP, cursor[0], cursor[1] - 1, pieces[cursor[0]][cursor[1]], 0);
                addEffect(SWAP_DOWN, cursor[0], cursor[1], pieces[cursor[0]][cursor[1] - 1], 0);
            } else if (!failed && direction == SLIDE_DOWN) {
                addEffect(SWAP_DOWN, cursor[0], cursor[1] + 1, pieces[cursor[0]][cursor[1]], 0);
                addEffect(SWAP_UP, cursor[0], cursor[1], pieces[cursor[0]][cursor[1] + 1], 0);
            }
        }
        selecting = false;
        return (!failed && moved) || (!moved);
    }

    /**
     * Before ready, returns an intro countdown from 100 to 0 that steps only while effectCount is
     * 0, so it waits out the first drop; reaching 100 in progressAcc sets ready. After that it
     * returns the elapsed percent of timeLimit and ends the stage at 100.
     */
    public int getProgress() {
        if (finished != 0) {
            return progress;
        }
        // With timeLimit 60000 a percent is 600 ms, so 30 s after startTime gives 50.
        int time = (int) ((System.currentTimeMillis() - startTime) / (timeLimit / 100));
        if (time < 0) {
            time = 0;
        }
        if (time >= 100) {
            finished = -1;
            setEvent((byte) 4);
        }
        if (!ready) {
            if (effectCount == 0) {
                progressAcc += progressStepValue;
            }
            if (progressAcc >= 100) {
                ready = true;
            }
            return 100 - progressAcc;
        }
        progress = time;
        return time;
    }

    /**
     * Copy of finished, made only once the 30-step end pause has run out. It stays 0 until then.
     */
    public int finishedState;

    /**
     * One step of play: it runs the end pause, adds bonus time, applies the key, flips the blink
     * and calls tick. Keys are 1 left, 0 right, 2 up, 3 down and 4 select; other values do
     * nothing.
     */
    public void processInput(int key) {
        if (pauseTicks > 0) {
            pauseTicks--;
            key = -1;
            selecting = false;
        }
        if (pauseTicks == 0) {
            finishedState = finished;
        }
        int col = cursor[0];
        int row = cursor[1];
        // Each call moves startTime 5 s later while bonus time remains, stopping the clock for
        // that span.
        if (stallTimer > 0) {
            startTime += stepDelay;
            stallTimer -= stepDelay;
        } else {
            stallTimer = 0;
        }
        if (!ready) {
            key = -1;
        }
        if (key == 1) {
            col--;
            // While selecting, a direction tries a swap; if the swap is undone the cursor stays
            // where it was.
            if (selecting && !tryMove(SLIDE_LEFT)) {
                col++;
            }
        } else if (key == 0) {
            col++;
            if (selecting && !tryMove(SLIDE_RIGHT)) {
                col--;
            }
        } else if (key == 2) {
            row--;
            if (selecting && !tryMove(SLIDE_UP)) {
                row++;
            }
        } else if (key == 3) {
            row++;
            if (selecting && !tryMove(SLIDE_DOWN)) {
                row--;
            }
        } else if (key == 4 && effectCount == 0 && phase == 0) {
            if (tiles[cursor[0]][cursor[1]] == CELL_LOCKED || selecting) {
                selecting = false;
            } else {
                selecting = true;
            }
        }
        // The cursor moves only onto a non-hole cell on the board, so a move into a hole or off
        // the edge leaves it in place.
        if (col >= 0 && row >= 0 && col < columns && row < rows && tiles[col][row] != CELL_EMPTY) {
            cursor[0] = col;
            cursor[1] = row;
        }
        blinkPhase = 1 - blinkPhase;
        tick();
    }

    // Advances the match/clear/fall cycle by one step once all effects have finished.
    private void tick() {
        if (!isIdle()) {
            return;
        }
        // Every effect has ended, so slots can start again from 0.
        effectCount = 0;
        if (phase == 0) {
            // A hint is sought once hintDelay has passed since the board last settled. During the
            // intro the wait restarts instead.
            if (!hintReady && System.currentTimeMillis() - lastHintTime > hintDelay) {
                int[] hint = findHint();
                if (!ready) {
                    lastHintTime = System.currentTimeMillis();
                }
                if (hint != null && ready) {
                    hintX = hint[0];
                    hintY = hint[1];
                    hintToX = hint[2];
                    hintToY = hint[3];
                    hintReady = true;
                } else {
                    hintReady = false;
                }
            }
            scoring = true;
            // A match starts the clear cycle and hides the hint. With no match the board is
            // settled, and a finished stage starts the 30-step end pause.
            if (findMatches()) {
                phase = 1;
                hintReady = false;
            } else {
                phase = 0;
                if (effectCount == 0 && finished != 0 && pauseTicks == -1) {
                    pauseTicks = 30;
                }
            }
        } else if (phase == 1) {
            // Phases 1 to 4, one per idle tick, unlock locked cells, queue fades, mark and draw
            // cleared cells, then drop pieces. Each phase waits for the effects queued by the one
            // before.
            releaseLocks();
            phase = 2;
        } else if (phase == 2) {
            pendingSwap = null;
            queueMatchEffects();
            phase = 3;
        } else if (phase == 3) {
            flagMatches();
            renderBoard();
            phase = 4;
        } else if (phase == 4) {
            applyGravity();
            phase = 5;
        } else if (phase == 5) {
            scoring = true;
            // A match after the drop goes back to phase 1 before any refill, so cascades from
            // fallen pieces clear first. Placeholders never form a run.
            if (findMatches()) {
                phase = 1;
                return;
            }
            refill();
            phase = 6;
        } else if (phase == 6) {
            // The stage is won once every non-hole cell has been cleared. Event 3 is raised only
            // on the first win.
            if (allShown()) {
                if (finished == 0) {
                    setEvent((byte) 3);
                }
                finished = 1;
            }
            phase = 0;
            // Restarts the hint wait from the newly settled board.
            lastHintTime = System.currentTimeMillis();
            hintReady = false;
        }
    }

    /**
     * Takes the absolute value of a random int and its remainder by bound. For bound 5 a draw of
     * 17 or -17 gives 2.
     */
    public static int randomBelow(int bound) {
        int num = random.nextInt();
        num = num > 0 ? num : -num;
        return num % bound;
    }

    /**
     * Takes a free slot, marks the cell busy and sets frames and kind by type: 6 frames for a
     * bump, 3 for a swap, 4 for a fade, and arg + 2 for a fall or drop. For SPAWN_PIECE, arg is
     * the fall distance in rows, kept in field 6 for the pixel offset; for DROP_IN it only sets
     * the length.
     */
    private int addEffect(byte type, int col, int row, byte sprite, int arg) {
        int slot = allocEffectSlot();
        effects[slot][6] = 0;
        effects[slot][4] = col;
        effects[slot][5] = row;
        effects[slot][1] = 0;
        if (col < 8 && row < 8) {
            busyCells[col][row] = 1;
        }
        // Slide types map to the opposite dirOffsets row, so a piece drawn at the left neighbour
        // moves right, toward the cursor. At boardType 0 (step 4 px) a bump draws at 4, 8, 12, 12, 8,
        // 4.
        if (type == SLIDE_LEFT) {
            effects[slot][0] = 6;
            effects[slot][2] = 1;
        } else if (type == SLIDE_RIGHT) {
            effects[slot][0] = 6;
            effects[slot][2] = 0;
        } else if (type == SLIDE_UP) {
            effects[slot][0] = 6;
            effects[slot][2] = 3;
        } else if (type == SLIDE_DOWN) {
            effects[slot][0] = 6;
            effects[slot][2] = 2;
        } else if (type == SWAP_LEFT) {
            effects[slot][0] = 3;
            effects[slot][2] = 1;
        } else if (type == SWAP_RIGHT) {
            effects[slot][0] = 3;
            effects[slot][2] = 0;
        } else if (type == SWAP_UP) {
            effects[slot][0] = 3;
            effects[slot][2] = 3;
        } else if (type == SWAP_DOWN) {
            effects[slot][0] = 3;
            effects[slot][2] = 2;
        } else if (type == FADE_OUT) {
            effects[slot][0] = 4;
            effects[slot][2] = 4;
            // Every fade raises event 5, which stays pending unless a higher code is already
            // there.
            setEvent((byte) 5);
        } else if (type == SPAWN_PIECE) {
            effects[slot][0] = stepLengths[arg];
            effects[slot][2] = 5;
            effects[slot][6] = arg;
        } else if (type == DROP_IN) {
            effects[slot][0] = stepLengths[arg];
            effects[slot][2] = 6;
        }
        effects[slot][3] = sprite;
        return slot;
    }

    /**
     * True when no effect has frames left. It also empties the popup list once every popup is
     * done, whatever the effects say.
     */
    private boolean isIdle() {
        boolean active = false;
        int idx = 0;
        while (idx < popupCount) {
            if (popups[idx][2] != 0) {
                active = true;
            }
            idx++;
        }
        if (!active) {
            popupCount = 0;
        }
        idx = 0;
        while (idx < effectCount) {
            if (effects[idx][0] != 0) {
                return false;
            }
            idx++;
        }
        return true;
    }

    /**
     * Reuses the first slot in use that has 0 frames left, otherwise appends one. With 3 in use
     * and slot 1 done, it returns 1.
     */
    private int allocEffectSlot() {
        if (effectCount == 0) {
            effectCount++;
            return 0;
        }
        int idx = 0;
        while (idx < effectCount) {
            if (effects[idx][0] == 0) {
                return idx;
            }
            idx++;
        }
        effectCount++;
        return effectCount - 1;
    }

    /**
     * Keeps the highest code since the last drain, so events 5 then 2 leave 5. Event 1 also sets
     * pendingExtra, so a failed swap is still reported when a higher code wins.
     */
    private void setEvent(byte event) {
        if (pendingEvent < event) {
            pendingEvent = event;
        }
        if (event == 1) {
            pendingExtra = 1;
        }
    }

    /**
     * Returns {highest event, extra} and resets both to -56, meaning none.
     */
    public byte[] drainEvents() {
        byte[] events = new byte[]{pendingEvent, pendingExtra};
        pendingEvent = -56;
        pendingExtra = -56;
        return events;
    }

    /**
     * Static like columns and set by the constructor from levelData[2].
     */
    public static int rows;
}
