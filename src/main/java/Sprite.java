/*
 * Pairs an AWT image with its grabbed ARGB pixel array, its size, and a drawMode that derived
 * sprites copy. Each constructed sprite is appended to a static cache array that doubles as
 * needed. resetCache must run before the first construction because the array starts null.
 * decodeSprite builds a sprite from encoded bytes by waiting for the decode, grabbing the pixels
 * and rebuilding an in-memory image. filter derives a new sprite through an image filter.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

class Sprite {
    /**
     * Pixel image
     */
    Image image;
    /**
     * Metrics
     */
    int width;
    int height;
    /**
     * Pixels in ARGB format
     */
    int pixels[] = null;
    /** 
     * Draw mode: the slot of the renderer's blitter tables that draws this sprite
     */
    int drawMode = 0;
    /** 
     * Construct a sprite from AWT image.
     *
     * @param loadedImage image
     */
    Sprite(Image loadedImage) {            
        // Registration comes before the grab, so sprites whose grab fails are cached too.
        register(this);
        image = loadedImage;
        width = image.getWidth(null);
        height = image.getHeight(null);
        pixels = new int[width * height];

        PixelGrabber pgSource = 
            new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);

        try {
            boolean success = pgSource.grabPixels();
            // A grab that fails or lacks ALLBITS falls through to the empty state below, with null
            // pixels and a 0 by 0 size.
            if (success && (pgSource.status() & 
                        ImageObserver.ALLBITS) != 0) {                      
                return;
            }
        } catch (InterruptedException e) {
            return;
        }
        pixels = null;
        width = 0;
        height = 0;
    }
    /**
     * Decode the sprite
     */
    static Sprite decodeSprite(byte[] imageData, 
            int offset, int length, int drawMode, Component parent) {

        try { 
            Image decodedImg = Toolkit.getDefaultToolkit().
                    createImage(imageData, offset, length);

            MediaTracker tracker = new MediaTracker(parent);
            int id = 1;

            tracker.addImage(decodedImg, id);
            // Waiting first lets getWidth and getHeight return the real size instead of -1 for an
            // image that is still loading.
            tracker.waitForID(id);

            int width = decodedImg.getWidth(parent);
            int height = decodedImg.getHeight(parent);
            int[] decodedPixels = new int[width * height];

            PixelGrabber pgSource = 
                new PixelGrabber(decodedImg, 0, 0, width, height,
                        decodedPixels, 0, width);

            boolean success = pgSource.grabPixels();
            // Returns null when not all pixels can be grabbed or the wait is interrupted.
            if (!success || (pgSource.status() & 
                        ImageObserver.ALLBITS) == 0) {                      
                        
                return null;
            }
            /*
             * Rebuild the image data
             */
            Image outputImage = parent.createImage(
                    new MemoryImageSource(width, height, decodedPixels, 0, width));

            Sprite outputSprite = new Sprite(outputImage);
            outputSprite.drawMode = drawMode;
            return outputSprite;
        } catch (InterruptedException e) {
                        
            return null;
        } 
    }

    static void resetCache() {
        spriteCount = 0;
        spriteCacheCapacity = 32;
        // Starts an empty cache of 32 slots; earlier entries go with the old array.
        spriteCache = new Sprite[spriteCacheCapacity];
    }
    private static void register(Sprite s) {
        /**
         * Grow the sprite list if needed
         */
        if (spriteCount == spriteCacheCapacity) {
            // When the cache is full, capacity doubles and the entries are copied, so the 33rd
            // sprite grows 32 slots to 64.
            spriteCacheCapacity <<= 1;
            Sprite[] tmp = new Sprite[spriteCacheCapacity];
            for (int i = 0; i < spriteCount; i++) {
                tmp[i] = spriteCache[i];
            }
            spriteCache = null;
            spriteCache = tmp;
        }
        spriteCache[spriteCount++] = s;
    }
    /**
     * Unpin underlying images
     */
    static void releaseAll() {
        // Nulls each cached image but keeps the pixel arrays. The count returns to 0, so later
        // sprites fill the slots from the start.
        for (int i = 0; i < spriteCount; i++) {
            spriteCache[i].image = null;
        }
        spriteCount = 0;
    }
    /**
     * Arbitrary filtering
     */
    Sprite filter(ColorMatrixFilter matrixFilter, 
            Component ctx) {

        // image must still be set, so this cannot follow releaseAll. The filtered image is loaded
        // through a MediaTracker before its pixels are grabbed, and an interruption returns null.
        Image filteredImage = Toolkit.getDefaultToolkit().
                createImage(new FilteredImageSource(image.getSource(), 
                        matrixFilter));

        MediaTracker tracker = new MediaTracker(ctx);
        tracker.addImage(filteredImage, 1);
        try {
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            return null;
        }
        Sprite filteredSprite = new Sprite(filteredImage);
        filteredSprite.drawMode = drawMode;
        return filteredSprite;
    }
    /**
     * Cached sprites
     */
    static int spriteCount = 0;
    static int spriteCacheCapacity = 32;
    static Sprite[] spriteCache = null;
}
