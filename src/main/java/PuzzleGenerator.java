/**
 * Makes the day's puzzle from SudokuBoard.perturbations. The grid is kept in the stored form:
 * given cells positive, open cells their solution digit negated. Difficulty is the number of
 * digits a deliberately weak singles solver (see singles) has to be handed to finish. Its own
 * generator keeps the puzzle the same on every machine.
 */
public class PuzzleGenerator {
    static int variant;
    /**
     * This is shared by all instances. seed() restarts the sequence, so a seed always gives the
     * same puzzle as long as the nextInt calls come in the same order.
     */
    private static int state;

    private int[] grid = new int[81];
    /**
     * A second solution of the givens, when the last count found one.
     */
    private int[] other = new int[81];

    static void seed(int seed) {
        state = seed;
    }

    /**
     * Linear congruential step; the high bits are used, the low ones repeat too soon.
     */
    static int nextInt(int n) {
        // Java int arithmetic wraps modulo 2^32 on every platform, so the sequence depends only on
        // the seed.
        state = state * 1103515245 + 12345;
        // The draw lies in 0..32767 before the modulo; an n of 0 throws ArithmeticException.
        return ((state >>> 16) & 32767) % n;
    }

    /**
     * Relabels the digits, shuffles rows within bands, columns within stacks, the bands and the
     * stacks, then turns or mirrors by variant (bit 0 transposes, bits 1 and 2 flip).
     */
    void fill(int[] values, boolean hasSolution) {
        // These three shuffles draw from the shared generator in this order; reordering them
        // changes every puzzle for a given seed.
        int[] digits = shuffle(9, 0);
        int[] rows = lines();
        int[] columns = lines();
        for (int i = 0; i < 81; i++) {
            int r = i / 9;
            int c = i % 9;
            if ((variant & 1) != 0) {
                int t = r;
                r = c;
                c = t;
            }
            if ((variant & 2) != 0) {
                r = 8 - r;
            }
            if ((variant & 4) != 0) {
                c = 8 - c;
            }
            // Rows and columns only move within their bands and stacks, so the relabelled grid
            // stays a valid sudoku.
            int v = SudokuBoard.perturbations[rows[r] * 9 + columns[c]];
            int digit = digits[Math.abs(v) - 1] + 1;
            // For example, v -3 with digits[2] 6 stores -7. Without hasSolution every cell is
            // stored open.
            grid[i] = (hasSolution && v > 0) ? digit : -digit;
            values[i] = grid[i];
        }
    }

    /**
     * Givens that allow another solution cannot be finished by deduction, so they count as 81.
     */
    int countClues() {
        if (countSolutions() != 1) {
            return 81;
        }
        int[] g = givens();
        int handed = 0;
        for (int cell = singles(g); cell >= 0; cell = singles(g)) {
            // The cell is open, so negating its negative entry hands over its solution digit.
            g[cell] = -grid[cell];
            handed++;
        }
        return handed;
    }

    /**
     * Opens a random given; puts it back when the puzzle would lose its single solution.
     */
    boolean removeClue(int[] values) {
        int count = 0;
        for (int i = 0; i < 81; i++) {
            if (grid[i] > 0) {
                count++;
            }
        }
        if (count == 0) {
            return false;
        }
        int cell = -1;
        // Walks to the k-th given in cell order, with k from nextInt(count); a k of 0 opens the
        // first given.
        for (int k = nextInt(count); k >= 0; k--) {
            do {
                cell++;
            } while (grid[cell] < 0);
        }
        grid[cell] = -grid[cell];
        if (countSolutions() != 1) {
            grid[cell] = -grid[cell];
            return false;
        }
        values[cell] = grid[cell];
        return true;
    }

    /**
     * Gives the cell the singles solver is first handed. While the givens (not known to be unique
     * without hasSolution) allow another solution, it gives instead the cell with the most
     * candidates among those where that solution differs; singles never reach those.
     */
    boolean reduceClues(int[] values, boolean hasSolution) {
        int[] g = givens();
        int cell = singles(g);
        if (cell < 0) {
            return false;
        }
        // countSolutions also refreshes other, which the loop below reads.
        if (!hasSolution && countSolutions() > 1) {
            int[] mask = candidates(g, new int[27]);
            cell = -1;
            for (int i = 0; i < 81; i++) {
                if (other[i] != Math.abs(grid[i])
                        && (cell < 0 || Integer.bitCount(mask[i]) > Integer.bitCount(mask[cell]))) {
                    cell = i;
                }
            }
        }
        // Both paths pick an open cell, so the negation turns it into a given.
        grid[cell] = -grid[cell];
        values[cell] = grid[cell];
        return true;
    }

    void store(int[] values) {
        System.arraycopy(grid, 0, values, 0, 81);
    }

    boolean isSolvable() {
        return countSolutions() == 1;
    }

    private int[] givens() {
        int[] g = new int[81];
        for (int i = 0; i < 81; i++) {
            g[i] = Math.max(grid[i], 0);
        }
        return g;
    }

    /**
     * Fills, until none is left, each open cell whose row and column leave it one digit or that is
     * the last open cell of its block. Returns -1 when the grid is full, else the first open cell
     * with the fewest candidates. So weak a solver usually needs more than ten digits handed when
     * the givens first have one solution, and generate's loop stops hard (at most ten) with fewer
     * givens than medium (at most five). With hidden singles it mostly needs none, and with naked
     * singles that also look at the block mostly five or fewer: the levels would not differ.
     */
    private static int singles(int[] g) {
        int[] mask;
        boolean progress;
        do {
            progress = false;
            int[] used = new int[27];
            mask = candidates(g, used);
            // Every single is forced by the givens, so a whole pass can be placed at once.
            for (int i = 0; i < 81; i++) {
                // 1022 keeps bits 1 to 9; bit 0, which empty cells set in used, is dropped.
                int lines = ~(used[i / 9] | used[9 + i % 9]) & 1022;
                int block = ~used[18 + (i / 27) * 3 + (i % 9) / 3] & 1022;
                // Either way the cell's candidates are down to that one digit.
                if (g[i] == 0 && (Integer.bitCount(lines) == 1 || Integer.bitCount(block) == 1)) {
                    // The lowest set bit is the digit: a mask of 8 places a 3.
                    g[i] = Integer.numberOfTrailingZeros(mask[i]);
                    progress = true;
                }
            }
        } while (progress);
        int best = -1;
        for (int i = 0; i < 81; i++) {
            // mask comes from the last pass, which placed nothing, so it matches g.
            if (g[i] == 0 && (best < 0 || Integer.bitCount(mask[i]) < Integer.bitCount(mask[best]))) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Counts the solutions of the givens up to two; one that differs from the grid's is kept in
     * other.
     */
    private int countSolutions() {
        return solve(givens(), 2);
    }

    /**
     * Backtracking: a digit with one place left in a unit is tried first, else the cell with the
     * fewest candidates; a cell or a unit digit with no place left ends the branch.
     */
    private int solve(int[] g, int limit) {
        int[] used = new int[27];
        int[] mask = candidates(g, used);
        int best = -1;
        for (int i = 0; i < 81; i++) {
            if (g[i] == 0 && (best < 0 || Integer.bitCount(mask[i]) < Integer.bitCount(mask[best]))) {
                best = i;
            }
        }
        // A full grid counts as one solution; it is copied to other only when it differs from the
        // grid's own.
        if (best < 0) {
            for (int i = 0; i < 81; i++) {
                if (g[i] != Math.abs(grid[i])) {
                    System.arraycopy(g, 0, other, 0, 81);
                    break;
                }
            }
            return 1;
        }
        int bestMask = mask[best];
        for (int unit = 0; unit < 27 && Integer.bitCount(bestMask) > 1; unit++) {
            int lone = lonely(mask, used, unit);
            if (lone < 0) {
                return 0;
            }
            if (lone != 0) {
                // The lowest lone digit fits exactly one cell of the unit, and that cell becomes
                // the one to branch on.
                bestMask = Integer.lowestOneBit(lone);
                for (int k = 0; k < 9; k++) {
                    if ((mask[cellOf(unit, k)] & bestMask) != 0) {
                        best = cellOf(unit, k);
                    }
                }
            }
        }
        // The grid's own digit first: its solution comes first, and another is looked for near it.
        int own = Math.abs(grid[best]);
        int found = 0;
        for (int k = 0; k <= 9 && found < limit; k++) {
            int d = k == 0 ? own : k;
            // With own 5 the order is 5, 1, 2, 3, 4, 6, 7, 8, 9; own is skipped on its second
            // turn.
            if ((bestMask & (1 << d)) != 0 && (k == 0 || d != own)) {
                g[best] = d;
                // Passing limit - found caps the total at limit across all branches.
                found += solve(g, limit - found);
            }
        }
        // The cell is emptied again so the caller's array comes back unchanged.
        g[best] = 0;
        return found;
    }

    /**
     * Bit d of an open cell's entry is set when digit d fits it; used gets the digits each unit
     * holds.
     */
    private static int[] candidates(int[] g, int[] used) {
        for (int i = 0; i < 81; i++) {
            used[i / 9] |= 1 << g[i];
            used[9 + i % 9] |= 1 << g[i];
            used[18 + (i / 27) * 3 + (i % 9) / 3] |= 1 << g[i];
        }
        int[] mask = new int[81];
        for (int i = 0; i < 81; i++) {
            if (g[i] == 0) {
                mask[i] = ~(used[i / 9] | used[9 + i % 9] | used[18 + (i / 27) * 3 + (i % 9) / 3]) & 1022;
            }
        }
        return mask;
    }

    /**
     * The digits with exactly one place left in the unit, or -1 when a digit it lacks has none.
     */
    private static int lonely(int[] mask, int[] used, int unit) {
        int once = 0;
        int twice = 0;
        for (int k = 0; k < 9; k++) {
            int m = mask[cellOf(unit, k)];
            twice |= once & m;
            once |= m;
        }
        if ((~once & ~used[unit] & 1022) != 0) {
            return -1;
        }
        return once & ~twice;
    }

    /**
     * Units 0-8 are rows, 9-17 columns, 18-26 blocks.
     */
    private static int cellOf(int unit, int k) {
        if (unit < 9) {
            return unit * 9 + k;
        }
        if (unit < 18) {
            return k * 9 + unit - 9;
        }
        unit -= 18;
        // Unit 22 is the centre block; its k 4 is cell 27 + 3 + 9 + 1 = 40.
        return (unit / 3) * 27 + (unit % 3) * 3 + (k / 3) * 9 + k % 3;
    }

    /**
     * A line order that keeps each line in its band: bands shuffled, lines shuffled within each.
     */
    private static int[] lines() {
        int[] bands = shuffle(3, 0);
        int[] order = new int[9];
        for (int b = 0; b < 3; b++) {
            // The lines of band bands[b], shuffled, fill slots b * 3 to b * 3 + 2.
            int[] within = shuffle(3, bands[b] * 3);
            System.arraycopy(within, 0, order, b * 3, 3);
        }
        return order;
    }

    private static int[] shuffle(int n, int first) {
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            p[i] = first + i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = nextInt(i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        return p;
    }
}
