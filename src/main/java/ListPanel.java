/*
 * Draws a list screen on a 240 by 297 canvas and handles its input. The screen holds selectable or
 * static rows, framed groups of text lines, and an inline multi-tap text editor. Static setup runs
 * in stages: loadResources fetches the glow strip and top bar, buildImages builds the
 * 236-pixel-wide row backgrounds, frame pieces and slide shadow into ResourceBank, and init stores
 * the two ImageLoader fonts and the caret; all of this must happen before a panel is constructed,
 * since the constructor renders through textLoader. Rows are three-slot arrays built by the
 * make*Item helpers through addItem or setItemAt, and a per-frame paint call dispatches on a state
 * number: 1 draws and moves the highlight, 3 draws and edits text, and both move to 4 with
 * chosenIndex set on confirm. Static fields hold the caret, multi-tap and timing state and the
 * active/previous panel pair that all panels share for the slide transition.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel implements Drawable, ImageKeys {
    /**
     * Top strip drawn at the origin by every draw path; drawGlowBar also redraws it to erase the
     * strip under the glow band.
     */
    public static Image topBar;

    /**
     * Panel mode read by both paint methods: 1 browsing, 2 confirm at once, 3 text editing, 4
     * finished and no longer drawn; the constructor, reset and addItem set it back to 1.
     */
    private int state;
    /**
     * Rows as Object[3]: slot 0 holds the drawable form (Image, Image[], int[][] layouts or an
     * array of line parts), slot 1 an Integer row type 0 to 4, slot 2 the source String or group
     * spec array.
     */
    private Vector items;
    /**
     * Sum of the time deltas passed to paint(Graphics, int); the 500-period blinking and the
     * 1000-unit multi-tap timeout are measured in these units.
     */
    private static int elapsedTicks;
    /**
     * Key codes 48 to 57, the MIDP codes for number keys 0 to 9, so an array index equals its
     * digit and selects the ImageLoader.keyChars row.
     */
    private static int[] digitKeys = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    private static int caretPos;
    private static int[] glowSource;
    /**
     * Digit index whose multi-tap cycle is open, or -1 when the next digit press starts a new
     * character; while it is set the caret is hidden.
     */
    private static int heldKeyIndex = -1;
    private static Image cursorImage;
    public static boolean loaded = false;
    /**
     * Left edge of this panel during a slide: rises from -16 by 16 per frame to 240, where the
     * panel is fully shown.
     */
    public int slideX;
    /**
     * Selection restored by the next reset when non-negative, then cleared to -1; as an int field
     * it starts at 0.
     */
    public int pendingSelect;
    /**
     * When non-negative this panel is the outgoing one in a slide and is drawn only right of this
     * x; -1 means draw left of slideX instead.
     */
    private int clipX;
    private static int animTicks;
    private static Image titleImage;
    /**
     * Panel most recently drawn by drawPanel; a different panel drawing starts a slide.
     */
    private static ListPanel activePanel;
    private Image pageIndicator;
    private Image previewImage;
    public boolean showCorner;
    /**
     * Time in elapsedTicks of the last key release or text change; a gap over 1000 closes the
     * multi-tap cycle and allows the long-press digit.
     */
    private static int delayedMoveTick;
    /**
     * Panel sliding out; set to the incoming panel itself once the slide ends, cleared by
     * drawTitle.
     */
    private static ListPanel prevPanel;
    /**
     * Offset that centres a text line vertically in a 30-pixel row, set by init.
     */
    private static int textOffsetY;
    private static int headerHeight;
    private static int cursorWidth;
    /**
     * Alpha caps for the 20-pixel glow band, filled by initFadeTable with a cosine bell.
     */
    private static final int[] fadeTable = new int[20];
    private static int[] glowBuffer;
    /**
     * Position within ImageLoader.keyChars[heldKeyIndex] of the character just before the caret.
     */
    private static int cycleIndex;
    /**
     * Set by beginEdit; makes the first qualifying key press clear the text before it is handled.
     */
    private boolean editRequested;
    /**
     * Highlighted row, -1 for none; moveSelection only lands on row types 1 and 2.
     */
    public int selectedIndex;
    public static int contentTop;
    /**
     * Row confirmed by FIRE, -1 until then; always set together with state 4.
     */
    public int chosenIndex;
    public static ImageLoader textLoader;
    public static ImageLoader labelLoader;
    /**
     * Scratch pixels for buildPanel, 236 x 30, allocated only while buildImages runs.
     */
    private static int[] pixelBuffer;

    /**
     * Starts in browsing state with no row confirmed; the first image rendered for the title
     * becomes the preview at the right of the header row.
     */
    public ListPanel(String title) {
        this.items = new Vector();
        this.chosenIndex = -1;
        this.clipX = -1;
        this.showCorner = true;
        InputState.panelCount++;
        Image[] rendered = textLoader.renderText(title, false);
        if (rendered != null) {
            this.previewImage = rendered[0];
        }
        // These fields are static, so creating any panel restarts the shared timers for all
        // panels.
        this.animTicks = 0;
        this.elapsedTicks = 0;
        this.state = 1;
    }

    /**
     * glowBuffer is sized to match glowSource so drawGlowBar can write every pixel it reads.
     */
    public static void loadResources() throws Exception {
        ListPanel.initFadeTable();
        ListPanel.glowSource = (int[]) ResourceBank.loadResource(6, 0);
        ListPanel.glowBuffer = new int[ListPanel.glowSource.length];
        ListPanel.topBar = (Image) ResourceBank.loadResource(7, 0);
        ListPanel.loaded = true;
    }

    /**
     * Builds background images into ResourceBank: three row backgrounds via buildPanel, the frame
     * top and bottom, a one-pixel frame line and the slide shadow; the header height and
     * contentTop are then derived from image 22.
     */
    public static void buildImages() throws Exception {
        ListPanel.pixelBuffer = new int[7080];
        ResourceBank.putImage(ImageKeys.ITEM_BACKGROUND, ListPanel.buildPanel(8, 9, 10));
        ResourceBank.putImage(ImageKeys.PLAIN_BACKGROUND, ListPanel.buildPanel(11, 12, 13));
        ResourceBank.putImage(ImageKeys.SELECTED_BACKGROUND, ListPanel.buildPanel(14, 15, 16));
        // Only buildPanel uses the buffer, so it is dropped once the three backgrounds exist.
        ListPanel.pixelBuffer = null;
        ResourceBank.loadResource(17, 2);
        ResourceBank.loadResource(18, 2);
        int[] frameTop = new int[4248];
        int[] frameBottom = new int[4248];
        int[] corner = (int[]) ResourceBank.loadResource(19, 0);
        // As with the buildPanel caps, the corner array carries its pixel width in its last
        // element, and its rows are that many entries apart.
        int cornerWidth = corner[corner.length - 1];
        int[] edgeColors = (int[]) ResourceBank.loadResource(20, 0);
        // copy the left corner into every row of the frame
        for (int row = 17; row >= 0; row--) {
            int src = row * cornerWidth;
            int dst = row * 236;
            for (int col = cornerWidth - 1; col >= 0; col--) {
                frameTop[dst + col] = corner[src + col];
            }
        }
        // mirror the corner to the right side, fill the middle and build the upside-down bottom
        for (int row = 17; row >= 0; row--) {
            int rowStart = row * 236;
            int rowEnd = (row + 1) * 236 - 1;
            for (int col = cornerWidth - 1; col >= 0; col--) {
                // Column col is written to 235 - col, so the right corner is the left corner
                // mirrored.
                frameTop[rowEnd - col] = frameTop[rowStart + col];
            }
            // Rows beyond the edge colour list use the same fixed colour as the middle of the
            // frame line.
            if (row < edgeColors.length) {
                for (int col = cornerWidth; col < 236 - cornerWidth; col++) {
                    frameTop[rowStart + col] = edgeColors[row];
                }
            } else {
                for (int col = cornerWidth; col < 236 - cornerWidth; col++) {
                    frameTop[rowStart + col] = 2133740640;
                }
            }
            // Entry i of frameTop goes to entry length - 1 - i of frameBottom, a half-turn; since
            // each row is already mirror-symmetric this flips the frame upside down, so row 0 of
            // the top becomes row 17 of the bottom.
            for (int col = 235; col >= 0; col--) {
                frameBottom[frameTop.length - (rowStart + col) - 1] = frameTop[rowStart + col];
            }
        }
        ResourceBank.putImage(ImageKeys.FRAME_TOP, Image.createRGBImage(frameTop, 236, 18, true));
        ResourceBank.putImage(ImageKeys.FRAME_BOTTOM, Image.createRGBImage(frameBottom, 236, 18, true));
        int[] sideColors = (int[]) ResourceBank.loadResource(21, 0);
        int sideWidth = sideColors.length;
        int[] line = new int[236];
        // Side colour col goes to both column col and column 235 - col; with 3 side colours,
        // columns 0-2 and 233-235 get them and the rest take the fixed middle colour.
        for (int col = sideWidth - 1; col >= 0; col--) {
            int color = sideColors[col];
            line[235 - col] = color;
            line[col] = color;
        }
        for (int col = sideWidth; col < 236 - sideWidth; col++) {
            line[col] = 2133740640;
        }
        ResourceBank.putImage(ImageKeys.FRAME_LINE, Image.createRGBImage(line, 236, 1, true));
        ListPanel.headerHeight = ((Image) ResourceBank.loadResource(22, 2)).getHeight();
        int[] shadow = new int[4455];
        // vertical shadow fading in from both edges
        for (int col = 7; col >= 0; col--) {
            // Alpha 255 * col / 8 is computed before the shift into the top byte: col 0 is
            // transparent, col 4 gives 127, col 7 gives 223; writing columns col and 14 - col
            // makes the opacity peak at centre column 7.
            int color = 0x5a738c | 255 * col / 8 << 24;
            for (int row = 296; row >= 0; row--) {
                int rowStart = row * 15;
                shadow[rowStart + col] = color;
                shadow[(rowStart + 15) - 1 - col] = color;
            }
        }
        ResourceBank.putImage(ImageKeys.SLIDE_SHADOW, Image.createRGBImage(shadow, 15, 297, true));
        // Header bottom plus a 2-pixel gap plus the 18-pixel frame top; drawItems and drawFooter
        // use the same 37 + header + 2 start.
        ListPanel.contentTop = 37 + ResourceBank.getImage(22).getHeight() + 2 + 18;
    }

    /**
     * After this, init has to run again before any panel renders text.
     */
    public static void releaseTextStyles() {
        ListPanel.textLoader = null;
        ListPanel.labelLoader = null;
    }

    /**
     * Must run before any panel is constructed; it also builds the shared caret and title image.
     */
    public static void init(ImageLoader loader, ImageLoader labelFont, String title) {
        textLoader = loader;
        labelLoader = labelFont;
        int[] cursorPixels = new int[2 * ListPanel.textLoader.lineHeight];
        int row = ListPanel.textLoader.lineHeight - 2;
        // Fills rows 2 to lineHeight - 2 of a 2-pixel column with opaque white (-1); rows 0, 1 and
        // the last stay transparent, so lineHeight 16 gives a bar over rows 2 to 14.
        while (row > 1) {
            cursorPixels[row << 1] = -1;
            cursorPixels[(row << 1) + 1] = -1;
            row--;
        }
        ListPanel.cursorImage = Image.createRGBImage(cursorPixels, 2, ListPanel.textLoader.lineHeight, true);
        // Centres text in the 30-pixel row: lineHeight 16 gives 7, and odd gaps round down.
        ListPanel.textOffsetY = (30 - ListPanel.textLoader.lineHeight) / 2;
        ListPanel.cursorWidth = ListPanel.cursorImage.getWidth();
        ListPanel.titleImage = ListPanel.textLoader.renderText(title, true)[1];
    }

    // left cap, stretched fill and right cap, one row at a time
    private static Image buildPanel(int fillId, int rightId, int leftId) throws Exception {
        int[] fill = (int[]) ResourceBank.loadResource(fillId, 0);
        int[] right = (int[]) ResourceBank.loadResource(rightId, 0);
        // The last element of each cap array holds its width; pixels are stored row by row at that
        // width.
        int rightWidth = right[right.length - 1];
        int[] left = (int[]) ResourceBank.loadResource(leftId, 0);
        int leftWidth = left[left.length - 1];
        for (int row = 29; row >= 0; row--) {
            int rowStart = row * 236;
            int leftBase = row * leftWidth;
            for (int col = leftWidth - 1; col >= 0; col--) {
                ListPanel.pixelBuffer[rowStart + col] = left[leftBase + col];
            }
            // Fill covers columns leftWidth to 235 - rightWidth with one colour per row; caps 10
            // and 12 wide leave columns 10 to 223 for fill[row].
            for (int col = 236 - rightWidth - 1; col >= leftWidth; col--) {
                ListPanel.pixelBuffer[rowStart + col] = fill[row];
            }
            int rightStart = rowStart + (236 - rightWidth);
            int rightBase = row * rightWidth;
            for (int col = rightWidth - 1; col >= 0; col--) {
                ListPanel.pixelBuffer[rightStart + col] = right[rightBase + col];
            }
        }
        return Image.createRGBImage(ListPanel.pixelBuffer, 236, 30, true);
    }

    /**
     * Per-frame entry taking the time since the last frame. In state 4 it returns before the
     * corner image and before both counters advance, so a finished panel stops drawing and timing.
     */
    public final void paint(Graphics graphics, int i) {
        switch (this.state) {
            case 1:
                this.drawPanel(graphics);
                this.moveSelection();
                break;
            case 2:
                this.confirmSelection();
                break;
            case 3:
                this.drawPanel(graphics);
                this.handleKeyInput();
                break;
            case 4:
                return;
        }
        if (this.showCorner) {
            // Anchor 40 is BOTTOM | RIGHT, pinning image 18 to the lower right corner; 20
            // elsewhere is TOP | LEFT.
            graphics.drawImage(ResourceBank.getImage(18), 240, 297, 40);
        }
        ListPanel.animTicks++;
        ListPanel.elapsedTicks += i;
    }

    /**
     * Multi-tap editor for the selected row, run each frame in state 3. Digits insert or cycle
     * characters at caretPos, a long hold swaps in the digit itself, code -8 deletes before the
     * caret, LEFT and RIGHT move the caret and FIRE commits. Any change re-lays out the text as
     * two halves split at the caret so drawItems can draw the caret between them.
     */
    private void handleKeyInput() {
        Object[] item = (Object[]) this.items.elementAt(this.selectedIndex);
        String text = (String) item[2];
        boolean changed = false;
        // Clears the old text on the first key after beginEdit(true), except a FIRE from a key
        // other than '5' (code 53); the '5' key passes, being a digit that may also report FIRE.
        if (InputState.keyPressed && (InputState.gameAction != 8 || InputState.keyCode == 53) && this.editRequested) {
            text = "";
            item[2] = text;
            ListPanel.caretPos = 0;
            this.editRequested = false;
            changed = true;
        }
        // A release restarts the clock, so the 1000-unit tests below count from when a key was
        // last let go.
        if (InputState.keyReleased) {
            ListPanel.delayedMoveTick = ListPanel.elapsedTicks;
        }
        // Tests key indices 9 down to 0; key is the digit under test.
        int remaining = ListPanel.digitKeys.length;
        while (true) {
            int key = remaining - 1;
            if (remaining <= 0) {
                break;
            }
            if (ListPanel.digitKeys[key] == InputState.keyCode && InputState.keyPressed) {
                if (ListPanel.heldKeyIndex == key) {
                    // same key again: cycle the character under the caret
                    ListPanel.cycleIndex = (ListPanel.cycleIndex + 1) % ImageLoader.keyChars[key].length;
                    // Replaces the character just before the caret, the one the first press
                    // inserted; at caret 0 only the cycle index advances.
                    if (ListPanel.caretPos > 0) {
                        item[2] = text.substring(0, ListPanel.caretPos - 1) + ImageLoader.keyChars[key][ListPanel.cycleIndex] + text.substring(ListPanel.caretPos, text.length());
                    }
                    changed = true;
                } else if (text.length() <= 8.0f) {
                    ListPanel.cycleIndex = 0;
                    ListPanel.heldKeyIndex = key;
                    // Key 0 at the start of the text inserts nothing, though it has already opened
                    // a cycle for key 0.
                    if (InputState.keyCode == 48 && ListPanel.caretPos == 0) {
                        break;
                    }
                    item[2] = text.substring(0, ListPanel.caretPos) + ImageLoader.keyChars[key][ListPanel.cycleIndex] + text.substring(ListPanel.caretPos, text.length());
                    ListPanel.caretPos++;
                    changed = true;
                }
            }
            // long press inserts the digit itself
            if (ListPanel.digitKeys[key] == InputState.keyCode && InputState.keyHeld && ListPanel.elapsedTicks - ListPanel.delayedMoveTick > 1000 && ListPanel.heldKeyIndex == key) {
                // A held digit overwrites the character before the caret with the digit itself,
                // since the int key concatenates as its decimal digit; at caret 0 it is inserted
                // instead.
                if (ListPanel.caretPos == 0) {
                    item[2] = key + text;
                    ListPanel.caretPos++;
                } else {
                    item[2] = text.substring(0, ListPanel.caretPos - 1) + key + text.substring(ListPanel.caretPos, text.length());
                }
                changed = true;
                InputState.clearKeys();
            }
            remaining = key;
        }
        // After 1000 units with no change or release the cycle closes, so the next press of the
        // same key starts a new character.
        if (ListPanel.elapsedTicks - ListPanel.delayedMoveTick > 1000) {
            ListPanel.heldKeyIndex = -1;
            ListPanel.delayedMoveTick = ListPanel.elapsedTicks;
        }
        // Code -8 deletes the character before the caret; the loop then keeps dropping a leading
        // space until none remains.
        if (InputState.keyPressed && InputState.keyCode == -8 && text.length() > 0 && ListPanel.caretPos > 0) {
            Object[] target = item;
            int slot = 2;
            Object value = text.substring(0, ListPanel.caretPos - 1) + text.substring(ListPanel.caretPos, text.length());
            while (true) {
                target[slot] = value;
                if (!((String) item[2]).startsWith(" ")) {
                    break;
                }
                target = item;
                slot = 2;
                value = ((String) item[2]).substring(1);
            }
            ListPanel.caretPos--;
            ListPanel.heldKeyIndex = -1;
            ListPanel.delayedMoveTick = ListPanel.elapsedTicks;
            changed = true;
        }
        // Caret moves and FIRE are read only in a frame with no text change, so a digit press that
        // also reports a game action is not handled twice.
        if (!changed) {
            switch (InputState.gameAction) {
                case 2:
                    // Code 52 is the '4' key and 54 below the '6' key; excluding them keeps those
                    // digits from also moving the caret.
                    if (InputState.keyPressed && InputState.keyCode != 52) {
                        if (ListPanel.caretPos > 0) {
                            ListPanel.caretPos -= 1;
                        }
                        ListPanel.heldKeyIndex = -1;
                        changed = true;
                    }
                    break;
                case 5:
                    if (InputState.keyPressed && InputState.keyCode != 54) {
                        if (ListPanel.caretPos < ((String) item[2]).length()) {
                            ListPanel.caretPos += 1;
                        }
                        ListPanel.heldKeyIndex = -1;
                        changed = true;
                    }
                    break;
                case 8:
                    if (InputState.keyPressed && InputState.keyCode != 53) {
                        // Trims surrounding spaces; an empty result leaves the panel in state 3
                        // without committing.
                        item[2] = ((String) item[2]).trim();
                        if (((String) item[2]).length() == 0) {
                            return;
                        }
                        // On commit layout 0 holds the whole text and layout 1 is empty, the form
                        // drawItems shows outside editing.
                        item[0] = new int[][]{textLoader.layoutText((String) item[2]), textLoader.layoutText("")};
                        this.animTicks = 0;
                        this.elapsedTicks = 0;
                        this.chosenIndex = this.selectedIndex;
                        this.state = 4;
                        break;
                    }
                    break;
            }
        }
        if (changed) {
            String current = (String) item[2];
            // Splits at caretPos: for "ABCD" with caret 2 the layouts are "AB" and "CD", and the
            // caret is drawn after the first.
            item[0] = new int[][]{textLoader.layoutText(current.substring(0, ListPanel.caretPos)), textLoader.layoutText(current.substring(ListPanel.caretPos, current.length()))};
            ListPanel.delayedMoveTick = ListPanel.elapsedTicks;
        }
    }

    /**
     * State 2 commits the current selection at once, drawing nothing that frame.
     */
    private void confirmSelection() {
        this.chosenIndex = this.selectedIndex;
        this.state = 4;
    }

    /**
     * When a different panel draws for the first time it becomes activePanel, the former active
     * one becomes prevPanel and slideX restarts at -16. Each frame slideX grows by 16 up to 240,
     * while prevPanel is drawn right of slideX and this panel left of it.
     */
    private void drawPanel(Graphics graphics) {
        if (ListPanel.activePanel != this) {
            if (ListPanel.prevPanel != null) {
                // The panel that was sliding out before is no longer shown, so its clip goes back
                // to the left-of-slideX mode.
                ListPanel.prevPanel.clipX = -1;
            }
            ListPanel.prevPanel = ListPanel.activePanel;
            ListPanel.activePanel = this;
            this.slideX = -16;
        }
        if (ListPanel.prevPanel != this) {
            this.clipX = -1;
            // From -16 the first frame gives 0 and then 16, 32 and so on; 240 is reached after 16
            // steps, and the next frame ends the slide by setting prevPanel to this.
            if (this.slideX < 240) {
                this.slideX += 16;
                if (ListPanel.prevPanel != null) {
                    // Keeps the outgoing panel's clip origin at 0 or more while slideX is still
                    // negative.
                    ListPanel.prevPanel.clipX = this.slideX < 0 ? 0 : this.slideX;
                    ListPanel.prevPanel.drawItems(graphics);
                }
            } else {
                ListPanel.prevPanel = this;
            }
        } else {
            // Once prevPanel is this panel, later frames draw it at full width.
            this.slideX = 240;
        }
        // At slideX 0 or less the clip would be empty, so drawing is skipped.
        if (this.slideX > 0) {
            this.drawItems(graphics);
        }
        graphics.setClip(0, 0, 240, 297);
        if (this.slideX < 240) {
            // The 15-pixel shadow starts 7 pixels left of the moving edge, putting its densest
            // centre column on slideX.
            graphics.drawImage(ResourceBank.getImage(ImageKeys.SLIDE_SHADOW), this.slideX - 7, 0, 20);
        }
        // Header and top bar are drawn last, over any row content, with the full clip restored.
        graphics.drawImage(ResourceBank.getImage(22), 0, 37, 20);
        graphics.drawImage(ListPanel.topBar, 0, 0, 20);
    }

    /**
     * Draws the preview, each row from top to bottom and the page indicator, advancing y by 32 per
     * single row (30-pixel background plus 2 gap) and, for groups, 18 for the frame top, each
     * line's height, then 20 for the frame bottom and gap.
     */
    private void drawItems(Graphics graphics) {
        // Outgoing panel shows only the part right of clipX; otherwise only the part left of
        // slideX, the full width once slideX is 240.
        if (this.clipX >= 0) {
            graphics.setClip(this.clipX, 0, 240 - this.clipX, 297);
        } else {
            graphics.setClip(0, 0, this.slideX, 297);
        }
        if (this.previewImage != null) {
            // Right-aligned to x 235 in the header row, vertically centred like row text.
            graphics.drawImage(this.previewImage, 235 - this.previewImage.getWidth(), 37 + ListPanel.textOffsetY, 20);
        }
        int y = 37 + (ListPanel.headerHeight + 2);
        for (int index = 0; index < this.items.size(); index++) {
            Object[] item = (Object[]) this.items.elementAt(index);
            int itemType = ((Integer) item[1]).intValue();

            // Type 0: static text, never selectable, on the plain background.
            if (itemType == 0) {
                Image image = (Image) item[0];
                graphics.drawImage(ResourceBank.getImage(ImageKeys.PLAIN_BACKGROUND), 2, y, 20);
                if (image != null) {
                    graphics.drawImage(image, 7, y + ListPanel.textOffsetY, 20);
                }
                y += 32;
                continue;
            }
            if (itemType == 1) {
                Image[] images = (Image[]) item[0];
                // Type 1: selectable row whose slot 0 holds two images, element 0 drawn when
                // selected and element 1 otherwise.
                if (index != this.selectedIndex) {
                    graphics.drawImage(ResourceBank.getImage(ImageKeys.ITEM_BACKGROUND), 2, y, 20);
                    if (images != null) {
                        graphics.drawImage(images[1], 7, y + ListPanel.textOffsetY, 20);
                    }
                    y += 32;
                    continue;
                }
                graphics.drawImage(ResourceBank.getImage(ImageKeys.SELECTED_BACKGROUND), 2, y, 20);
                // Shown while elapsedTicks mod 500 is below 250, so marker image 17 at x 208
                // blinks.
                if (ListPanel.elapsedTicks % 500 < 250) {
                    graphics.drawImage(ResourceBank.getImage(17), 208, y + 4, 20);
                }
                if (images != null) {
                    graphics.drawImage(images[0], 7, y + ListPanel.textOffsetY, 20);
                }
                y += 32;
                continue;
            }
            // Type 2: editable text, always on the selected background; slot 0 holds the layouts
            // before and after the caret.
            if (itemType == 2) {
                int[][] layouts = (int[][]) item[0];
                graphics.drawImage(ResourceBank.getImage(ImageKeys.SELECTED_BACKGROUND), 2, y, 20);
                if (ListPanel.elapsedTicks % 500 < 250) {
                    graphics.drawImage(ResourceBank.getImage(17), 208, y + 4, 20);
                }
                if (this.state == 3) {
                    if (this.clipX >= 0) {
                        graphics.setClip(this.clipX, 0, 240 - this.clipX, 297);
                    } else {
                        graphics.setClip(0, 0, this.slideX, 297);
                    }
                    int caretX;
                    // Caret goes right after layout 0, whose element 0 is taken as its width, or
                    // at the font's emptyWidth when layout 0 is null.
                    if (layouts[0] != null) {
                        textLoader.drawLayout(graphics, layouts[0], 7, y + ListPanel.textOffsetY);
                        caretX = 7 + layouts[0][0];
                    } else {
                        caretX = 7 + ListPanel.textLoader.emptyWidth;
                    }
                    // The caret blinks with the marker but is hidden while a multi-tap cycle is
                    // open.
                    if (ListPanel.elapsedTicks % 500 < 250 && ListPanel.heldKeyIndex < 0) {
                        graphics.drawImage(ListPanel.cursorImage, caretX, y + ListPanel.textOffsetY, 20);
                    }
                    int afterCaretX = caretX + ListPanel.cursorWidth;
                    if (layouts[1] != null) {
                        textLoader.drawLayout(graphics, layouts[1], afterCaretX, y + ListPanel.textOffsetY);
                    }
                } else if (layouts != null) {
                    textLoader.drawLayout(graphics, layouts[0], 7, y + ListPanel.textOffsetY);
                }
                y += 32;
                continue;
            }
            // Types 3 and 4 hold groups from makeGroupItem: type 3 gets a frame top, a frame line
            // behind each pixel row and a frame bottom; type 4 gets one full-height frame from
            // drawFooter and no per-line background.
            if (itemType == 3 || itemType == 4) {
                if (itemType == 3) {
                    graphics.drawImage(ResourceBank.getImage(ImageKeys.FRAME_TOP), 2, y, 20);
                } else {
                    drawFooter(graphics);
                }
                y += 18;
                Object[] specs = (Object[]) item[2];
                Object[] parts = (Object[]) item[0];
                for (int line = 0; line < specs.length; line++) {
                    // Lines whose rendering produced nothing are skipped and take no height.
                    if (parts[line] != null) {
                        Object[] spec = (Object[]) specs[line];
                        int align = ((Integer) spec[1]).intValue();
                        int kind = ((Integer) spec[0]).intValue();
                        Image lineImage = ResourceBank.getImage(ImageKeys.FRAME_LINE);
                        // Kind 3: left and right texts on one textLoader line, the right one
                        // ending at x 235.
                        if (kind == 3) {
                            Image[] pair = (Image[]) parts[line];
                            if (itemType == 3) {
                                for (int row = textLoader.lineHeight - 1; row >= 0; row--) {
                                    graphics.drawImage(lineImage, 2, y + row, 20);
                                }
                            }
                            graphics.drawImage(pair[0], 7, y, 20);
                            graphics.drawImage(pair[1], 235 - pair[1].getWidth(), y, 20);
                            y += textLoader.lineHeight;
                        } else if (kind == 4 || kind == 5) {
                            Image[] columns = (Image[]) parts[line];
                            if (itemType == 3) {
                                for (int row = labelLoader.lineHeight - 1; row >= 0; row--) {
                                    graphics.drawImage(lineImage, 2, y + row, 20);
                                }
                            }
                            int x = 7;
                            if (columns[0] != null) {
                                if (columns[0].getWidth() < 12) {
                                    graphics.drawImage(columns[0], (7 + 12) - columns[0].getWidth(), y, 20);
                                    x = 7 + 12;
                                } else {
                                    graphics.drawImage(columns[0], 7, y, 20);
                                    x = 7 + columns[0].getWidth();
                                }
                            }
                            graphics.drawImage(columns[1], x, y, 20);
                            int dotsX = x + columns[1].getWidth();
                            if (columns[3] != null) {
                                graphics.drawImage(columns[3], dotsX, y, 20);
                            }
                            graphics.drawImage(columns[2], 235 - columns[2].getWidth(), y, 20);
                            y += labelLoader.lineHeight;
                        } else {
                            // Kind 2 is a picture with a one-pixel gap above it, covered by an
                            // extra frame line row.
                            if (kind == 2) {
                                y++;
                            }
                            Image image = (Image) parts[line];
                            int x = 7;
                            // Alignment 1 centres on the 240-pixel width, 2 right-aligns at x 235,
                            // any other value starts at x 7.
                            if (align == 1) {
                                x = (240 - image.getWidth()) / 2;
                            } else if (align == 2) {
                                x = 235 - image.getWidth();
                            }
                            // Pictures use their own height, kind 0 the textLoader line height,
                            // other kinds the labelLoader line height.
                            int height = kind == 2 ? image.getHeight() : (kind == 0 ? textLoader : labelLoader).lineHeight;
                            if (itemType == 3) {
                                for (int row = height - 1; row >= 0; row--) {
                                    graphics.drawImage(lineImage, 2, y + row, 20);
                                }
                                if (kind == 2) {
                                    graphics.drawImage(lineImage, 2, y - 1, 20);
                                }
                            }
                            graphics.drawImage(image, x, y, 20);
                            y += height;
                        }
                    }
                }
                if (itemType == 3) {
                    graphics.drawImage(ResourceBank.getImage(ImageKeys.FRAME_BOTTOM), 2, y, 20);
                }
                // Frame bottom height 18 plus a 2-pixel gap before the next row.
                y += 20;
            }
        }
        if (this.pageIndicator != null) {
            // Anchored by its bottom-right corner at x 232, 18 pixels below the header's bottom
            // edge.
            graphics.drawImage(this.pageIndicator, 232, 37 + ListPanel.headerHeight + 18, 40);
        }
    }

    /**
     * Renders a label such as "2/5" with labelLoader for drawItems.
     */
    public final void setPageCount(int page, int pageCount) {
        this.pageIndicator = labelLoader.renderText(page + "/" + pageCount, false)[0];
    }

    /**
     * Restarts browsing with no row confirmed, and applies a pending selection when one is
     * non-negative.
     */
    public final void reset() {
        this.chosenIndex = -1;
        this.animTicks = 0;
        this.elapsedTicks = 0;
        this.state = 1;
        if (this.pendingSelect >= 0) {
            this.selectedIndex = this.pendingSelect;
            this.pendingSelect = -1;
        }
    }

    /**
     * Row type 1 keeps both rendered images, as drawItems picks between them by selection.
     */
    private static Object[] makeHighlightItem(String text) {
        Object[] item = new Object[3];
        item[0] = textLoader.renderText(text, true);
        item[1] = new Integer(1);
        item[2] = text;
        return item;
    }

    /**
     * Row type 0 keeps only element 1 of the rendered pair, or null when nothing was rendered.
     */
    private static Object[] makePlainItem(String text) {
        Object[] item = new Object[3];
        Image[] rendered = textLoader.renderText(text, true);
        if (rendered != null) {
            item[0] = rendered[1];
        }
        item[1] = new Integer(0);
        item[2] = text;
        return item;
    }

    /**
     * Row type 2 outside editing: layout 0 holds the whole text and layout 1 an empty string, as
     * if the caret were at the end.
     */
    private static Object[] makeSplitItem(String text) {
        Object[] item = new Object[3];
        item[0] = new int[][]{textLoader.layoutText(text.substring(0, text.length())), textLoader.layoutText(text.substring(text.length(), text.length()))};
        item[1] = new Integer(2);
        item[2] = text;
        return item;
    }

    /**
     * Turns a spec array, each entry {kind, align, content} from makeItemData, into drawable parts
     * at the same indexes; slot 2 keeps the specs for drawItems. Kinds 0 and 1 are text lines in
     * the two fonts, 2 a ready Image, 3 a left/right String pair, 4 and 5 three Strings with a dot
     * leader, 4 coloured 0xFFFF00 and 5 plain.
     */
    private static Object[] makeGroupItem(Object data, int kind) {
        Object[] item = new Object[3];
        Object[] specs = (Object[]) data;
        Object[] parts = new Object[specs.length];

        for (int lineIdx = 0; lineIdx < specs.length; lineIdx++) {
            Object[] spec = (Object[]) specs[lineIdx];
            int type = ((Integer) spec[0]).intValue();

            if (type == 0) {
                Image[] rendered = textLoader.renderText((String) spec[2], true);
                if (rendered != null) {
                    parts[lineIdx] = rendered[1];
                }
            } else if (type == 1) {
                Image[] rendered = labelLoader.renderText((String) spec[2], true);
                parts[lineIdx] = rendered[0];
            } else if (type == 2) {
                parts[lineIdx] = (Image) spec[2];
            } else if (type == 3) {
                Image[] pair = new Image[2];
                String[] texts = (String[]) spec[2];
                Image[] rightRendered = textLoader.renderText(texts[1], true);
                if (rightRendered != null) {
                    pair[1] = rightRendered[1];
                }
                // 228 is the text width between x 7 and x 235.
                if (pair[1].getWidth() + textLoader.stringWidth(texts[0]) > 228) {
                    // shorten the left text and put an ellipsis before its last character
                    int ellipsisWidth = textLoader.stringWidth("...");
                    int available = 228 - pair[1].getWidth();
                    String shortened = texts[0];
                    // Each pass drops the second-to-last character and keeps the last, so
                    // "Abcdefgh" becomes "Abcdefh", then "Abcdeh", until the text plus "..." fits;
                    // "..." is then put before the kept character, as in "Abc...h".
                    while (available < textLoader.stringWidth(shortened) + ellipsisWidth) {
                        shortened = shortened.substring(0, shortened.length() - 2) + shortened.charAt(shortened.length() - 1);
                    }
                    String withEllipsis = shortened.substring(0, shortened.length() - 1) + "..." + shortened.charAt(shortened.length() - 1);
                    Image[] leftRendered = textLoader.renderText(withEllipsis, true);
                    if (leftRendered != null) {
                        pair[0] = leftRendered[1];
                    }
                } else {
                    Image[] leftRendered = textLoader.renderText(texts[0], true);
                    if (leftRendered != null) {
                        pair[0] = leftRendered[1];
                    }
                }
                parts[lineIdx] = pair;
            } else if (type == 4) {
                Image[] columns = new Image[4];
                String[] texts = (String[]) spec[2];
                columns[0] = labelLoader.renderColored(texts[0], 16776960);
                columns[1] = labelLoader.renderColored(texts[1], 16776960);
                columns[2] = labelLoader.renderColored(texts[2], 16776960);
                // The leader is built only when the number column rendered.
                if (columns[0] != null) {
                    // Leader space is 228 minus value, label and number widths, the number
                    // counting at least 12; widths 40 and 80 with a 10-wide number give 96, which
                    // is 24 dots of width 4. A negative space yields an empty leader.
                    int dotsSpace = 228 - columns[2].getWidth() - columns[1].getWidth();
                    if (columns[0] != null) {
                        if (columns[0].getWidth() > 12) {
                            dotsSpace -= columns[0].getWidth();
                        } else {
                            dotsSpace -= 12;
                        }
                    }
                    int dotWidth = labelLoader.stringWidth(".");
                    String dots = "";
                    for (int count = dotsSpace / dotWidth; count > 0; count--) {
                        dots = dots + ".";
                    }
                    columns[3] = labelLoader.renderColored(dots, 16776960);
                }
                parts[lineIdx] = columns;
            } else if (type == 5) {
                Image[] columns = new Image[4];
                String[] texts = (String[]) spec[2];
                Image[] first = labelLoader.renderText(texts[0], false);
                if (first != null) {
                    columns[0] = first[0];
                }
                Image[] second = labelLoader.renderText(texts[1], false);
                if (second != null) {
                    columns[1] = second[0];
                }
                Image[] third = labelLoader.renderText(texts[2], false);
                if (third != null) {
                    columns[2] = third[0];
                }
                if (columns[0] != null) {
                    int dotsSpace = 228 - columns[2].getWidth() - columns[1].getWidth();
                    if (columns[0] != null) {
                        if (columns[0].getWidth() > 12) {
                            dotsSpace -= columns[0].getWidth();
                        } else {
                            dotsSpace -= 12;
                        }
                    }
                    int dotWidth = labelLoader.stringWidth(".");
                    String dots = "";
                    for (int count = dotsSpace / dotWidth; count > 0; count--) {
                        dots = dots + ".";
                    }
                    Image[] dotsRendered = labelLoader.renderText(dots, false);
                    if (dotsRendered != null) {
                        columns[3] = dotsRendered[0];
                    }
                }
                parts[lineIdx] = columns;
            }
        }

        item[0] = parts;
        item[1] = new Integer(kind);
        item[2] = data;
        return item;
    }

    /**
     * Appends a row built by the helper for its type (0 plain, 1 selectable, 2 editable, 3 or 4
     * group); other types add nothing but still reset to browsing with no selection and restart
     * the timers.
     */
    public final void addItem(int type, Object obj) {
        if (type == 1) {
            this.items.addElement(makeHighlightItem((String) obj));
        } else if (type == 0) {
            this.items.addElement(makePlainItem((String) obj));
        } else if (type == 2) {
            this.items.addElement(makeSplitItem((String) obj));
        } else if (type == 3 || type == 4) {
            this.items.addElement(makeGroupItem(obj, type));
        }
        this.animTicks = 0;
        this.elapsedTicks = 0;
        this.state = 1;
        this.selectedIndex = -1;
    }

    /**
     * UP and DOWN move to the previous or next row of type 1 or 2, wrapping around and skipping
     * types 0, 3 and 4. With no selection (-1), DOWN picks the first selectable row and UP the
     * last. FIRE confirms only when a row is selected.
     */
    private void moveSelection() {
        switch (InputState.gameAction) {
            case 1:
                if (InputState.keyPressed) {
                    for (int i = this.selectedIndex; i - 1 >= 0; i--) {
                        int type = ((Integer) ((Object[]) this.items.elementAt(i - 1))[1]).intValue();
                        if (type != 0 && type != 3 && type != 4) {
                            this.selectedIndex = i - 1;
                            this.animTicks = 0;
                            this.elapsedTicks = 0;
                            return;
                        }
                    }
                    // Nothing above: wrap and search upward from the last row, which may come back
                    // to the current row.
                    for (int i = this.items.size(); i - 1 >= 0; i--) {
                        int type = ((Integer) ((Object[]) this.items.elementAt(i - 1))[1]).intValue();
                        if (type != 0 && type != 3 && type != 4) {
                            this.selectedIndex = i - 1;
                            this.animTicks = 0;
                            this.elapsedTicks = 0;
                            return;
                        }
                    }
                    return;
                }
                break;
            case 6:
                if (InputState.keyPressed) {
                    for (int i = this.selectedIndex; i + 1 < this.items.size(); i++) {
                        int type = ((Integer) ((Object[]) this.items.elementAt(i + 1))[1]).intValue();
                        if (type != 0 && type != 3 && type != 4) {
                            this.selectedIndex = i + 1;
                            this.animTicks = 0;
                            this.elapsedTicks = 0;
                            return;
                        }
                    }
                    // Nothing below: wrap and search downward from row 0.
                    for (int i = -1; i + 1 < this.items.size(); i++) {
                        int type = ((Integer) ((Object[]) this.items.elementAt(i + 1))[1]).intValue();
                        if (type != 0 && type != 3 && type != 4) {
                            this.selectedIndex = i + 1;
                            this.animTicks = 0;
                            this.elapsedTicks = 0;
                            return;
                        }
                    }
                    return;
                }
                break;
            case 8:
                if (InputState.keyPressed && this.selectedIndex >= 0) {
                    this.animTicks = 0;
                    this.elapsedTicks = 0;
                    this.chosenIndex = this.selectedIndex;
                    this.state = 4;
                }
                break;
        }
    }

    /**
     * Replaces one row in place; unlike addItem it keeps state and selection and only restarts the
     * timers.
     */
    public final void setItemAt(int index, int type, Object obj) {
        if (type == 1) {
            this.items.setElementAt(makeHighlightItem((String) obj), index);
        } else if (type == 0) {
            this.items.setElementAt(makePlainItem((String) obj), index);
        } else if (type == 2) {
            this.items.setElementAt(makeSplitItem((String) obj), index);
        } else if (type == 3 || type == 4) {
            this.items.setElementAt(makeGroupItem(obj, type), index);
        }
        this.animTicks = 0;
        this.elapsedTicks = 0;
    }

    /**
     * One line spec for a group, read by makeGroupItem and drawItems as kind, alignment and
     * content.
     */
    public static Object[] makeItemData(int type, int align, Object content) {
        return new Object[]{new Integer(type), new Integer(align), content};
    }

    /**
     * Enters state 3 on the selected row with the caret at the end and no open cycle; requestEdit
     * makes the first key clear the text. selectedIndex must name a row whose slot 2 is a String.
     */
    public final void beginEdit(boolean requestEdit) {
        Object[] item = (Object[]) this.items.elementAt(this.selectedIndex);
        String text = (String) item[2];
        ListPanel.caretPos = text.length();
        ListPanel.heldKeyIndex = -1;
        item[0] = new int[][]{textLoader.layoutText(text.substring(0, ListPanel.caretPos)), textLoader.layoutText(text.substring(ListPanel.caretPos, text.length()))};
        this.state = 3;
        this.editRequested = requestEdit;
    }

    /**
     * For type 2 rows this is the text as last edited.
     */
    public final String getText(int index) {
        Object[] item = (Object[]) this.items.elementAt(index);
        return (String) item[2];
    }

    public final void setPreview(String text) {
        this.previewImage = textLoader.renderText(text, false)[0];
    }

    /**
     * Sets entry i to 255 * (cos((i - 10) * pi / 10) + 1) / 2: 0 at index 0, 127 at 5, 255 at 10,
     * falling to 6 at 19.
     */
    private static void initFadeTable() {
        int i = 20;
        while (true) {
            int index = i - 1;
            if (i <= 0) {
                return;
            }
            ListPanel.fadeTable[index] = (int) (((float) Math.cos((index - 10) * 0.3141592653589793) + 1.0f) / 2.0f * 255.0f);
            i = index;
        }
    }

    /**
     * Draws a slanted highlight band 20 pixels wide across the 240 x 15 glow strip at y 27.
     * progress sets the band's leading edge: 0 gives 240 * -0.0417 + 12, about 2, and 1 gives
     * about 262, so the band enters at the left and leaves past the right edge.
     */
    public static void drawGlowBar(Graphics graphics, float progress) {
        int progressMax = (int) (240.0f * (progress * 1.0833334f - 0.041666668f) + 10.0f + 2.0f);
        int rows = 15;
        while (true) {
            int row = rows - 1;
            if (rows <= 0) {
                break;
            }
            int rowStart = row * 240;
            int cols = 240;
            while (true) {
                int col = cols - 1;
                if (cols <= 0) {
                    break;
                }
                // Distance behind the leading edge, shifted one pixel per two rows to slant the
                // band; pixels 0 to 19 behind it show the glow with alpha capped by fadeTable, and
                // all others are fully transparent.
                int fadeIndex = progressMax - col - (row >> 1);
                if (fadeIndex >= 0 && fadeIndex < 20) {
                    int alpha = (ListPanel.glowSource[rowStart + col] >> 24) & 0xff;
                    if (alpha > ListPanel.fadeTable[fadeIndex]) {
                        alpha = ListPanel.fadeTable[fadeIndex];
                    }
                    ListPanel.glowBuffer[rowStart + col] = (alpha << 24) | (ListPanel.glowSource[rowStart + col] & 0xffffff);
                } else {
                    ListPanel.glowBuffer[rowStart + col] = 0;
                }
                cols = col;
            }
            rows = row;
        }
        graphics.setClip(0, 27, 240, 15);
        // Redrawing the top bar inside the clip erases the previous frame's band before the new
        // one is blended on.
        graphics.drawImage(ListPanel.topBar, 0, 0, 20);
        graphics.drawRGB(ListPanel.glowBuffer, 0, 240, 0, 27, 240, 15, true);
        graphics.setClip(0, 0, 240, 297);
    }

    /**
     * Clears the slide pair so the next panel drawn slides in over nothing. With showFrame it
     * draws a frame from y 41 to 295 (18 top, 218 line rows, 18 bottom) and centres titleImage in
     * the 256 pixels below y 41.
     */
    public static void drawTitle(Graphics graphics, float progress, boolean showFrame) {
        ListPanel.prevPanel = null;
        ListPanel.activePanel = null;
        graphics.drawImage(ListPanel.topBar, 0, 0, 20);
        ListPanel.drawGlowBar(graphics, progress);
        if (showFrame) {
            graphics.drawImage(ResourceBank.getImage(ImageKeys.FRAME_TOP), 2, 41, 20);
            Image lineImage = ResourceBank.getImage(ImageKeys.FRAME_LINE);
            int rows = 218;
            while (true) {
                int row = rows - 1;
                if (rows <= 0) {
                    break;
                }
                graphics.drawImage(lineImage, 2, 59 + row, 20);
                rows = row;
            }
            graphics.drawImage(ListPanel.titleImage, (240 - ListPanel.titleImage.getWidth()) / 2, 41 + (256 - ListPanel.titleImage.getHeight()) / 2, 20);
            graphics.drawImage(ResourceBank.getImage(ImageKeys.FRAME_BOTTOM), 2, 277, 20);
        }
    }

    /**
     * Full-height frame for type 4 rows: with top t the fill is 297 - t - 38 rows starting at t +
     * 18, so it always ends at y 277 where the bottom is drawn, whatever the header height.
     */
    private static void drawFooter(Graphics graphics) {
        int top = 37 + ListPanel.headerHeight + 2;
        graphics.drawImage(ResourceBank.getImage(ImageKeys.FRAME_TOP), 2, top, 20);
        int fillHeight = 297 - top - 2 - 36;
        Image lineImage = ResourceBank.getImage(ImageKeys.FRAME_LINE);
        int rows = fillHeight;
        while (true) {
            int row = rows - 1;
            if (rows <= 0) {
                break;
            }
            graphics.drawImage(lineImage, 2, top + 18 + row, 20);
            rows = row;
        }
        graphics.drawImage(ResourceBank.getImage(ImageKeys.FRAME_BOTTOM), 2, 277, 20);
    }

    /**
     * Same dispatch without a time input and without sliding, but elapsedTicks does not advance,
     * so blinking and the 1000-unit multi-tap and hold timers stand still.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 1:
                this.slideX = 240;
                this.clipX = -1;
                this.drawItems(graphics);
                graphics.drawImage(ResourceBank.getImage(22), 0, 37, 20);
                graphics.drawImage(ListPanel.topBar, 0, 0, 20);
                this.moveSelection();
                break;
            case 2:
                this.confirmSelection();
                break;
            case 3:
                this.slideX = 240;
                this.clipX = -1;
                this.drawItems(graphics);
                graphics.drawImage(ResourceBank.getImage(22), 0, 37, 20);
                graphics.drawImage(ListPanel.topBar, 0, 0, 20);
                this.handleKeyInput();
                break;
            case 4:
                return;
        }
        if (this.showCorner) {
            graphics.drawImage(ResourceBank.getImage(18), 240, 297, 40);
        }
        ListPanel.animTicks++;
    }
}
