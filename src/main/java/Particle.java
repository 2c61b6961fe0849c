/**
 * Pooled particle that starts at a point with a random velocity, speeds up along +y and spins
 * while it lives for 1.5 units of elapsed time. obtain reuses a particle from a static free list
 * linked through nextFree, or allocates a new one; recycle pushes it back onto that list. advance
 * moves the particle and returns true once its life has run out. The spin direction follows the
 * sign of dx.
 */
class Particle
{
    float x, y;
    float dx, dy;
    float life;
    int hue;
    int angle;
    Particle nextFree;

    static Particle pool;

    static
    {
        Particle.pool = null;
    }

    Particle()
    {
        this.nextFree = null;
    }

    static Particle obtain(int x, int y, int hue)
    {
        Particle p;

        p = Particle.pool;
        if (p == null)
            p = new Particle();

        Particle.pool   = p.nextFree;
        p.nextFree      = null;
        p.life          = 1.5f;
        p.x             = x;
        p.y             = y;
        p.dx            = GameApplet.nextRandomFloat(256.0f) - 128.0f;
        p.dy            = -GameApplet.nextRandomFloat(256.0f);
        p.hue           = hue * 32;
        p.angle         = GameApplet.nextRandomInt(1024);

        return p;
    }

    void recycle()
    {
        this.nextFree   = Particle.pool;
        Particle.pool   = this;
    }

    boolean advance(float elapsed)
    {
        this.life -= elapsed;

        if (this.life <= 0.0f)
            return true;

        this.x += this.dx * elapsed;
        this.y += this.dy * elapsed;
        this.dy += 500.0f * elapsed;

        if (this.dx < 0.0f)
            this.angle += (int)(800.0f * elapsed);
        else
            this.angle -= (int)(800.0f * elapsed);

        // Keeps angle within 0..1023 even after it goes negative: -5 & 1023 is 1019.
        this.angle &= 1023;

        return false;
    }
}
