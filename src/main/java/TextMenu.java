/*
 * Draws a 208 × 208 list menu and handles its keypad input. Rows, editable text fields and framed
 * panels are all entries in one Vector. Static setup must run first: loadImages builds the shared
 * row, edge, bar and fade images into ResourceCache, loadAssets prepares the progress strip, and
 * setLoaders installs the two text loaders that every constructor and item factory uses. Each
 * frame, paint dispatches on state: navigation and text entry draw the items and then read the
 * GameCanvas key fields, and confirming a row sets exitIndex and moves to state 4, where painting
 * stops until reset. Frame timers, the multi-tap cursor and the active and leaving menus are
 * static, so every menu shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextMenu
implements Screen, Drawable
{
    /**
     * Drawn last in slideIn and in the static paint, over the items and header. It is also redrawn
     * behind the progress strip.
     */
    public static Image backdrop;
    /**
     * ARGB strip read as 13 rows of 208 pixels by drawProgress; blendPixels is its output buffer
     * of the same length, refilled on each call.
     */
    private static int[] sourcePixels;
    private static int[] blendPixels;
    private static Image titleImage;
    private Image previewImage;
    /**
     * Cursor bar two pixels wide and one main-loader row tall, built in setLoaders.
     */
    private static Image highlightImage;
    /**
     * When true, both paint methods end by drawing image 20 with its bottom-right corner at (208,
     * 208); anchor 40 is BOTTOM|RIGHT.
     */
    public boolean showOverlay = true;
    public static boolean assetsReady = false;
    /**
     * Vertical offset that centres a main-loader text row inside a 22-pixel item row.
     */
    private static int rowOffset;
    private static int highlightWidth;
    /**
     * Height of image 24, the header drawn at y 33; the first item starts 2 pixels below it.
     */
    private static int headerHeight;
    /**
     * Scratch buffer of 200 × 22 pixels, used only while loadImages calls createRows and then
     * dropped.
     */
    private static int[] tempPixels;
    /**
     * Index into items of the highlighted entry. It is -1 after addItem until a key moves onto a
     * row.
     */
    public int selected;
    /**
     * Index of the confirmed entry, or -1 while the menu is open; it is set each time state
     * becomes 4.
     */
    public int exitIndex = -1;
    /**
     * Each entry is an Object[3]: [0] the rendered form, [1] an Integer type (0 to 4, as drawItems
     * handles them), [2] the source text or panel data.
     */
    private Vector items = new Vector();
    /**
     * frameCount and elapsedTime count frames and accumulated dt since the last reset point.
     * elapsedTime drives the 500 blink period and the 1000 multi-tap timeout. The constructor,
     * addItem, replaceItem, reset and selection changes zero both.
     */
    private static int frameCount;
    private static int elapsedTime;
    /**
     * Menu sliding out during a transition. slideIn sets it to the active menu itself once the
     * slide ends, which marks the transition as done.
     */
    private static TextMenu leavingMenu;
    private static TextMenu activeMenu;
    /**
     * Right edge of the visible part of this menu while it slides in; it runs from -16 up to 208
     * in steps of 16.
     */
    public int slideX;
    /**
     * Left edge from which this menu is still drawn while it is being pushed out; -1 otherwise.
     */
    private int clipX = -1;
    public static TextImageLoader loader;
    public static TextImageLoader fontLoader;
    /**
     * If zero or more, the next reset applies this index as the selection and then sets it to -1.
     * It starts at 0, so the first reset selects entry 0 unless the index is changed first.
     */
    public int queuedIndex;
    /**
     * Set by beginEdit(true): the first qualifying key press in text entry wipes the field before
     * any typing.
     */
    private boolean needsReset;
    /**
     * Derived in loadImages from the header height; see the example there.
     */
    public static int contentHeight;
    /**
     * Multi-tap state. lastRepeatTime is when the last edit or key release happened, repeatIndex
     * is the digit being cycled (-1 for none), and repeatStep is the position in that digit's
     * character list.
     */
    private static int lastRepeatTime;
    private static int repeatIndex = -1;
    private static int repeatStep;
    /**
     * Insertion point in the edited text, counted in characters; the field's layout is split here
     * for drawing.
     */
    private static int cursorPos;
    /**
     * Key codes 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 values, so the array index is the digit
     * itself.
     */
    private static int[] digitKeys =
    {
        48, 49, 50, 51, 52,
        53, 54, 55, 56, 57
    };
    private Image hintImage;
    /**
     * Bell-shaped opacity profile for the progress band, filled by initAlphaTable.
     */
    private static final int[] alphaTable = new int[20];
    /**
     * 1 navigate, 2 confirm immediately, 3 text entry, 4 finished; both paint methods draw nothing
     * in state 4.
     */
    private int state;

    /**
     * Needs setLoaders to have run, because loader is static. If the load returns null, the menu
     * simply has no preview image.
     */
    public TextMenu(String text)
    {
        GameCanvas.stepCounter++;
        Image[] images;
        if((images = loader.load(text, false)) != null)
            previewImage = images[0];
        frameCount = 0;
        elapsedTime = 0;
        state = 1;
    }

    /**
     * Must run before drawProgress, which needs both alphaTable and a blendPixels buffer matching
     * sourcePixels.
     */
    public static void loadAssets()
        throws Exception
    {
        initAlphaTable();
        sourcePixels = (int[])ResourceCache.fetch(6, 0);
        blendPixels = new int[sourcePixels.length];
        backdrop = (Image)ResourceCache.fetch(7, 0);
        assetsReady = true;
    }

    /**
     * Builds the shared images into ResourceCache once: three 200 × 22 row backgrounds, a 200 × 14
     * top edge with an upside-down copy, a 200 × 1 fill bar and a 15 × 208 fade strip. It also
     * records headerHeight and contentHeight.
     */
    public static void loadImages()
        throws Exception
    {
        tempPixels = new int[4400];
        ResourceCache.put(Drawable.ITEM_IDLE, createRows(10, 11, 12));
        ResourceCache.put(Drawable.ITEM_ICON, createRows(13, 14, 15));
        ResourceCache.put(Drawable.ITEM_SELECTED, createRows(16, 17, 18));
        tempPixels = null;
        ResourceCache.fetch(19, 2);
        ResourceCache.fetch(20, 2);
        int[] pixels = new int[2800];
        int[] right = new int[2800];
        int[] row;
        // Resource 21 holds rows of edge pixels w wide, with w stored as its last element; 14 rows
        // are used.
        int w = ((int[])(row = (int[])ResourceCache.fetch(21, 0)))[row.length - 1];
        int[] cap = (int[])ResourceCache.fetch(22, 0);
        // Copies each source row into the left end of a 200-pixel-wide row.
        for(int y = 14; y-- > 0;)
        {
            int src = y * w;
            int dst = y * 200;
            for(int x = w; x-- > 0;)
                pixels[dst + x] = row[src + x];

        }

        // Per row, the left w pixels are mirrored onto the right end, and the middle is filled
        // from cap, or with a fixed colour for rows past cap's length. Example: with w = 6, pixel
        // 0 lands on 199 and pixel 5 on 194, leaving 6 to 193 for the fill. Every row is therefore
        // symmetric, so reversing the whole index into right amounts to a vertical flip.
        for(int y = 14; y-- > 0;)
        {
            int base = y * 200;
            for(int x = w; x-- > 0;)
                pixels[base + 200 - 1 - x] = pixels[base + x];

            if(y < cap.length)
                for(int x = w; x < 200 - w; x++)
                    pixels[base + x] = cap[y];

            else
                for(int x = w; x < 200 - w; x++)
                    pixels[base + x] = 2133740640;

            // mirrored copy of the row for the bottom edge
            for(int x = 200; x-- > 0;)
                right[pixels.length - (base + x) - 1] = pixels[base + x];

        }

        ResourceCache.put(Drawable.HLINE, Image.createRGBImage(pixels, 200, 14, true));
        ResourceCache.put(Drawable.DIVIDER, Image.createRGBImage(right, 200, 14, true));
        int[] bar;
        // Resource 23 is one row w pixels long with no stored width. Its pixels go at both ends of
        // a 200-pixel bar, the right end reversed, so bar[0] lands at both 0 and 199.
        w = (bar = (int[])ResourceCache.fetch(23, 0)).length;
        row = new int[200];
        for(int x = w; x-- > 0;)
        {
            row[199 - x] = bar[x];
            row[x] = bar[x];
        }

        for(int x = w; x < 200 - w; x++)
            row[x] = 2133740640;

        ResourceCache.put(Drawable.BAR, Image.createRGBImage(row, 200, 1, true));
        headerHeight = ((Image)ResourceCache.fetch(24, 2)).getHeight();
        // For i from 0 to 7, columns i and 14 - i get alpha 255 * i / 8. Opacity therefore rises
        // from 0 at both edges to 223 at column 7. slideIn draws the strip at slideX - 7, so that
        // column sits on the moving edge.
        int[] gradient = new int[3120];
        for(int i = 8; i-- > 0;)
        {
            int alpha = 255 * i / 8;
            int color = alpha << 24 | 0x5a738c;
            for(int y = 208; y-- > 0;)
            {
                gradient[y * 15 + i] = color;
                gradient[y * 15 + (15 - 1 - i)] = color;
            }

        }

        ResourceCache.put(Drawable.GRADIENT, Image.createRGBImage(gradient, 15, 208, true));
        // Example: a header 20 pixels tall gives 33 + 20 + 2 + 14 = 69, the first y below a
        // panel's top edge.
        contentHeight = 33 + ResourceCache.image(24).getHeight() + 2 + 14;
    }

    /**
     * setLoaders must run again before any menu is built or item added, because those paths call
     * loader.
     */
    public static void releaseFonts()
    {
        loader = null;
        fontLoader = null;
    }

    /**
     * Must precede any constructor or item factory. Besides storing both loaders, it builds the
     * cursor bar, rowOffset and title from the main loader's row height.
     */
    public static void setLoaders(TextImageLoader mainLoader, TextImageLoader smallLoader, String text)
    {
        loader = mainLoader;
        fontLoader = smallLoader;
        int[] pixels = new int[2 * loader.rowHeight];
        // Whitens both columns for rows 2 to rowHeight - 2, leaving the top two rows and the last
        // row transparent; with rowHeight 14 that is rows 2 to 12.
        for(int i = loader.rowHeight - 2; i > 1; i--)
        {
            pixels[i << 1] = 0xffffffff;
            pixels[(i << 1) + 1] = 0xffffffff;
        }

        highlightImage = Image.createRGBImage(pixels, 2, loader.rowHeight, true);
        // Example: rowHeight 14 gives (22 - 14) / 2 = 4.
        rowOffset = (22 - loader.rowHeight) / 2;
        highlightWidth = highlightImage.getWidth();
        titleImage = loader.load(text, true)[1];
    }

    /**
     * Builds a 200 × 22 row in tempPixels, which must already be allocated. The pixels fetched for
     * rightIndex go at the left end and those for leftIndex at the right end, and the middle of
     * row y is bg[y]. Each edge array stores its width in its last element.
     */
    private static Image createRows(int bgIndex, int leftIndex, int rightIndex)
        throws Exception
    {
        int[] bg = (int[])ResourceCache.fetch(bgIndex, 0);
        int[] left;
        int leftW = ((int[])(left = (int[])ResourceCache.fetch(leftIndex, 0)))[left.length - 1];
        int[] right;
        int rightW = ((int[])(right = (int[])ResourceCache.fetch(rightIndex, 0)))[right.length - 1];
        for(int y = 22; y-- > 0;)
        {
            int row = y * 200;
            int rRow = y * rightW;
            for(int x = rightW; x-- > 0;)
                tempPixels[row + x] = right[rRow + x];

            // Fills columns rightW through 200 - leftW - 1; with rightW 6 and leftW 8 that is
            // columns 6 to 191.
            for(int x = 200 - leftW; x-- > rightW;)
                tempPixels[row + x] = bg[y];

            int lRow = row + (200 - leftW);
            int lSrc = y * leftW;
            for(int x = leftW; x-- > 0;)
                tempPixels[lRow + x] = left[lSrc + x];

        }

        return Image.createRGBImage(tempPixels, 200, 22, true);
    }

    /**
     * Animated paint: dt is added to elapsedTime after drawing. Drawing happens before key
     * handling, so this frame's key effects appear on the next frame.
     */
    public final void paint(Graphics g, int dt)
    {
        switch(state)
        {
        case 1: // '\001'
            slideIn(g);
            moveSelection();
            break;

        case 2: // '\002'
            // Confirms the current selection without drawing anything.
            finishSelection();
            break;

        case 3: // '\003'
            slideIn(g);
            handleTextInput();
            break;

        // Returns before the overlay and before the counters advance.
        case 4: // '\004'
            return;
        }
        if(showOverlay)
            g.drawImage(ResourceCache.image(20), 208, 208, 40);
        frameCount++;
        elapsedTime += dt;
    }

    // multi-tap text entry on the number keys
    private void handleTextInput()
    {
        // Edits item[2] of the selected entry. The local text keeps the value from the start of
        // this frame, so each branch builds its new string from it.
        Object[] item;
        String text = (String)(item = (Object[])items.elementAt(selected))[2];
        boolean dirty = false;
        // With needsReset, the first key press wipes the field. The exception is the confirm
        // action from any key other than code 53, which keeps the existing text.
        if(GameCanvas.keyDown && (GameCanvas.lastKey != 8 || GameCanvas.keyCode == 53) && needsReset)
        {
            text = "";
            item[2] = "";
            cursorPos = 0;
            needsReset = false;
            dirty = true;
        }
        // Releasing a key restarts the clock, so the one-second limits below count from the last
        // release or edit.
        if(GameCanvas.keyUp)
            lastRepeatTime = elapsedTime;
        // A digit key works in two ways. Tapping the cycling key again cycles the character before
        // the cursor through keyChars[n]. Any other digit inserts its first character at the
        // cursor, but only while the text has at most 8 characters, so typing stops at 9. Example:
        // tapping 2 twice quickly inserts keyChars[2][0], then turns it into keyChars[2][1].
        for(int n = digitKeys.length; n-- > 0;)
        {
            if(digitKeys[n] == GameCanvas.keyCode && GameCanvas.keyDown)
                if(repeatIndex == n)
                {
                    repeatStep = (repeatStep + 1) % TextImageLoader.keyChars[n].length;
                    if(cursorPos > 0)
                        item[2] = text.substring(0, cursorPos - 1) + TextImageLoader.keyChars[n][repeatStep] + text.substring(cursorPos, text.length());
                    dirty = true;
                } else
                if(text.length() <= 8F)
                {
                    repeatStep = 0;
                    repeatIndex = n;
                    // Key 0 at the start of the field inserts nothing but still becomes the
                    // cycling key. A later tap of 0 then only advances repeatStep, since no
                    // character sits before the cursor.
                    if(GameCanvas.keyCode == 48 && cursorPos == 0)
                        break;
                    item[2] = text.substring(0, cursorPos) + TextImageLoader.keyChars[n][repeatStep] + text.substring(cursorPos, text.length());
                    cursorPos++;
                    dirty = true;
                }
            // Holding the cycling key for over 1000 since the last edit puts the digit itself in
            // place of the character before the cursor, or prepends it at position 0. It fires
            // once, because the check just below sees the same stale lastRepeatTime and clears
            // repeatIndex in the same frame.
            if(digitKeys[n] == GameCanvas.keyCode && GameCanvas.keyHeld && elapsedTime - lastRepeatTime > 1000 && repeatIndex == n)
            {
                if(cursorPos == 0)
                {
                    item[2] = n + text;
                    cursorPos++;
                } else
                {
                    item[2] = text.substring(0, cursorPos - 1) + n + text.substring(cursorPos, text.length());
                }
                dirty = true;
                GameCanvas.addScore();
            }
        }

        // 1000 without edits or releases ends the multi-tap cycle, so the next tap of the same key
        // inserts a new character.
        if(elapsedTime - lastRepeatTime > 1000)
        {
            repeatIndex = -1;
            lastRepeatTime = elapsedTime;
        }

        // Key codes -8 and -7 delete the character before the cursor.
        if(GameCanvas.keyDown && (GameCanvas.keyCode == -8 || GameCanvas.keyCode == -7) && text.length() > 0 && cursorPos > 0)
        {
            Object target = (Object[])item;
            int key = 2;
            String trimmed = text.substring(0, cursorPos - 1) + text.substring(cursorPos, text.length());
            // Stores the shortened text, then drops one leading space per pass until item[2] no
            // longer starts with one. Example: "a b" with the cursor after "a" becomes " b", then
            // "b".
            do
            {
                ((Object []) (target))[key] = trimmed;
                if(!((String)item[2]).startsWith(" "))
                    break;
                target = (Object[])item;
                key = 2;
                trimmed = ((String)item[2]).substring(1);
            } while(true);
            cursorPos--;
            repeatIndex = -1;
            lastRepeatTime = elapsedTime;
            dirty = true;
        }
        // Cursor moves and confirm run only when no edit happened this frame. The keyCode checks
        // ignore the action when it comes from codes 54, 52 or 53, the number keys 6, 4 and 5.
        if(!dirty)
        {
            switch(GameCanvas.lastKey)
            {
            case 5: // '\005'
                if(GameCanvas.keyDown && GameCanvas.keyCode != 54)
                {
                    if(cursorPos < ((String)item[2]).length())
                        cursorPos++;
                    repeatIndex = -1;
                    dirty = true;
                }
                break;

            case 2: // '\002'
                if(GameCanvas.keyDown && GameCanvas.keyCode != 52)
                {
                    if(cursorPos > 0)
                        cursorPos--;
                    repeatIndex = -1;
                    dirty = true;
                }
                break;

            case 8: // '\b'
                // Confirm trims the text, and a field with nothing left stays in text entry.
                // Otherwise the field is laid out unsplit, with an empty second part, and the menu
                // exits on this entry.
                if(GameCanvas.keyDown && GameCanvas.keyCode != 53)
                {
                    item[2] = ((String)item[2]).trim();
                    if(((String)item[2]).length() == 0)
                        return;
                    item[0] = new int[][] {
                        loader.layout((String)item[2]), loader.layout("")
                    };
                    frameCount = 0;
                    elapsedTime = 0;
                    exitIndex = selected;
                    state = 4;
                }
                break;
            }
        }
        // Re-lays out the text split at cursorPos, so drawItems can place the cursor bar between
        // the two parts. It also restarts the timeout.
        if(dirty)
        {
            String label = (String)item[2];
            item[0] = new int[][] {
                loader.layout(label.substring(0, cursorPos)), loader.layout(label.substring(cursorPos, label.length()))
            };
            lastRepeatTime = elapsedTime;
        }
    }

    /**
     * Used by state 2 to exit at once with the current selection.
     */
    private void finishSelection()
    {
        exitIndex = selected;
        state = 4;
    }

    /**
     * When a different menu starts painting, the previous active menu becomes the leaving one and
     * this menu's slideX starts at -16. Each frame adds 16, drawing this menu clipped to 0..slideX
     * and the leaving menu from slideX rightwards. Example: from -16 the values run 0, 16, ...
     * 208, so the slide takes 14 frames. On the next frame leavingMenu becomes this, and slideX
     * then stays at 208.
     */
    private void slideIn(Graphics g)
    {
        if(activeMenu != this)
        {
            // Resets the clip of the menu pushed out in the previous transition, so it draws in
            // full if it becomes active again.
            if(leavingMenu != null)
                leavingMenu.clipX = -1;
            leavingMenu = activeMenu;
            activeMenu = this;
            slideX = -16;
        }
        if(leavingMenu != this)
        {
            clipX = -1;
            if(slideX < 208)
            {
                slideX += 16;
                if(leavingMenu != null)
                {
                    // A negative slideX is treated as 0 for the leaving menu's clip.
                    leavingMenu.clipX = slideX < 0 ? 0 : slideX;
                    leavingMenu.drawItems(g);
                }
            } else
            {
                leavingMenu = this;
            }
        } else
        {
            slideX = 208;
        }
        // At slideX 0 none of this menu is visible yet, so drawing is skipped.
        if(slideX > 0)
            drawItems(g);
        // The full clip is restored before the edge fade, the header and the backdrop are drawn
        // over the items.
        g.setClip(0, 0, 208, 208);
        if(slideX < 208)
            g.drawImage(ResourceCache.image(Drawable.GRADIENT), slideX - 7, 0, 20);
        g.drawImage(ResourceCache.image(24), 0, 33, 20);
        g.drawImage(backdrop, 0, 0, 20);
    }

    /**
     * Clips to this menu's visible part, then lays items out downwards from 2 pixels below the
     * header. Types 0 to 2 take 24 pixels each (a 22-pixel background plus a 2-pixel gap). A panel
     * takes 14 for its top edge, the height of each line, and 16 after the last line. Anchor 20 is
     * TOP|LEFT.
     */
    private void drawItems(Graphics g)
    {
        if(clipX >= 0)
            g.setClip(clipX, 0, 208 - clipX, 208);
        else
            g.setClip(0, 0, slideX, 208);
        // The preview is right-aligned to x 199 on the header line.
        if(previewImage != null)
            g.drawImage(previewImage, 199 - previewImage.getWidth(), 33 + rowOffset, 20);
        int y = 33 + (headerHeight + 2);
        for(int i = 0; i < items.size(); i++)
        {
            Object[] item;
            int type;
            if((type = ((Integer)(item = (Object[])items.elementAt(i))[1]).intValue()) == 0)
            {
                Image image = (Image)item[0];
                g.drawImage(ResourceCache.image(Drawable.ITEM_ICON), 4, y, 20);
                if(image != null)
                    g.drawImage(image, 11, y + rowOffset, 20);
                y += 24;
                continue;
            }
            if(type == 1)
            {
                Image[] label = (Image[])item[0];
                // An unselected text row draws label[1] on the idle background; the selected row
                // draws label[0] on the selected background.
                if(i != selected)
                {
                    g.drawImage(ResourceCache.image(Drawable.ITEM_IDLE), 4, y, 20);
                    if(label != null)
                        g.drawImage(label[1], 11, y + rowOffset, 20);
                    y += 24;
                    continue;
                }
                g.drawImage(ResourceCache.image(Drawable.ITEM_SELECTED), 4, y, 20);
                // Image 19 blinks near the right edge: it shows while elapsedTime % 500 is below
                // 250, so half of each period.
                if(elapsedTime % 500 < 250)
                    g.drawImage(ResourceCache.image(19), 185, y + 4, 20);
                if(label != null)
                    g.drawImage(label[0], 11, y + rowOffset, 20);
                y += 24;
                continue;
            }
            if(type == 2)
            {
                // Editable fields always use the selected background. item[0] holds two layouts,
                // the text before and after the cursor.
                int[][] digits = (int[][])item[0];
                g.drawImage(ResourceCache.image(Drawable.ITEM_SELECTED), 4, y, 20);
                if(elapsedTime % 500 < 250)
                    g.drawImage(ResourceCache.image(19), 185, y + 4, 20);
                // Outside text entry only the first layout is drawn; createPairItem and confirm
                // leave the whole text in it.
                if(state == 3)
                {
                    if(clipX >= 0)
                        g.setClip(clipX, 0, 208 - clipX, 208);
                    else
                        g.setClip(0, 0, slideX, 208);
                    if(digits[0] != null)
                        loader.draw(g, digits[0], 11, y + rowOffset);
                    // The cursor goes after the first part, offset by digits[0][0], or by
                    // spaceWidth when that part is null. It blinks only while no multi-tap cycle
                    // is pending. The second part starts highlightWidth further right.
                    int px = 11 + (digits[0] != null ? digits[0][0] : loader.spaceWidth);
                    if(elapsedTime % 500 < 250 && repeatIndex < 0)
                        g.drawImage(highlightImage, px, y + rowOffset, 20);
                    int ax = px + highlightWidth;
                    if(digits[1] != null)
                        loader.draw(g, digits[1], ax, y + rowOffset);
                } else
                if(digits != null)
                    loader.draw(g, digits[0], 11, y + rowOffset);
                y += 24;
                continue;
            }
            // For type 3, the panel draws a top edge, one bar row behind every pixel row of its
            // lines, and a bottom divider. Type 4 draws drawFooter's fixed frame instead, with its
            // lines on top. item[2] lists newItem entries: element 0 selects the line kind and
            // element 1 the alignment (1 centred, 2 right-aligned to x 199, otherwise x 11).
            if(type == 3 || type == 4)
            {
                if(type == 3)
                    g.drawImage(ResourceCache.image(Drawable.HLINE), 4, y, 20);
                else
                    drawFooter(g);
                y += 14;
                Object[] flags = (Object[])item[2];
                Object[] rows = (Object[])item[0];
                for(int k = 0; k < flags.length; k++)
                {
                    // Lines that failed to load, or whose kind is not handled, are null and take
                    // no space.
                    if(rows[k] == null)
                        continue;
                    Object[] flag;
                    int align = ((Integer)(flag = (Object[])flags[k])[1]).intValue();
                    int imageType = ((Integer)flag[0]).intValue();
                    Image bar = ResourceCache.image(Drawable.BAR);
                    // Kind 3 draws two main-loader texts, one at x 11 and one right-aligned to x
                    // 199.
                    if(imageType == 3)
                    {
                        Image[] pair = (Image[])rows[k];
                        if(type == 3)
                        {
                            for(int j = loader.rowHeight; j-- > 0;)
                                g.drawImage(bar, 4, y + j, 20);

                        }
                        g.drawImage(pair[0], 11, y, 20);
                        g.drawImage(pair[1], 199 - pair[1].getWidth(), y, 20);
                        y += loader.rowHeight;
                        continue;
                    }
                    // Kinds 4 and 5 draw, in order: a first label right-aligned to x 19 if
                    // narrower than 8, otherwise starting at x 11; then the second label, the dot
                    // filler, and finally the third label right-aligned to 199. Each takes one
                    // small-loader row.
                    if(imageType == 4 || imageType == 5)
                    {
                        Image[] pair = (Image[])rows[k];
                        if(type == 3)
                        {
                            for(int j = fontLoader.rowHeight; j-- > 0;)
                                g.drawImage(bar, 4, y + j, 20);

                        }
                        int px = 11;
                        if(pair[0] != null)
                            if(pair[0].getWidth() < 8)
                            {
                                g.drawImage(pair[0], 19 - pair[0].getWidth(), y, 20);
                                px += 8;
                            } else
                            {
                                g.drawImage(pair[0], 11, y, 20);
                                px = 11 + pair[0].getWidth();
                            }
                        g.drawImage(pair[1], px, y, 20);
                        px += pair[1].getWidth();
                        if(pair[3] != null)
                            g.drawImage(pair[3], px, y, 20);
                        g.drawImage(pair[2], 199 - pair[2].getWidth(), y, 20);
                        y += fontLoader.rowHeight;
                        continue;
                    }
                    // A kind 2 image moves down one pixel; in a type 3 panel it also gets one more
                    // bar row above it. It takes its own height rather than a loader row.
                    if(imageType == 2)
                        y++;
                    Image text = (Image)rows[k];
                    int px = 11;
                    if(align == 1)
                        px = (208 - text.getWidth()) / 2;
                    else
                    if(align == 2)
                        px = 199 - text.getWidth();
                    int h = imageType == 2 ? text.getHeight() : (imageType == 0 ? loader : fontLoader).rowHeight;
                    if(type == 3)
                    {
                        for(int j = h; j-- > 0;)
                            g.drawImage(bar, 4, y + j, 20);

                        if(imageType == 2)
                            g.drawImage(bar, 4, y - 1, 20);
                    }
                    g.drawImage(text, px, y, 20);
                    y += h;
                }

                // The divider is 14 tall; the extra 2 pixels separate the panel from the next
                // item.
                if(type == 3)
                    g.drawImage(ResourceCache.image(Drawable.DIVIDER), 4, y, 20);
                y += 16;
            }
        }

        // The page hint is anchored by its bottom-right corner at x 194, y = 33 + headerHeight +
        // 14.
        if(hintImage != null)
        {
            int arrowY = 33 + headerHeight + 14;
            g.drawImage(hintImage, 194, arrowY, 40);
        }
    }

    /**
     * Example: setHint(2, 5) renders "2/5" with the small loader.
     */
    public final void setHint(int current, int total)
    {
        hintImage = fontLoader.load(current + "/" + total, false)[0];
    }

    /**
     * Reopens the menu for navigation after it has exited, applying any queued selection.
     */
    public final void reset()
    {
        exitIndex = -1;
        frameCount = 0;
        elapsedTime = 0;
        state = 1;
        if(queuedIndex >= 0)
        {
            selected = queuedIndex;
            queuedIndex = -1;
        }
    }

    /**
     * Keeps both images from loader.load: drawItems shows [0] when the row is selected and [1]
     * otherwise. A null result leaves the label null, and drawing skips it.
     */
    private static Object[] createTextItem(String text)
    {
        Object item[] = new Object[3];
        item[0] = loader.load(text, true);
        item[1] = new Integer(1);
        item[2] = text;
        return item;
    }

    /**
     * Keeps only image [1]; a null load leaves item[0] null, which drawItems skips.
     */
    private static Object[] createImageItem(String text)
    {
        Object item[] = new Object[3];
        Image[] result;
        if((result = loader.load(text, true)) != null)
            item[0] = result[1];
        item[1] = new Integer(0);
        item[2] = text;
        return item;
    }

    /**
     * The first layout gets the whole text and the second an empty string, the same split
     * beginEdit makes with the cursor at the end.
     */
    private static Object[] createPairItem(String text)
    {
        Object item[] = new Object[3];
        item[0] = new int[][] {
            loader.layout(text.substring(0, text.length())), loader.layout(text.substring(text.length(), text.length()))
        };
        item[1] = new Integer(2);
        item[2] = text;
        return item;
    }

    /**
     * Renders data, an Object[] of newItem arrays, into a parallel array. Kinds 0 and 1 become one
     * image from the main or small loader, and kind 2 is an image used as is. Kind 3 becomes a
     * pair of main-loader images, and kinds 4 and 5 become four small-loader images forming a
     * dotted leader line. Any other kind leaves a null slot.
     */
    private static Object[] createListItem(Object data, int type)
    {
        Object[] result = new Object[3];
        Object[] source;
        Object[] target = new Object[(source = (Object[])data).length];
        for(int i = 0; i < source.length; i++)
        {
            Object[] entry;
            int kind;
            if((kind = ((Integer)(entry = (Object[])source[i])[0]).intValue()) == 0)
            {
                Image[] tmp;
                // A null load leaves this slot null.
                if((tmp = loader.load((String)entry[2], true)) == null)
                    continue;
                target[i] = tmp[1];
                continue;
            }
            if(kind == 1)
            {
                Image[] tmp = fontLoader.load((String)entry[2], true);
                target[i] = tmp[0];
                continue;
            }
            if(kind == 2)
            {
                target[i] = (Image)entry[2];
                continue;
            }
            Image segments[];
            if(kind == 3)
            {
                segments = new Image[2];
                String parts[] = (String[])entry[2];
                Image[] tmp;
                if((tmp = loader.load(parts[0], true)) != null)
                    segments[0] = tmp[1];
                if((tmp = loader.load(parts[1], true)) != null)
                    segments[1] = tmp[1];
            } else
            if(kind == 4)
            {
                // Kind 4 loads its three labels with the colour argument 0xffff00, rather than the
                // two-image form that kind 5 uses.
                segments = new Image[4];
                String labels[] = (String[])entry[2];
                segments[0] = fontLoader.load(labels[0], 0xffff00);
                segments[1] = fontLoader.load(labels[1], 0xffff00);
                segments[2] = fontLoader.load(labels[2], 0xffff00);
                if(segments[0] != null)
                {
                    // fill the gap between the labels with dots
                    int budget = 188 - segments[2].getWidth() - segments[1].getWidth();
                    if(segments[0] != null)
                        if(segments[0].getWidth() > 8)
                            budget -= segments[0].getWidth();
                        else
                            budget -= 8;
                    // The budget is the width between x 11 and 199 minus the second and third
                    // labels and the first label, reserving at least 8 for the first. The dot
                    // count is budget / dotWidth rounded down. Example: widths 20, 60 and 30 with
                    // a 3-pixel dot give 188 - 30 - 60 - 20 = 78, so 26 dots; a negative budget
                    // gives none.
                    int dotWidth = fontLoader.measure(".");
                    String dots = "";
                    for(int d = budget / dotWidth; d-- > 0;)
                        dots += ".";

                    segments[3] = fontLoader.load(dots, 0xffff00);
                }
            } else
            {
                // Kind 5 builds the same leader line from the first image of each two-image load.
                if(kind != 5)
                    continue;
                segments = new Image[4];
                String labels[] = (String[])entry[2];
                Image[] tmp;
                if((tmp = fontLoader.load(labels[0], false)) != null)
                    segments[0] = tmp[0];
                if((tmp = fontLoader.load(labels[1], false)) != null)
                    segments[1] = tmp[0];
                if((tmp = fontLoader.load(labels[2], false)) != null)
                    segments[2] = tmp[0];
                if(segments[0] != null)
                {
                    int budget = 188 - segments[2].getWidth() - segments[1].getWidth();
                    if(segments[0] != null)
                        if(segments[0].getWidth() > 8)
                            budget -= segments[0].getWidth();
                        else
                            budget -= 8;
                    int dotWidth = fontLoader.measure(".");
                    String dots = "";
                    for(int d = budget / dotWidth; d-- > 0;)
                        dots += ".";

                    if((tmp = fontLoader.load(dots, false)) != null)
                        segments[3] = tmp[0];
                }
            }
            target[i] = segments;
        }

        // result[2] keeps the original entries, which drawItems reads for kinds and alignment.
        result[0] = target;
        result[1] = new Integer(type);
        result[2] = data;
        return result;
    }

    /**
     * Appends a rendered entry; an unknown type appends nothing. It also returns the menu to
     * navigation with no selection, so the first press of action 6 selects the first selectable
     * row and action 1 the last.
     */
    public final void addItem(int type, Object data)
    {
        if(type == 1)
            items.addElement(createTextItem((String)data));
        else
        if(type == 0)
            items.addElement(createImageItem((String)data));
        else
        if(type == 2)
            items.addElement(createPairItem((String)data));
        else
        if(type == 3 || type == 4)
            items.addElement(createListItem(data, type));
        frameCount = 0;
        elapsedTime = 0;
        state = 1;
        selected = -1;
    }

    /**
     * Only types 1 and 2 can be selected. Action 1 searches backwards from the current row and
     * wraps to the last selectable row; action 6 searches forwards and wraps to the first. Action
     * 8 confirms only when a row is selected. With no selectable rows, nothing changes.
     */
    private void moveSelection()
    {
        switch(GameCanvas.lastKey)
        {
        case 1: // '\001'
            if(GameCanvas.keyDown)
            {
                for(int i = selected; --i >= 0;)
                {
                    int kind;
                    if((kind = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) == 0 || kind == 3 || kind == 4)
                        continue;
                    selected = i;
                    frameCount = 0;
                    elapsedTime = 0;
                    return;
                }

                for(int i = items.size(); --i >= 0;)
                {
                    int kind;
                    if((kind = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) == 0 || kind == 3 || kind == 4)
                        continue;
                    selected = i;
                    frameCount = 0;
                    elapsedTime = 0;
                    return;
                }

            }
            break;

        case 6: // '\006'
            if(GameCanvas.keyDown)
            {
                for(int i = selected; ++i < items.size();)
                {
                    int kind;
                    if((kind = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) == 0 || kind == 3 || kind == 4)
                        continue;
                    selected = i;
                    frameCount = 0;
                    elapsedTime = 0;
                    return;
                }

                for(int i = -1; ++i < items.size();)
                {
                    int kind;
                    if((kind = ((Integer)((Object[])items.elementAt(i))[1]).intValue()) == 0 || kind == 3 || kind == 4)
                        continue;
                    selected = i;
                    frameCount = 0;
                    elapsedTime = 0;
                    return;
                }

            }
            break;

        case 8: // '\b'
            if(GameCanvas.keyDown && selected >= 0)
            {
                frameCount = 0;
                elapsedTime = 0;
                exitIndex = selected;
                state = 4;
            }
            break;
        }
    }

    /**
     * Unlike addItem, keeps selected and state. An unknown type leaves the entry unchanged.
     */
    public final void replaceItem(int index, int type, Object data)
    {
        if(type == 1)
            items.setElementAt(createTextItem((String)data), index);
        else
        if(type == 0)
            items.setElementAt(createImageItem((String)data), index);
        else
        if(type == 2)
            items.setElementAt(createPairItem((String)data), index);
        else
        if(type == 3 || type == 4)
            items.setElementAt(createListItem(data, type), index);
        frameCount = 0;
        elapsedTime = 0;
    }

    /**
     * Builds one panel line for createListItem: element 0 is the line kind, element 1 is read by
     * drawItems as alignment, and element 2 holds the text, string array or image.
     */
    public static Object[] newItem(int type, int imageSet, Object data)
    {
        return (new Object[] {
            new Integer(type), new Integer(imageSet), data
        });
    }

    /**
     * selected must point at an entry whose item[2] is a String. The cursor is put at the end, the
     * layout split there, and the menu enters text entry; clear makes the first key press wipe the
     * field.
     */
    public final void beginEdit(boolean clear)
    {
        Object[] item;
        String text;
        cursorPos = (text = (String)(item = (Object[])items.elementAt(selected))[2]).length();
        repeatIndex = -1;
        item[0] = new int[][] {
            loader.layout(text.substring(0, cursorPos)), loader.layout(text.substring(cursorPos, text.length()))
        };
        state = 3;
        needsReset = clear;
    }

    /**
     * Returns item[2], which holds the current text for row and field entries.
     */
    public final String getText(int index)
    {
        Object[] item;
        return (String)(item = (Object[])items.elementAt(index))[2];
    }

    /**
     * Replaces the image drawn right-aligned on the header line.
     */
    public final void setPreview(String text)
    {
        previewImage = loader.load(text, false)[0];
    }

    /**
     * alphaTable[i] = (cos((i - 10) * π / 10) + 1) / 2 * 255, truncated: 0 at i = 0, 127 at i = 5,
     * 255 at i = 10 and 6 at i = 19.
     */
    private static void initAlphaTable()
    {
        for(int i = 20; i-- > 0;)
            alphaTable[i] = (int)(((float)Math.cos((i - 10) * 0.3141592653589793) + 1.0F) / 2.0F * 255F);

    }

    /**
     * Sweeps a slanted band 20 pixels wide across the 208 × 13 source strip. Inside the band each
     * pixel's alpha is capped by alphaTable, and outside it the pixel is transparent. The result
     * is drawn at y 22 over a fresh copy of the backdrop. The centre works out to about 228 ×
     * progress + 2, so the band starts almost off the left edge at 0 and is almost gone at 1.
     */
    public static void drawProgress(Graphics g, float progress)
    {
        int[] pixels = blendPixels;
        int center = (int)((float)208 * (progress * 1.0961539F - 0.048076924F) + 10F + 2.0F);
        for(int y = 13; y-- > 0;)
        {
            int row = y * 208;
            for(int x = 208; x-- > 0;)
            {
                int dx;
                // dx counts from the band's right end and shifts one pixel left every two rows,
                // which slants the band. Example: centre 100 at row 4 gives dx 0 at x 98 and dx 19
                // at x 79.
                if((dx = center - x - (y >> 1)) >= 0 && dx < 20)
                {
                    int alpha;
                    if((alpha = sourcePixels[row + x] >> 24 & 0xff) > alphaTable[dx])
                        alpha = alphaTable[dx];
                    pixels[row + x] = alpha << 24 | sourcePixels[row + x] & 0xffffff;
                } else
                {
                    pixels[row + x] = 0;
                }
            }

        }

        // Clipping to the strip limits the backdrop redraw, which erases the previous frame, to
        // that area.
        g.setClip(0, 22, 208, 13);
        g.drawImage(backdrop, 0, 0, 20);
        g.drawRGB(pixels, 0, 208, 0, 22, 208, 13, true);
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Clears the transition state, so the next menu painted slides in with nothing sliding out.
     */
    public static void drawLoadScreen(Graphics g, float progress, boolean header)
    {
        leavingMenu = null;
        activeMenu = null;
        g.drawImage(backdrop, 0, 0, 20);
        TextMenu.drawProgress(g, progress);
        // The header frame runs from y 37 to 206: top edge at 37, 141 bar rows from 51 to 191,
        // bottom divider at 192. The title is centred in the 171 pixels below y 37.
        if(header)
        {
            g.drawImage(ResourceCache.image(Drawable.HLINE), 4, 37, 20);
            Image bar = ResourceCache.image(Drawable.BAR);
            for(int i = 141; i-- > 0;)
                g.drawImage(bar, 4, 51 + i, 20);

            g.drawImage(titleImage, (208 - titleImage.getWidth()) / 2, 37 + (171 - titleImage.getHeight()) / 2, 20);
            g.drawImage(ResourceCache.image(Drawable.DIVIDER), 4, 192, 20);
        }
    }

    /**
     * Frames the area from just below the header down to the divider at 192. The bar rows fill
     * exactly the gap between, since y + 14 + (208 - y - 30) = 192. Example: headerHeight 20 gives
     * y 55 and 123 bar rows from 69 to 191.
     */
    private static void drawFooter(Graphics g)
    {
        int y = 33 + headerHeight + 2;
        g.drawImage(ResourceCache.image(Drawable.HLINE), 4, y, 20);
        int barH = 208 - y - 2 - 28;
        Image bar = ResourceCache.image(Drawable.BAR);
        for(int i = barH; i-- > 0;)
            g.drawImage(bar, 4, y + 14 + i, 20);

        g.drawImage(ResourceCache.image(Drawable.DIVIDER), 4, 192, 20);
    }

    /**
     * Non-animated paint: draws the whole menu at once, with no slide, edge fade or leaving menu,
     * then handles keys. It advances frameCount but not elapsedTime; only paint(g, dt) advances
     * elapsedTime, so that method alone moves blink and multi-tap timing forward.
     */
    @Override
    public final void paint(Graphics g)
    {
        switch(state)
        {
        case 1: // '\001'
            slideX = 208;
            clipX = -1;
            drawItems(g);
            g.drawImage(ResourceCache.image(24), 0, 33, 20);
            g.drawImage(backdrop, 0, 0, 20);
            moveSelection();
            break;

        case 2: // '\002'
            finishSelection();
            break;

        case 3: // '\003'
            slideX = 208;
            clipX = -1;
            drawItems(g);
            g.drawImage(ResourceCache.image(24), 0, 33, 20);
            g.drawImage(backdrop, 0, 0, 20);
            handleTextInput();
            break;

        case 4: // '\004'
            return;
        }
        if(showOverlay)
            g.drawImage(ResourceCache.image(20), 208, 208, 40);
        frameCount++;
    }
}
