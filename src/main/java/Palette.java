/*
 * Named AWT colours built from channel values 0, 64, 128, 192 and 255.
 */
import java.awt.Color;

public class Palette {

    /**
     * Full-intensity primaries, secondaries, white and black.
     */
    static final Color RED = new Color(255, 0, 0);

    static final Color GREEN = new Color(0, 255, 0);

    static final Color BLUE = new Color(0, 0, 255);

    static final Color YELLOW = new Color(255, 255, 0);

    static final Color CYAN = new Color(0, 255, 255);

    static final Color MAGENTA = new Color(255, 0, 255);

    static final Color WHITE = new Color(255, 255, 255);

    static final Color BLACK = new Color(0, 0, 0);

    /**
     * Grays at one quarter, one half and three quarters of full intensity.
     */
    static final Color DARK_GRAY = new Color(64, 64, 64);

    static final Color GRAY = new Color(128, 128, 128);

    static final Color LIGHT_GRAY = new Color(192, 192, 192);

    /**
     * Dark colours use 128 where the full forms use 255.
     */
    static final Color DARK_RED = new Color(128, 0, 0);

    static final Color DARK_GREEN = new Color(0, 128, 0);

    static final Color DARK_BLUE = new Color(0, 0, 128);

    static final Color OLIVE = new Color(128, 128, 0);

    static final Color TEAL = new Color(0, 128, 128);

    static final Color PURPLE = new Color(128, 0, 128);

    /**
     * Light colours keep 255 in the full form's channels and raise the zero channels to 128.
     */
    static final Color LIGHT_RED = new Color(255, 128, 128);

    static final Color LIGHT_GREEN = new Color(128, 255, 128);

    static final Color LIGHT_BLUE = new Color(128, 128, 255);

    static final Color LIGHT_YELLOW = new Color(255, 255, 128);

    static final Color LIGHT_CYAN = new Color(128, 255, 255);

    static final Color LIGHT_MAGENTA = new Color(255, 128, 255);
}
