/*
 * Keeps the heads-up display's state in static fields and paints it onto a 240x320 screen: a
 * speed-level panel, a two-part vertical gauge, a time readout, a minimap with three markers, a
 * meter and short-lived pop-up numbers. Setters store raw values or precomputed glyph-index
 * arrays, and paint reads them on every frame. All text is drawn from per-character images indexed
 * by position in "0123456789-:+/.", so loadGlyphs must run before paint, and init before
 * setMarker, because init computes halfSpriteWidth. The split, best and counter readouts are
 * timestamped by their setters and shown only for a short window afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud implements q
{
    private static int halfSpriteWidth;
    private static int speedLevel;
    private static final int CHARSET_LENGTH;
    private static Image[] whiteGlyphs;
    private static int[] glyphWidths;
    private static Image[] redGlyphs;
    /**
     * Glyph set used by drawDigits and drawTightDigits; paint switches it to redGlyphs for the
     * counter or gauge readout and back to whiteGlyphs afterwards, so the other readouts render
     * white.
     */
    private static Image[] activeGlyphs;
    private static int[] splitDigits;
    private static int[] bestDigits;
    private static int[] mainDigits;
    private static int[] dialDigits;
    /**
     * Glyph indices for "value/max": slot 1 holds index 13 ('/'), slot 0 the value and slot 2 the
     * max.
     */
    private static int[] meter;
    private static int[] timerDigits;
    /**
     * Screen top-left positions of the three minimap markers; entry 0 is the blinking one.
     */
    private static int[][] markerPositions;
    private static int highlightIndex;
    private static float gaugeValue;
    private static float gaugeBase;
    private static float counterValue;
    private static long counterStart;
    public static boolean showingCounter;
    private static long splitStart;
    private static long bestStart;
    private static float markerTimer;
    
    public static void init() {
        Hud.halfSpriteWidth = t.Code_3(27).getWidth() / 2;
        n.Code();
    }
    
    public static void loadGlyphs(final x font) {
        int chars;
        chars = Hud.CHARSET_LENGTH;
        while (chars-- > 0) {
            final String substring = "0123456789-:+/.".substring(chars, chars + 1);
            // Each character is rendered twice, in 0xFF0000 red and 0xFFFFFF white, at the same
            // index as in the charset string.
            Hud.redGlyphs[chars] = font.Code(substring, 16711680);
            Hud.whiteGlyphs[chars] = font.Code(substring, 16777215);
            Hud.glyphWidths[chars] = Hud.whiteGlyphs[chars].getWidth();
        }
        Hud.activeGlyphs = Hud.whiteGlyphs;
    }
    
    public static void setLevel(final int speedLevel) {
        Hud.speedLevel = speedLevel;
    }
    
    public static void setProgress(final float progress) {
        n.Code(progress / 200.0f);
    }
    
    public static void setMainTime(int time) {
        if (time < 0) {
            time = 0;
        }
        Hud.mainDigits = toDigits(time, false);
    }
    
    public static void setMarker(final int index, final float worldX, final float worldY) {
        final m minimap = m.Code_8;
        // World coordinates are mapped linearly onto the minimap image's pixels using bounds held
        // by the minimap object; the result is then shifted right by 240 minus the image width,
        // where the minimap is drawn, and half the sprite width is subtracted on both axes to
        // centre the sprite on the point.
        final int mapX = (int)((worldX - minimap.Code_5) * minimap.Code_6.getWidth() / (minimap.V - minimap.Code_5));
        final int mapY = (int)((worldY - minimap.Exceptions_5) * minimap.Code_6.getHeight() / (minimap.I - minimap.Exceptions_5));
        Hud.markerPositions[index][0] = mapX - Hud.halfSpriteWidth + 240 - minimap.Code_6.getWidth();
        Hud.markerPositions[index][1] = mapY - Hud.halfSpriteWidth;
    }
    
    public static void paint(final Graphics graphics, final float delta) {
        n.Code(graphics);
        final Image leftPanel = t.Code_3(29);
        // Anchor 40 is BOTTOM|RIGHT, so the panel's bottom-right corner lands at (its own width,
        // 320), putting the panel in the bottom-left corner.
        graphics.drawImage(leftPanel, leftPanel.getWidth(), 320, 40);
        final int panelTop = 320 - leftPanel.getHeight();
        final Image upArrow = t.Code_3(33);
        final Image downArrow = t.Code_3(32);
        // Each positive level adds one up arrow, 6 px higher and 1 px further right; level 3 draws
        // arrows at panelTop+22, +28 and +34. Negative levels draw at most two down arrows below.
        if (Hud.speedLevel > 4) {
            graphics.drawImage(upArrow, 19, panelTop + 10, 20);
        }
        if (Hud.speedLevel > 3) {
            graphics.drawImage(upArrow, 18, panelTop + 16, 20);
        }
        if (Hud.speedLevel > 2) {
            graphics.drawImage(upArrow, 17, panelTop + 22, 20);
        }
        if (Hud.speedLevel > 1) {
            graphics.drawImage(upArrow, 16, panelTop + 28, 20);
        }
        if (Hud.speedLevel > 0) {
            graphics.drawImage(upArrow, 15, panelTop + 34, 20);
        }
        if (Hud.speedLevel < 0) {
            graphics.drawImage(downArrow, 15, panelTop + 47, 20);
        }
        if (Hud.speedLevel < -1) {
            graphics.drawImage(downArrow, 16, panelTop + 53, 20);
        }
        if (Hud.speedLevel == 0) {
            graphics.drawImage(t.Code_3(30), 4, panelTop + 34, 20);
        }
        else {
            // The level pointer moves 6 px per level: level 2 puts it at panelTop+22, level -1 at
            // panelTop+40.
            graphics.drawImage(t.Code_3(31), 4, panelTop + 34 - 6 * Hud.speedLevel, 20);
        }
        graphics.drawImage(t.Code_3(34), 240, 320, 40);
        final Image gauge = t.Code_3(36);
        final int width = gauge.getWidth();
        final int gaugeHeight = gauge.getHeight();
        // Gauge values are in thousandths of the image height: with a height of 80, gaugeBase 250
        // gives 20 px and gaugeBase plus gaugeValue of 750 gives 60 px.
        final int baseHeight = (int)(Hud.gaugeBase * gaugeHeight / 1000.0f);
        final int fillHeight = (int)((Hud.gaugeValue + Hud.gaugeBase) * gaugeHeight / 1000.0f);
        final int gaugeX = 240 - width - 5;
        final int gaugeY = 320 - gauge.getHeight();
        // The first clip reveals the bottom baseHeight rows of image 36; the second reveals the
        // rows between baseHeight and fillHeight from image 35, stacking the value on top of the
        // base.
        graphics.setClip(gaugeX, 320 - baseHeight, width, baseHeight);
        graphics.drawImage(gauge, gaugeX, gaugeY, 20);
        graphics.setClip(gaugeX, 320 - fillHeight, width, fillHeight - baseHeight);
        graphics.drawImage(t.Code_3(35), gaugeX, gaugeY, 20);
        // Restores the full-screen clip, which every later draw in this frame depends on.
        graphics.setClip(0, 0, 240, 320);
        final Image timeIcon = t.Code_3(38);
        graphics.drawImage(timeIcon, 0, 0, 20);
        drawTightDigits(graphics, 2 + timeIcon.getWidth(), timeIcon.getHeight() - 19 - 2, Hud.mainDigits);
        graphics.drawImage(t.Code_3(37), 0, timeIcon.getHeight() + 2, 20);
        // The dial reads "<e.Code_5>/3".
        Hud.dialDigits[0] = e.Code_5;
        Hud.dialDigits[2] = 3;
        drawTightDigits(graphics, 34, 35, Hud.dialDigits);
        final m minimap = m.Code_8;
        graphics.drawImage(minimap.Code_6, 240 - minimap.Code_6.getWidth(), 0, 20);
        int length = Hud.markerPositions.length;
        // Markers are drawn from last to first, so marker 0 ends up on top.
        while (length-- > 0) {
            if (length == 0) {
                Hud.markerTimer += 1000.0f * delta;
                // markerTimer grows by 1000 times delta each frame; for 100 of every 500 units
                // marker 0 switches to image 28, shifted 1 px up and left.
                if (Hud.markerTimer % 500.0f > 100.0f) {
                    graphics.drawImage(t.Code_3(27), Hud.markerPositions[length][0], Hud.markerPositions[length][1], 20);
                }
                else {
                    graphics.drawImage(t.Code_3(28), Hud.markerPositions[length][0] - 1, Hud.markerPositions[length][1] - 1, 20);
                }
            }
            else {
                graphics.drawImage(t.Code_3(26), Hud.markerPositions[length][0], Hud.markerPositions[length][1], 20);
            }
        }
        if (Hud.highlightIndex >= 0) {
            graphics.drawImage(Hud.whiteGlyphs[Hud.highlightIndex], 113, 100, 20);
        }
        drawTightDigits(graphics, 197, minimap.Code_6.getHeight(), Hud.meter);
        // For 1500 ms after setCounter the counter blinks, visible while elapsed mod 500 is below
        // 250, so three flashes; after that the gauge value is shown instead. Both show the
        // thousands, hundreds and tens digits, so 1234 reads "123".
        final int elapsed = (int)(System.currentTimeMillis() - Hud.counterStart);
        Hud.activeGlyphs = Hud.redGlyphs;
        if (elapsed < 1500.0f) {
            Hud.showingCounter = true;
            if (elapsed % 500 < 250) {
                Hud.timerDigits[2] = (int)Hud.counterValue / 10 % 10;
                Hud.timerDigits[1] = (int)Hud.counterValue / 100 % 10;
                Hud.timerDigits[0] = (int)Hud.counterValue / 1000 % 10;
                if (Hud.timerDigits[2] > 9) {
                    Hud.timerDigits[2] = 9;
                }
                graphics.setClip(0, 0, 240, 320);
                drawDigits(graphics, 165, 294, Hud.timerDigits);
            }
        }
        else {
            Hud.showingCounter = false;
            Hud.timerDigits[2] = (int)Hud.gaugeValue / 10 % 10;
            Hud.timerDigits[1] = (int)Hud.gaugeValue / 100 % 10;
            Hud.timerDigits[0] = (int)Hud.gaugeValue / 1000 % 10;
            if (Hud.timerDigits[2] > 9) {
                Hud.timerDigits[2] = 9;
            }
            graphics.setClip(0, 0, 240, 320);
            drawDigits(graphics, 165, 294, Hud.timerDigits);
        }
        Hud.activeGlyphs = Hud.whiteGlyphs;
        // Split and best readouts stay on screen for 3000 ms after their setters run.
        if (System.currentTimeMillis() - Hud.splitStart < 3000.0f) {
            drawDigits(graphics, 81, 122, Hud.splitDigits);
        }
        if (System.currentTimeMillis() - Hud.bestStart < 3000.0f) {
            drawDigits(graphics, 67, 93, Hud.bestDigits);
        }
    }
    
    public static void setMeterMax(final int max) {
        // Must be set before setMeter, since setMeter clamps against this slot; until then the max
        // is 0.
        Hud.meter[2] = max;
    }
    
    public static void setMeter(int value) {
        // Any value above the stored max is clamped, so with the default max of 0 every positive
        // value shows as 0.
        if (value > Hud.meter[2]) {
            value = Hud.meter[2];
        }
        Hud.meter[0] = value;
    }
    
    public static void setHighlight(final int time) {
        // Times strictly between 0 and 3000 map to glyph indices 1 to 3 (2500 gives 3); anything
        // else stores -1, which hides the glyph.
        Hud.highlightIndex = ((time < 3000 && time > 0) ? (time / 1000 + 1) : -1);
    }
    
    public static void setGauge(final float gaugeValue) {
        Hud.gaugeValue = gaugeValue;
    }
    
    public static void setGaugeBase(final float gaugeBase) {
        Hud.gaugeBase = gaugeBase;
    }
    
    public static void setCounter(final float counterValue) {
        // The timestamp starts the 1500 ms display window that paint checks.
        Hud.counterStart = System.currentTimeMillis();
        Hud.counterValue = counterValue;
    }
    
    public static void setSplit(int time) {
        Hud.splitStart = System.currentTimeMillis();
        if (time < 0) {
            time = 0;
        }
        Hud.splitDigits = toDigits(time, false);
    }
    
    public static void setBest(final int time) {
        Hud.bestStart = System.currentTimeMillis();
        // Signed, so the readout gets a '+' or '-' prefix; unlike setSplit and setMainTime,
        // negative times are kept.
        Hud.bestDigits = toDigits(time, true);
    }
    
    // Converts milliseconds to glyph indices "mm:ss.hh", optionally prefixed with a sign glyph.
    private static int[] toDigits(int time, final boolean signed) {
        final int[] array = new int[signed ? 9 : 8];
        if (time < 0) {
            if (signed) {
                array[0] = 10;
            }
            time = -time;
        }
        else if (signed) {
            array[0] = 12;
        }
        // Example: 75230 ms gives 1 minute, a remainder of 15230, 15 seconds and 23 hundredths, so
        // the result is {0,1,11,1,5,14,2,3}, i.e. "01:15.23".
        final int minutes = time / 60000;
        final int remainder = time - minutes * 60 * 1000;
        final int seconds = remainder / 1000;
        final int hundredths = (remainder - seconds * 1000) / 10;
        int pos = signed ? 1 : 0;
        int clampedMinutes;
        int clampedSeconds;
        // Times of 60 minutes or more are shown as 59:59.99.
        if (minutes > 59) {
            clampedMinutes = 59;
            clampedSeconds = 59;
        }
        else {
            clampedMinutes = minutes;
            clampedSeconds = seconds;
        }
        int clampedHundredths;
        int shownMinutes;
        if (minutes > 59) {
            clampedHundredths = 99;
            shownMinutes = clampedMinutes;
        }
        else {
            clampedHundredths = hundredths;
            shownMinutes = clampedMinutes;
        }
        array[pos++] = shownMinutes / 10;
        array[pos++] = shownMinutes % 10;
        // Index 11 is ':' and index 14 below is '.'.
        array[pos++] = 11;
        array[pos++] = clampedSeconds / 10;
        array[pos++] = clampedSeconds % 10;
        array[pos++] = 14;
        array[pos++] = clampedHundredths / 10;
        array[pos] = clampedHundredths % 10;
        return array;
    }
    
    private static void drawDigits(final Graphics graphics, int x, final int y, final int[] digits) {
        // Glyphs sit in fixed 13 px cells, each centred on x+6 of its cell, so eight glyphs span
        // 104 px whatever their widths.
        x += 6;
        for (int i = 0; i < digits.length; ++i) {
            final Image image = Hud.activeGlyphs[digits[i]];
            graphics.drawImage(image, x - image.getWidth() / 2, y, 20);
            x += 13;
        }
    }
    
    private static void drawTightDigits(final Graphics graphics, int x, final int y, final int[] digits) {
        for (int i = 0; i < digits.length; ++i) {
            final Image image = Hud.activeGlyphs[digits[i]];
            graphics.drawImage(image, x, y, 20);
            // Each glyph advances by its width minus 4, so neighbours overlap by 4 px.
            x += image.getWidth() - 4;
        }
    }
    
    static {
        CHARSET_LENGTH = "0123456789-:+/.".length();
        Hud.whiteGlyphs = new Image[Hud.CHARSET_LENGTH];
        Hud.glyphWidths = new int[Hud.CHARSET_LENGTH];
        Hud.redGlyphs = new Image[Hud.CHARSET_LENGTH];
        // {0,13,0} reads "0/0".
        Hud.dialDigits = new int[] { 0, 13, 0 };
        Hud.meter = new int[] { 0, 13, 0 };
        Hud.timerDigits = new int[3];
        Hud.markerPositions = new int[3][2];
        // Start times are set 3000 ms in the past so that the counter, split and best readouts are
        // hidden on the first frames.
        Hud.counterStart = System.currentTimeMillis() - 3000L;
        Hud.showingCounter = false;
        Hud.splitStart = System.currentTimeMillis() - 3000L;
        Hud.bestStart = System.currentTimeMillis() - 3000L;
        Hud.markerTimer = 0.0f;
    }
}
