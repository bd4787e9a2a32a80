/*
 * Draws the in-race overlay each frame from static state that the setter and show methods fill in.
 * This overlay includes falling spark streaks projected through the camera transform, a starfield,
 * steer and meter gauges, a minimap with markers, and several digit readouts. Call init and
 * loadGlyphs before render, and call showBoost at least once, since render uses boostDigits
 * without a null check. activeGlyphs is shared between render and both digit drawers, and it
 * selects red or white glyphs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class SpeedHud
    implements ConstantIds
{

	/**
	 * Half the width of image 83, subtracted in setLabelPosition so that the marker is centred on
	 * its point.
	 */
	private static int originOffset;

	private static int steerLevel;

	/**
	 * Glyph indices follow this string: 0–9 are the digits, 10 is '-', 11 is ':', 12 is '+', 13 is
	 * '/' and 14 is '.'.
	 */
	private static final int glyphCount = "0123456789-:+/.".length();

	private static Image[] whiteGlyphs = new Image[glyphCount];

	private static int[] glyphWidths = new int[glyphCount];

	private static Image[] redGlyphs = new Image[glyphCount];

	private static Image[] activeGlyphs;

	private static int[] splitDigits;

	private static int[] bestDigits;

	private static int[] boostDigits;

	/**
	 * The arrays read as "n/m" through glyph 13; render rewrites the ends with the lap and 3, and
	 * setBoost and setBoostMax do the same for speedDigits.
	 */
	private static int[] lapDigits = new int[] {0, 13, 0};

	private static int[] speedDigits = new int[] {0, 13, 0};

	private static int[] timeDigits = new int[3];

	private static int[][] labelPositions = new int[3][2];

	private static int countdownIndex;

	private static float value;

	private static float valueOffset;

	private static float flashValue;

	/**
	 * These start 3000 ms in the past, so the flash, split and best windows have already closed at
	 * startup and show nothing.
	 */
	private static long flashStartTime = System.currentTimeMillis() - 3000;

	public static boolean flashing = false;

	private static long splitTime = System.currentTimeMillis() - 3000;

	private static long bestStartTime = System.currentTimeMillis() - 3000;

	private static float blinkTimer = 0.0f;

	private static boolean sparkActive = false;

	private static final int SPARK_COUNT = 20;

	/**
	 * Each spark holds four floats x, y, z, w with w = 1, so Transform.transform can project them
	 * as homogeneous points.
	 */
	private static float[] sparkPositions = new float[4 * SPARK_COUNT];

	private static float[] sparkScratch = new float[4 * SPARK_COUNT];

	/**
	 * A screen x of -1001 marks a spark with no previous screen point, and render skips its trail
	 * while x is not above -1000.
	 */
	private static int[] sparkLastXY = new int[2 * SPARK_COUNT];

	private static Car car;

	public static void init()
	{
		originOffset = ResourceLoader.getImage(83).getWidth()
				/ 2;
		Starfield.init();
	}

	/**
	 * Each character is rendered once in red and once in white, and its width is taken from the
	 * white copy.
	 */
	public static void loadGlyphs(BitmapFont font)
	{
		for (int i = glyphCount; --i >= 0;)
		{
			String s = "0123456789-:+/.".substring(i, i + 1);
			redGlyphs[i] = font.render(s, 0xFF0000);
			whiteGlyphs[i] = font.render(s, 0xFFFFFF);
			glyphWidths[i] = whiteGlyphs[i].getWidth();
		}

		activeGlyphs = whiteGlyphs;
	}

	public static void setSteer(int steer)
	{
		steerLevel = steer;
	}

	public static void updateStarfield(float dt)
	{
		// The frame delta is scaled by 1/200 before it reaches Starfield.update.
		Starfield.update(dt / 200.0f);
	}

	public static void showBoost(int boost)
	{
		if (boost < 0) boost = 0;
		boostDigits = formatTime(boost, false);
	}

	public static void setLabelPosition(int index, float worldX, float worldY)
	{
		TrackScene track = TrackScene.instance;
		int imgX = (int) ((worldX - track.minX) * track.mapImage
				.getWidth()
				/ (track.maxX - track.minX));
		int imgY = (int) ((worldY - track.minY) * track.mapImage
				.getHeight()
				/ (track.maxY - track.minY));
		labelPositions[index][0] = imgX - originOffset + (352)
				- track.mapImage.getWidth();
		labelPositions[index][1] = imgY - originOffset;
	}

	// Spark particles

	public static void setSparks(boolean enable, Car playerCar)
	{
		sparkActive = enable;
		car = playerCar;

		if (sparkActive)
		{
			CameraController cam = CameraController.instance;

			for (int s = SPARK_COUNT; --s >= 0;)
			{
				int idx = 4 * s;
				sparkLastXY[2 * s + 0] = -1001;
				// Sparks start in a box around the camera, within ±30 on x and z and 0–40 up on y,
				// assuming FastMath.random() % n yields values in that span.
				sparkPositions[idx++] = cam.posX + (FastMath.random() % 60) - 30;
				sparkPositions[idx++] = cam.posY + (FastMath.random() % 40);
				sparkPositions[idx++] = cam.posZ + (FastMath.random() % 60) - 30;
				sparkPositions[idx] = 1.0f;
			}
		}
	}

	private static void respawnSpark(int index)
	{
		CameraController cam = CameraController.instance;
		int idx = 4 * index;

		sparkPositions[idx++] = cam.posX + (FastMath.random() % 100) - 50
				+ cam.velX * 0.7f;
		// A respawned spark starts 60–80 units above the camera and is shifted ahead by 0.7 of the
		// camera velocity on x and z.
		sparkPositions[idx++] = cam.posY + 60 + (FastMath.random() % 20);
		sparkPositions[idx] = cam.posZ + (FastMath.random() % 100) - 50
				+ cam.velZ * 0.7f;
		sparkLastXY[2 * index + 0] = -1001;
	}

	private static void boostSpark(int k)
	{
		CameraController cam = CameraController.instance;
		int idx = 4 * k;

		sparkPositions[idx++] += cam.velX * 1.5f;

		// idx is already 4k+1 after the post-increment, so the pre-increment moves it to z and
		// leaves y unchanged.
		sparkPositions[++idx] += cam.velZ * 1.5f;

		sparkLastXY[2 * k + 0] = -1001;
	}

	public static void render(Graphics g, float dt)
	{
		Transform camToScreen = CameraController.getTransform();

		// ---------- sparks -------------
		if (sparkActive)
		{
			g.setColor(0x9FAFAF);

			// The world positions are copied into scratch because transform overwrites its array
			// in place.
			for (int s = 4 * SPARK_COUNT; --s >= 0;)
				sparkScratch[s] = sparkPositions[s];
			camToScreen.transform(sparkScratch);

			// The trail end moves from the current point toward the last one by this factor. At dt
			// = 0.03 the factor is 1, so the trail reaches exactly the last point.
			float smooth = 0.03f / dt, div;
			for (int k = SPARK_COUNT; --k >= 0;)
			{
				int idx = 4 * k;
				int sx, sy, px, py;

				// Dividing by w turns the point into normalised coordinates, and 1 + v maps them
				// to 0–2 scaled by half the screen, so x/w = 0.5 gives sx = 264. y is negated so
				// that up is up on screen, and w = 0 puts the point at the centre.
				div = sparkScratch[idx + 3] != 0.0f ? 1.0f / sparkScratch[idx
						+ 3] : 0.0f;
				sy = (int) ((1.0f + (-sparkScratch[idx + 1] * div)) * 416.0f / 2.0f);
				sx = (int) ((1.0f + (sparkScratch[idx + 0] * div)) * 352.0f / 2.0f);

				px = (int) (sx + (sparkLastXY[2 * k + 0] - sx) * smooth);
				py = (int) (sy + (sparkLastXY[2 * k + 1] - sy) * smooth);

				// A spark that has fallen below the car's first point height is drawn as a small
				// splash with its trail if it had a previous point, then respawned.
				if (sparkPositions[idx + 1] < car.pointHeights[0])
				{
					if (sparkLastXY[2 * k + 0] > -1000)
					{
						g.drawLine(sx - 1, sy, sx + 1, sy);
						g.drawLine(sx - 2, sy - 1, sx + 2, sy - 1);
						g.drawLine(sx, sy, px, py);
					}
					respawnSpark(k);
					continue;
				}
				sparkPositions[idx + 1] -= 200.0f * dt;

				// While the car is not reversing, a spark with transformed z under 10, or one
				// below the screen, is pushed along the camera velocity instead of being drawn.
				if (car.speed >= 0
						&& ((sparkScratch[idx + 2] < 10.0f) || sy > 416))
				{
					boostSpark(k);
					continue;
				}
				if (sparkLastXY[2 * k + 0] > -1000
						&& sparkScratch[idx + 2] > 10.0f)
					g.drawLine(sx, sy, px, py);

				// The screen point is stored only while z exceeds 10, so trails never start from a
				// point that was skipped.
				if (sparkScratch[idx + 2] > 10.0f)
				{
					sparkLastXY[2 * k + 0] = sx;
					sparkLastXY[2 * k + 1] = sy;
				}
			}
		}

		Starfield.draw(g);

		// ---------- left gauge ----------
		Image sm = ResourceLoader.getImage(85);
		// Anchor 40 is BOTTOM|RIGHT, so drawing at x = width puts the gauge's left edge at 0 on
		// the bottom row.
		g
				.drawImage(sm, (sm.getWidth())
						, 416, 40);
		int smBaseY = 416 - sm.getHeight();

		Image tick = ResourceLoader.getImage(89);
		Image minusTick = ResourceLoader.getImage(88);

		// Positive steer lights up to five ticks stacked upward, and negative steer lights up to
		// two minus ticks below. The indicator rises 8 px per level, so level 2 sits at smBaseY +
		// 29.
		if (steerLevel > 4)
			g.drawImage(tick, 35, smBaseY + 13, 20);
		if (steerLevel > 3)
			g.drawImage(tick, 33, smBaseY + 21, 20);
		if (steerLevel > 2)
			g.drawImage(tick, 31, smBaseY + 29, 20);
		if (steerLevel > 1)
			g.drawImage(tick, 30, smBaseY + 37, 20);
		if (steerLevel > 0)
			g.drawImage(tick, 29, smBaseY + 45, 20);
		if (steerLevel < 0)
			g.drawImage(minusTick, 29, smBaseY + 61, 20);
		if (steerLevel < -1)
			g.drawImage(minusTick, 30, smBaseY + 69, 20);

		if (steerLevel == 0)
			g.drawImage(ResourceLoader.getImage(86), 7,
					smBaseY + 45, 20);
		else
			g.drawImage(ResourceLoader.getImage(87), 7,
					smBaseY + 45 - 8 * steerLevel, 20);

		// ---------- right gauge ----------
		g.drawImage(ResourceLoader.getImage(90),
				(352), 416, 40);

		// ---------- meter bar ----------
		Image speedMeter = ResourceLoader.getImage(92);

		int barWidth = speedMeter.getWidth();
		int barHeight = speedMeter.getHeight();
		// Both bar heights are per-mille of the image height. With a height of 200, valueOffset
		// 250 and value 500, image 92 fills the bottom 50 px and image 91 fills the next 100 px,
		// each clipped to its strip.
		int speedY = (int) ((valueOffset * barHeight / 1000));
		int targetY = (int) (((value + valueOffset) * barHeight / 1000));

		int barX = (352) - barWidth - 5;
		int barY = 416 - speedMeter.getHeight();

		g.setClip(barX, 416 - speedY, barWidth, speedY);
		g.drawImage(speedMeter, barX, barY, 20);
		g.setClip(barX, 416 - targetY, barWidth, targetY - speedY);
		g.drawImage(ResourceLoader.getImage(91), barX, barY,
				20);

		// The clip is reset to the full screen so that the drawing that follows is not cut to the
		// last bar strip.
		g.setClip(0, 0, (352), 416);

		// ---------- digit frame ----------
		Image box = ResourceLoader.getImage(94);
		g.drawImage(box, 0, 0, 20);

		drawDigitsPacked(g, 2 + box.getWidth(), box.getHeight() - 30 - 2,
				boostDigits);

		g.drawImage(ResourceLoader.getImage(93), 0,
				box.getHeight() + 2, 20);

		// lap counter shown as "n/3"
		lapDigits[0] = Player.currentLap;
		lapDigits[2] = 3;
		drawDigitsPacked(g, 50, 50, lapDigits);

		// ---------- minimap ----------
		TrackScene track = TrackScene.instance;
		g.drawImage(track.mapImage, (352)
				- track.mapImage.getWidth(), 0, 20);

		for (int i = labelPositions.length; --i >= 0;)
		{
			if (i == 0)
			{
				blinkTimer += dt * 1000.0f;
				// Marker 0 switches to image 84, shifted one pixel up and left, for 100 ms of
				// every 500 ms.
				if ((blinkTimer % 500) > 100)
					g.drawImage(ResourceLoader.getImage(83),
							labelPositions[i][0], labelPositions[i][1], 20);
				else
					g.drawImage(ResourceLoader.getImage(84),
							labelPositions[i][0] - 1, labelPositions[i][1] - 1,
							20);
			}
			else
			{
				g.drawImage(ResourceLoader.getImage(82), labelPositions[i][0],
						labelPositions[i][1], 20);
			}
		}

		// ---------- countdown ----------
		if (countdownIndex >= 0)
			g.drawImage(whiteGlyphs[countdownIndex], 167, 128, 20);

		drawDigitsPacked(g, 280, track.mapImage.getHeight(), speedDigits);

		// value readout, blinking in red for a while after showFlash
		int elapsedTime = (int) (System.currentTimeMillis() - flashStartTime);
		// The readout alone uses red glyphs, and white is restored below for the split and best
		// times.
		activeGlyphs = redGlyphs;

		// For 1500 ms after showFlash, flashValue is shown only in the first 250 ms of each 500
		// ms, which gives three blinks. The flashing flag is public so that other code can see
		// this window.
		if (elapsedTime < 1500)
		{
			flashing = true;
			if (elapsedTime % 500 < 250)
			{
				// The units digit is dropped, so 1234 is shown as 1, 2, 3.
				timeDigits[2] = ((int) flashValue / 10) % 10;
				timeDigits[1] = ((int) flashValue / 100) % 10;
				timeDigits[0] = ((int) flashValue / 1000) % 10;
				if (timeDigits[2] > 9) timeDigits[2] = 9;
				g.setClip(0, 0, (352), 416);
				drawDigits(g, 252, 380, timeDigits);
			}
		}
		else
		{
			flashing = false;
			timeDigits[2] = ((int) value / 10) % 10;
			timeDigits[1] = ((int) value / 100) % 10;
			timeDigits[0] = ((int) value / 1000) % 10;
			if (timeDigits[2] > 9) timeDigits[2] = 9;
			g.setClip(0, 0, (352), 416);
			drawDigits(g, 252, 380, timeDigits);
		}
		activeGlyphs = whiteGlyphs;
		// split
		if ((System.currentTimeMillis() - splitTime) < 3000)
			drawDigits(g, 122, 148, splitDigits);

		// best
		if ((System.currentTimeMillis() - bestStartTime) < 3000)
			drawDigits(g, 103, 103, bestDigits);

	}

	public static void setBoostMax(int maxBoost)
	{
		// setBoost clamps to this maximum, so it must be set first, or every positive boost reads
		// as 0.
		speedDigits[2] = maxBoost;
	}

	public static void setBoost(int boost)
	{
		if (boost > speedDigits[2]) boost = speedDigits[2];
		speedDigits[0] = boost;
	}

	public static void setCountdown(int timeLeftMs)
	{
		// 2500 ms gives glyph 3 and 800 ms gives glyph 1. Times of 0 or less, or 3000 or more,
		// give -1, which hides the countdown.
		countdownIndex = (timeLeftMs < 3000 && timeLeftMs > 0) ? timeLeftMs
				/ 1000 + 1 : -1;
	}

	public static void setValue(float value)
	{
		SpeedHud.value = value;
	}

	public static void setValueOffset(float valueOffset)
	{
		SpeedHud.valueOffset = valueOffset;
	}

	public static void showFlash(float value)
	{
		flashStartTime = System.currentTimeMillis();
		flashValue = value;
	}

	public static void showSplit(int time)
	{
		splitTime = System.currentTimeMillis();
		if (time < 0) time = 0;
		splitDigits = formatTime(time, false);
	}

	public static void showBest(int time)
	{
		bestStartTime = System.currentTimeMillis();
		bestDigits = formatTime(time, true);
	}

	// Converts milliseconds into glyph indices "mm:ss.cc", optionally signed
	private static int[] formatTime(int msTime, boolean sign)
	{
		int nChars = sign ? 9 : 8;
		int[] out = new int[nChars];
		boolean negative = (msTime < 0);

		if (negative)
		{
			if (sign) out[0] = 10; // minus
			// Without the sign flag a negative time is shown as its magnitude.
			msTime = -msTime;
		}
		else if (sign)
		{
			out[0] = 12; // plus
		}

		int minutes = msTime / (60 * 1000);
		int seconds = (msTime - minutes * 60 * 1000) / 1000;
		int centiSeconds = (msTime - minutes * 60 * 1000 - seconds * 1000) / 10;

		int dst = sign ? 1 : 0;
		if (minutes > 59)
		{
			minutes = 59;
			seconds = 59;
			centiSeconds = 99;
		}

		out[dst++] = minutes / 10;
		out[dst++] = minutes % 10;
		out[dst++] = 11; // colon
		out[dst++] = seconds / 10;
		out[dst++] = seconds % 10;
		out[dst++] = 14; // dot
		out[dst++] = centiSeconds / 10;
		out[dst] = centiSeconds % 10;

		return out;
	}

	private static void drawDigits(Graphics g, int startX, int y, int[] digits)
	{
		// Each glyph is centred in a fixed 18 px cell, so the columns line up whatever the glyph
		// widths.
		int xPos = startX + 9;
		for (int i = 0; i < digits.length; i++)
		{
			Image glyph = activeGlyphs[digits[i]];
			g.drawImage(glyph, xPos - glyph.getWidth() / 2, y, 20);
			xPos += 18;
		}
	}

	private static void drawDigitsPacked(Graphics g, int startX, int y,
			int[] digits)
	{
		int xPos = startX;
		for (int i = 0; i < digits.length; i++)
		{
			Image glyph = activeGlyphs[digits[i]];
			g.drawImage(glyph, xPos, y, 20);
			// Each next glyph starts 4 px before the end of the previous one, so the glyphs
			// overlap slightly.
			xPos += glyph.getWidth() - 4;
		}
	}
}
