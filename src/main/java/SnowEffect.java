/*
 * Draws 16 white streaks as falling snow or a star field. Each particle has x, y and a depth z,
 * and is projected by dividing x and y by depth around screen point (88,110). When speed is
 * positive, each render first moves every particle toward the viewer and respawns those whose
 * depth falls below 1. init must run before render, since it creates the particle array.
 */
import javax.microedition.lcdui.Graphics;

public final class SnowEffect
{
	private static float[][] particles;						// [i][0]=x, [i][1]=y, [i][2]=z

	public static float speed;

	public static void setSpeed( float speed )
	{
		SnowEffect.speed = speed;
	}

	public static void init()
	{
		particles = new float[16][3];

		for( int i = 0; i < 16; i++ ) {
			// x and y are random values reduced modulo 11264 and shifted by -5632. z gets a random
			// offset plus 1.
			particles[i][0] = TrigMath.nextRandom() % 11264 - 5632;
			particles[i][1] = TrigMath.nextRandom() % 11264 - 5632;
			particles[i][2] = TrigMath.nextRandom() % 176 + 1;
		}
	}

	public static void render( Graphics g )
	{
		if( speed > 0.0f )
			updateParticles();

		// This is positive only once camera.perspective passes 920. For example, 1012 gives
		// (1.1 - 1) * 20 = 2.
		float zoomEffect = ( GameCanvas.camera.perspective / 920.0f - 1.0f ) * 20.0f;

		g.setColor( 0xFFFFFF );

		int i = particles.length;

		while( i-- > 0 )
		{
			// Nothing is drawn unless zoomEffect is positive, though the loop still visits every
			// particle.
			if( zoomEffect <= 0.0f )
				continue;

			// The tail end sits deeper than the head. For example, speed 1 and zoomEffect 2 give
			// zTail = z + 176 * 1 * 1 / 20 = z + 8.8. Negative tail depths are clamped to 0.001 to
			// keep the divisor positive.
			float   x     = particles[i][0],
					y     = particles[i][1],
					z     = particles[i][2],
					zTail = z + 176.0f * speed * ( zoomEffect - 1.0f ) / 20.0f;

			if( zTail < 0.0f )
				zTail = 0.001f;

			g.drawLine( (int)( x / z + 88.0f ),
						(int)( y / z + 110.0f ),
						(int)( x / zTail + 88.0f ),
						(int)( y / zTail + 110.0f ) );
		}
	}

	private static void updateParticles()
	{
		int i = particles.length;
		while( i-- > 0 )
		{
			// Each update moves every particle 17.6 * speed units closer.
			particles[i][2] -= speed * 176.0f / 10.0f;
			if( particles[i][2] < 1 )
			{
				particles[i][0] = TrigMath.nextRandom() % 11264 - 5632;
				particles[i][1] = TrigMath.nextRandom() % 11264 - 5632;
				particles[i][2] = TrigMath.nextRandom() % 176 + 1;
			}
		}
	}
}
