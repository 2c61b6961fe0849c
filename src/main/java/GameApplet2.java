import java.net.URL;

/** 
 * Static renderer state, timing and random utilities.
 */
public class GameApplet2 {


  /**
   * New-line delimiter.
   */
  final static String lineSeparator = System.getProperty("line.separator");


  /**
   * Current input state.
   */
  static InputHandler canvas = null;


  /**
   * Viewport bounding.
   */
  static Bounds viewport = null;


  /**
   * Timing variables.
   */
  static long currentTime = 0;
  static long lastTime = 0;
  static long frameTime = 0;
  static boolean timerStarted = false;


  /**
   * Parameters and resources.
   */
  static URL codeBase = null;
  static String appId = null;


  /**
   * Root layers.
   */
  static Widget mainLayer = null;
  static Widget overlayLayer = null;


  /**
   * Random number generator state.
   */
  static int randomState = -1422596585;


  /**
   * Creates the input handler and registers it with the applet.
   */
  public static void setupRenderer(GameApplet _applet) {

    canvas = new InputHandler(16);
    _applet.addInputListeners(canvas);
  }


  /**
   * Reads parameters from the applet.
   */
  public static void loadParameters(GameApplet _applet) {

    codeBase = _applet.getCodeBase();

    appId = _applet.getParameter("id");

    // Makes the next update restart the clock instead of measuring across the reload.
    timerStarted = false;

    reseedRandom();
  }


  /**
   * Initializes game state.
   */
  public static void initGame(GameApplet _applet) {

    Sprite.resetCache();
    Widget.resetWidgets();

    reseedRandom();

    // Create viewport and root layers.
    viewport = new Bounds(0, 0, GameApplet.screenWidth,
        GameApplet.screenHeight);
    // The widget root and both layers share this one Bounds object.
    Widget.rootBounds = viewport;

    mainLayer = new Widget(viewport);
    mainLayer.bounds = viewport;
    overlayLayer = new Widget(viewport);
    overlayLayer.bounds = viewport;
  }


  /**
   * Starts timer for delta update.
   */
  public static void startTimer() {

    if (!timerStarted) {
      frameTime = 0;
      // Both stamps start equal, so the first update measures from this point.
      currentTime = lastTime = System.currentTimeMillis();
      timerStarted = true;
    }
  }


  /**
   * Updates timer for delta update.
   */
  public static void updateTimer() {

    if (!timerStarted) {
      startTimer();
    }

    lastTime = currentTime;
    currentTime = System.currentTimeMillis();

    // Milliseconds since the previous update. It is 0 when the timer was just started in this
    // call.
    frameTime = currentTime - lastTime;
  }


  /**
   * Reseeds random state with system time.
   */
  public static void reseedRandom() {

    // Math.random() is in [0, 1), so the product is in (-1, 0] and the cast gives 0. The seed
    // comes from the low 32 bits of the clock alone.
    randomState =
        (int) System.currentTimeMillis() ^ (int) (Math.random() * -1.0);
    // Discards three outputs so that close clock seeds have spread apart before first use.
    nextRandom();
    nextRandom();
    nextRandom();
  }


  /**
   * Calculates next pseudo random number.
   */
  public static int nextRandom() {

    randomState = randomState * 26359621 + 188316845;
    // Mixes the high and low halves after the first multiply-add; the 0x7fff mask drops the bits
    // that the arithmetic right shift copies in from the sign.
    randomState = randomState << 15 | (randomState >> 16) & 0x7fff;

    randomState = randomState * 188316845 + 26359621;
    randomState = randomState << 7 | (randomState >> 24) & 0x7f;

    return randomState & 0x7fffffff;
  }


  /**
   * Calculates next pseudo random float.
   */
  public static float nextRandomFloat(float _scale) {

    randomState = randomState * 26359621 + 188316845;
    randomState = randomState << 15 | (randomState >> 16) & 0x7fff;

    randomState = randomState * 188316845 + 26359621;
    randomState = randomState << 7 | (randomState >> 24) & 0x7f;

    // Keeps 30 bits and divides by 2^30, giving a value in [0, 1) times the scale. For example,
    // 0x20000000 with a scale of 10 gives 5.0.
    return ((randomState & 0x3fffffff) / (float) 0x40000000) * _scale;
  }


  /**
   * Calculates next pseudo random number up to integer boundary.
   */
  public static int nextRandomInt(int _limit) {

    randomState = randomState * 26359621 + 188316845;
    randomState = randomState << 15 | (randomState >> 16) & 0x7fff;

    randomState = randomState * 188316845 + 26359621;
    randomState = randomState << 7 | (randomState >> 24) & 0x7f;

    // Same 30-bit fraction times the limit, then truncated toward zero. The result is 0 to limit-1
    // for a positive limit, within float rounding.
    return (int) (((randomState & 0x3fffffff) / ((float) 0x40000000)) * _limit);
  }
}
