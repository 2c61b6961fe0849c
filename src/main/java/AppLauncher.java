/*
 * Loads the startup assets on one background thread and publishes the phase in state and the
 * fraction done in progress, which other threads poll. The thread loads two bundled images and an
 * optional partner logo, sets ready, loads six sound banks, downloads sud.csd with a
 * ResourceLoader and parses entry 290 of it into the ArchiveLoader kept in game. It ends with
 * state 0, or -2 after any IOException, InterruptedException or NullPointerException, and clears
 * thread either way.
 */
import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

public class AppLauncher implements Runnable {

    private static int stageMax = 0;

    private static int stageDone = 0;

    /**
     * Phase seen by pollers: -1 before loading, 4 while sounds load, 1 and 2 while the download
     * runs, 3 while parsing, 0 on success, -2 on failure.
     */
    private static volatile int state = -1;

    private static volatile float progress = 0.0F;

    static Thread thread = null;

    static ArchiveLoader game = null;

    static volatile Image logo = null;

    static volatile Image flagImage = null;

    static volatile Image partnerLogo = null;

    static volatile boolean ready = false;

    private static String gameResource = "csres.php?id=188";

    private static String flagResource = "csres.php?id=252";

    private static String statsResource = "csres.php?id=-1";

    static Applet applet;

    /**
     * Returns true at once; a failed load is reported only later, through state -2.
     */
    static boolean start(Applet host) {
        state = -1;
        ready = false;
        applet = host;
        setStage(0);
        thread = new Thread(new AppLauncher());
        thread.setPriority(6);
        thread.setName("loader");
        thread.start();
        return true;
    }

    public static void clearLogo() {
        partnerLogo = null;
    }

    public static int getState() {
        return state;
    }

    public static float getProgress() {
        return progress;
    }

    private static void setStage(int count) {
        progress = 0.0F;
        stageDone = 0;
        stageMax = count;
    }

    /**
     * Example: with stageMax 6 the third call gives 3/6 = 0.5; calls past stageMax stay at 1.0,
     * and stageMax 0 always gives 0.
     */
    private static void advanceProgress() {
        stageDone++;
        float ratio = (stageMax > 0) ? ((float) stageDone / (float) stageMax) : 0.0F;
        if (ratio > 1.0F)
            ratio = 1.0F;
        progress = ratio;
    }

    public void run() {
        try {
            MediaTracker tracker = new MediaTracker(applet);
            try {
                // Resources resolve against the applet's class; any failure here is swallowed, so
                // loading goes on even without the two images.
                URL url = applet.getClass().getResource("res/cslogo.gif");
                logo = Toolkit.getDefaultToolkit().getImage(url);
                tracker.addImage(logo, 1);
                url = applet.getClass().getResource("res/jp.gif");
                flagImage = Toolkit.getDefaultToolkit().getImage(url);
                tracker.addImage(flagImage, 2);
                tracker.waitForID(1);
                tracker.waitForID(2);
            } catch (Exception exception) {
            }
            String partnerPath = applet.getParameter("ThirdPartyLogo");
            if (partnerPath != null)
                try {
                    // The path is appended to the code base as text; only an IOException, which
                    // includes a malformed URL, clears the logo, while an interrupt during the
                    // wait reaches the outer handler and fails the whole load.
                    URL url = new URL(GameApplet.codeBase.toString() + partnerPath);
                    partnerLogo = Toolkit.getDefaultToolkit().getImage(url);
                    MediaTracker tracker2 = new MediaTracker(applet);
                    tracker2.addImage(partnerLogo, 1);
                    tracker2.waitForID(1);
                } catch (IOException exception) {
                    partnerLogo = null;
                }
            // ready turns true once the images are settled, before the sounds and data are loaded.
            ready = true;
            state = 4;
            setStage(6);
            SoundBank.clickSound.loadClips();
            advanceProgress();
            SoundBank.dropSound.loadClips();
            advanceProgress();
            SoundBank.clapSound.loadClips();
            advanceProgress();
            SoundBank.cheerSound.loadClips();
            advanceProgress();
            SoundBank.tingSound.loadClips();
            advanceProgress();
            SoundBank.pickupSound.loadClips();
            advanceProgress();
            state = 1;
            setStage(0);
            // Without an id parameter gameResource becomes sud.zip and statsResource null;
            // otherwise both get the CSID suffix.
            if (applet.getParameter("id") == null) {
                gameResource = "sud.zip";
                statsResource = null;
            } else {
                String appendage = "&CSID=" + GameApplet.appId;
                gameResource += appendage;
                statsResource += appendage;
            }
            URL url = new URL(GameApplet.codeBase.toString() + "sud.csd");
            ResourceLoader rss = new ResourceLoader();
            if (!rss.startLoad(url, 100000))
                throw new IOException();
            int dataState = rss.getState();
            // Polls until the loader reports 0; -1 aborts, and states 1 and 2 copy the loader's
            // own progress.
            while (dataState != 0) {
                try {
                    boolean bool = false;
                    Thread.sleep(0L);
                    dataState = rss.getState();
                    if (dataState == -1)
                        throw new IOException();
                    if (dataState == 1) {
                        state = 1;
                        progress = rss.getProgress();
                        continue;
                    }
                    if (dataState == 2) {
                        if (!bool) {
                            bool = true;
                            advanceProgress();
                        }
                        state = 2;
                        progress = rss.getProgress();
                    }
                } catch (InterruptedException i) {
                    throw new IOException();
                }
            }
            progress = 1.0F;
            Thread.sleep(100L);
            state = 3;
            // Only one advanceProgress follows, after loadAll, giving 1/19, about 0.05, before
            // progress is forced to 1.0.
            setStage(19);
            int archiveOffset = rss.getEntryOffset(290);
            int archiveLength = rss.getEntryLength(290);
            // A negative offset or length from the container fails the load before any parsing.
            if (archiveOffset < 0 || archiveLength < 0)
                throw new IOException();
            DataReader reader = DataReader.wrapRange(rss.getData(), archiveOffset, archiveLength);
            game = new ArchiveLoader();
            if (!game.loadAll(reader, applet))
                throw new IOException();
            advanceProgress();
            Sprite.releaseAll();
            progress = 1.0F;
            System.gc();
            Thread.sleep(100L);
            // Runs only after loadAll succeeds, so fonts 0 to 3 must exist in the data.
            game.getFont(0).setPageDrawMode(6);
            game.getFont(1).setPageDrawMode(4);
            game.getFont(2).setPageDrawMode(6);
            game.getFont(3).setPageDrawMode(6);
        } catch (IOException e) {
            state = -2;
            thread = null;
            return;
        } catch (InterruptedException i) {
            state = -2;
            thread = null;
            return;
        } catch (NullPointerException n) {
            state = -2;
            thread = null;
            return;
        }
        // state 0 is written last, after the fonts are set, so a poller that sees 0 finds game
        // complete.
        state = 0;
        thread = null;
    }
}
