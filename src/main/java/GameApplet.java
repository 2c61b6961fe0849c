/*
 * Runs a game on its own thread and paints frames by acting as the ImageProducer for its own
 * screen image. start sizes the buffers and launches run, which reads the gid and n parameters,
 * uses the static frameCount to detect another running copy, and shows a loading screen. gameLoop
 * then does an ordered setup (parameters, static game state, tracker, onLoad, renderer, input,
 * supervisor.load). After setup it runs fixed ticks from accumulated wall-clock time and pushes
 * each painted frame to the image consumer. The static members hold the shared timer, random
 * generator, viewport and root layers.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.net.URL;

public abstract class GameApplet extends Applet
        implements ImageProducer, Runnable {
    /**
     * Incremented once by each run call and once per gameLoop iteration. Because it is static,
     * every copy of this class in the JVM shares it, which lets run spot another running instance.
     */
    public static volatile int frameCount;

    String getCopyright() {
        return "(c) 2006-2008 Example Studio Ltd";
    }

    /**
     * Screen dimensions
     */
    static int screenWidth = 512;
    static int screenHeight =  384;

    /**
     * Current frame delay
     */
    public int          frameDelay = 20;
    /**
     * renderRate holds the loop iteration count from the latest rate window of just over one
     * second.
     */
    public short        renderRate = 0;

    /**
     * Backbuffer image
     */
    public Image        bbImage = null;
    /**
     * gameLoop draws this component image until releaseBuffer clears it and switches drawing to
     * bbImage, whose pixels come from the renderer surface.
     */
    public Image        backBuffer = null;
    private ImageConsumer consumer = null;
    private DirectColorModel colorModel = null;
    /**
     * When false, paintFrame draws backBuffer; when true, it pushes renderer pixels through
     * bbImage.
     */
    private boolean     bbNewBuffer = false;

    public RenderHost       renderer = null;

    /**
     * Thread
     */
	private Thread      kThread = null;
    private HitTracker  analytics = null;

    /**
     * Current state
     */
    private Renderable  supervisor = null;

    /**
     * Stays true until run passes the duplicate-instance check, and stop reports to the tracker
     * only once it is false.
     */
    public boolean loading = true;
    AppletState focus = new AppletState();
	/**
	 * Stores this object in the static instance field and prints the banner, which may clear
	 * legacyMode. It also resets the static splash and parameter fields each time an applet is
	 * built.
	 */
	GameApplet() {
        bbImage = null;
        backBuffer = null;
        consumer = null;
        colorModel = null;
        bbNewBuffer = false;
        renderer = null;

        kThread = null;
        analytics = null;

        supervisor = null;

        frameDelay = 20;
        renderRate = 0;

        instance = this;

        printBanner();

        infoProvider = null;
        thirdPartyLogo = false;

        logoImage = null;
        splashImage = null;
        overlayImage = null;
        gameId = -1;
        gameName = "";
    }

    void printBanner() {
        int width = 32;
        printCentered("--------------------------------", width);
        printCentered(getCopyright(), width);
        printCentered("All rights reserved", width);
        printCentered(null, width);
        printCentered("www.studio.example", width);
        printCentered("--------------------------------", width);
        String ver = System.getProperty("java.version");
        if (ver == null) {
            System.err.println(" ** Failed to detected JAVA version **");
            System.err.println("Falling back to 1.1 compatibility mode");
        } else {
            System.err.println("Detected JAVA version: " + ver);
            byte[] data = ver.getBytes();
            try {
                // Only the first three characters are checked, so "1.4" or later, and any version
                // numbered without "1." ("9", "17.0.2"), turns legacy mode off; "1" alone is caught
                // below and leaves legacy mode on.
                if (data[0] >= '2' || data[1] != '.' || data[2] >= '4') {
                    legacyMode = false;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        printCentered("--------------------------------", width);
    }

    static void printCentered(String msg, int width) {
        if (msg != null) {
            int used = msg.length();
            String prefix = new String();
            // Half of the free width goes before the text: "All rights reserved" has 19
            // characters, so (32 - 19) >> 1 = 6 spaces. Text longer than the width gets a negative
            // pad and no spaces.
            int pad = (width - used) >> 1;
            for (int n = 0; n < pad; n++) {
                prefix += " ";
            }
            msg = prefix + msg;
            System.err.println(msg);
        } else {
            System.err.println(" ");
        }
    }

    static void printWarning() {
        System.err.println(" ");
        System.err.println("--------------------------------------");
        System.err.println("WARNING: This program is protected");
        System.err.println(" by international copyright law.");
        System.err.println(" ");
        System.err.println(" Copying, distributing, reverse");
        System.err.println(" engineering of this product are");
        System.err.println(" strictly prohibited.");
        System.err.println("--------------------------------------");
        System.err.println("For more information visit our website");
        System.err.println(" ");
        System.err.println("         www.studio.example");
        System.err.println("--------------------------------------");
        System.err.println(" ");
    }

    /**
     * Runs in gameLoop after initGame and after the tracker starts, but before the renderer reset
     * and supervisor.load. A subclass can therefore build its scene and call setSceneAndRate here.
     */
    protected void onLoad() {
    }

    public String getAppletInfo() {
        if (infoProvider != null) {
            return infoProvider.describe();
        }
        return "";
    }

    protected void setSceneAndRate(Renderable ctrl, int fps) {
        supervisor = ctrl;
        // The tick length is whole milliseconds: 50 fps gives 20, and 60 fps gives 16, which makes
        // 62.5 ticks per second. An fps of 0 throws ArithmeticException.
        frameDelay = 1000 / fps;
    }

    protected String getGameTitle() {
        return "";
    }

    /**
     * Dummy overrides
     */
    public void repaint() {
    }
    public void repaint(int x1, int y1, int x2, int y2) {
    }
    public void repaint(long tm) {
    }
    /**
     * With these overrides empty, AWT paint and repaint requests draw nothing. The screen changes
     * only when paintFrame runs on the game thread.
     */
    public void paint(Graphics g) {
    }
    public void paintAll(Graphics g) {
    }

    public void update(Graphics g) {
    }
	
    public void init() {
	} 

    /**
     * If sizing or buffer setup throws, start returns without starting a thread. The null check
     * makes a restart do nothing while the thread is alive; gameLoop clears kThread when it ends.
     */
    public void start() {
        try {
            screenWidth = getWidth();
            screenHeight = getHeight();

            initBuffers();
        } catch (Exception e) {
            return;
        }
        if (null == kThread) {      
            kThread = new  Thread(this);
            kThread.setPriority(Thread.NORM_PRIORITY + 1);
            kThread.setName("game");
            kThread.start();
            SoundPlayer.start();
        }
    }

    /**
     * The interrupt ends the game thread at its next sleep, and gameLoop treats that as a normal
     * exit.
     */
    public void stop() {
        if (null != kThread) {       
            kThread.interrupt();
        }
        if (analytics != null && !loading && GameApplet.appId != null) {
            analytics.send();
        }
    }

    /**
     * Infinite game loop - called from internal thread
     */
    public void run() {
        /*
         * Load the key game parameters first
         */
        String sv = getParameter("gid");
        if (sv != null) {
            try {
                // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x10"
                // and "16" both give 16.
                gameId = Integer.decode(sv).intValue();
            } catch (Exception e) {
                gameId = -1;
            }
        }
        sv = getParameter("n");
        if (sv != null) {
            gameName = sv;
        }
        thirdPartyLogo = getParameter("ThirdPartyLogo") != null;

        if (sv != null) {
            gameName = sv;
        }
        loading = true;
        ++frameCount;
        // If another instance bumps the static counter during the 200 ms sleep, the remembered
        // value no longer matches and this thread shows an error instead of loading.
        int mstartup = frameCount;
            
        try {
            Thread.sleep(200);

            /*
             * Check if another instance is already running
             */
            if (mstartup != frameCount) {            
                System.err.println("Already running...");    
                int d = 0;
                // The error is drawn at once and then every 5 seconds. The loop ends only when an
                // interrupt breaks the sleep.
                while (true)  
                {           
                    Graphics g = getGraphics();   
                    g.setColor(Palette.BLACK);
                    g.fillRect(0, 0, screenWidth, screenHeight);    
                    g.setColor(Palette.WHITE);
                    g.drawString("ERROR: This game " + 
                            "is already running in another window",
                            16, 48);
                    g.dispose();
                    Thread.sleep(d);
                    d = 5000;
                }
            }
            loading = false;
            loaderScreen = new LoadingScreen(this, gameName, "Loading Game Code",
                    screenWidth, screenHeight, false);
            Thread.sleep(100);
        } catch (InterruptedException ie) { 
            System.err.println("Exiting...");
            kThread = null;
            return;
        }
	    
        gameLoop();
    }

    public void gameLoop() {
        try {
            try {
                // A NoClassDefFoundError here closes the loading screen, prints the warning and
                // leaves through the quiet interrupt path.
                GameApplet.loadParameters(this);      
                GameApplet.loaderScreen.progress = 1;
            } catch (NoClassDefFoundError e) {
                GameApplet.loaderScreen.dispose();    
                printWarning();
                System.err.flush();
                throw new InterruptedException();
            }    
            // initGame resets the sprite cache, the widgets and the layers, so it must come before
            // onLoad and before any sprite is created.
            GameApplet.initGame(this);

            analytics = new HitTracker(GameApplet.gameId);
            analytics.markStart();
            onLoad();
            renderer.surface.resetRenderer();
            GameApplet.setupRenderer(this);
			supervisor.load();      
            // From here on, paintFrame draws renderer pixels instead of the component back buffer.
            releaseBuffer();

            int time = 0;
            long framePlay = 0;
            // This short shadows the static frameCount and counts iterations in the current rate
            // window; the static counter is always written qualified.
            short frameCount = 0;
            renderRate = 0;

            // This local also shadows a static. It holds iterations per second averaged over
            // windows of more than 5 s and has nothing to do with GameApplet.frameTime.
            int frameTime;
            long ml = 0;

            long lastT = System.currentTimeMillis();
            int lastC = 0;

            GameApplet.startTimer();
            analytics.markEnd();
			
            while (true)  
            {
                GameApplet.frameCount++;
                long tStart = System.currentTimeMillis();
                ++lastC;
                int tDelta = (int)(tStart - lastT);
                if (tDelta > 5000) {
                    // For example, 260 iterations over 5200 ms give 1000 * 260 / 5200 = 50.
                    frameTime = (1000 * lastC) / tDelta;
                    lastC = 0;
                    lastT = tStart;
                }
                GameApplet.updateTimer();
                time += GameApplet.frameTime;

                // Capping the backlog at 1000 ms limits catch-up after a stall to 1000 /
                // frameDelay ticks, which is 50 at 20 ms.
                if (time > 1000) {
                    time = 1000;
                }
                framePlay += GameApplet.frameTime;
                /*
                 * Calculate frame rate
                 */
                if (framePlay > 1000) {
                    // The rate sent is iterations per second over the window: 50 iterations in
                    // 1010 ms gives about 49.5. Subtracting 1000 carries the overshoot into the
                    // next window.
                    renderRate = (short)frameCount;
                    analytics.record((float)(1000 * renderRate) / (float)framePlay);
                    
                    framePlay -= 1000;
                    frameCount = 0;
                } else {
                    frameCount++;
                }
                /*
                 * Dispatch game frames
                 */
                int updated = 0;
                boolean firstFrame = true;

                if (time >= frameDelay) {
                    // Cleared only when at least one tick is about to run.
                    Widget.dirty = false;
                }
                // Runs as many whole ticks as the accumulated time covers: 45 ms with a 20 ms
                // delay gives two ticks and carries 5 ms. Only the first tick of each batch
                // receives firstFrame true.
                while(time >= frameDelay)
                {        
                    updated = 1;
                    /*
                     * Dispatch an update
                     */
                    supervisor.tick(frameDelay, firstFrame);
                    firstFrame = false;
                    time -= frameDelay;
                }
                /*
                 * Render
                 */
                if (updated != 0) {
                    // Nothing is painted when no tick ran. A missing renderer or a failed
                    // paintFrame raises InterruptedException so the loop ends through the quiet
                    // exit.
                    Renderer gfx = renderer.getRenderer();
                    if (gfx == null) {
                        throw new InterruptedException();
                    }
                    supervisor.paint(gfx);
                    supervisor.paintOverlay(gfx);
                    if (!paintFrame()) {
                        throw new InterruptedException();
                    }
                }

                long t2 = System.currentTimeMillis();
                // Sleeps for what is left of one tick after this iteration's work: a 20 ms delay
                // with 7 ms spent gives 13 ms. An overrun clamps to 0.
                long ms = frameDelay - (t2 - tStart) - ml;
                if (ms <= 0) {
                    ms = 0;
                }
                Thread.sleep(ms);  
                ml = 0;
            }
        } catch (InterruptedException ie) { 
        } catch (Exception e) {
            System.err.println(e.toString());
            e.printStackTrace();
            // The tracker exists only once loading and initialisation have passed.
            if (analytics != null) {
                analytics.setExtra(e.toString());
                analytics.send();
            }
        }
        // Both exit paths reach this point. kThread is cleared so a later start can launch a fresh
        // thread.
        supervisor.reset();
        
        System.err.println("Exiting...");
        kThread = null;
    }

    /*
     * Allocate image buffers
     */
    public void initBuffers() {
        // 32-bit direct colour with a zero alpha mask, so only the RGB bytes of each pixel reach
        // the screen.
        colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0);
        backBuffer = createImage(screenWidth, screenHeight);
        // bbImage is produced by this applet, so the toolkit attaches its consumer through
        // startProduction and addConsumer.
        bbImage = Toolkit.getDefaultToolkit().createImage(this);
        renderer = new RenderHost(this);
    }

    /*
     * Connect input handlers
     */
    public void addInputListeners(InputHandler handler) {
        addKeyListener(handler);
        addMouseListener(handler);
        addMouseMotionListener(handler);
    }
    /*
     * Paint backbuffer image to screen
     */
    public synchronized boolean paintFrame()
    {
        try {
            Graphics g = getGraphics();
            if (g != null) {
                if (bbNewBuffer) {
                    int[] data = renderer.surface.getPixels();

                    if (consumer != null) {
                        consumer.setPixels(0, 0, screenWidth, screenHeight, colorModel, data, 0, screenWidth);
                        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
                    }
                    if (bbImage != null) {
                        g.drawImage(bbImage, 0, 0, screenWidth, screenHeight, null);
                    }                    
                } else {
                    if (backBuffer != null) {
                        g.drawImage(backBuffer, 0, 0, screenWidth, screenHeight, null);
                    }
                }
                g.dispose();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /*
     * Set backbuffer dirty flag
     */
    public void releaseBuffer() {
        backBuffer = null;
        bbNewBuffer = true;
    }

    /**
     * Get the drawing context for a new frame
     */
    public Graphics getRenderGraphics() {
        return renderer.createGraphics(this);
    }
    /**
     * 
     * ImageProducer implementation 
     *
     */
    public synchronized void addConsumer(ImageConsumer ic) {
        // Only one consumer is kept. Each call replaces it and resends the size, hints and colour
        // model before any pixels arrive.
        consumer = ic;
        consumer.setDimensions(screenWidth, screenHeight);
        consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        consumer.setColorModel(colorModel);
    }

    public synchronized boolean isConsumer(ImageConsumer ic) {
        // Every consumer counts as registered, and removal does nothing.
        return true;
    }

    public synchronized void removeConsumer(ImageConsumer ic) {
    }

    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    public static GameApplet instance = null;

    static boolean legacyMode = true;


    /*
     * Online parameters
     */
    static volatile Labeled    infoProvider = null;
    static volatile boolean    thirdPartyLogo = false;

    /*
     * Splash screen data
     */
    static volatile Image logoImage = null;
    static volatile Image splashImage = null;
    static volatile Image overlayImage = null;

    public static int gameId = -1;
    public static String gameName = "";

    public static LoadingScreen loaderScreen = null;


  /*
   * Static renderer state, timing and random utilities.
   */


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

    // Clearing this makes the next startTimer restart the clock from the current time.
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
    // Widget.rootBounds and both layers share this one Bounds object, so all three see any change
    // to it.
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

    // Only the first call after loadParameters records a start time.
    if (!timerStarted) {
      frameTime = 0;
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

    // Milliseconds since the previous call. Right after startTimer this is about 0.
    frameTime = currentTime - lastTime;
  }


  /**
   * Reseeds random state with system time.
   */
  public static void reseedRandom() {

    randomState =
        (int) System.currentTimeMillis() ^ (int) (Math.random() * -1.0);
    // Three draws advance the fresh seed before any caller reads the state.
    nextRandom();
    nextRandom();
    nextRandom();
  }


  /**
   * Calculates next pseudo random number.
   */
  public static int nextRandom() {

    // Two multiply-add steps, each followed by moving high bits into the low end, scramble the
    // 32-bit state, and int overflow wraps. Masking the sign bit returns 0 to 2147483647.
    // nextRandomFloat and nextRandomInt advance the same shared state the same way.
    randomState = randomState * 26359621 + 188316845;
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

    // The low 30 bits divided by 2^30 scale _scale: 0x20000000 gives 0.5 * _scale.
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

    // The fraction times _limit is truncated toward zero: 0x10000000 with a limit of 10 gives 2.5,
    // returned as 2.
    return (int) (((randomState & 0x3fffffff) / ((float) 0x40000000)) * _limit);
  }
}
