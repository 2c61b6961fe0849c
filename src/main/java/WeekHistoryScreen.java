/**
 * Daily puzzle selection screen
 */
public class WeekHistoryScreen extends Screen
{
    /** Index of currently selected day */
    private static int selectedDayIndex = 0;
    /** Index of currently selected level */
    private static int selectedLevelIndex = 1;
    /** Index of currently selected game mode */
    private static int selectedModeIndex = 0;
    /** Timestamp (seconds) of the start of the current day */
    public static long startOfToday = 0;

    public WeekHistoryScreen()
    {
        /* Reset statics */
        selectedDayIndex = 0;
        selectedLevelIndex = 1;
        selectedModeIndex = 0;
        startOfToday = 0;

        /* Round current timestamp in seconds down to
         * the start of the day (hours and minutes are 0)
         */
        startOfToday = System.currentTimeMillis() / 1000;
        // Integer division then multiplication drops the time of day, e.g. 1000000 s / 86400 = 11
        // and 11 * 86400 = 950400. Epoch seconds count UTC days, so this is the start of the UTC
        // day.
        startOfToday /= 86400L;
        startOfToday *= 86400L;
    }

    public void enter()
    {
        /* Schedule screen timeline */
        SquidokuGame.scheduler.schedule(AppLauncher.game.getTimeline(5));

        /* Copy timestamps to labels */
        long startDay = startOfToday;
        // Seven rows: row i shows the day i days before today. Its label is widget 316 + 2i and
        // its painter is widget 317 + 2i.
        for (int i = 0; i < GameScreen.MAX_SAVES; i++)
        {
            /* Get timestamp day name and assign to label */
            String label = DateUtil.formatDate(startDay * 1000);
            if (i == 0)
            {
                label = "Today (" + label + ")";
            }
            ((TextLabel)AppLauncher.game.getWidget(316 + (i * 2))).setText(label);

            /* Copy date state to tiled painters */
            TiledPainter painter = (TiledPainter)AppLauncher.game.getWidget(316 + (i * 2) + 1);
            // A negative slot value means that day has no result, so the painter flag is cleared.
            // Values 0, 1 and 2 pick frames 27, 26 and 25; any other non-negative value keeps the
            // previous fallback frame.
            if (GameScreen.slotValue[i] >= 0)
            {
                painter.flags |= 1;
                if (GameScreen.slotValue[i] == 0)      { painter.fallback = AppLauncher.game.getFrame(27); }
                else if (GameScreen.slotValue[i] == 1) { painter.fallback = AppLauncher.game.getFrame(26); }
                else if (GameScreen.slotValue[i] == 2) { painter.fallback = AppLauncher.game.getFrame(25); }
            }
            else
            {
                painter.flags &= ~1;
            }

            /* Decrement to next day */
            startDay -= 86400L;
        }

        /* Enable / disable continue button */
        AppLauncher.game.getWidget(303).flags &= ~2;
        // Continue is enabled only for a save made within the last seven days: 604800 = 7 * 86400
        // seconds before the start of today.
        if (GameScreen.saved != null &&
                GameScreen.saved.startTime >= (startOfToday - 604800L))
        {
            /* Enable continue */
            AppLauncher.game.getWidget(303).flags |= 2;
        }
    }

    /**
     * Update label highlights and the info text
     */
    public boolean step(int millis)
    {
        /* Update day labels */
        TextLabel label;
        for (int i = 0; i < GameScreen.MAX_SAVES; i++)
        {
            label = (TextLabel)AppLauncher.game.getWidget(316 + (i * 2));

            /* Highlight currently selected */
            if (i == selectedDayIndex)
            {
                label.font = AppLauncher.game.getFont(2);
            }
            else
            {
                label.font = AppLauncher.game.getFont(0);
            }
        }

        /**
         * Update level labels
         */
        for (int i = 0; i < 3; i++)
        {
            label = (TextLabel)AppLauncher.game.getWidget(331 + i);

            /* Highlight currently selected */
            if (i == selectedLevelIndex)
            {
                label.font = AppLauncher.game.getFont(2);
            }
            else
            {
                label.font = AppLauncher.game.getFont(0);
            }
        }

        /**
         * Update mode labels
         */
        for (int i = 0; i < 3; i++)
        {
            label = (TextLabel)AppLauncher.game.getWidget(335 + i);

            /* Highlight currently selected
             */
            if (i == selectedModeIndex)
            {
                label.font = AppLauncher.game.getFont(2);
            }
            else
            {
                label.font = AppLauncher.game.getFont(0);
            }
        }

        /* By default, remove display text.
         * If pointing at day, load display text.
         */
        String s = null;
        // The info text follows the widget under the cursor. Widgets inside the day panel (315),
        // level panel (330) or mode panel (334) each get their own text.
        Widget w = GameApplet.mainLayer.hitTest(GameApplet.canvas.position);
        if (w != null)
        {
            if (w.isInside(AppLauncher.game.getWidget(315)))
            {
                for (int i = 0; i < GameScreen.MAX_SAVES; i++)
                {
                    // Only painter widgets (the odd ids 317 + 2i) show a day's result, and only if
                    // that slot has one.
                    if (w.id == 316 + (i * 2) + 1)
                    {
                        if (GameScreen.slotValue[i] >= 0)
                        {
                            // Slot value 0..2 selects text 4..6. The last byte of each text is
                            // dropped before use, as for every length-1 conversion below.
                            byte[] diff = AppLauncher.game.getText(4 + GameScreen.slotValue[i]);
                            s = new String(diff, 0, diff.length-1);

                            s = s +
                                DateUtil.formatTime(
                                    GameScreen.slotTime[i] *
                                    1000) +
                                " (" +
                                Integer.toString(GameScreen.slotScore[i]) +
                                " points)";
                        }
                    }
                }

                // If the cursor is in the day panel but not over a played day, show the panel's
                // general text instead.
                if (s == null)
                {
                    s = new String(AppLauncher.game.getText(0));
                }
            }
            else if (w.isInside(AppLauncher.game.getWidget(330)))
            {
                s = new String(AppLauncher.game.getText(1));
            }
            else if (w.isInside(AppLauncher.game.getWidget(334)))
            {
                s = new String(AppLauncher.game.getText(2));
            }
        }

        /* Render button selection label */
        if (s == null)
        {
            w = GameApplet.mainLayer.lookup(GameApplet.canvas.position);
            if (w != null)
            {
                switch (w.action)
                {
                    /* Show start info */
                    case 29:
                    {
                        s = new String(AppLauncher.game.getText(3));
                        break;
                    }

                    /* Show continue info */
                    case 34:
                    {
                        /* If save point exists */
                        if (GameScreen.saved != null)
                        {
                            /* Write to game string buffer */
                            byte[] continueText = AppLauncher.game.getText(7);
                            s = new String(continueText, 0, continueText.length-1);
                            s = s + "\n(" +
                                DateUtil.formatDate(GameScreen.saved.startTime * 1000) +
                                " - ";

                            /* append difficulty + game mode */
                            byte[] level = AppLauncher.game.getText(20 + GameScreen.saved.level);
                            // Level selects text 20 + level and mode selects text 23 + mode.
                            byte[] gameMode = AppLauncher.game.getText(23 + GameScreen.saved.displayMode);
                            s = s + new String(level, 0, level.length-1) +
                                ", " + new String(gameMode, 0, gameMode.length-1) +
                                ")";
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }

        /* Make sure we have some text to set */
        if (s == null)
        {
            // The label always receives a non-null string, so nothing under the cursor clears the
            // text.
            s = "";
        }

        /* Set result */
        ((TextLabel)AppLauncher.game.getWidget(302)).setText(s);

        /* Keep processing */
        return false;
    }

    /**
     * Render current frame to buffer
     *
     * @param r renderer
     */
    public void render(Renderer r)
    {
        GameApplet.mainLayer.paint(r);
    }

    public void renderOverlay(Renderer r)
    {
		/* Render overlay */
        r.drawImage(AppLauncher.game.getImage(20), 0, 0);
        r.resetRenderer();
    }

    /**
     * Handle keypress
     *
     * @param key Key pressed.
     */
    public void onSelect(int key)
    {
        /* Handle event */
        switch (key)
        {
            /* Day selection keys, keys 19-25, days 0-6 */
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            {
                // Keys 19..25 map to day offsets 0..6, where 0 is today.
                selectedDayIndex = key - 19;
                break;
            }

            /* Level selection keys, keys 26-28, easy - hard */
            case 26:
            case 27:
            case 28:
            {
                selectedLevelIndex = key - 26;
                break;
            }

            /* Start daily puzzle button pressed */
            case 29:
            {
                /* Reset counters */
                Counters.reset();

                /* Store the selected mode */
                SudokuBoard.displayMode = selectedModeIndex;

                /* Load daily puzzle */
                GameScreen.puzzleDay = startOfToday - (selectedDayIndex * 60 * 60 * 24);
                GameScreen.level = selectedLevelIndex;
                // The puzzle depends only on the day timestamp and the level, so the same day and
                // level always request the same puzzle.
                SudokuBoard.loadPuzzle(GameScreen.puzzleDay, GameScreen.level, null);
                SudokuBoard.elapsedTime = 0;
                SquidokuGame.switchScene(1);
                break;
            }

            /* Display mode selection keys, keys 31-33 */
            case 31:
            case 32:
            case 33:
            {
                selectedModeIndex = key - 31;
                break;
            }

            /* Continue button pressed */
            case 34:
            {
                /* Reset counters */
                Counters.reset();

                /* If save exists */
                if (GameScreen.saved != null)
                {
                    /* Restore state and go ahead to game */
                    SudokuBoard.restoreState(GameScreen.saved);
                    // The save is cleared and stored before switching scenes, so a save can be
                    // continued only once.
                    GameScreen.saved = null;
                    GameScreen.storeSave();
                    SquidokuGame.switchScene(1);
                }
                break;
            }

            /* Toggle sound */
            case 47:
            {
                SoundBank.setSoundEnabled(!SoundBank.isSoundEnabled());
                break;
            }
        }
    }
}
