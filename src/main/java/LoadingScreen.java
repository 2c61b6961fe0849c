import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Loader screen drawn straight onto the applet while the game code and data come in: the game
 * name, the current message, a progress bar and the logos once they are loaded. Its own daemon
 * thread redraws it every 100 ms until finish() or dispose().
 */
public class LoadingScreen implements Runnable {
    /**
     * These are set by the loading code and read on this screen's thread at each redraw, hence
     * volatile.
     */
    volatile Image logo = null;
    volatile Image flagImage = null;
    volatile Image partnerLogo = null;

    /**
     * 0..1, read on every redraw.
     */
    volatile float progress = 0;

    private GameApplet applet;
    private String gameName;
    private volatile String message;
    private int width;
    private int height;
    private volatile boolean running = true;
    private Thread thread;

    /**
     * With now set the first frame is drawn at once; otherwise the thread draws it within 100 ms.
     */
    LoadingScreen(GameApplet applet, String gameName, String message, int width, int height,
            boolean now) {
        this.applet = applet;
        this.gameName = gameName;
        this.message = message;
        this.width = width;
        this.height = height;
        if (now) {
            // draw is synchronized, so this first frame and the thread's frames never overlap.
            draw();
        }
        thread = new Thread(this);
        // A daemon thread never keeps the VM alive after the applet stops.
        thread.setDaemon(true);
        thread.setName("loaderScreen");
        thread.start();
    }

    public void run() {
        try {
            while (running) {
                Thread.sleep(100);
                // Checked again after waking, so a finish() that comes just after the sleep draws
                // no further frame.
                if (running) {
                    draw();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Shows text as the current message and prints it to stderr; with now set it is drawn at once
     * rather than on the thread's next pass.
     */
    void showMessage(String text, boolean now) {
        message = text;
        System.err.println(text);
        if (now) {
            draw();
        }
    }

    /**
     * Drops the message and the progress, leaving only the name and the logos on the screen.
     */
    void clear() {
        message = null;
        progress = 0;
        draw();
    }

    /**
     * Loading is done: the thread stops and the last frame stays until the game draws over it.
     */
    void finish() {
        running = false;
        // The interrupt ends the sleep at once instead of after up to 100 ms.
        thread.interrupt();
    }

    /**
     * Stops the thread and blanks the screen.
     */
    void dispose() {
        finish();
        // Waits for any frame being drawn to complete before blanking.
        synchronized (this) {
            Graphics g = applet.getGraphics();
            if (g != null) {
                g.setColor(Palette.BLACK);
                g.fillRect(0, 0, width, height);
                g.dispose();
            }
        }
    }

    private synchronized void draw() {
        // null while the applet is not displayable (headless runs)
        Graphics g = applet.getGraphics();
        if (g == null) {
            return;
        }
        g.setColor(Palette.BLACK);
        g.fillRect(0, 0, width, height);
        Image img = logo;
        if (img != null) {
            g.drawImage(img, (width - img.getWidth(applet)) / 2, 16, applet);
        }
        img = partnerLogo;
        if (img != null) {
            g.drawImage(img, 8, height - 8 - img.getHeight(applet), applet);
        }
        img = flagImage;
        if (img != null) {
            g.drawImage(img, width - 8 - img.getWidth(applet),
                    height - 8 - img.getHeight(applet), applet);
        }
        FontMetrics fm = g.getFontMetrics();
        int y = height / 2 - 24;
        g.setColor(Palette.WHITE);
        if (gameName != null) {
            g.drawString(gameName, (width - fm.stringWidth(gameName)) / 2, y);
        }
        String text = message;
        if (text != null) {
            g.setColor(Palette.LIGHT_GRAY);
            g.drawString(text, (width - fm.stringWidth(text)) / 2, y + fm.getHeight() + 4);
        }
        // progress bar: an outline with the loaded part filled
        float f = progress;
        // Clamped so that a value outside 0..1 cannot fill past the outline.
        f = f < 0 ? 0 : (f > 1 ? 1 : f);
        int bw = width / 2;
        int bx = (width - bw) / 2;
        int by = height / 2 + 16;
        g.setColor(Palette.GRAY);
        g.drawRect(bx, by, bw, 10);
        g.setColor(Palette.WHITE);
        // The fill leaves a one-pixel gap inside the outline on each side; at width 640 the bar is
        // 320 wide and a full fill is 317.
        g.fillRect(bx + 2, by + 2, (int) ((bw - 3) * f), 7);
        g.dispose();
    }
}
