import java.awt.Graphics;

/**
 * Drawing side of the applet: one software Renderer the size of the screen with its blitter tables
 * set up, plus the AWT back buffer used until the renderer takes over.
 */
class RenderHost {
    Renderer surface = null;

    RenderHost(GameApplet a) {
        surface = new Renderer(GameApplet.screenWidth, GameApplet.screenHeight);
        // The tables are set up once here, before getRenderer can hand the renderer out.
        surface.initTables();
    }

    Renderer getRenderer() {
        return surface;
    }

    /**
     * Graphics of the applet's AWT back buffer, or null once it has been released (or was never
     * created).
     */
    Graphics createGraphics(GameApplet a) {
        if (a.backBuffer == null) {
            return null;
        }
        // Each call returns a new Graphics that the caller has to dispose.
        return a.backBuffer.getGraphics();
    }

    /**
     * Scenes get the host's mode as a selection after a switch or a change; software rendering is
     * -1, which no scene takes as a choice.
     */
    int getMode() {
        return -1;
    }
}
