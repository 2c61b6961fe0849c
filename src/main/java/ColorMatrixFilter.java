/*
 * Recolours images by multiplying each pixel's red, green and blue by the 3×3 matrix in m00 to
 * m22, whose rows give red, green and blue out, clamping each to 0..255 and keeping alpha.
 * canFilterIndexColorModel lets RGBImageFilter filter a palette's entries instead of every pixel.
 */
import java.awt.image.RGBImageFilter;

class ColorMatrixFilter extends RGBImageFilter {
    float m00;

    float m01;

    float m02;

    float m10;

    float m11;

    float m12;

    float m20;

    float m21;

    float m22;

    public ColorMatrixFilter() {
        this.canFilterIndexColorModel = true;
    }

    public int filterRGB(int x, int y, int rgb) {
        int na = rgb & 0xFF000000;
        float nr = (rgb & 0xFF0000) >> 16;
        float ng = (rgb & 0xFF00) >> 8;
        float nb = rgb & 0xFF;
        float ar = nr * this.m00 + ng * this.m01 + nb * this.m02;
        float ag = nr * this.m10 + ng * this.m11 + nb * this.m12;
        float ab = nr * this.m20 + ng * this.m21 + nb * this.m22;
        if (ar > 255.0F)
            ar = 255.0F;
        if (ag > 255.0F)
            ag = 255.0F;
        if (ab > 255.0F)
            ab = 255.0F;
        if (ar < 0.0F)
            ar = 0.0F;
        if (ag < 0.0F)
            ag = 0.0F;
        if (ab < 0.0F)
            ab = 0.0F;
        return na + ((int)ar << 16) + ((int)ag << 8) + (int)ab;
    }
}
