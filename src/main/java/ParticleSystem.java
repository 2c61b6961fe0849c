/**
 * Keeps up to 128 live particles in a packed array: spawn appends until the array is full, tick
 * advances each particle by dt converted to seconds and removes finished ones, and drawParticles
 * draws each from sprite 18 with alpha capped at 128.
 */
public class ParticleSystem
{
  public static Particle[] particles = null;
  public static int count = 0;

  public static void initPool()
  {
    particles = new Particle[128];
    count = 0;
  }

  public static void spawn(int x, int y, int hue)
  {
    if (count < 128) {
      particles[count++] = Particle.obtain(x, y, hue);
    }
  }

  public static void tick(int dt)
  {
    float v = ((float)dt) * 0.001f;
		
    for (int i = 0; i < count; i++) {
      if (particles[i].advance(v)) {
        particles[i].recycle();
        // Removal moves the last particle into slot i and shrinks count, keeping live entries
        // contiguous without shifting the rest.
        particles[i] = particles[--count];
        particles[count] = null;
      }
    }	
  }

  public static void drawParticles(Renderer g)
  {
    Sprite bandana = AppLauncher.game.getImage(18);
    for (int k = 0; k < count; k++) {
      int x = (int)particles[k].x - 12;
      int y = (int)particles[k].y - 12;
      int dx = ((particles[k].angle & 0xC0) >> 6) * 32;
      int dy = particles[k].hue;

      // pick off percentage
      int alph = (int)(particles[k].life * 255.0f);
      if (alph > 128) alph = 128;
      g.setAlpha(alph);

      g.drawQuad(bandana, x, y, x + 24, y + 24, dx, dy, dx + 32, dy + 32);
    }
    g.setAlpha(255);
  }
}
