/**
 * The high-score plaque's handler: works out the score of the solved puzzle and shows it centred
 * on the plaque.
 */
class ScoreDisplay extends Widget
{
    /**
     * The score as zero-terminated text; null until the first refresh.
     */
    byte[]          text = null;

    ScoreDisplay(Widget plaque)
    {
        super(new Bounds(0, 0, plaque.size.width, plaque.size.height));
    }

    void refresh()
    {
        // Partial seconds are dropped. For example, level 1, 300 s and one miss give 2400000 / 930
        // = 2580.
        long seconds = SudokuBoard.elapsedTime / 1000;

        // 1200000 per level step over (ten minutes + seconds + 30 a miss + 2 a note): a clean
        // medium solve in ten minutes gives 2000.
        Counters.total = (int)((GameScreen.level + 1) * 1200000L
                / (600 + seconds + 30L * Counters.misses + 2L * Counters.errors));

        text = BitmapFont.toCString(Integer.toString(Counters.total));
    }

    void draw(Renderer r)
    {
        BitmapFont f;
        int x, y;

        if (text == null)
            return;

        f = AppLauncher.game.getFont(0);

        // Shifting right by 1 halves the spare room; text wider than the plaque starts left of it.
        x = position.x + ((size.width - f.measure(text)) >> 1);
        y = position.y + ((size.height - f.lineHeight) >> 1);

        f.drawText(r, text, x, y);
    }
}
