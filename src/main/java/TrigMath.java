/**
 * Supplies table-based arcsine angles, a vector normalizer and a small pseudo-random generator as
 * static helpers. The static initializer fills the two tables once by bisection: entry i holds the
 * angle whose sine is i/1024, in degrees and in units of 1024 per right angle. angleDeg and
 * angleUnits index those tables with a clamped sine and use a second argument's sign to pick the
 * half-turn, and nextRandom steps one shared static seed.
 */
public final class TrigMath
{
  /**
   * Shared by every caller; the first nextRandom call returns 124 and the second 15624.
   */
  private static int seed = -1;
  private static final float[] degTable = new float[1030];
  private static final int[] unitTable = new int[1030];

  /**
   * For val 0.5, sign > 0 gives about 30 and sign <= 0 about 150; negative val gives -30 or -150,
   * so results span -180 to 180.
   */
  public static float angleDeg(float val, float sign)
  {
    if (val < 0.0F)
    {
      if (val < -1.0F) val = -1.0F;
      if (sign > 0.0F) return -degTable[((int)(-val * 1024.0F))];
      return degTable[((int)(-val * 1024.0F))] - 180.0F;
    }
    if (val > 1.0F) val = 1.0F;
    if (sign > 0.0F) return degTable[((int)(val * 1024.0F))];
    return 180.0F - degTable[((int)(val * 1024.0F))];
  }

  /**
   * Same as angleDeg in units where 1024 is a right angle and 2048 a half-turn.
   */
  public static int angleUnits(float val, float sign)
  {
    if (val < 0.0F)
    {
      if (val < -1.0F) val = -1.0F;
      if (sign > 0.0F) return -unitTable[((int)(-val * 1024.0F))];
      return unitTable[((int)(-val * 1024.0F))] - 2048;
    }
    if (val > 1.0F) val = 1.0F;
    if (sign > 0.0F) return unitTable[((int)(val * 1024.0F))];
    return 2048 - unitTable[((int)(val * 1024.0F))];
  }

  /**
   * A zero vector gives 0/0, so every component becomes NaN.
   */
  public static void normalize(float[] v)
  {
    float len = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    v[0] /= len;
    v[1] /= len;
    v[2] /= len;
  }

  public static int nextRandom()
  {
    seed = seed * 125 % 2796203;
    return Math.abs(seed) - 1;
  }

  // arcsine tables built by bisection over 0..90 degrees
  static
  {
    int i = degTable.length;
    while (i-- > 0)
    {
      float lo = 0.0F;
      float hi = 90.0F;
      float mid = 0.0F;
      // Stops once the interval is within 0.01 degrees; entries past 1024 ask for sines above 1,
      // so they settle near 90.
      while (hi - lo > 0.01D)
      {
        mid = (hi + lo) / 2.0F;
        float val = (float)Math.sin(Math.toRadians(mid));
        if (val > i / 1024.0F) hi = mid; else
          lo = mid;
      }
      degTable[i] = mid;
      // E.g. i = 512 gives about 30 degrees and about 341 units.
      unitTable[i] = ((int)(mid * 1024.0F / 90.0F));
    }
  }
}
