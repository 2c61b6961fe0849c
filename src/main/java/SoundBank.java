/*
 * Loads six clips as one-URL playlists from the au/ folder under GameApplet.codeBase and keeps
 * them in static fields. playSound queues a clip on SoundPlayer. Switching sound on or off also
 * swaps the icon frame of the toggle widget.
 */
import java.net.MalformedURLException;
import java.net.URL;

public class SoundBank {

    static SoundPlaylist clickSound;
    static SoundPlaylist dropSound;
    static SoundPlaylist clapSound;
    static SoundPlaylist tingSound;
    static SoundPlaylist cheerSound;
    static SoundPlaylist pickupSound;

    public static void loadSounds() {
        try {
            URL[] url;
            url = new URL[1];
            // The path is appended to the codeBase text as it stands, so loadParameters must have
            // set codeBase first.
            url[0] = new  URL(GameApplet.codeBase.toString() + "au/click.au");
            clickSound  = new SoundPlaylist(url);

            url = new URL[1];
            url[0] = new  URL(GameApplet.codeBase.toString() + "au/drop.au");
            dropSound  = new SoundPlaylist(url);

            url = new URL[1];
            url[0] = new  URL(GameApplet.codeBase.toString() + "au/clap.au");
            clapSound  = new SoundPlaylist(url);

            url = new URL[1];
            url[0] = new  URL(GameApplet.codeBase.toString() + "au/cheer.au");
            cheerSound  = new SoundPlaylist(url);

            url = new URL[1];
            url[0] = new  URL(GameApplet.codeBase.toString() + "au/ting.au");
            tingSound  = new SoundPlaylist(url);

            url = new URL[1];
            url[0] = new  URL(GameApplet.codeBase.toString() + "au/pickup.au");
            pickupSound  = new SoundPlaylist(url);
            // Sound is switched on after a successful load and off when a URL is malformed.
            SoundPlayer.setEnabled(true);
        } catch (MalformedURLException e) {
            SoundPlayer.setEnabled(false);
        }
    }

    public static void playSound(SoundPlaylist sound) {
        SoundPlayer.enqueue(sound);
    }
    public static void setSoundEnabled(boolean enable) {
        SoundPlayer.setEnabled(enable);
        // The cast requires widget 149 to be a TiledPainter. Its fallback frame becomes 73 when
        // enabling and 72 when disabling.
        TiledPainter toggle = (TiledPainter)AppLauncher.game.getWidget(149);
        Bounds icon;
        if (enable) {
            icon = AppLauncher.game.getFrame(73);
        } else {
            icon = AppLauncher.game.getFrame(72);
        }
        toggle.fallback = icon;
    }
    public static boolean isSoundEnabled() {
        return SoundPlayer.isEnabled();
    }
}
