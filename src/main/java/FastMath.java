/**
 * Fills a table of arcsine angles in degrees once, by bisection, so that signedAngle can turn a
 * sine and a sign into an angle from -180 to 180 by lookup; the class also holds a time-seeded
 * random step and 3-vector normalization.
 */
public final class FastMath
{
	private static final float[] ASIN_TABLE = new float[1030];

	private static int seed = -1;

	static
	{
		for ( int i = ASIN_TABLE.length; --i >= 0; )
		{
			float angle;
			float a = 90f, s, x = 0f;
			do
			{
				// Bisects [x, a] until it is under 0.01 degrees wide, so angle ends with a sine
				// near i/1024.
				angle = (x + a) / 2f;
				s = (float) Math.sin(Math.toRadians(angle));
				if ( s > i / 1024f ) a = angle;
				else x = angle;
			}
			while ( a - x > 0.01 );
			FastMath.ASIN_TABLE[i] = angle;
		}
		FastMath.seed = (int) System.currentTimeMillis();
	}

	public static float signedAngle( float value, float sign )
	{
		if ( value < 0f )
		{
			if ( value < -1f ) value = -1f;
			if ( sign > 0f ) return -FastMath.ASIN_TABLE[(int) (-value * 1024f)];
			return FastMath.ASIN_TABLE[(int) (-value * 1024f)] - 180f;
		}
		if ( value > 1f ) value = 1f;
		if ( sign > 0f ) return FastMath.ASIN_TABLE[(int) (value * 1024f)];
		// Example: value 0.5 with sign -1 reads index 512, about 30, and returns about 150.
		return 180f - FastMath.ASIN_TABLE[(int) (value * 1024f)];
	}

	public static int nextRandom()
	{
		return Math.abs(FastMath.seed = FastMath.seed * 125 % 2796203) - 1;
	}// random

	public static void normalize( float[] v )
	{
		float n = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		v[0] /= n;
		v[1] /= n;
		v[2] /= n;
	}
}
