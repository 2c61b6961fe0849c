/**
 * The applet the page names: it hands the game to the loop at a 20 ms step.
 */
public class Squidoku extends GameApplet {
    public void init() {
        // 50 steps a second gives the 20 ms step.
        setSceneAndRate(new SquidokuGame(this), 50);
    }

    protected String getGameTitle() {
        return "Squidoku";
    }
}
