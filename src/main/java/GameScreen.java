/*
 * Runs the in-game screen of a daily 9x9 digit puzzle and keeps per-day results and one suspended
 * game as cookie key/value pairs. loadSave parses "d0".."d6" entries of the form
 * day:level:milliseconds:score into three parallel seven-slot arrays indexed by days before today,
 * plus an optional "save" entry into a GridState. storeSave writes the same formats back, so the
 * two must change together. enter prepares widgets for each visit, step handles keys, clicks and
 * the solved check every frame, and onSelect reacts to widget ids. All state is static and shared
 * with the board, counter and scoreboard classes.
 */
import netscape.javascript.JSObject;

/**
 * Screen for the daily puzzle board: keeps one best result per day for the last MAX_SAVES days
 * plus at most one suspended game, all persisted through the applet's cookies.
 */
public class GameScreen extends Screen
{
  /**
   * Each of the three slot arrays below has exactly this many entries; slot n holds the result for
   * the day n days before today.
   */
  static final int MAX_SAVES = 7;

  static long puzzleDay = 0L;
  static int level = 0;
  /**
   * Level per day slot; -1 means no result for that day, which is also the value loadSave resets
   * every slot to before reading.
   */
  static int slotValue[] =
  {
    -1, -1, -1, -1, -1, -1, -1
  };
  /**
   * Elapsed time per day slot in seconds; the cookie holds milliseconds, so loadSave divides by
   * 1000 and storeSave multiplies back.
   */
  static long slotTime[] =
  {
    0L, 0L, 0L, 0L, 0L, 0L, 0L
  };
  static int slotScore[] =
  {
    0, 0, 0, 0, 0, 0, 0
  };

  /**
   * Suspended game restored from or written to the "save" cookie, or null when there is none.
   */
  static GridState saved = null;
  /**
   * Selected digit as a 0-based index, so key '1' gives 0 and key '9' gives 8.
   */
  static int selected = 0;

  static boolean gameOver = false;
  static boolean cookieOk = true;
  static boolean replaying = false;

  /**
   * Countdown in milliseconds after solving; step sets it to 3000 and fires the end timeline once
   * it drops below zero.
   */
  static int timer = 0;

  /**
   * Reading the cookies first keeps existing results; only when that fails is a fresh write tried,
   * and if that fails too, saving is reported as disabled.
   */
  public GameScreen()
  {
    if (!loadSave()) {
      if (!storeSave()) {
        System.err.println("Can't read cookie, save disabled.");
      }
    }
  }

  /**
   * Returns false only when the cookie store is missing or cannot be loaded, and then clears
   * cookieOk; a malformed entry is skipped and the method still returns true.
   */
  public static boolean loadSave()
  {
    if (SquidokuGame.cookies == null) {
      cookieOk = false;
      return false;
    }

    if (!SquidokuGame.cookies.loadCookies()) {
      cookieOk = false;
      return false;
    }

    // load scores
    for (int n = 0; n < MAX_SAVES; n++) {
      slotValue[n] = -1;
      slotTime[n] = 0L;
    }

    // Cleared before parsing so any early return below leaves no half-read suspended game; it is
    // assigned only after all 81 cells have parsed.
    saved = null;
    // Each field is parsed with the same digit loop: a ':' ends the field and moves past it, and
    // since char is unsigned, any character below '0' wraps to a large value and fails the > 9
    // test.
    for (int n = 0; n < MAX_SAVES; n++) {
      String key = "d" + Integer.toString(n);
      String val = SquidokuGame.cookies.getValue(key);
      if (val == null) continue;

      // day:levelNumber:elapsedTime:score
      long dayTime = 0;
      int level = 0;
      long time = 0;
      int score = 0;

      boolean error = false;
      int p = 0;
      int len = val.length();
      for (p = 0; p < len; p++) {
        char c = val.charAt(p);
        if (c == ':') {p++; break;}
        c = (char)(c - '0');
        if (c < 0 || c > 9) {error = true; break;}
        dayTime = dayTime * 10 + c;
      }
      // A value with no ':' after the day, such as "123", leaves p equal to len and the entry is
      // dropped.
      if (p >= len || error) continue;
      for (; p < len; p++) {
        char c = val.charAt(p);
        if (c == ':') {p++; break;}
        c = (char)(c - '0');
        if (c < 0 || c > 9) {error = true; break;}
        level = level * 10 + c;
      }
      if (p >= len || error) continue;
      for (; p < len; p++) {
        char c = val.charAt(p);
        if (c == ':') {p++; break;}
        c = (char)(c - '0');
        if (c < 0 || c > 9) {error = true; break;}
        time = time * 10 + c;
      }
      if (p > len || error) continue;

      // Converts the stored milliseconds to seconds, e.g. a field of 90000 gives 90.
      time = time / 1000;
      for (; p < len; p++) {
        char c = val.charAt(p);
        if (c == ':') {p++; break;}
        c = (char)(c - '0');
        if (c < 0 || c > 9) {error = true; break;}
        score = score * 10 + c;
      }
      if (p > len || error) continue;

      // The number of days between the entry and today picks its slot, e.g. a day value of
      // startOfToday - 2*86400 lands in slot 2; Java division truncates toward zero, so a
      // timestamp less than one day after today's start also maps to slot 0.
      int pos = (int)((WeekHistoryScreen.startOfToday - dayTime) / 86400L);
      if (pos < 0 || pos >= MAX_SAVES) continue;

      slotValue[pos] = level;
      slotTime[pos] = time;
      slotScore[pos] = score;
    }

    // When storeSave had no suspended game it writes "0:", which parses a zero start time, reaches
    // the end of the string and returns with saved still null.
    String val = SquidokuGame.cookies.getValue("save");
    if (val == null) return true;
	
    // there is a save game, load that too
    GridState state = new GridState();

    // startTime:level:elapsedTime:displayMode:noteMask:hits:misses:errors:cells
    int p = 0;
    int len = val.length();
    boolean error = false;
    for (p = 0; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.startTime *= 10;
      state.startTime += c;
    }
    if (p >= len || error) return true;

    // The suspended game is dropped unless its start time falls inside the same seven-day window
    // as the score slots.
    int pos = (int)((WeekHistoryScreen.startOfToday - state.startTime) / 86400L);
    if (pos < 0 || pos >= MAX_SAVES) {
      System.err.println("Discarding out of date save game.");
      return true;
    }

    for (; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.level *= 10;
      state.level += c;
    }
    if (p >= len || error) return true;
    for (; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.elapsedTime *= 10;
      state.elapsedTime += c;
    }
    if (p >= len || error) return true;
    for (; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.displayMode *= 10;
      state.displayMode += c;
    }
    if (p >= len || error) return true;
    for (; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.noteMask *= 10;
      state.noteMask += c;
    }
    if (p >= len || error) return true;
    for (; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.hits *= 10;
      state.hits += c;
    }
    if (p >= len || error) return true;
    for (; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.misses *= 10;
      state.misses += c;
    }
    if (p >= len || error) return true;
    for (; p < len; p++) {
      char c = val.charAt(p);
      if (c == ':') {p++; break;}
      c = (char)(c - '0');
      if (c < 0 || c > 9) {error = true; break;}
      state.errors *= 10;
      state.errors += c;
    }
    if (p >= len || error) return true;

    // Board cells follow as 81 comma-terminated numbers, read back into shorts; storeSave writes
    // them masked to 0..65535.
    for (int n = 0; n < 81; n++) {
      int cell = 0;
      for (; p < len; p++) {
        char c = val.charAt(p);
        if (c == ',') {p++; break;}
        c = (char)(c - '0');
        if (c < 0 || c > 9) {error = true; break;}
        cell = cell * 10 + c;
      }
      state.cells[n] = (short)cell;
      if (p > len || error) return true;
    }

    // if we got here, all is okay
    saved = state;

    return true;
  }

  /**
   * Rewrites the whole store: clears it first, then writes all seven day entries and the save
   * entry, and returns whatever saveCookies reports; returns false when there is no cookie store.
   */
  public static boolean storeSave()
  {
    if (SquidokuGame.cookies == null) return false;

    SquidokuGame.cookies.clear();

    // Slot n is written with the day start n days back, which is exactly the offset loadSave
    // divides out to find slot n again.
    for (int n = 0; n < MAX_SAVES; n++) {
      // one entry per day, counting back from today
      String val = 
	Long.toString(WeekHistoryScreen.startOfToday - 86400 * n) + ":" + 
	Integer.toString(slotValue[n]) + ":" + 
	Long.toString(slotTime[n]*1000) + ":" + 
	Integer.toString(slotScore[n]);
      String key = "d" + Integer.toString(n);
      SquidokuGame.cookies.setValue(key, val);
    }

    if (saved != null) {
      String key = "save";
      String val = 
	Long.toString(saved.startTime) + ":" +
	Integer.toString(saved.level) + ":" + 
	Long.toString(saved.elapsedTime) + ":" +
	Integer.toString(saved.displayMode) + ":" + 
	Integer.toString(saved.noteMask) + ":" +
	Integer.toString(saved.hits) + ":" +
	Integer.toString(saved.misses) + ":" + 
	Integer.toString(saved.errors) + ":";
      // Each cell is followed by a comma, including the last, matching the comma-terminated
      // reading in loadSave.
      for (int n = 0; n < 81; n++) {
	val += Integer.toString(saved.cells[n] & 0xFFFF) + ",";
      }
      SquidokuGame.cookies.setValue(key, val);
    }
    else {
      SquidokuGame.cookies.setValue("save", "0:");
    }

    return SquidokuGame.cookies.saveCookies();
  }

  /**
   * Resets selection and end-of-game flags, re-enables widgets 105 and 59 that solving disables,
   * and points the nine cell painters at the sprite for the current display mode.
   */
  public void enter()
  {
    selected = 0;
    SquidokuGame.applet.focus.id = selected;
    AppLauncher.game.getWidget(105).setEnabled(true);
    AppLauncher.game.getWidget(59).setEnabled(true);

    gameOver = false;
    replaying = false;

    // The sprite index is displayMode*3, e.g. mode 2 uses image 6; render picks its cursor sprite
    // from the same index.
    Sprite cellRes = AppLauncher.game.getImage((SudokuBoard.displayMode * 3) + 0);

    // snoop to get at the drawables we want to set
    ((TiledPainter)AppLauncher.game.getWidget(60).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(63).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(66).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(69).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(72).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(75).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(78).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(81).firstChild).surface = cellRes;
    ((TiledPainter)AppLauncher.game.getWidget(84).firstChild).surface = cellRes;
    // The mini cell size is a quarter of that sprite's width, e.g. 64 pixels gives 16.
    SudokuBoard.miniCellSize = cellRes.width / 4;

    // set date labels and level text
    ((TextLabel)AppLauncher.game.getWidget(132)).setText(DateUtil.monthName(puzzleDay * 1000));
    ((TextLabel)AppLauncher.game.getWidget(136)).setText(DateUtil.dayName(puzzleDay * 1000));
    ((TextLabel)AppLauncher.game.getWidget(135)).setText(DateUtil.dayOfMonth(puzzleDay * 1000));
    ((TextLabel)AppLauncher.game.getWidget(133)).setData(AppLauncher.game.getText(20 + level));

    SquidokuGame.scheduler.schedule(AppLauncher.game.getTimeline(0));
  }

  /**
   * Per-frame update that returns true only when a click changed a board cell this step; input is
   * read only while the game is not over, after solving only the replay countdown runs, and the
   * widget images and texts are refreshed in both cases.
   */
  public boolean step(int millis)
  {
    boolean touched = false;

    if (!gameOver) {
      SudokuBoard.elapsedTime += millis;

      int keyCode = GameApplet.canvas.pollKey();

      // Without the 0x400 key-mask bit a digit key selects that digit; with it, outside replay, it
      // flips that digit's note bit, e.g. '3' flips bit 2 (value 4), and onSelect with the focus
      // id then reapplies the selection.
      if (keyCode >= '1' && keyCode <= '9') {
        if ((GameApplet.canvas.keyMask & 0x400) == 0) {
          selected = keyCode - '1';
          SquidokuGame.applet.focus.id = selected;
        }
        else if (!replaying) {
          SudokuBoard.noteMask ^= 1 << (keyCode - '1');
          onSelect(SquidokuGame.applet.focus.getId());
        }
        SoundBank.playSound(SoundBank.clickSound);
      }

      // if the board is solved, show the message and the number values
      if (SudokuBoard.isSolved()) {
        // Solving sets gameOver, so this block runs once; the note mask is briefly set to all nine
        // bits (511) so onSelect runs with every digit's bit set, and is then restored.
        gameOver = true;
        replaying = true;
        timer = 3000;
        int noteMask = SudokuBoard.noteMask;
        SudokuBoard.noteMask = (1 << 9) - 1;
        onSelect(SquidokuGame.applet.focus.getId());
        SudokuBoard.noteMask = noteMask;
        AppLauncher.game.getWidget(105).setEnabled(false);
        AppLauncher.game.getWidget(59).setEnabled(false);
        SoundBank.playSound(SoundBank.clapSound);

        // record the day's score if it is better than before
        int pos = (int)((WeekHistoryScreen.startOfToday - puzzleDay) / 86400L);

        // Only a puzzle day inside the seven-day window updates a slot, and only when the new
        // total beats the stored score; storeSave then persists it at once.
        if (pos >= 0 && pos < MAX_SAVES) {
          SquidokuGame.scoreDisplay.refresh();

          // new high score?
          if (slotScore[pos] < Counters.total) {
            slotValue[pos] = level;
            slotScore[pos] = Counters.total;
            slotTime[pos] = SudokuBoard.elapsedTime / 1000;
            storeSave();
          }
        }
      }

      // idx is negative when the pointer is not over a cell, and every button branch ignores that
      // case.
      int idx = SudokuBoard.cellAt(GameApplet.canvas.position);
      if ((GameApplet.canvas.buttons & 1) != 0) {
        if (idx >= 0) {
          // Clicking a cell that already holds the selected digit clears it; otherwise the digit
          // is placed, and a placement counts as a miss when the cell has no unique value or the
          // digit differs from the givens' value there.
          if (SudokuBoard.getValue(idx, null) == selected + 1) {
            // clear the cell
            if (SudokuBoard.setValue(idx, 0, null)) {
              touched = true;
              SoundBank.playSound(SoundBank.pickupSound);
            }
          }
          else {
            if (SudokuBoard.setValue(idx, selected + 1, null)) {
              touched = true;
              if (!SudokuBoard.hasUniqueValue(idx, null) ||
                  selected + 1 != SudokuBoard.getValue(idx, SudokuBoard.givens)) {
                SoundBank.playSound(SoundBank.clickSound);
                Counters.misses++;
              }
            }
          }
        }
        // Each handled button bit is cleared so one press acts only once, even if the click missed
        // the board.
        GameApplet.canvas.buttons &= ~1;
      }
      if ((GameApplet.canvas.buttons & 2) != 0) {
        // Bit 2 clears the selected digit's candidates and empties the cell; bit 4 below toggles
        // the candidate and counts an error when toggleCandidate returns true.
        if (idx >= 0 && SudokuBoard.clearCandidates(idx, selected, null)) {
          SoundBank.playSound(SoundBank.dropSound);
          SudokuBoard.setValue(idx, 0, null);
          touched = true;
        }
        GameApplet.canvas.buttons &= ~2;
      }
      if ((GameApplet.canvas.buttons & 4) != 0) {
        if (idx >= 0 && SudokuBoard.toggleCandidate(idx, selected, null)) {
          Counters.errors++;
          SoundBank.playSound(SoundBank.dropSound);
          SudokuBoard.setValue(idx, 0, null);
          touched = true;
        }
        GameApplet.canvas.buttons &= ~4;
      }
    }
    else if (replaying && timer >= 0) {
      // This branch runs only while timer is non-negative; once the timer drops below zero the end
      // timeline is scheduled, and since the timer stays negative this happens only once.
      timer -= millis;
      if (timer < 0) {
        SquidokuGame.scheduler.schedule(AppLauncher.game.getTimeline(7));
        AppLauncher.game.getWidget(394).flags &= ~1;

        SquidokuGame.scoreDisplay.refresh();
      }
    }

    // update cell number graphics
    for (int k = 0; k < 9; k++) {
      ((ButtonWidget)AppLauncher.game.getWidget(60 + k * 3)).pressedFrame = AppLauncher.game.getFrame(21);
      // Note buttons are widgets 87, 89, … 103 (85 + (k+1)*2 for k = 0..8), showing image 16 when
      // that digit's note bit is set and image 17 otherwise.
      ButtonWidget pencil = ((ButtonWidget)AppLauncher.game.getWidget(85 + (k+1) * 2));
      if ((SudokuBoard.noteMask & (1 << k)) != 0) {
        pencil.focusAltImage = AppLauncher.game.getImage(16);
      }
      else {
        pencil.focusAltImage = AppLauncher.game.getImage(17);
      }
      pencil.hiddenAltImage = pencil.focusAltImage;
      pencil.pressedImage = pencil.focusAltImage;
    }

    boolean maxed = false;
    for (int i = 0; i < 9; i++) {
      // Digit buttons are widgets 60, 63, … 84; a digit placed fewer than 9 times gets image 11, a
      // complete one image 21, and the selected digit uses frame 23 either way.
      ButtonWidget button = (ButtonWidget)(AppLauncher.game.getWidget(60 + i * 3));

      Sprite bg; Bounds frame;
      // "stale" or non-complete digits
      if (SudokuBoard.digitCounts[i] < 9) {
        // digit background
        bg = AppLauncher.game.getImage(11);
        // digit
        if (selected != i) {
          frame = AppLauncher.game.getFrame(21);
        }
        else {
          frame = AppLauncher.game.getFrame(23);
        }
      }
      // complete digits
      else {
        // digit just became complete, play a sound
        if (SudokuBoard.digitUsage[i] != 9)
          maxed = true;
        // digitUsage is refreshed only here, when the digit is complete, so the cheer fires when a
        // count first reaches 9 and not again while digitUsage stays 9.
        SudokuBoard.digitUsage[i] = SudokuBoard.digitCounts[i];

        // digit background
        bg = AppLauncher.game.getImage(21);

        // digit
        if (selected != i) {
          frame = AppLauncher.game.getFrame(24);
        }
        else {
          frame = AppLauncher.game.getFrame(23);
        }
      }
      button.pressedImage = bg;
      button.pressedFrame = frame;
      button.focusAltImage = bg;
      button.activeImage = bg;
    }

    // completed an entire digit
    if (maxed)
      SoundBank.playSound(SoundBank.cheerSound);

    // Hover text for the top label; during replay a fixed congratulation replaces it.
    String major = "";
    if (!replaying) {
      Widget target = GameApplet.mainLayer.hitTest(GameApplet.canvas.position);
      if (target != null) {
        // Widget 130 (the board area) has its own hint; any other widget is ignored here and the
        // main layer is checked.
        if (target.id == 130) {
          major = new String(AppLauncher.game.getText(12));
        }
        else {
          target = null;
        }
      }
      if (target == null) {
        target = GameApplet.mainLayer.hitTest(GameApplet.canvas.position);
      }
      if (target != null) {
        // Ids 0–8 share one text and ids 9–17 share another, so every digit button shows the same
        // hint, and so does every note button.
        switch(target.id) {
        case 0: case 1: case 2: case 3:
        case 4: case 5: case 6: case 7:
        case 8:
          major = new String(AppLauncher.game.getText(8));
          break;
        case 9: case 10: case 11: case 12:
        case 13: case 14: case 15: case 16:
        case 17:
          major = new String(AppLauncher.game.getText(9));
          break;
        case 35:
          major = new String(AppLauncher.game.getText(11));
          break;
        case 36:
          major = new String(AppLauncher.game.getText(10));
          break;
        case 39:
          major = new String(AppLauncher.game.getText(15));
          break;
        case 40:
          major = new String(AppLauncher.game.getText(13));
          break;
        case 41:
          major = new String(AppLauncher.game.getText(14));
          break;
        case 47:
          major = new String("Toggle sound...");
          break;
        }
      }
    }
    else {
      major = "Congratulations!";
    }

    // update text in the top area
    ((TextLabel)AppLauncher.game.getWidget(9)).setText(major);

    // update elapsed time text
    ((TextLabel)AppLauncher.game.getWidget(134)).setText(DateUtil.formatTime(SudokuBoard.elapsedTime));

    return touched;
  }

  /**
   * Images 0 and 3 get draw mode 6 only while the main layer paints, and are set back to 1
   * afterwards so later draws of these shared sprites see mode 1 again.
   */
  public void render(Renderer g)
  { 
    // use draw mode 6 for the backgrounds while the layer is drawn
    AppLauncher.game.getImage(0).drawMode = 6;
    AppLauncher.game.getImage(3).drawMode = 6;
    GameApplet.mainLayer.paint(g);
    // restore draw mode 1
    AppLauncher.game.getImage(0).drawMode = 1;
    AppLauncher.game.getImage(3).drawMode = 1;

    if (!gameOver) {
      // The cursor is drawn as a 16-pixel square whose corner sits 12 pixels up and left of the
      // pointer, using frame 3 + selected, e.g. frame 5 for the third digit.
      int x = GameApplet.canvas.position.x - 12, y = GameApplet.canvas.position.y - 12;
      Sprite cursors = AppLauncher.game.getImage((SudokuBoard.displayMode * 3) + 0);
      Bounds cbox = AppLauncher.game.getFrame(3 + selected);

      // Display modes 0 and 1 draw the cursor twice, first offset by 2 pixels in mode 6 and then
      // in place in mode 4, and then reset the sprite to mode 1; other modes draw it once in its
      // current mode.
      if (SudokuBoard.displayMode < 2) {
        cursors.drawMode = 6;
        g.drawQuad(cursors, x + 2, y + 2, x + 2 + 16, y + 2 + 16,
                   cbox.x, cbox.y, cbox.x + cbox.width, cbox.y + cbox.height);
        cursors.drawMode = 4;
        g.drawQuad(cursors, x, y, x + 16, y + 16,
                   cbox.x, cbox.y, cbox.x + cbox.width, cbox.y + cbox.height);
        cursors.drawMode = 1;
      }
      else {
        g.drawQuad(cursors, x, y, x + 16, y + 16,
                   cbox.x, cbox.y, cbox.x + cbox.width, cbox.y + cbox.height);
      }
    }
  }

  /**
   * Draws the board background image at the origin, then the board, then resets the renderer for
   * whatever draws next.
   */
  public void renderOverlay(Renderer g)
  {
    // draw a background for the number board
    g.drawImage(AppLauncher.game.getImage(7), 0, 0);
    SudokuBoard.paint(g);
    g.resetRenderer();
  }

  /**
   * Maps widget ids to actions: 0–8 select a digit, 9–17 toggle a note bit unless replaying, and
   * the higher ids end, leave or save the game, show the score prompt, open the submit page or
   * toggle sound.
   */
  public void onSelect(int id)
  {
    switch (id) {
    case 0: case 1: case 2: case 3:
    case 4: case 5: case 6: case 7:
    case 8:
      selected = id;
      SquidokuGame.applet.focus.id = selected;
      break;
    case 9: case 10: case 11: case 12:
    case 13: case 14: case 15: case 16:
    case 17:
      if (replaying)
        break;
      SudokuBoard.noteMask ^= 1 << (id - 9);
      // Re-running this switch with the focused widget's id reapplies its action after the note
      // mask changes.
      onSelect(SquidokuGame.applet.focus.getId());
      break;
    case 35:
      gameOver = true;
      break;
    case 36:
      gameOver = true;
      SquidokuGame.titleLetters.init();
      break;
    case 37:
      gameOver = false;
      break;
    case 40:
      SquidokuGame.switchScene(0);
      gameOver = false;
      break;
    case 41:
      // The board state is captured into saved before storeSave runs, so leaving through this id
      // keeps a resumable game.
      saved = SudokuBoard.saveState();
      storeSave();
      SquidokuGame.switchScene(0);
      gameOver = false;
      break;
    case 43:
      // With an id already given, or a total below minScore, the game just returns to scene 0;
      // otherwise widget 394 gets flag bits 1 and 2, widgets 405, 447 and 426 get bit 1 set, and
      // partnerSite and whether the total reaches submitScore choose the prompt text and which of
      // them have bit 1 cleared again.
      if (SquidokuGame.idGiven || Counters.total < SquidokuGame.minScore) {
        SquidokuGame.switchScene(0);
        gameOver = false;
      }
      else {
        AppLauncher.game.getWidget(394).flags |= 3;
        TextLabel prompt = ((TextLabel)AppLauncher.game.getWidget(404));

        AppLauncher.game.getWidget(405).flags |= 1;
        AppLauncher.game.getWidget(447).flags |= 1;
        AppLauncher.game.getWidget(426).flags |= 1;

        if (SquidokuGame.partnerSite) {
          if (Counters.total >= SquidokuGame.submitScore) {
            prompt.setData(AppLauncher.game.getText(16));
            AppLauncher.game.getWidget(447).flags &= ~1;
          }
          else {
            prompt.setData(AppLauncher.game.getText(17));
            AppLauncher.game.getWidget(405).flags &= ~1;
            AppLauncher.game.getWidget(426).flags &= ~1;
          }
        }
        else {
          if (Counters.total >= SquidokuGame.submitScore) {
            prompt.setData(AppLauncher.game.getText(18));
            AppLauncher.game.getWidget(447).flags &= ~1;
          }
          else {
            prompt.setData(AppLauncher.game.getText(19));
            AppLauncher.game.getWidget(405).flags &= ~1;
            AppLauncher.game.getWidget(426).flags &= ~1;
          }
        }
      }
      break;
    case 44:
      SquidokuGame.switchScene(0);
      gameOver = false;
      AppLauncher.game.getWidget(394).flags &= ~1;
      break;
    case 45:
      try {
        // The total is appended to submitURL and written to the page's location through the
        // browser window object; any exception is dropped, and the scene still switches to 0.
        String urlText = SquidokuGame.submitURL + 
          Integer.toString(Counters.total);
        JSObject window = JSObject.getWindow(SquidokuGame.applet);
        JSObject document = (JSObject)window.getMember("document");
        JSObject location = (JSObject)document.getMember("location");
        location.setMember("href", urlText);
      }
      catch (Exception e) {
      }
      SquidokuGame.switchScene(0);
      gameOver = false;
      AppLauncher.game.getWidget(394).flags &= ~1;
      break;
    case 47:
      SoundBank.setSoundEnabled(!SoundBank.isSoundEnabled());
      break;
    }
  }
}
