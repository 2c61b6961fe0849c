/*
 * Drives the game from start-up through every frame. load() polls AppLauncher every 50 ms while
 * updating the loader screen, then builds the cookie manager, the event dispatcher and the timed
 * scheduler, reads page parameters, attaches widget handlers and enters the menu scene. tick()
 * then runs the blink timer, the cursor choice, click dispatch, particles, the current scene, the
 * scheduler and the main layer, in that order, while paint() and paintOverlay() draw the current
 * scene. The scenes, scheduler and dispatcher are static, so switchScene() and clearEvents() can
 * reach them, and load() has to run before tick() or paint(), which use them.
 */
import java.awt.Cursor;

public class SquidokuGame implements Renderable, SelectionListener
{
	static GameApplet applet = null;
	static TimedEventQueue scheduler = null;
	static EventDispatcher engine = null;
	static CookieManager cookies = null;
	static String buyURL = null;
	// counts down to the next blink, then counts up through the blink itself
	static int blinkTimer = 3000;
	boolean ready = true;
	boolean enabled = true;
	boolean finished = false;
	boolean busy = false;
	boolean dragging = false;
	boolean loaded = true;
	AppletState state = new AppletState();
	/**
	 * When the page supplies an id parameter, load() skips all score-parameter parsing and leaves
	 * submitURL null.
	 */
	static boolean idGiven = false;
	static boolean partnerSite = false;
	/**
	 * SubmitScore also sets minScore to half its value, but IgnoreScore is read afterwards and
	 * overrides that; for example, SubmitScore=3000 alone gives minScore 1500, and adding
	 * IgnoreScore=500 gives 500.
	 */
	static int submitScore = 2000;
	static int minScore = 0;
	int cursorX = 0;
	int cursorY = 0;
	static String submitURL = null;
	static Cursor handCursor = null;
	static Cursor defaultCursor = null;
	static WeekHistoryScreen menuScene = null;
	static GameScreen gameScene = null;
	static Screen currentScene = null;
	static TitleLetters titleLetters = null;
	static ScoreDisplay scoreDisplay = null;

	public SquidokuGame(GameApplet applet)
	{
		SquidokuGame.applet = applet;
		engine = null;
		scheduler = null;
		ready = true;
		enabled = true;
		finished = false;
		busy = false;
		dragging = false;
		loaded = true;
		
		initStatics();
	}

	static void initStatics()
	{
	}

	/**
	 * 0 selects the menu and 1 the game; any other value keeps the current scene, but still clears
	 * events and enters it again.
	 */
	static void switchScene( int toScene )
	{
		if ( toScene == 0 ) currentScene = menuScene;
		else if ( toScene == 1 ) currentScene = gameScene;
		
		// Clearing runs before enter(), so anything enter() schedules is not cancelled.
		clearEvents();
		
		currentScene.enter();
		
		System.gc();
		
		currentScene.onSelect( applet.renderer.getMode() );
	}
	
	static void clearEvents()
	{
		// Before load() or after reset() the scheduler is null and nothing is cleared. Each loop
		// cancels the head's timeline until the list is empty; cancel() searches dueQueue first,
		// so the second loop only works because the first has already emptied it. The last loop
		// ends only if release() unlinks the head from pending.
		if ( scheduler != null )
		{
			while ( scheduler.dueQueue != null )
				scheduler.cancel( scheduler.dueQueue.timeline );
			
			while ( scheduler.laterQueue != null )
				scheduler.cancel( scheduler.laterQueue.timeline );
			
			while ( GameApplet.mainLayer.pending != null )
				GameApplet.mainLayer.pending.release();
		}
	}

	@Override
	public void load() throws InterruptedException
	{
		buyURL = applet.getParameter("buyURL"); 
		
		SoundBank.loadSounds();
		
		AppLauncher.start( applet );
		
		int oldState = AppLauncher.getState();
		
		// 250 means the launcher has finished loading
		while ( oldState != 250 )
		{
			// Each poll sleeps 50 ms and advances frameCount; the loader text changes only when
			// the state number changes.
			GameApplet.frameCount++;
			
			Thread.sleep(50);
			
			if ( AppLauncher.ready )
			{
				GameApplet.loaderScreen.logo = AppLauncher.logo;
				GameApplet.loaderScreen.flagImage = AppLauncher.flagImage;
				GameApplet.loaderScreen.partnerLogo = AppLauncher.partnerLogo;
			}
			
			int newState = AppLauncher.getState();
			
			// State 0 leaves the loop before progress is read, and start-up then continues as if
			// loading had finished.
			if ( newState == 0 )
			{
				break;
			}
			
			float progress = AppLauncher.getProgress();
			GameApplet.loaderScreen.progress = progress;
			
			if ( newState != oldState )
			{
				oldState = newState;

				if ( newState == 4 )
				{
					GameApplet.loaderScreen.showMessage( "Loading Sounds...", true );
				}
				else if ( newState == 1 )
				{
					GameApplet.loaderScreen.showMessage( applet.getGameTitle(), true );
				}
				else if ( newState == 2 )
				{
					GameApplet.loaderScreen.showMessage( "Decompressing...", true );
				}
				else if ( newState == 3 )
				{
					GameApplet.loaderScreen.showMessage( "Unpacking...", true );
				}
				else if ( newState == -2 )
				{
					// State -2 does not end the loop; polling continues until state 250 or 0.
					GameApplet.loaderScreen.clear();
					
					GameApplet.printWarning();
					
					System.err.flush();
				}
			}
		}
		
		GameApplet.loaderScreen.finish();
		
		cookies = new CookieManager( applet, "Squidoku" );
		
		engine = new EventDispatcher( AppLauncher.game );
		
		engine.setListener(this);
		
		scheduler = new TimedEventQueue( engine );
		
		engine.setHandler( scheduler );

		// Scheduled with delay 0, so it goes into the due list and starts on the first advance().
		Timeline root = AppLauncher.game.getTimeline(5);
		
		scheduler.schedule( root );
		
		loaded = false;
		
		idGiven = applet.getParameter("id") != null;
		
		if ( !idGiven )
		{
			partnerSite = applet.getParameter("Playaholics") != null;
			
			if ( partnerSite )
				System.err.println("Welcome, partner player!");
			else
				System.err.println("Welcome, guest player!");

			{
				String v;
				if ( (v = applet.getParameter("SubmitScore")) != null )
				{
					try
					{
						// A value that fails to parse is ignored and leaves the earlier values in
						// place.
						submitScore = Integer.valueOf(v);
						minScore = submitScore / 2;
					}
					catch (Exception err) {}
				}

				if ( (v = applet.getParameter("IgnoreScore")) != null )
				{
					try
					{
						minScore = Integer.valueOf(v);
					}
					catch (Exception err) {}
				}
			}
			
			if ( partnerSite )
				submitURL = "http://portal-one.example/comp_entry.php?developer=studio&game=puzzle_game&score=";
			else
				submitURL = "http://portal-two.example/games/submitscore/index.php?game_name=puzzle_game&score=";
		}

		handCursor = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );
		defaultCursor = Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );

		{
			Widget titlePlaque = AppLauncher.game.getWidget( 288 );
			titleLetters = new TitleLetters( titlePlaque );
			titlePlaque.setHandler( titleLetters );
		}
		
		{
			Widget highScorePlaque = AppLauncher.game.getWidget( 374 );
			scoreDisplay = new ScoreDisplay( highScorePlaque );
			highScorePlaque.setHandler( scoreDisplay );
		}
		
		ParticleSystem.initPool();

		{
			SudokuBoard.initLayout();
			
			menuScene = new WeekHistoryScreen();
			gameScene = new GameScreen();
			
			{
				currentScene = menuScene;
			}
		}

		// Same enter-then-onSelect order as in switchScene.
		currentScene.enter();
		
		currentScene.onSelect( applet.renderer.getMode() );
	}

	
	
	/**
	 * delta is in the same units as blinkTimer. firstStep is not read.
	 */
	public void tick( int delta, boolean firstStep )
	{
		// Starting from 3000: once the countdown reaches zero or below (say 10 minus a delta of
		// 20), bit 1 is set on widgets 338 and 137 and the timer jumps to -250. It then counts up
		// for 250 units, clears the bit, and restarts at 4000 plus nextRandomInt(3000).
		if ( blinkTimer > 0 )
		{
			blinkTimer -= delta;
			if ( blinkTimer <= 0 )
			{
				blinkTimer = -250;
				AppLauncher.game.getWidget(338).flags |= 1;
				AppLauncher.game.getWidget(137).flags |= 1;
			}
		}
		else
		{
			blinkTimer += delta;
			if ( blinkTimer > 0 )
			{
				blinkTimer = 4000 + GameApplet.nextRandomInt(3000);
				AppLauncher.game.getWidget(338).flags &= ~1;
				AppLauncher.game.getWidget(137).flags &= ~1;
			}
		}
		
		GameApplet.nextRandom();
		
		// loaded is true from the constructor until load() has finished loading; only then can
		// the hand cursor show over a button.
		if ( !busy && !dragging && !loaded )
		{
			if ( GameApplet.mainLayer.lookup( GameApplet.canvas.position ) != null )
				applet.setCursor( handCursor );
		}
		else
		{
			applet.setCursor( defaultCursor );
		}
		
		GameApplet.canvas.update();
		
		// a pending click is only consumed once it hits a target
		if ( ( GameApplet.canvas.pressed & 1 ) != 0 )
		{
			int clicked = GameApplet.mainLayer.find(GameApplet.canvas.position, engine);
			// A miss leaves bit 0 set, so find() is tried again on each later tick until something
			// is hit.
			if ( clicked >= 0 )
			{
				SoundBank.playSound( SoundBank.clickSound );
				
				GameApplet.canvas.pressed &= ~1;
			}
		}
		
		ParticleSystem.tick( delta );
		
		// The scene re-runs onSelect only on ticks where step reports true for this delta.
		if ( currentScene.step( delta ) )
		{
			currentScene.onSelect( applet.renderer.getMode() );
		}
		
		scheduler.advance( delta );
		
		GameApplet.mainLayer.tick( delta );
	}



	
	@Override
	public void paint( Renderer renderer )
	{
		// Renderer settings are restored on every frame before drawing, and particles are drawn
		// after the scene so they appear on top of it.
		renderer.setSize( GameApplet.screenWidth, GameApplet.screenHeight );
		renderer.setRenderMode( 0 );
		renderer.setColorKey( 0 );
		renderer.setDithering( false );
		
		currentScene.render( renderer );

		ParticleSystem.drawParticles( renderer );
	}
	
	
	public void paintOverlay(Renderer renderer)
	{
		currentScene.renderOverlay( renderer );
	}
	

	@Override
	public void reset()
	{
		// Dropping these references makes the next load() build fresh ones.
		AppLauncher.clearLogo();

		scheduler = null;
		engine = null;
		cookies = null;
	}

	/**
	 * Forwards the mode to the current scene, the same call switchScene() and tick() make with the
	 * renderer's mode.
	 */
	public void onSelect( int s )
	{
		currentScene.onSelect( s );
	}
}
