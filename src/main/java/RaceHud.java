/*
 * Draws the racing heads-up display on a 176 by 220 screen: level bar, score gauge, timer,
 * position, minimap markers, countdown, lap counter, score or flash value, and short-lived split
 * and delta readouts. Game code calls the setters, which store values in static fields, and
 * formatTime turns times into arrays of glyph indices. draw then reads those fields once per
 * frame. init needs image 27, and loadGlyphs must run before draw, because draw reads the glyph
 * arrays and activeGlyphs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceHud implements Constants {

	/**
	 * Half the width of image 27. setMarkerPosition subtracts it from both marker coordinates.
	 */
	private static int hudBarWidthHalved;

	private static int level;

	/**
	 * A glyph's index is its position in this string: 0 to 9 are digits, 10 '-', 11 ':', 12 '+',
	 * 13 '/' and 14 '.'. Every digit array below holds such indices.
	 */
	private static final int glyphCount = "0123456789-:+/.".length();
	private static Image[] whiteGlyphs = new Image[glyphCount];
	private static int[] glyphWidths = new int[glyphCount];
	private static Image[] redGlyphs = new Image[glyphCount];

	private static Image[] activeGlyphs;

	private static int[] splitDigits;
	private static int[] deltaDigits;
	private static int[] timeDigits;
	/**
	 * Reads "position / total", since 13 is '/'. draw overwrites slot 0 with the player position
	 * and slot 2 with 3 on every frame.
	 */
	private static int[] positionDigits = new int[] { 0, 13, 0 };
	/**
	 * Reads "lap / laps". setLapCount fills slot 2 and setLap fills slot 0.
	 */
	private static int[] lapDigits = new int[] { 0, 13, 0 };
	private static int[] scoreDigits = new int[3];

	/**
	 * One [x, y] screen position per racer, with row 0 the player. The three rows fix how many
	 * markers draw paints.
	 */
	private static int[][] markerPositions = new int[3][2];
	/**
	 * -1 hides the countdown; otherwise it is a glyph index from 1 to 3.
	 */
	private static int countdownDigit;
	private static float score;
	private static float baseValue;
	private static float flashValue;
	/**
	 * Starts 3000 ms in the past so the 1500 ms flash is not shown at start-up.
	 */
	private static long flashStartTime = System.currentTimeMillis() - 3000;

	public static boolean flashing = false;

	/**
	 * Starts in the past, like flashStartTime, so split and delta stay hidden and their still-null
	 * digit arrays are not read until a setter runs.
	 */
	private static long splitStartTime = System.currentTimeMillis() - 3000;
	private static long deltaStartTime = System.currentTimeMillis() - 3000;
	/**
	 * Sum of the frame deltas passed to draw; its value modulo 500 drives the player marker blink.
	 */
	private static float blinkPhase = 0;

	public static void init() {
		hudBarWidthHalved = ResourceStore.getImage(27).getWidth() / 2;

		SnowEffect.init();
	}

	public static void loadGlyphs(BitmapFont bitmapFont) {
		// Each one-character glyph is rendered once in red and once in white; widths come from the
		// white set.
		for (int i = "0123456789-:+/.".length(); i-- > 0;) {
			String str = "0123456789-:+/.".substring(i, i + 1);
			redGlyphs[i] = bitmapFont.renderTextColor(str, 0xFF0000);
			whiteGlyphs[i] = bitmapFont.renderTextColor(str, 0xFFFFFF);
			glyphWidths[i] = whiteGlyphs[i].getWidth();
		}

		activeGlyphs = whiteGlyphs;
	}

	public static void setLevel(int level_) {
		level = level_;
	}

	public static void setSpeed(float v) {
		SnowEffect.setSpeed((v / 200));
	}

	/**
	 * 
	 * @param time
	 *            milliseconds left
	 */
	public static void setTimeLeft(int time) {
		// formatTime without a sign slot would show a negative time as its absolute value, so
		// negatives become 00:00.00.
		if (time < 0) {
			time = 0;
		}

		timeDigits = formatTime(time, false);
	}

	public static void setMarkerPosition(int char_def, float x, float z) {
		Track track = Track.current;
		// Linear map from track bounds to map pixels: with minX 0, maxX 200 and a 50 px map, x 100
		// gives 25.
		int X = (int) ((((x - track.minX) * track.mapImage.getWidth()) / (track.maxX - track.minX)));
		int Z = (int) ((((z - track.minY) * track.mapImage.getHeight()) / (track.maxY - track.minY)));
		// The minimap is drawn flush with the right edge at 176 minus its width, so marker x gets
		// the same offset.
		markerPositions[char_def][0] = X - hudBarWidthHalved + 176
				- track.mapImage.getWidth();
		markerPositions[char_def][1] = Z - hudBarWidthHalved;
	}

	public static void draw(Graphics graphics, float delta) {
		SnowEffect.render(graphics);

		// draw level indicators
		Image levelBar = ResourceStore.getImage(29);
		graphics.drawImage(levelBar, levelBar.getWidth(), 220,
				Graphics.RIGHT | Graphics.BOTTOM);

		// The level bar is bottom-anchored at 220, so this is its top edge.
		int levelLineTop = 220 - levelBar.getHeight();

		Image gainBar = ResourceStore.getImage(33);
		Image lossBar = ResourceStore.getImage(32);

		// Each level above zero adds one gain bar, 5 px higher and 1 px further right, up to five.
		// Levels below zero add up to two loss bars.
		if (level > 4) {
			graphics.drawImage(gainBar, 17, levelLineTop + 7, Graphics.LEFT
					| Graphics.TOP);
		}
		if (level > 3) {
			graphics.drawImage(gainBar, 16, levelLineTop + 12, Graphics.LEFT
					| Graphics.TOP);
		}
		if (level > 2) {
			graphics.drawImage(gainBar, 15, levelLineTop + 17, Graphics.LEFT
					| Graphics.TOP);
		}
		if (level > 1) {
			graphics.drawImage(gainBar, 14, levelLineTop + 22, Graphics.LEFT
					| Graphics.TOP);
		}
		if (level > 0) {
			graphics.drawImage(gainBar, 13, levelLineTop + 27, Graphics.LEFT
					| Graphics.TOP);
		}
		if (level < 0) {
			graphics.drawImage(lossBar, 13, levelLineTop + 36, Graphics.LEFT
					| Graphics.TOP);
		}
		if (level < -1) {
			graphics.drawImage(lossBar, 14, levelLineTop + 41, Graphics.LEFT
					| Graphics.TOP);
		}

		if (level == 0) {
			graphics.drawImage(ResourceStore.getImage(30), 1,
					levelLineTop + 26, Graphics.LEFT | Graphics.TOP);
		} else {
			// The pointer moves 5 px up per level: level 2 draws it at levelLineTop + 16, and
			// level -1 at + 31.
			graphics.drawImage(ResourceStore.getImage(31), 1, levelLineTop
					+ 26 - (5 * level), Graphics.LEFT | Graphics.TOP);
		}

		// draw score frame
		graphics.drawImage(ResourceStore.getImage(34), 176,
				220, Graphics.RIGHT | Graphics.BOTTOM);

		// draw score bars
		final Image scoreBar = ResourceStore.getImage(36);
		final int scoreBarWidth = scoreBar.getWidth();
		final int scoreBarHeight = scoreBar.getHeight();
		// baseValue and score are on a 0 to 1000 scale of the bar height: a 100 px bar with
		// baseValue 250 fills 25 px.
		final int baseIndicatorHeight = (int) (baseValue * scoreBarHeight / 1000);
		final int scoreIndicatorHeight = (int) ((score + baseValue)
				* scoreBarHeight / 1000);

		final int x1 = 176 - scoreBarWidth - 1;
		final int y1 = 220 - scoreBar.getHeight();

		// The clip shows only the bottom baseIndicatorHeight rows of image 36, so the bar fills
		// upward.
		graphics.setClip(x1, 220 - baseIndicatorHeight,
				scoreBarWidth, baseIndicatorHeight);
		graphics.drawImage(scoreBar, x1, y1, Graphics.LEFT | Graphics.TOP);

		// Image 35 fills the band from the base height up to base plus score; a negative score
		// gives a negative height.
		graphics.setClip(x1, 220 - scoreIndicatorHeight,
				scoreBarWidth, scoreIndicatorHeight - baseIndicatorHeight);
		graphics.drawImage(ResourceStore.getImage(35), x1, y1,
				Graphics.LEFT | Graphics.TOP);

		// Restores the full-screen clip so the following images are not cut off.
		graphics.setClip(0, 0, 176, 220);

		// timer
		final Image timeFrame = ResourceStore.getImage(38);
		graphics.drawImage(timeFrame, 0, 0, Graphics.LEFT | Graphics.TOP);

		final int TIME_DIGIT_TOP_MARGIN = 2;
		final int TIME_DIGIT_LEFT_MARGIN = 2;
		final int GLYPH_TIME_MID = 12;
		drawDigitsRight(graphics, TIME_DIGIT_LEFT_MARGIN + timeFrame.getWidth(),
				timeFrame.getHeight() - GLYPH_TIME_MID - TIME_DIGIT_TOP_MARGIN,
				timeDigits);

		// draw position frame
		final Image positionFrame = ResourceStore.getImage(37);
		graphics.drawImage(positionFrame, 0, timeFrame.getHeight() + 2,
				Graphics.LEFT | Graphics.TOP);

		// draw position
		final int POSITION_LEFT_MARGIN = 22;

		positionDigits[0] = BattleManager.playerPosition;
		positionDigits[2] = 3;
		drawDigitsRight(graphics, POSITION_LEFT_MARGIN,
				POSITION_LEFT_MARGIN, positionDigits);

		// minimap
		final Track track = Track.current;
		graphics.drawImage(track.mapImage, 176 - track.mapImage.getWidth(), 0,
				Graphics.LEFT | Graphics.TOP);

		// users
		for (int i = markerPositions.length; i-- > 0;) {
			if (i == 0) {
				// player directional indicator
				blinkPhase += delta;
				// In each 500 units of accumulated delta, the first 100 show image 28 shifted
				// up-left by one pixel, and the rest show image 27.
				if (blinkPhase % 500 > 100) {
					graphics.drawImage(ResourceStore.getImage(27),
							markerPositions[i][0], markerPositions[i][1],
							Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.drawImage(ResourceStore.getImage(28),
							markerPositions[i][0] - 1, markerPositions[i][1] - 1,
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				// other users
				graphics.drawImage(ResourceStore.getImage(26),
						markerPositions[i][0], markerPositions[i][1],
						Graphics.LEFT | Graphics.TOP);
			}
		}

		if (countdownDigit >= 0) {
			graphics.drawImage(whiteGlyphs[countdownDigit], 84, 69,
					Graphics.LEFT | Graphics.TOP);
		}

		// draw lap
		drawDigitsRight(graphics, 144,
				track.mapImage.getHeight(), lapDigits);

		// lap time
		final int timeSinceFlash = (int) (System.currentTimeMillis() - flashStartTime);
		activeGlyphs = redGlyphs;
		// For 1500 ms after setFlashValue, the flash value is shown during the first 250 ms of each 500
		// ms, which gives three blinks. After that the score is shown.
		if (timeSinceFlash < 1500) {
			flashing = true;
			if ((timeSinceFlash % 500) < 250) {
				// Shows only the tens, hundreds and thousands digits: 1234 shows 1 2 3, and 12345
				// wraps to 2 3 4.
				scoreDigits[2] = ((int) flashValue / 10) % 10;
				scoreDigits[1] = ((int) flashValue / 100) % 10;
				scoreDigits[0] = ((int) flashValue / 1000) % 10;
				if (scoreDigits[2] > 9) {
					scoreDigits[2] = 9;
				}
				graphics.setClip(0, 0, 176, 220);
				drawDigitsCentered(graphics, 122, 201, scoreDigits);
			}
		} else {
			flashing = false;
			scoreDigits[2] = ((int) score / 10) % 10;
			scoreDigits[1] = ((int) score / 100) % 10;
			scoreDigits[0] = ((int) score / 1000) % 10;
			if (scoreDigits[2] > 9) {
				scoreDigits[2] = 9;
			}

			graphics.setClip(0, 0, 176, 220);
			drawDigitsCentered(graphics, 122, 201, scoreDigits);
		}

		// The split and delta readouts and any later callers use white again.
		activeGlyphs = whiteGlyphs;

		// split/delta (both 3 seconds)
		if ((System.currentTimeMillis() - splitStartTime) < 3000)
			drawDigitsCentered(graphics, 64, 86, splitDigits);
		if ((System.currentTimeMillis() - deltaStartTime) < 3000)
			drawDigitsCentered(graphics, 55, 68, deltaDigits);
	}

	public static void setLapCount(int max) {

		lapDigits[2] = max;
	}

	public static void setLap(int val) {

		// Clamps to the current max, so setLapCount must be called first.
		if (val > lapDigits[2]) {
			val = lapDigits[2];
		}

		lapDigits[0] = val;
	}

	public static void setCountdown(int index) {

		// The argument is milliseconds left: 2500 gives 3, 999 gives 1, and 0 or 3000 and above
		// give -1, which hides the countdown.
		countdownDigit = (index < 3000 && index > 0) ? (index / 1000) + 1
				: -1;
	}

	public static void setReserveGauge(float score_) {

		score = score_;
	}

	public static void setBaseValue(float val) {
		baseValue = val;
	}

	public static void setFlashValue(float value) {
		flashStartTime = System.currentTimeMillis();
		flashValue = value;
	}

	/**
	 * 
	 * @param split
	 *            amount of time since lap start
	 */
	public static void setSplitTime(int split) {
		splitStartTime = System.currentTimeMillis();
		if (split < 0) {
			split = 0;
		}

		splitDigits = formatTime(split, false);
	}

	public static void setDeltaTime(int delta) {
		deltaStartTime = System.currentTimeMillis();
		deltaDigits = formatTime(delta, true);
	}

	private static int[] formatTime(int time_diff, boolean hasDelta) {
		// With hasDelta, slot 0 holds the sign, '-' for negatives and '+' for zero or above, and
		// the digits move one slot right.
		int[] arr = new int[hasDelta ? 9 : 8];

		if (time_diff < 0) {
			if (hasDelta) {
				arr[0] = 10;
			}

			time_diff = -time_diff;
		} else {
			if (hasDelta) {
				arr[0] = 12;
			}
		}

		// Example: 83456 ms gives min 1, sec 23 and hundredth 45, which prints as 01:23.45.
		int min = time_diff / 60000;
		time_diff -= min * 60 * 1000;
		int sec = time_diff / 1000;
		time_diff -= sec * 1000;
		int hundredth = time_diff / 10;

		int offset = hasDelta ? 1 : 0;

		// clamp at 59:59.99
		if (min > 59) {
			min = 59;
			sec = 59;
			hundredth = 99;
		}

		arr[0 + offset] = min / 10;
		arr[1 + offset] = min % 10;
		arr[2 + offset] = 11;
		arr[3 + offset] = sec / 10;
		arr[4 + offset] = sec % 10;
		arr[5 + offset] = 14;
		arr[6 + offset] = hundredth / 10;
		arr[7 + offset] = hundredth % 10;
		return arr;
	}

	private static void drawDigitsCentered(Graphics graphics, int pivotX, int pivotY, int[] arr) {
		// Slots are a fixed 8 px apart and each glyph is centred in its slot, so the run starts at
		// pivotX rather than being centred on it.
		int left = pivotX + 4;
		for (int j = 0; j < arr.length; j++) {
			Image glyphImg = activeGlyphs[arr[j]];
			graphics.drawImage(glyphImg, left - glyphImg.getWidth() / 2, pivotY,
					Graphics.LEFT | Graphics.TOP);
			left += 8;
		}
	}

	private static void drawDigitsRight(Graphics graphics, int left, int top, int[] arr) {
		for (int j = 0; j < arr.length; j++) {
			Image glyphImg = activeGlyphs[arr[j]];
			graphics.drawImage(glyphImg, left, top, Graphics.LEFT | Graphics.TOP);
			// Each glyph advances by its width minus 2, so neighbouring glyphs overlap by 2 px.
			left += glyphImg.getWidth() - 2;
		}
	}
}
