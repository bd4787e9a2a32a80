/**
 * Builds the reflected CRC-32 lookup table for polynomial 0xEDB88320 once, when the class loads,
 * and folds byte arrays through that table. It also keeps a clock-seeded state for a small
 * multiplicative number generator.
 */
public abstract class Crc32
{
	public static int       seed = 0;
	public static int[]     crcTable  = new int[256];

	static
	{
		byte[] pngHeader = { -119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,0,0,0,0,73,69,78,68,-82,66,96,-126 };

		int c;

		// The clock is read again until nextSeed returns a non-negative value, and each of those
		// calls also advances the seed.
		do seed = (int)System.currentTimeMillis();
		while( nextSeed() < 0 );

		int n = 256;
		while( --n >= 0 ) {
			c = n;
			int k = 8;
			while( --k >= 0 ) {
				c = ( ( c&1 ) != 0 ) ? 0xEDB88320 ^ ( c >>> 1 ) : c >>> 1;
			}
			crcTable[n] = c;
		}
	}

	public static int nextSeed()
	{
		return Math.abs( seed = seed * 125 % 2796203 ) - 1;
	}

	public static int checksum( byte[] buf, int crc )
	{
		// Passing an earlier result as crc carries the checksum on across several buffers, because
		// the value is inverted on entry and again on exit.
		int n = -1, c = ~crc, len = buf.length;
		while( ++n < len )
			c = ( c >>> 8 ) ^ crcTable[( c ^ buf[n] ) & 0xFF];
		return( ~c );
	}
}
