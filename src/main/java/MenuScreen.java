/*
 * Builds, draws and drives a menu screen for a 352x416 MIDP canvas. The screen is a list of rows,
 * each a plain label, a selectable entry, an editable text field or a framed panel of text lines.
 * The static loaders loadBackground, loadTiles and setFonts prepare the shared images and fonts,
 * and they must run before any screen is built or painted. On each frame paint draws the screen
 * sliding in over the previously active one, then passes input to moveSelection while browsing or
 * to handleInput while editing. This continues until state 4, when result holds the chosen row
 * index. Timers, cursor and multi-tap state are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen, ConstantIds {
    /**
     * Step read by paint and paintStill: 1 browses rows, 2 finishes at once, 3 edits the selected
     * text row, 4 is done and nothing more is drawn or advanced.
     */
    private int state;
    public static Image background;
    /**
     * ARGB pixels of the 352x20 strip that drawSweep fades; it must hold at least 352 * 20
     * entries, and outputPixels is a same-sized scratch array rewritten on every sweep frame.
     */
    private static int[] sourcePixels;
    private static int[] outputPixels;
    private static Image titleImage;
    /**
     * Drawn right-aligned beside the header; set from the constructor's text or from setPreview.
     */
    private Image preview;
    private static Image cursor;
    public boolean showIcon = true;
    public static boolean shadeReady = false;
    /**
     * Vertical offset that centres one main-font line inside a 51-pixel row tile; set by setFonts.
     */
    private static int rowOffset;
    private static int cursorWidth;
    private static int headerHeight;
    /**
     * 344x51 scratch pixels for composeRows, allocated only while loadTiles builds the row tiles.
     */
    private static int[] rowBuffer;
    /**
     * Index into items of the highlighted row, or -1 after addItem until an up or down press picks
     * one.
     */
    public int selected;
    public int result = -1;
    /**
     * Each element is an Object[3]: [0] the prepared drawing data, [1] an Integer kind (0 label, 1
     * selectable, 2 editable text, 3 framed panel, 4 panel inside the footer frame), [2] the text
     * or spec array the data was made from.
     */
    private Vector items = new Vector();
    /**
     * Shared by all instances: frames and milliseconds since the last restart; elapsed drives the
     * 500 ms blink and the 1000 ms multi-tap and long-press timeouts.
     */
    private static int frameCount;
    private static int elapsed;
    /**
     * Screen sliding out and screen sliding in; drawSlide swaps them when a different instance
     * paints, and drawTitle clears both.
     */
    private static MenuScreen outgoing;
    private static MenuScreen active;
    /**
     * Left-to-right extent of this screen during the slide: starts at -25, grows by 25 per frame
     * and is pinned to 352 once the slide is over.
     */
    public int slideOffset;
    /**
     * When 0 or more, this screen is being drawn as the outgoing one and only columns from clipX
     * to 352 show; -1 clips to the first slideOffset columns instead.
     */
    private int clipX = -1;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    /**
     * Row to select on the next reset; any value of 0 or more, including the default 0, is applied
     * and then replaced by -1.
     */
    public int pendingIndex;
    /**
     * Set by beginEdit so the first qualifying key press in handleInput wipes the old text.
     */
    private boolean pendingClear;
    public static int lineHeight;
    /**
     * elapsed value at the last key change or edit; multi-tap cycling ends and long presses fire
     * once elapsed is more than 1000 ms past it.
     */
    private static int lastTick;
    /**
     * Digit whose letters are being cycled by repeated presses, or -1; charIndex is the position
     * in that digit's letter list and cursorPos the insertion point in the edited text.
     */
    private static int repeatIndex = -1;
    private static int charIndex;
    private static int cursorPos;
    /**
     * Key codes 48 to 57 are the standard MIDP codes of keys 0 to 9, so the index of a match is
     * the digit itself.
     */
    private static int[] digitKeys = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    private Image overlay;
    /**
     * Alpha cap for each distance behind the sweep's peak column, filled by initShadeTable.
     */
    private static final int[] shadeTable = new int[34];

    /**
     * Image 0 of the rendered text becomes the preview, and the shared timers restart so the new
     * screen begins browsing at time zero.
     */
    public MenuScreen(String item) {
        GameCanvas.tickCounter++;
        Image[] rendered = font.textImages(item, false);
        if (rendered != null) {
            this.preview = rendered[0];
        }
        frameCount = 0;
        elapsed = 0;
        this.state = 1;
    }

    /**
     * The table is filled first because drawSweep reads it; shadeReady is raised only after
     * resources 6 and 7 both load, so an exception leaves it false.
     */
    public static void loadBackground() throws Exception {
        initShadeTable();
        sourcePixels = (int[]) ResourceLoader.get(6, 0);
        outputPixels = new int[sourcePixels.length];
        background = (Image) ResourceLoader.get(7, 0);
        shadeReady = true;
    }

    /**
     * Builds every tile the menu draws and stores it in a ResourceLoader slot: three 344x51 row
     * tiles, a 344x35 top cap and its 180-degree rotation as a bottom cap, a one-pixel body strip,
     * and a 25x416 edge shade. Pixel arrays from ResourceLoader carry their width in the last
     * element.
     */
    public static void loadTiles() throws Exception {
        int y;
        ResourceLoader.set(8, 1);
        ResourceLoader.set(9, 1);
        // 344 * 51 = 17544, exactly one row tile; it is dropped again right after the three tiles
        // are built.
        rowBuffer = new int[17544];
        ResourceLoader.put(slotB, composeRows(10, 11, 12));
        ResourceLoader.put(slotC, composeRows(13, 14, 15));
        ResourceLoader.put(slotS, composeRows(16, 17, 18));
        rowBuffer = null;
        ResourceLoader.get(19, 2);
        ResourceLoader.get(20, 2);
        int[] flipped = new int[344 * 35];
        int[] saved = new int[344 * 35];
        int[] widths = (int[]) ResourceLoader.get(21, 0);
        int width = widths[widths.length - 1];
        int[] endColors = (int[]) ResourceLoader.get(22, 0);
        int h = 35;
        // Copy each of the 35 rows' left-end pixels, width per row, into the matching row of the
        // 344-wide cap buffer.
        while (true) {
            y = h;
            h = y - 1;
            if (y <= 0) break;
            int pos = h * width;
            int out = h * 344;
            int x = width;
            while (true) {
                int n = x - 1;
                if (x <= 0) break;
                flipped[out + n] = widths[pos + n];
                x = n;
            }
        }
        // For each row: mirror the left end onto the right end, fill the middle with that row's
        // colour from endColors (or the fixed fill colour past its end), then copy the finished
        // row into saved.
        y = 35;
        while (true) {
            h = y - 1;
            if (y <= 0) break;
            int out = h * 344;
            // mirror is the row's last column, so column n is copied to column 343 - n, e.g.
            // column 0 to column 343.
            int mirror = (h + 1) * 344 - 1;
            int x = width;
            while (true) {
                int n = x - 1;
                if (x <= 0) break;
                flipped[mirror - n] = flipped[out + n];
                x = n;
            }
            if (h < endColors.length) {
                x = width;
                while (true) {
                    int n = x;
                    if (n >= 344 - width) break;
                    flipped[out + n] = endColors[h];
                    x = n + 1;
                }
            } else {
                x = width;
                while (true) {
                    int n = x;
                    if (n >= 344 - width) break;
                    flipped[out + n] = 2133740640;
                    x = n + 1;
                }
            }
            x = 344;
            while (true) {
                int n = x - 1;
                if (x <= 0) break;
                // Index 344 * 35 - 1 - i reverses the whole image's pixel order, so row 0 column 0
                // lands at row 34 column 343 and saved is the cap turned 180 degrees.
                saved[flipped.length - (out + n) - 1] = flipped[out + n];
                x = n;
            }
            y = h;
        }
        ResourceLoader.put(slotF, Image.createRGBImage(flipped, 344, 35, true));
        ResourceLoader.put(slotD, Image.createRGBImage(saved, 344, 35, true));
        // Resource 23 gives the strip's edge pixels, placed at both n and 343 - n; the columns
        // between get the fixed fill colour, and the resulting one-pixel row is repeated to build
        // panel bodies.
        int[] dots = (int[]) ResourceLoader.get(23, 0);
        int dw = dots.length;
        int[] band = new int[344];
        int x = dw;
        while (true) {
            int n = x - 1;
            if (x <= 0) break;
            int c = dots[n];
            band[343 - n] = c;
            band[n] = c;
            x = n;
        }
        x = dw;
        while (true) {
            int n = x;
            if (n < 344 - dw) {
                band[n] = 2133740640;
                x = n + 1;
                continue;
            }
            break;
        }
        ResourceLoader.put(slotL, Image.createRGBImage(band, 344, 1, true));
        Image header = (Image) ResourceLoader.get(24, 2);
        headerHeight = header.getHeight();
        // Pass x sets columns x and 24 - x of every row to alpha 255 * x / 13, so alpha is 0 at
        // both outer columns and peaks at 235 in column 12; drawSlide draws it at slideOffset - 12
        // so that column sits on the slide edge.
        int n = 13;
        int[] shade = new int[25 * 416];
        while (true) {
            x = n - 1;
            if (n <= 0) break;
            int alpha = 255 * x / 13;
            int rgb = alpha << 24 | 5927820;
            int[] sl = shade;
            int dst = 416;
            while (true) {
                int d = dst - 1;
                if (dst <= 0) break;
                sl[x + d * 25] = rgb;
                sl[(25 - 1 - x) + d * 25] = rgb;
                dst = d;
            }
            n = x;
        }
        ResourceLoader.put(slotA, Image.createRGBImage(shade, 25, 416, true));
        // Header area plus the panel top cap: the 52-pixel offset, the header image, a 2-pixel gap
        // and the 35-pixel cap.
        lineHeight = 52 + ResourceLoader.getImage(24).getHeight() + 2 + 35;
    }

    /**
     * After this, setFonts must run again before any item is built or drawn, since every item
     * builder and drawItems read these fonts.
     */
    public static void release() {
        font = null;
        smallFont = null;
    }

    /**
     * Installs the fonts and derives font-dependent images: a 2-pixel-wide cursor bar, opaque
     * white (-1) from row 2 through row rowHeight - 2 and transparent elsewhere, the row offset
     * and the title image. Example: rowHeight 20 leaves rows 0, 1 and 19 transparent.
     */
    public static void setFonts(BitmapFont main, BitmapFont small, String hint) {
        font = main;
        smallFont = small;
        int[] pixels = new int[font.rowHeight << 1];
        int x = font.rowHeight - 2;
        while (true) {
            int i = x;
            if (i > 1) {
                pixels[i << 1] = -1;
                pixels[(i << 1) + 1] = -1;
                x = i - 1;
            } else {
                cursor = Image.createRGBImage(pixels, 2, font.rowHeight, true);
                // Example: rowHeight 21 gives (51 - 21) / 2 = 15 pixels above the text in a
                // 51-pixel row.
                rowOffset = (51 - font.rowHeight) / 2;
                cursorWidth = cursor.getWidth();
                titleImage = font.textImages(hint, true)[1];
                return;
            }
        }
    }

    /**
     * Fills rowBuffer with one 344x51 tile: the right argument's pixels fill the left end, the
     * left argument supplies one colour per row for the middle, and the center argument's pixels
     * fill the right end from column 344 - mw. Example: rw 10 and mw 20 give columns 0-9 from r,
     * 10-323 in colour l[h], 324-343 from m. rowBuffer must be allocated first, and l needs at
     * least 51 entries.
     */
    private static Image composeRows(int left, int center, int right) throws Exception {
        int[] l = (int[]) ResourceLoader.get(left, 0);
        int[] m = (int[]) ResourceLoader.get(center, 0);
        int mw = m[m.length - 1];
        int[] r = (int[]) ResourceLoader.get(right, 0);
        int rw = r[r.length - 1];
        int y = 51;
        while (true) {
            int h = y - 1;
            if (y <= 0) {
                return Image.createRGBImage(rowBuffer, 344, 51, true);
            }
            int row = h * 344;
            int rsrc = h * rw;
            int x = rw;
            while (true) {
                int n = x - 1;
                if (x <= 0) break;
                rowBuffer[row + n] = r[rsrc + n];
                x = n;
            }
            x = 344 - mw;
            while (true) {
                int n = x - 1;
                if (x <= rw) break;
                rowBuffer[row + n] = l[h];
                x = n;
            }
            int mdst = row + (344 - mw);
            int msrc = h * mw;
            x = mw;
            while (true) {
                int n = x - 1;
                if (x <= 0) break;
                rowBuffer[mdst + n] = m[msrc + n];
                x = n;
            }
            y = h;
        }
    }

    /**
     * States 1 and 3 draw the sliding screen before taking input, so the effect of a key shows on
     * the next frame; state 2 finishes at once, and state 4 returns before the corner icon and the
     * timers.
     */
    public final void paint(Graphics g, int deltaMs) {
        switch (this.state) {
            case 1:
                drawSlide(g);
                moveSelection();
                break;
            case 2:
                finish();
                break;
            case 3:
                drawSlide(g);
                handleInput();
                break;
            case 4:
                return;
        }
        if (this.showIcon) {
            // Anchor 40 is BOTTOM|RIGHT, so image 20 sits in the bottom-right corner of the
            // 352x416 screen.
            g.drawImage(ResourceLoader.getImage(20), 352, 416, 40);
        }
        frameCount++;
        // deltaMs accumulates into the shared elapsed clock used for blinking and key timeouts.
        elapsed += deltaMs;
    }

    /**
     * Multi-tap text editing of the selected row. current[2] holds the text, and current[0] is
     * rebuilt as two layouts whenever anything changes: the text before cursorPos and the text
     * after it.
     */
    private void handleInput() {
        Object[] current = (Object[]) this.items.elementAt(this.selected);
        String text = (String) current[2];
        boolean changed = false;
        // With pendingClear set, the text is wiped once by the first press that is not action 8,
        // or is action 8 from the 5 key (code 53); a confirm from any other key leaves the text.
        if (GameCanvas.okPressed && (GameCanvas.action != 8 || GameCanvas.keyCode == 53) && this.pendingClear) {
            current[2] = "";
            text = "";
            cursorPos = 0;
            this.pendingClear = false;
            changed = true;
        }
        // Any key change restarts the timeout clock for multi-tap and long press.
        if (GameCanvas.keyChanged) {
            lastTick = elapsed;
        }
        int x = digitKeys.length;
        while (x > 0) {
            boolean hit;
            int x2 = x - 1;
            if (digitKeys[x2] == GameCanvas.keyCode && GameCanvas.okPressed) {
                // Same digit again before the timeout: step to the digit's next letter, wrapping
                // around, and replace the character just before the cursor. Example: two quick
                // presses of 2 first insert labels[2][0], then swap it for labels[2][1].
                if (repeatIndex == x2) {
                    charIndex = (charIndex + 1) % BitmapFont.labels[x2].length;
                    if (cursorPos > 0) {
                        current[2] = new StringBuffer().append(text.substring(0, cursorPos - 1)).append(BitmapFont.labels[x2][charIndex]).append(text.substring(cursorPos, text.length())).toString();
                    }
                    hit = true;
                    changed = true | hit;
                } else if ((float) text.length() <= 8.0f) {
                    charIndex = 0;
                    repeatIndex = x2;
                    // the 0 key does not start an empty entry
                    if (GameCanvas.keyCode == 48 && cursorPos == 0) {
                        // Leaving the loop here also skips the long-press check and the remaining
                        // digits for this frame.
                        break;
                    }
                    current[2] = new StringBuffer().append(text.substring(0, cursorPos)).append(BitmapFont.labels[x2][charIndex]).append(text.substring(cursorPos, text.length())).toString();
                    cursorPos++;
                    hit = true;
                    changed = true | hit;
                }
            }
            // A long press on the digit being cycled, more than 1000 ms after the last key change,
            // puts the digit itself in place of the character before the cursor (or in front of
            // the text at position 0) and calls GameCanvas.confirmEntry.
            hit = (digitKeys[x2] == GameCanvas.keyCode && GameCanvas.longPress && elapsed - lastTick > 1000 && repeatIndex == x2);
            if (hit) {
                if (cursorPos == 0) {
                    current[2] = new StringBuffer().append(x2).append(text).toString();
                    cursorPos++;
                } else {
                    current[2] = new StringBuffer().append(text.substring(0, cursorPos - 1)).append(x2).append(text.substring(cursorPos, text.length())).toString();
                }
                changed = true;
                GameCanvas.confirmEntry();
            }
            x = x2;
        }
        // Runs after the long-press check so both see the same expired timeout; once it fires, the
        // next press of the same digit inserts a new character instead of cycling.
        if (elapsed - lastTick > 1000) {
            repeatIndex = -1;
            lastTick = elapsed;
        }
        // Key code -8 deletes the character before the cursor, strips any leading spaces left
        // behind and ends the multi-tap cycle.
        if (GameCanvas.okPressed && GameCanvas.keyCode == -8 && text.length() > 0 && cursorPos > 0) {
            current[2] = text.substring(0, cursorPos - 1) + text.substring(cursorPos, text.length());
            while (((String) current[2]).startsWith(" ")) {
                current[2] = ((String) current[2]).substring(1);
            }
            cursorPos--;
            repeatIndex = -1;
            lastTick = elapsed;
            changed = true;
        }
        // Cursor moves and confirmation only run when nothing was typed this frame; actions 2 and
        // 5 move the cursor left and right unless they come from keys 4 and 6 (codes 52 and 54),
        // which type letters instead.
        if (!changed) {
            switch (GameCanvas.action) {
                case 2: {
                    if (GameCanvas.okPressed && GameCanvas.keyCode != 52) {
                        if (cursorPos > 0) {
                            --cursorPos;
                        }
                        repeatIndex = -1;
                        changed = true;
                    }
                    break;
                }
                // Action 8 confirms unless it came from the 5 key: the text is trimmed, an empty
                // result keeps editing, otherwise the layouts become the whole text plus an empty
                // tail and result takes the selected index.
                case 8: {
                    if (GameCanvas.okPressed && GameCanvas.keyCode != 53) {
                        current[2] = ((String) current[2]).trim();
                        if (((String) current[2]).length() == 0) {
                            return;
                        }
                        current[0] = new int[][]{font.layout((String) current[2]), font.layout("")};
                        frameCount = 0;
                        elapsed = 0;
                        this.result = this.selected;
                        this.state = 4;
                    }
                    break;
                }
                case 5: {
                    if (GameCanvas.okPressed && GameCanvas.keyCode != 54) {
                        if (cursorPos < ((String) current[2]).length()) {
                            ++cursorPos;
                        }
                        repeatIndex = -1;
                        changed = true;
                    }
                    break;
                }
            }
        }
        // Split the layouts at the cursor; drawItems places the cursor bar between the two halves.
        if (changed) {
            String value = (String) current[2];
            current[0] = new int[][]{font.layout(value.substring(0, cursorPos)), font.layout(value.substring(cursorPos, value.length()))};
            lastTick = elapsed;
        }
    }

    private void finish() {
        this.result = this.selected;
        this.state = 4;
    }

    /**
     * Slides this screen in from the left over the previous one. The first paint by a new instance
     * makes the old active screen outgoing and starts slideOffset at -25. Each frame adds 25 and
     * draws the outgoing screen to the right of the edge. Trace: 0, 25, ... 350, 375; the next
     * frame sets outgoing to this, and later frames pin slideOffset to 352.
     */
    private void drawSlide(Graphics g) {
        if (active != this) {
            if (outgoing != null) {
                outgoing.clipX = -1;
            }
            outgoing = active;
            active = this;
            this.slideOffset = -25;
        }
        if (outgoing != this) {
            this.clipX = -1;
            if (this.slideOffset < 352) {
                this.slideOffset += 25;
                if (outgoing != null) {
                    // The outgoing screen shows only from the moving edge to the right border.
                    outgoing.clipX = this.slideOffset < 0 ? 0 : this.slideOffset;
                    outgoing.drawItems(g);
                }
            } else {
                outgoing = this;
            }
        } else {
            this.slideOffset = 352;
        }
        // At offset 0, on the first slide frame, none of this screen is drawn yet.
        if (this.slideOffset > 0) {
            this.drawItems(g);
        }
        // Reset the clip so the edge shade, the header image 24 and the background are drawn over
        // the whole screen after the rows.
        g.setClip(0, 0, 352, 416);
        if (this.slideOffset < 352) {
            g.drawImage(ResourceLoader.getImage(slotA), this.slideOffset - 12, 0, 20);
        }
        g.drawImage(ResourceLoader.getImage(24), 0, 52, 20);
        g.drawImage(background, 0, 0, 20);
    }

    /**
     * Draws the preview and then each row top to bottom, starting under the header at 52 +
     * headerHeight + 2. Kinds 0 to 2 each take 53 pixels, a 51-pixel tile plus 2. Panels take 35
     * for the top cap, then their line heights, then 37. Drawing is clipped to the visible part:
     * from clipX to the right edge when sliding out, otherwise the first slideOffset columns.
     */
    private void drawItems(Graphics g) {
        int clipW;
        int clipX;
        if (this.clipX >= 0) {
            clipX = this.clipX;
            clipW = 352 - this.clipX;
        } else {
            clipX = 0;
            clipW = this.slideOffset;
        }
        g.setClip(clipX, 0, clipW, 416);
        if (this.preview != null) {
            // Right-aligned to x 343 and placed half of headerHeight - 30 below the header's top.
            g.drawImage(this.preview, 343 - this.preview.getWidth(), 52 + (headerHeight - 30) / 2, 20);
        }
        int y = 52 + (headerHeight + 2);
        int x = 0;
        while (x < this.items.size()) {
            int kind;
            Object[] item = (Object[]) this.items.elementAt(x);
            switch (kind = ((Integer) item[1]).intValue()) {
                // Unselected rows use tile slotB and image 1 of the rendered pair; the selected
                // row uses slotS and image 0, plus marker image 19, shown for the first 250 ms of
                // every 500 ms.
                case 1: {
                    Image[] candidates = (Image[]) item[0];
                    if (x != this.selected) {
                        g.drawImage(ResourceLoader.getImage(slotB), 4, y, 20);
                        if (candidates != null) {
                            g.drawImage(candidates[1], 14, y + rowOffset, 20);
                        }
                        y += 53;
                        break;
                    }
                    g.drawImage(ResourceLoader.getImage(slotS), 4, y, 20);
                    if (elapsed % 500 < 250) {
                        g.drawImage(ResourceLoader.getImage(19), 295, y + 4, 20);
                    }
                    if (candidates != null) {
                        g.drawImage(candidates[0], 14, y + rowOffset, 20);
                    }
                    y += 53;
                    break;
                }
                case 0: {
                    Image label = (Image) item[0];
                    g.drawImage(ResourceLoader.getImage(slotC), 4, y, 20);
                    if (label != null) {
                        g.drawImage(label, 14, y + rowOffset, 20);
                    }
                    y += 53;
                    break;
                }
                case 2: {
                    int[][] draw = (int[][]) item[0];
                    g.drawImage(ResourceLoader.getImage(slotS), 4, y, 20);
                    if (elapsed % 500 < 250) {
                        g.drawImage(ResourceLoader.getImage(19), 295, y + 4, 20);
                    }
                    // While editing, the text before the cursor starts at x 14 and the cursor bar
                    // follows at 14 plus that layout's width (element 0 of a layout), or the
                    // font's default width when absent. The rest starts cursorWidth further on;
                    // the bar blinks only when no multi-tap letter is pending.
                    if (this.state == 3) {
                        if (this.clipX >= 0) {
                            clipX = this.clipX;
                            clipW = 352 - this.clipX;
                        } else {
                            clipX = 0;
                            clipW = this.slideOffset;
                        }
                        g.setClip(clipX, 0, clipW, 416);
                        int px = 14;
                        int pw = 0;
                        if (draw[0] != null) {
                            font.drawLayout(g, draw[0], px, y + rowOffset);
                            px = 14;
                            pw = draw[0][0];
                        } else {
                            pw = font.defaultWidth;
                        }
                        px += pw;
                        if (elapsed % 500 < 250 && repeatIndex < 0) {
                            g.drawImage(cursor, px, y + rowOffset, 20);
                        }
                        px += cursorWidth;
                        if (draw[1] != null) {
                            font.drawLayout(g, draw[1], px, y + rowOffset);
                        }
                    } else if (draw != null) {
                        font.drawLayout(g, draw[0], 14, y + rowOffset);
                    }
                    y += 53;
                    break;
                }
                // Panel rows: item[2] holds the makeSpec arrays and item[0] the matching prepared
                // images, and specs whose image is null are skipped. Kind 3 draws its own frame:
                // slotF cap, one slotL strip per pixel row of each line, slotD cap. Kind 4 relies
                // on drawFooter for a fixed frame and draws only the contents.
                case 3: 
                case 4: {
                    Object[] rows = (Object[]) item[2];
                    Object[] cells = (Object[]) item[0];
                    if (kind == 3) {
                        g.drawImage(ResourceLoader.getImage(slotF), 4, y, 20);
                    } else {
                        drawFooter(g);
                    }
                    y += 35;
                    int r = 0;
                    while (r < rows.length) {
                        int top;
                        int alpha;
                        if (cells[r] != null) {
                            Object[] row = (Object[]) rows[r];
                            alpha = ((Integer) row[1]).intValue();
                            int type = ((Integer) row[0]).intValue();
                            Image sep = ResourceLoader.getImage(slotL);
                            // Two-column line in the main font: left text at x 14, right text
                            // right-aligned to x 343.
                            if (type == 3) {
                                Image[] pair = (Image[]) cells[r];
                                if (kind == 3) {
                                    int line = font.rowHeight;
                                    while (line > 0) {
                                        g.drawImage(sep, 4, y + (line - 1), 20);
                                        --line;
                                    }
                                }
                                g.drawImage(pair[0], 14, y, 20);
                                g.drawImage(pair[1], 343 - pair[1].getWidth(), y, 20);
                                y += font.rowHeight;
                            } else if (type == 4 || type == 5) {
                                Image[] parts = (Image[]) cells[r];
                                if (kind == 3) {
                                    int line = smallFont.rowHeight;
                                    while (line > 0) {
                                        g.drawImage(sep, 4, y + (line - 1), 20);
                                        --line;
                                    }
                                }
                                int px = 14;
                                if (parts[0] != null) {
                                    if (parts[0].getWidth() < 24) {
                                        g.drawImage(parts[0], 38 - parts[0].getWidth(), y, 20);
                                        px = 38;
                                    } else {
                                        g.drawImage(parts[0], px, y, 20);
                                        px += parts[0].getWidth();
                                    }
                                }
                                g.drawImage(parts[1], px, y, 20);
                                px += parts[1].getWidth();
                                if (parts[3] != null) {
                                    g.drawImage(parts[3], px, y, 20);
                                }
                                g.drawImage(parts[2], 343 - parts[2].getWidth(), y, 20);
                                y += smallFont.rowHeight;
                            } else {
                                // A type 2 image gets a 1-pixel gap above it, which the extra
                                // strip drawn at y - 1 covers in framed panels.
                                if (type == 2) {
                                    ++y;
                                }
                                Image cell = (Image)cells[r];
                                int px = 14;
                                // Alignment row[1]: 1 centres the cell on the 352-pixel width, 2
                                // right-aligns it to 343, and any other value starts it at 14.
                                if (alpha == 1) {
                                    px = (352 - cell.getWidth()) / 2;
                                } else if (alpha == 2) {
                                    px = 343 - cell.getWidth();
                                }
                                // alpha is reused as the line height: the image height for type 2,
                                // the main font's row height for type 0, the small font's
                                // otherwise.
                                alpha = type == 2 ? cell.getHeight() : (type == 0 ? font : smallFont).rowHeight;
                                if (kind == 3) {
                                    top = alpha;
                                    while (top > 0) {
                                        g.drawImage(sep, 4, y + (top - 1), 20);
                                        --top;
                                    }
                                    if (type == 2) {
                                        g.drawImage(sep, 4, y - 1, 20);
                                    }
                                }
                                g.drawImage(cell, px, y, 20);
                                y += alpha;
                            }
                        }
                        ++r;
                    }
                    if (kind == 3) {
                        g.drawImage(ResourceLoader.getImage(slotD), 4, y, 20);
                    }
                    // 37 is the 35-pixel bottom cap plus a 2-pixel gap before the next row.
                    y += 37;
                }
            }
            ++x;
        }
        if (this.overlay != null) {
            // The page label's bottom-right corner (anchor 40) is placed at x 344, level with the
            // bottom of the top cap under the header.
            int oy = 52 + headerHeight + 35;
            g.drawImage(this.overlay, 344, oy, 40);
        }
    }

    public final void setPageLabel(int current, int total) {
        // Example: (2, 5) renders "2/5" in the small font.
        String text = new StringBuffer().append(current).append("/").append(total).toString();
        this.overlay = smallFont.textImages(text, false)[0];
    }

    /**
     * Restarts browsing with the shared timers at zero and applies any pending selection.
     */
    public final void reset() {
        this.result = -1;
        frameCount = 0;
        elapsed = 0;
        this.state = 1;
        if (this.pendingIndex >= 0) {
            this.selected = this.pendingIndex;
            this.pendingIndex = -1;
        }
    }

    /**
     * Both rendered images are kept, because drawItems uses element 0 for the selected row and
     * element 1 otherwise.
     */
    private static Object[] makeSelectableItem(String text) {
        Object[] entry = new Object[3];
        entry[0] = font.textImages(text, true);
        entry[1] = new Integer(1);
        entry[2] = text;
        return entry;
    }

    /**
     * Only image 1 of the rendered pair is kept; a null rendering leaves entry[0] null and the row
     * draws only its tile.
     */
    private static Object[] makeLabelItem(String text) {
        Object[] entry = new Object[3];
        Image[] pair = font.textImages(text, true);
        if (pair != null) {
            entry[0] = pair[1];
        }
        entry[1] = new Integer(0);
        entry[2] = text;
        return entry;
    }

    /**
     * Editable row: layouts of the whole text and of an empty tail, the same split handleInput
     * produces with the cursor at the end.
     */
    private static Object[] makePairItem(String text) {
        Object[] entry = new Object[3];
        entry[0] = new int[][]{font.layout(text.substring(0, text.length())), font.layout(text.substring(text.length(), text.length()))};
        entry[1] = new Integer(2);
        entry[2] = text;
        return entry;
    }

    /**
     * Turns an array of makeSpec arrays into the images drawItems needs, one cell per spec in the
     * same order, and keeps the specs in entry[2] for their type and alignment. Width limits use
     * 329, the space between the left margin 14 and the right edge 343.
     */
    private static Object[] makeCompositeItem(Object layout, int type) {
        Object[] entry = new Object[3];
        Object[] specs = (Object[]) layout;
        Object[] cells = new Object[specs.length];
        int x = 0;
        while (x < specs.length) {
            Object[] spec = (Object[]) specs[x];
            switch (((Integer) spec[0]).intValue()) {
                case 3: {
                    String[] pair = (String[]) spec[2];
                    Image[] full = new Image[2];
                    Image[] img = font.textImages(pair[1], true);
                    if (img != null) {
                        full[1] = img[1];
                    }
                    // If left and right text together exceed 329 pixels, the left text repeatedly
                    // loses its second-to-last character until it and "..." fit beside the right
                    // text; "..." then goes before its kept last character. Example: "abcdef"
                    // shrinks to "abcf" and becomes "abc...f".
                    if (font.textWidth(pair[0]) + full[1].getWidth() > 329) {
                        int dots = font.textWidth("...");
                        int budget = 329 - full[1].getWidth();
                        String s = pair[0];
                        while (budget < dots + font.textWidth(s)) {
                            s = new StringBuffer().append(s.substring(0, s.length() - 2)).append(s.charAt(s.length() - 1)).toString();
                        }
                        s = new StringBuffer().append(s.substring(0, s.length() - 1)).append("...").append(s.charAt(s.length() - 1)).toString();
                        img = font.textImages(s, true);
                        if (img != null) {
                            full[0] = img[1];
                        }
                    } else {
                        img = font.textImages(pair[0], true);
                        if (img != null) {
                            full[0] = img[1];
                        }
                    }
                    cells[x] = full;
                    break;
                }
                case 4: {
                    String[] parts = (String[]) spec[2];
                    Image[] full = new Image[4];
                    // The three parts are drawn in one fixed colour. The dot leader fills what
                    // remains of 329 pixels after the right part, the middle part and the first
                    // part, counted as at least 24 to match the slot drawItems gives it. Example:
                    // widths 40, 100 and 20 with 5-pixel dots leave 329 - 40 - 100 - 24 = 165, so
                    // 33 dots.
                    full[0] = smallFont.coloredText(parts[0], 16776960);
                    full[1] = smallFont.coloredText(parts[1], 16776960);
                    full[2] = smallFont.coloredText(parts[2], 16776960);
                    if (full[0] != null) {
                        int fill = 329 - full[2].getWidth() - full[1].getWidth();
                        if (full[0] != null) {
                            if (full[0].getWidth() > 24) {
                                fill -= full[0].getWidth();
                            } else {
                                fill -= 24;
                            }
                        }
                        int dw = smallFont.textWidth(".");
                        String dots = "";
                        int cnt = fill / dw;
                        while (cnt > 0) {
                            dots = new StringBuffer().append(dots).append(".").toString();
                            --cnt;
                        }
                        full[3] = smallFont.coloredText(dots, 16776960);
                    }
                    cells[x] = full;
                    break;
                }
                // Same layout and leader arithmetic as type 4, but each part uses image 0 of the
                // small font's ordinary rendering.
                case 5: {
                    String[] parts = (String[]) spec[2];
                    Image[] full = new Image[4];
                    Image[] img = smallFont.textImages(parts[0], false);
                    if (img != null) {
                        full[0] = img[0];
                    }
                    if ((img = smallFont.textImages(parts[1], false)) != null) {
                        full[1] = img[0];
                    }
                    if ((img = smallFont.textImages(parts[2], false)) != null) {
                        full[2] = img[0];
                    }
                    if (full[0] != null) {
                        int fill = 329 - full[2].getWidth() - full[1].getWidth();
                        if (full[0] != null) {
                            if (full[0].getWidth() > 24) {
                                fill -= full[0].getWidth();
                            } else {
                                fill -= 24;
                            }
                        }
                        int dw = smallFont.textWidth(".");
                        String dots = "";
                        int cnt = fill / dw;
                        while (cnt > 0) {
                            dots = new StringBuffer().append(dots).append(".").toString();
                            --cnt;
                        }
                        if ((img = smallFont.textImages(dots, false)) != null) {
                            full[3] = img[0];
                        }
                    }
                    cells[x] = full;
                    break;
                }
                // Type 2 cells are images used as given; type 0 uses image 1 of the main font's
                // rendering and type 1 image 0 of the small font's.
                case 2: {
                    cells[x] = (Image)spec[2];
                    break;
                }
                case 0: {
                    Image[] rendered = font.textImages((String)spec[2], true);
                    if (rendered == null) break;
                    cells[x] = rendered[1];
                    break;
                }
                case 1: {
                    Image[] rendered = smallFont.textImages((String)spec[2], true);
                    cells[x] = rendered[0];
                }
            }
            ++x;
        }
        entry[0] = cells;
        entry[1] = new Integer(type);
        entry[2] = layout;
        return entry;
    }

    /**
     * Appends a row built for its kind, while any other type adds nothing. Adding also restarts
     * browsing with no row selected, so a later up or down press picks the first or last reachable
     * row.
     */
    public final void addItem(int type, Object current) {
        if (type == 1) {
            this.items.addElement(MenuScreen.makeSelectableItem((String)current));
        } else if (type == 0) {
            this.items.addElement(MenuScreen.makeLabelItem((String)current));
        } else if (type == 2) {
            this.items.addElement(MenuScreen.makePairItem((String)current));
        } else if (type == 3 || type == 4) {
            this.items.addElement(MenuScreen.makeCompositeItem(current, type));
        }
        frameCount = 0;
        elapsed = 0;
        this.state = 1;
        this.selected = -1;
    }

    /**
     * Action 1 moves to the nearest earlier row of kind 1 or 2, wrapping to the last such row.
     * Action 6 moves to the next one, wrapping to the first. Labels and panels are skipped, and
     * with no selectable row selected stays unchanged. Each move restarts the shared timers so the
     * blink starts fresh.
     */
    private void moveSelection() {
        switch (GameCanvas.action) {
            case 8: {
                if (!GameCanvas.okPressed) break;
                // Action 8 confirms only a real selection, not the -1 left by addItem.
                if (this.selected >= 0) {
                    frameCount = 0;
                    elapsed = 0;
                    this.result = this.selected;
                    this.state = 4;
                }
                break;
            }
            case 1: {
                if (!GameCanvas.okPressed) break;
                int x = this.selected;
                while (--x >= 0) {
                    int kind = ((Integer)((Object[])this.items.elementAt(x))[1]).intValue();
                    if (kind == 0 || kind == 3 || kind == 4) continue;
                    this.selected = x;
                    frameCount = 0;
                    elapsed = 0;
                    return;
                }
                x = this.items.size();
                while (--x >= 0) {
                    int kind;
                    if ((kind = ((Integer)((Object[])this.items.elementAt(x))[1]).intValue()) == 0 || kind == 3 || kind == 4) continue;
                    this.selected = x;
                    frameCount = 0;
                    elapsed = 0;
                    break;
                }
                break;
            }
            case 6: {
                if (!GameCanvas.okPressed) break;
                int x = this.selected;
                while (++x < this.items.size()) {
                    int kind = ((Integer)((Object[])this.items.elementAt(x))[1]).intValue();
                    if (kind == 0 || kind == 3 || kind == 4) continue;
                    this.selected = x;
                    frameCount = 0;
                    elapsed = 0;
                    return;
                }
                x = -1;
                while (++x < this.items.size()) {
                    int kind;
                    if ((kind = ((Integer)((Object[])this.items.elementAt(x))[1]).intValue()) == 0 || kind == 3 || kind == 4) continue;
                    this.selected = x;
                    frameCount = 0;
                    elapsed = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Replaces the row at index in place; unlike addItem it keeps the current state and selection.
     */
    public final void setItem(int index, int type, Object current) {
        if (type == 1) {
            this.items.setElementAt(MenuScreen.makeSelectableItem((String)current), index);
        } else if (type == 0) {
            this.items.setElementAt(MenuScreen.makeLabelItem((String)current), index);
        } else if (type == 2) {
            this.items.setElementAt(MenuScreen.makePairItem((String)current), index);
        } else if (type == 3 || type == 4) {
            this.items.setElementAt(MenuScreen.makeCompositeItem(current, type), index);
        }
        frameCount = 0;
        elapsed = 0;
    }

    /**
     * One panel line spec: [0] line type (0 main-font text, 1 small-font text, 2 image, 3
     * two-column text as String[2], 4 and 5 dot-leader lines as String[3]), [1] alignment, [2] the
     * value.
     */
    public static Object[] makeSpec(int type, int align, Object value) {
        return new Object[]{new Integer(type), new Integer(align), value};
    }

    /**
     * Switches the selected row into editing with the cursor after the last character; the
     * selected entry's [2] must be a String. With clearExisting, the first qualifying key in
     * handleInput wipes the old text.
     */
    public final void beginEdit(boolean clearExisting) {
        Object[] entry = (Object[]) this.items.elementAt(this.selected);
        cursorPos = ((String) entry[2]).length();
        repeatIndex = -1;
        entry[0] = new int[][]{font.layout(((String) entry[2]).substring(0, cursorPos)), font.layout(((String) entry[2]).substring(cursorPos, ((String) entry[2]).length()))};
        this.state = 3;
        this.pendingClear = clearExisting;
    }

    public final String textAt(int index) {
        Object[] entry = (Object[]) this.items.elementAt(index);
        return (String) entry[2];
    }

    public final void setPreview(String text) {
        this.preview = font.textImages(text, false)[0];
    }

    /**
     * Entry i is 255 * (cos((i - 17) * 0.1848...) + 1) / 2: 255 at i = 17, falling to 0 at i = 0,
     * where the angle is about -3.14, and to 2 at i = 33. So the sweep band is brightest in its
     * middle.
     */
    private static void initShadeTable() {
        int i = 34;
        while (i > 0) {
            --i;
            shadeTable[i] = (int) (((float) Math.cos((i - 17) * 0.18479956785822313) + 1.0f) / 2.0f * 255.0f);
        }
    }

    /**
     * Draws one frame of a light band crossing the 352x20 strip at y 37. Each pixel's distance
     * behind the peak column, slanted half a pixel per row, picks a cap from shadeTable. The pixel
     * keeps its colour with alpha limited by that cap, and pixels outside the 34-column band
     * become transparent. Fraction 0 puts the peak near column 2; fraction 1 puts it near column
     * 387, past the right edge.
     */
    public static void drawSweep(Graphics g, float fraction) {
        int peak = (int) (352.0f * (1.0965909f * fraction - 0.048295453f) + 17.0f + 2.0f);
        int y = 20;
        while (y > 0) {
            int top;
            int alpha;
            int row = (top = y - 1) * 352;
            int x = 352;
            while (x > 0) {
                int dist = peak - --x - (top >> 1);
                if (dist < 0 || dist >= 34) {
                    MenuScreen.outputPixels[row + x] = 0;
                    continue;
                }
                alpha = (int) (MenuScreen.sourcePixels[row + x] >> 24 & 255);
                if (alpha > MenuScreen.shadeTable[dist]) {
                    alpha = MenuScreen.shadeTable[dist];
                }
                MenuScreen.outputPixels[row + x] = alpha << 24 | MenuScreen.sourcePixels[row + x] & 16777215;
            }
            y = top;
        }
        // The background is redrawn under the strip's clip before the faded pixels are blended on
        // top, then the full-screen clip is restored.
        g.setClip(0, 37, 352, 20);
        g.drawImage(background, 0, 0, 20);
        g.drawRGB(outputPixels, 0, 352, 0, 37, 352, 20, true);
        g.setClip(0, 0, 352, 416);
    }

    /**
     * Clearing active and outgoing means the next menu screen painted slides in with nothing
     * sliding out. The optional panel puts its top cap at y 56 and 288 strip rows from 91 to 378.
     * The bottom cap goes at 379, and the title is centred in the 360 pixels below y 56.
     */
    public static void drawTitle(Graphics g, float fraction, boolean withPanel) {
        outgoing = null;
        active = null;
        g.drawImage(background, 0, 0, 20);
        MenuScreen.drawSweep(g, fraction);
        if (withPanel) {
            g.drawImage(ResourceLoader.getImage(slotF), 4, 56, 20);
            Image strip = ResourceLoader.getImage(slotL);
            int y = 288;
            while (y > 0) {
                g.drawImage(strip, 4, 91 + (y - 1), 20);
                --y;
            }
            g.drawImage(titleImage, (352 - titleImage.getWidth()) / 2, 56 + (360 - titleImage.getHeight()) / 2, 20);
            g.drawImage(ResourceLoader.getImage(slotD), 4, 379, 20);
        }
    }

    /**
     * Fixed frame for kind 4 panels: the top cap goes right under the header. The strip count
     * makes the body end at 379 whatever the header height, since y + 35 + (416 - y - 72) = 379,
     * and the bottom cap is drawn there.
     */
    private static void drawFooter(Graphics g) {
        int y = 52 + headerHeight + 2;
        g.drawImage(ResourceLoader.getImage(slotF), 4, y, 20);
        int h = 416 - y - 2 - 70;
        Image strip = ResourceLoader.getImage(slotL);
        int i = h;
        while (i > 0) {
            g.drawImage(strip, 4, y + 35 + (i - 1), 20);
            --i;
        }
        g.drawImage(ResourceLoader.getImage(slotD), 4, 379, 20);
    }

    /**
     * Same state handling as paint but without the slide or edge shade: the whole screen is drawn
     * at once. elapsed is not advanced here, so the blink, multi-tap timeouts and long presses
     * stay frozen while only this method is called.
     */
    public final void paintStill(Graphics g) {
        switch (this.state) {
            case 1: {
                this.slideOffset = 352;
                this.clipX = -1;
                this.drawItems(g);
                g.drawImage(ResourceLoader.getImage(24), 0, 52, 20);
                g.drawImage(background, 0, 0, 20);
                this.moveSelection();
                break;
            }
            case 2: {
                this.finish();
                break;
            }
            case 3: {
                this.slideOffset = 352;
                this.clipX = -1;
                this.drawItems(g);
                g.drawImage(ResourceLoader.getImage(24), 0, 52, 20);
                g.drawImage(background, 0, 0, 20);
                this.handleInput();
                break;
            }
            case 4: {
                return;
            }
        }
        if (this.showIcon) {
            g.drawImage(ResourceLoader.getImage(20), 352, 416, 40);
        }
        ++frameCount;
    }
}
