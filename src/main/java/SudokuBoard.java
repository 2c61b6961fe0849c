/*
 * Keeps the 9x9 puzzle as 81 packed shorts and provides the game's board logic: puzzle generation,
 * cell reading and editing, hit-testing, painting and saving. The cell accessors take a board
 * argument and fall back to current when it is null. givens holds the hidden solution digits that
 * entries are checked against. initLayout must run first, since it creates current and fills the
 * column and row offsets used for painting and hit-testing. loadPuzzle rebuilds both boards from a
 * seed, and restoreState replays it and then reapplies the saved entries.
 */
import java.awt.Point;

public class SudokuBoard {
    private SudokuBoard snapshot = null;
    /**
     * Each cell packs the digit in bits 0-3 and candidate marks in bits 4-12, with digit d at bit
     * d + 4. Bit 14 is the lock bit set for correct entries and bit 15 the given flag; bit 15
     * makes the short negative.
     */
    public short[] cells = new short[81];

    static int[] columnX = null;
    static int[] rowY = null;
    /**
     * Bit d set means digit d + 1 is drawn at full strength; a clear bit dims that digit's notes
     * and entries, and 511 sets all nine.
     */
    static int noteMask;
    static int miniCellSize;
    static SudokuBoard current;
    static long puzzleId;
    static int difficulty;
    /**
     * Holds, with the given bit set, the solution digit of each cell the generator returned as
     * negative, i.e. the cells the player must fill.
     */
    static SudokuBoard givens;
    static int displayMode;
    static long elapsedTime;
    static int boardX;
    static int boardY;
    /**
     * Defaults until initLayout runs. cellWidth is one candidate square, and blockWidth, three of
     * them, is the width of one board cell.
     */
    static int cellWidth;
    static int cellHeight;
    static int blockWidth;
    static int blockHeight;
    static int cellGapX;
    static int cellGapY;
    static int blockGapX;
    static int blockGapY;
    static int cellStepX;
    static int cellStepY;
    static int boardPixelWidth;
    static int boardPixelHeight;
    static int boardStepX;
    static int boardStepY;
    static int gridWidth;
    static int gridHeight;
    static short[] perturbations;
    /**
     * Generator output: a positive entry is a shown clue, a negative one a hidden solution digit,
     * and zero is skipped.
     */
    static int[] solvedValues;
    static int[] digitCounts;
    static int[] digitUsage;


    static {
        noteMask = 511;
        miniCellSize = 64;
        current = null;
        puzzleId = 0L;
        difficulty = 0;
        givens = new SudokuBoard();
        displayMode = 0;
        elapsedTime = 0L;
        boardX = 128;
        boardY = 8;
        cellWidth = 20;
        cellHeight = 20;
        blockWidth = cellWidth * 3;
        blockHeight = cellHeight * 3;
        cellGapX = 2;
        cellGapY = 2;
        blockGapX = 7;
        blockGapY = 7;
        cellStepX = blockWidth + cellGapX;
        cellStepY = blockHeight + cellGapY;
        boardPixelWidth = (blockWidth * 3) + (cellGapX * 2);
        boardPixelHeight = (blockHeight * 3) + (cellGapY * 2);
        boardStepX = boardPixelWidth + blockGapX;
        boardStepY = boardPixelHeight + blockGapY;
        gridWidth = (boardPixelWidth * 3) + (blockGapX * 2);
        gridHeight = (boardPixelHeight * 3) + (blockGapY * 2);
        perturbations = new short[]{3, 7, -8, 5, 6, -9, 2, 1, 4, 6, 9, -2, 4, 7, 1, 3, -8, -5, -4, -5, -1, -8, 2, 3, 6, 9, -7, 1, 6, 5, -9, 3, 8, -7, -4, -2, -2, -3, 7, -6, 1, -4, -8, 5, 9, 8, -4, -9, 7, 5, 2, -1, 3, -6, -9, -1, 4, 2, -8, 7, -5, -6, -3, 5, -2, -3, -1, -9, 6, 4, -7, 8, 7, -8, -6, 3, -4, -5, -9, -2, 1};
        solvedValues = new int[81];
        digitCounts = new int[9];
        digitUsage = new int[9];
    }

    /**
     * Seeds the generator from seed + level and repeats passes of fill, clue removal and clue
     * reduction until one pass stays valid. A pass fails if removal leaves fewer than minClues,
     * which also sets hasSolution false for later fills, or if any reduceClues call returns false.
     * The clue bounds are 0-2 for level 1, 6-10 for level 3 and 3-5 otherwise. Returns the
     * generator's isSolvable result.
     */
    static boolean generate(int[] values, long seed, int level, boolean verify) {
        boolean hasSolution = true;
        PuzzleGenerator.seed((int) seed + level);
        PuzzleGenerator.variant = PuzzleGenerator.nextInt(8);
        PuzzleGenerator solver = new PuzzleGenerator();
        int n = 1;
        int m = 1;
        int minClues;
        int maxClues;
        switch (level) {
            case 1:
                minClues = 0;
                maxClues = 2;
                break;
            case 3:
                minClues = 6;
                maxClues = 10;
                break;
            default:
                minClues = 3;
                maxClues = 5;
                break;
        }
        boolean valid = false;
        while (!valid) {
            valid = true;
            solver.fill(values, hasSolution);
            int clueCount = solver.countClues();
            if (clueCount < minClues + 1) {
                boolean removed = false;
                while (!removed) {
                    removed = solver.removeClue(values);
                }
                clueCount = solver.countClues();
                if (clueCount < minClues) {
                    valid = false;
                    hasSolution = false;
                }
            }
            if (valid) {
                while (clueCount > maxClues) {
                    if (!solver.reduceClues(values, hasSolution)) {
                        valid = false;
                    }
                    clueCount = solver.countClues();
                }
                solver.store(values);
            }
        }
        hasSolution = solver.isSolvable();
        return hasSolution;
    }

    SudokuBoard() {
    }

    //--------------------------------------------------------------------------
    // initializeGrid
    //--------------------------------------------------------------------------
    public static void initLayout() {
        // Sizes the grid from widget 130's bounds: the width minus two block gaps and six cell
        // gaps is split into 27 candidate squares. Example: 300 - 14 - 12 = 274, / 27 = 10, so
        // blockWidth is 30 and the grid spans 296 pixels.
        current = new SudokuBoard();
        Widget gridConfig = AppLauncher.game.getWidget(130);
        boardX = gridConfig.bounds.x;
        boardY = gridConfig.bounds.y;
        cellWidth = (gridConfig.bounds.width - (2 * blockGapX) - (cellGapX * 6)) / 27;
        cellHeight = cellWidth;
        blockWidth = cellWidth * 3;
        blockHeight = cellHeight * 3;
        cellStepX = blockWidth + cellGapX;
        cellStepY = blockHeight + cellGapY;
        boardPixelWidth = (blockWidth * 3) + (cellGapX * 2);
        boardPixelHeight = (blockHeight * 3) + (cellGapY * 2);
        boardStepX = boardPixelWidth + blockGapX;
        boardStepY = boardPixelHeight + blockGapY;
        gridWidth = (boardPixelWidth * 3) + (blockGapX * 2);
        gridHeight = (boardPixelHeight * 3) + (blockGapY * 2);
        columnX = new int[9];

        rowY = new int[9];
        int px = 0;
        int py = 0;
        int idx = 0;
        // Each board cell advances cellStepX, and after every third one px gains blockGapX -
        // cellGapX more. With blockWidth 30 this gives 0, 32, 64, 101, 133, 165, 202, 234, 266;
        // rowY gets the same offsets, so the layout is square.
        for (int by = 0; by < 3; by++) {
            for (int bx = 0; bx < 3; bx++) {
                py = px;
                columnX[idx] = px;
                rowY[idx] = py;
                px += cellStepX;
                idx++;
            }
            // One extra gap between 3x3 blocks, less the cell gap that cellStepX already added.
            px += blockGapX - cellGapX;
        }
    }

    //--------------------------------------------------------------------------
    // startGame
    //--------------------------------------------------------------------------
    public static void loadPuzzle(long seed, int difficulty, SudokuBoard target) {
        puzzleId = seed;
        SudokuBoard.difficulty = difficulty;
        noteMask = 511;
        // Only generate sees the incremented value, so a stored difficulty of 0 asks generate for
        // level 1.
        difficulty++;
        // Zeroing removes the given and lock bits left by the last puzzle, which would otherwise
        // make setValue refuse those cells.
        for (int i = 0; i < 81; i++) {
            current.cells[i] = 0;
            givens.cells[i] = 0;
        }
        // start generate
        generate(solvedValues, seed, difficulty, false);
        for (int i = 0; i < 81; i++) {
            int value = solvedValues[i];
            if (value != 0) {
                // setValue must run before markCell, because it refuses a cell once its given bit
                // is set.
                if (value > 0) {
                    setValue(i, value, null);
                    markCell(i, true, null);
                }
                // Hidden cells stay empty on the board; their negated solution digit goes into
                // givens with the given bit set.
                if (value < 0) {
                    givens.cells[i] = (short) ((-value) | 32768);
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            digitCounts[i] = 0;
            digitUsage[i] = 0;
        }
    }

    /**
     * True when either the given or the lock bit is set, and for any index outside 0-80, so such
     * cells count as not editable.
     */
    public static boolean isLocked(int cell, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return true;
        }
        return (board.cells[cell] & 49152) != 0;
    }

    public static boolean isGiven(int cell, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return true;
        }
        return (board.cells[cell] & 32768) != 0;
    }

    /**
     * True when a positive digit appears nowhere else in its row, column or 3x3 block. The cell
     * itself counts once in each, so the product is 1 only when all three counts are 1. The block
     * starts at blockColumn * 3 + blockRow * 27; cell 40 gives 30.
     */
    public static boolean hasUniqueValue(int cell, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return false;
        }
        int value = getValue(cell, board);
        if (value <= 0) {
            return false;
        }
        int column = cell % 9;
        int row = cell / 9;
        int blockColumn = column / 3;
        int blockRow = row / 3;
        int blockStart = (blockColumn * 3) + (blockRow * 27);
        int columnMatches = 0;
        int rowMatches = 0;
        int blockMatches = 0;
        for (int k = 0; k < 9; k++) {
            if (getValue(column + (k * 9), board) == value) {
                columnMatches++;
            }
            if (getValue(k + (row * 9), board) == value) {
                rowMatches++;
            }
            if (getValue(blockStart + (k % 3) + ((k / 3) * 9), board) == value) {
                blockMatches++;
            }
        }
        return (columnMatches * rowMatches) * blockMatches == 1;
    }

    /**
     * The digit is the low four bits; an empty cell or an index outside 0-80 gives 0.
     */
    public static short getValue(int cell, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return 0;
        }
        short v = (short) (board.cells[cell] & 15);
        if ((v & 16) != 0) {
            v = (short) (-(v - 16));
        }
        return v;
    }

    /**
     * Bits 4-12 as a 9-bit mask, with bit d meaning digit d + 1.
     */
    public static short getCandidates(int cell, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return 0;
        }
        return (short) ((board.cells[cell] >> 4) & 511);
    }

    //--------------------------------------------------------------------------
    // markCell
    //--------------------------------------------------------------------------
    public static boolean markCell(int cell, boolean asGiven, SudokuBoard board) {
        // asGiven sets the given bit, otherwise the lock bit, and either one makes setValue refuse
        // the cell afterwards. This method only sets bits.
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return false;
        }
        if (asGiven) {
            board.cells[cell] = (short) (board.cells[cell] | 32768);
        } else {
            board.cells[cell] = (short) (board.cells[cell] | 16384);
        }
        return true;
    }

    //--------------------------------------------------------------------------
    // setValue
    //--------------------------------------------------------------------------
    public static boolean setValue(int cell, int value, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return false;
        }
        if (isLocked(cell, board)) {
            return false;
        }
        // Clears the four value bits and writes the new digit, keeping candidates and flags; a
        // value above 15 keeps only its low four bits.
        board.cells[cell] = (short) (board.cells[cell] & 65520);
        board.cells[cell] = (short) (board.cells[cell] | (value & 15));
        return true;
    }

    public static boolean setCandidates(int cell, int candidates, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return false;
        }
        // 57359 keeps the value bits and bits 13-15, so the flags survive; new candidates are cut
        // to nine bits after shifting.
        board.cells[cell] = (short) (board.cells[cell] & 57359);
        board.cells[cell] = (short) (board.cells[cell] | ((candidates << 4) & 8176));
        return true;
    }

    public static boolean toggleCandidate(int cell, int digit, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return false;
        }
        if (digit < 0 || digit >= 9) {
            return false;
        }
        // Flips bit digit + 4, so digit 0 toggles the note for 1.
        board.cells[cell] = (short) (board.cells[cell] ^ ((1 << digit) << 4));
        return true;
    }

    public static boolean clearCandidates(int cell, int digit, SudokuBoard board) {
        if (board == null) {
            board = current;
        }
        if (cell < 0 || cell >= 81) {
            return false;
        }
        if (digit < 0 || digit >= 9) {
            return false;
        }
        // The digit is only range-checked; all nine candidate bits are cleared.
        board.cells[cell] = (short) (board.cells[cell] & ~8176);
        return true;
    }

    public static int getColumnX(int cell) {
        int x = cell % 9;
        return columnX[x];
    }

    public static int getRowY(int cell) {
        int y = cell / 9;
        return rowY[y];
    }

    //--------------------------------------------------------------------------
    // spawnSparkles
    //--------------------------------------------------------------------------
    public static void spawnSparkles(int cell) {
        // Centers the burst on the board cell's middle and spawns 16 particles, each passed
        // GameApplet.nextRandomInt(2).
        int x = getColumnX(cell) + boardX + (blockWidth >> 1);
        int y = getRowY(cell) + boardY + (blockHeight >> 1);
        for (int i = 0; i < 16; i++) {
            ParticleSystem.spawn(x, y, GameApplet.nextRandomInt(2));
        }
    }

    //--------------------------------------------------------------------------
    // getCellAtPoint
    //--------------------------------------------------------------------------
    public static int cellAt(Point point) {
        // Converts the point to grid-relative coordinates, rejects points outside the grid, then
        // scans all 81 cells. Cell bounds are inclusive, and a point in a gap between cells
        // returns -1.
        int x = point.x - boardX;
        int y = point.y - boardY;
        if (x < 0 || y < 0 || x > gridWidth || y > gridHeight) {
            return -1;
        }
        for (int i = 0; i < 81; i++) {
            int cellX = getColumnX(i);
            int cellY = getRowY(i);
            if (x >= cellX && y >= cellY && x <= cellX + blockWidth && y <= cellY + blockHeight) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws every cell from current: an empty cell shows its candidate notes as a 3x3 of small
     * frames, and a filled cell shows one digit tile. Each mode's images are displayMode * 3
     * through displayMode * 3 + 2.
     */
    static public void paint(Renderer g) {
        Sprite drawable = AppLauncher.game.getImage(8);
        int highlightIndex = 0 + (displayMode * 3);
        for (int i = 0; i < 81; i++) {
            int column = i % 9;
            int row = i / 9;
            int x = getColumnX(i) + boardX - 3;
            int y = getRowY(i) + boardY - 3;
            int value = getValue(i, null);
            if (value <= 0) {
                int gvalue = getValue(i, givens);
                short candidates = getCandidates(i, null);
                short visible = candidates;
                int ji = 0;
                for (int jj = 0; jj < 3; jj++) {
                    for (int ja = 0; ja < 3; ja++) {
                        // Note d goes in row d / 3, column d % 3 of the cell and is cut from atlas
                        // frame 3 + d. It is drawn with setAlpha(64) when its noteMask bit is
                        // clear.
                        if ((candidates & (1 << ji)) != 0) {
                            int dx = x + ja * cellWidth + 2;
                            int dy = y + jj * cellHeight + 2;
                            if (((noteMask >> ji) & 1) == 0) {
                                g.setAlpha(64);
                            }
                            Sprite noteSprite = AppLauncher.game.getImage(highlightIndex);
                            if (displayMode < 2) {
                                // The draw mode is switched to 4 only for this draw and set back to 1
                                // afterwards.
                                noteSprite.drawMode = 4;
                            }
                            Bounds frame = AppLauncher.game.getFrame(3 + ji);
                            if ((visible & (1 << ji)) != 0) {
                                g.drawQuad(noteSprite,
                                        dx, dy,
                                        dx + cellWidth, dy + cellHeight,
                                        frame.x, frame.y,
                                        frame.x + frame.width, frame.y + frame.height);
                            }
                            if (displayMode < 2) {
                                noteSprite.drawMode = 1;
                            }
                            if (((noteMask >> ji) & 1) == 0) {
                                g.setAlpha(255);
                            }
                        }
                        ji++;
                    }
                }
            } else {
                value--;
                // Compared with the solution minus one because value is now 0-based. Painting
                // locks an entry the first time it is unique and correct, with a sound and
                // sparkles, and the lock keeps this from firing again.
                if (hasUniqueValue(i, null) && value == getValue(i, givens) - 1 && !isLocked(i, null)) {
                    markCell(i, false, null);
                    SoundBank.playSound(SoundBank.tingSound);
                    spawnSparkles(i);
                }
                // The digit tile comes from a 3x3 atlas of miniCellSize squares; digit 5 (value 4)
                // gives source 64, 64.
                int cmx = (value % 3) * miniCellSize;
                int cmy = (value / 3) * miniCellSize;
                // Below mode 2 the tile image depends on state: +2 for givens, +0 for locked
                // entries and +1 for open ones. From mode 2 up the background image varies
                // instead, and the digit always comes from image 6.
                if (displayMode < 2) {
                    g.drawImage(drawable, x, y);
                    if (((noteMask >> value) & 1) == 0) {
                        g.setAlpha(96);
                    }
                    if (isLocked(i, null)) {
                        if (isGiven(i, null)) {
                            g.drawQuad(AppLauncher.game.getImage(highlightIndex + 2),
                                    x, y, x + blockWidth, y + blockHeight,
                                    cmx, cmy, cmx + miniCellSize, cmy + miniCellSize);
                        } else {
                            g.drawQuad(AppLauncher.game.getImage(highlightIndex + 0),
                                    x, y, x + blockWidth, y + blockHeight,
                                    cmx, cmy, cmx + miniCellSize, cmy + miniCellSize);
                        }
                    } else {
                        g.drawQuad(AppLauncher.game.getImage(highlightIndex + 1),
                                x, y, x + blockWidth, y + blockHeight,
                                cmx, cmy, cmx + miniCellSize, cmy + miniCellSize);
                    }
                    if (((noteMask >> value) & 1) == 0) {
                        g.setAlpha(255);
                    }
                } else {
                    if (isLocked(i, null)) {
                        if (isGiven(i, null)) {
                            g.drawImage(AppLauncher.game.getImage(9), x, y);
                        } else {
                            g.drawImage(drawable, x, y);
                        }
                    } else {
                        g.drawImage(AppLauncher.game.getImage(10), x, y);
                    }
                    if (((noteMask >> value) & 1) == 0) {
                        g.setAlpha(96);
                    }
                    g.drawQuad(AppLauncher.game.getImage(6),
                            x, y, x + blockWidth, y + blockHeight,
                            cmx, cmy, cmx + miniCellSize, cmy + miniCellSize);
                    if (((noteMask >> value) & 1) == 0) {
                        g.setAlpha(255);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    // isPuzzleSolved
    //--------------------------------------------------------------------------
    public static boolean isSolved() {
        // Recounts digitCounts while scanning. Every unlocked cell must equal its givens digit, so
        // an empty one fails. The loop keeps going after a mismatch so the counts stay complete.
        for (int i = 0; i < 9; i++) {
            digitCounts[i] = 0;
        }
        boolean solved = true;
        for (int i = 0; i < 81; i++) {
            short value = getValue(i, null);
            if (value > 0) {
                if (isLocked(i, null) || value == getValue(i, givens)) {
                    digitCounts[value - 1] = digitCounts[value - 1] + 1;
                }
            }
            if (solved && !isLocked(i, null) && value != getValue(i, givens)) {
                solved = false;
            }
        }
        return solved;
    }

    /**
     * Packs each cell as value | candidates << 4, leaving out the given and lock bits;
     * restoreState rebuilds those from the puzzle seed.
     */
    public static GridState saveState() {
        GridState gridState = new GridState();
        for (int i = 0; i < 81; i++) {
            gridState.cells[i] = (short) (getValue(i, null) | (getCandidates(i, null) << 4));
        }
        gridState.startTime = puzzleId;
        gridState.level = difficulty;
        gridState.elapsedTime = elapsedTime;
        gridState.noteMask = noteMask;
        gridState.displayMode = displayMode;
        gridState.hits = Counters.hits;
        gridState.misses = Counters.misses;
        gridState.errors = Counters.errors;
        return gridState;
    }

    /**
     * Does nothing for null. It regenerates the puzzle from the saved seed and level, and because
     * that resets noteMask, the view settings are applied only afterwards. setValue then skips the
     * given cells, and correct unique entries get their lock bit back.
     */
    public static void restoreState(GridState gridState) {
        if (gridState == null) {
            return;
        }
        GameScreen.puzzleDay = gridState.startTime;
        GameScreen.level = gridState.level;
        Counters.hits = gridState.hits;
        Counters.misses = gridState.misses;
        Counters.errors = gridState.errors;
        loadPuzzle(gridState.startTime, gridState.level, null);
        for (int i = 0; i < 81; i++) {
            setValue(i, gridState.cells[i] & 15, null);
            setCandidates(i, gridState.cells[i] >> 4, null);
            if (hasUniqueValue(i, null) && getValue(i, null) == getValue(i, givens) && !isLocked(i, null)) {
                markCell(i, false, null);
            }
        }
        elapsedTime = gridState.elapsedTime;
        noteMask = gridState.noteMask;
        displayMode = gridState.displayMode;
    }
}
