/*
 * Renders text from a packed bitmap font. load parses a byte stream of sorted character codes,
 * five metric bytes per glyph and one alpha byte per pixel. The constructor then equalizes the
 * digit advances, picks a fallback glyph for unknown characters and, in shadow mode, prebuilds
 * white glyph images for the characters in charSets. layout, renderText and stringWidth each map
 * characters to glyph indices by binary search over chars and sum advances minus spacing. drawRow
 * blits the prebuilt images from a layout result, while renderText composites a whole string into
 * one ARGB image, adding a one-pixel black shadow when shadow is set; fontColor is static state
 * that renderTextColor swaps around one renderText call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * In shadow mode only chars found in these groups get a prebuilt image; other glyphs are skipped
   * by drawRow but still advance the pen.
   */
  public static char[][] charSets = {{' '}, {'.', ',', ':', '!'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
  /**
   * Must be sorted ascending for the binary searches, and the ten entries starting at '0' are
   * treated as the digit glyphs by prepareMetrics.
   */
  private char[] chars;
  // per glyph five bytes: width, height, y offset, x offset, advance
  private byte[] metrics;
  /**
   * offsets[i] is where glyph i's width*height alpha bytes begin in pixels, stored row by row.
   */
  private int[] offsets;
  private byte[] pixels;
  /**
   * Allocated only in shadow mode; an entry stays null for characters outside charSets and for
   * glyphs of zero area.
   */
  private Image[] glyphImages;
  /**
   * Subtracted from every advance; a nonnegative value is added back once at the end of a total
   * width.
   */
  public int spacing;
  private boolean shadow;
  public final int rowHeight;
  /**
   * RGB that renderText ORs under each glyph alpha byte; white by default.
   */
  private static int fontColor = 16777215;
  /**
   * Glyph used for characters missing from chars: the '?' glyph, or glyph 1 when there is no '?'.
   */
  private final int fallbackIndex;

  private BitmapFont(int ascent, char[] chars, byte[] metrics, int[] offsets, byte[] pixels, int spacing, boolean shadow)
  {
    this.chars = chars;
    this.metrics = metrics;
    this.offsets = offsets;
    this.pixels = pixels;
    this.spacing = spacing;
    this.shadow = shadow;
    this.rowHeight = ascent;

    // Runs before the next line, so if glyph 1 is a digit, glyph 0 copies its already widened
    // advance.
    prepareMetrics();
    // Glyph 0 takes glyph 1's advance.
    metrics[4] = metrics[9];
    if (shadow)
    {
      glyphImages = new Image[chars.length];
      for (int glyphIndex = chars.length; --glyphIndex >= 0; )
      {
        for (int group = charSets.length; --group >= 0; )
        {
          char[] keyGroup = charSets[group];
          for (int j = keyGroup.length; --j >= 0; ) {
            if (keyGroup[j] == chars[glyphIndex])
            {
              int w = metrics[(glyphIndex * 5)];
              int h = metrics[(glyphIndex * 5 + 1)];
              if (w * h != 0)
              {
                int[] argb = new int[w * h];
                int offset = offsets[glyphIndex];
                int i = argb.length;
                while (--i >= 0) {
                  // The alpha byte moves into the top eight bits, under white RGB.
                  argb[i] = (pixels[(offset + i)] << 24 | 0xFFFFFF);
                }
                glyphImages[glyphIndex] = Image.createRGBImage(argb, w, h, true);
              }
              // Leaves only the scan of this group; the remaining groups are still searched.
              break;
            }
          }
        }
      }
    }
    // Same search the text methods use, here run for '?' to pick fallbackIndex.
    int l = 0, r = chars.length - 1, index = (l + r) / 2;
    if (chars[r] == '?') {
      index = r;
    } else if (chars[0] == '?') {
      index = 0;
    } else {
      while (r - l > 1) {
        if (chars[index] > '?')
          r = index;
        else if (chars[index] < '?')
          l = index;
        else {
          break;
        }
        index = (r + l) / 2;
      }
      if (chars[index] != '?') {
        index = 1;
      }
    }
    fallbackIndex = index;
  }

  private void prepareMetrics()
  {
    int glyphIndex = 0;
    // Assumes a '0' glyph exists; without one the scan runs past the end of chars and throws.
    while (chars[glyphIndex] != '0')
    {
      glyphIndex++;
    }
    byte widestDigit = 0;
    int digit = glyphIndex + 10;
    while (--digit >= glyphIndex)
    {
      if (widestDigit < metrics[(digit * 5 + 4)]) widestDigit = metrics[(digit * 5 + 4)];
    }
    digit = glyphIndex + 10;
    while (--digit >= glyphIndex)
    {
      // Centers each digit in the common width, e.g. widest advance 8 and width 5 give x offset
      // (8-5)/2 = 1.
      metrics[(digit * 5 + 3)] = ((byte)((widestDigit - metrics[(digit * 5)]) / 2));
      metrics[(digit * 5 + 4)] = widestDigit;
    }
  }

  /**
   * Returns null if the stream is too short and readShort or readFully throws.
   */
  public static BitmapFont load(int ascent, byte[] data, int spacing, boolean shadow)
  {
    BitmapFont _font = null;
    try
    {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      char[] chars = new char[dis.readShort()];
      for (int i = 0; i < chars.length; i++) chars[i] = dis.readChar();
      byte[] metrics = new byte[5 * chars.length];
      dis.readFully(metrics);
      int offset = 0;
      int[] offsets = new int[chars.length];
      for (int i = 0; i < chars.length; i++)
      {
        int j = i * 5;
        offsets[i] = offset;
        offset += metrics[(j++)] * metrics[(j++)];
        j++;
        // k is the x offset, so width 5, x offset 1 and a stored advance of 1 become an advance of
        // 7.
        int k = metrics[j];
        j++;
        // advance is stored relative to width and x offset
        metrics[j] = ((byte)(metrics[j] + metrics[(j - 4)] + k));
      }
      byte[] pixels = new byte[offset];
      dis.read(pixels);
      _font = new BitmapFont(ascent, chars, metrics, offsets, pixels, spacing, shadow);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return _font;
  }

  public final Image renderTextColor(String str, int color)
  {
    // Restored to white right after, so the colour affects only this one render.
    fontColor = color;
    Image[] img = renderText(str, false);
    fontColor = 16777215;
    return img[0];
  }

  /**
   * Slot 0 holds the total width, and slots 1..n hold glyph indices for drawRow. Returns null
   * for an empty string.
   */
  public final int[] layout(String s)
  {
    int len = s.length();
    if (len == 0) return null;
    int[] js = new int[len + 1];
    int totalWidth = 0;
    for (int i = 0; i < len; )
    {
      char c = s.charAt(i);

      // Checks both ends first, then halves [l, r] until they are adjacent; a miss falls back to
      // fallbackIndex.
      int l = 0, r = chars.length - 1, idx = (l + r) / 2;
      if (chars[r] == c)
      {
        idx = r; } else if (chars[0] == c)
      {
        idx = 0; } else {
        while (r - l > 1) {
          if (chars[idx] > c)
            r = idx;
          else if (chars[idx] < c)
            l = idx;
          else {
            break;
          }
          idx = (r + l) / 2;
        }
        if (chars[idx] != c) {
          idx = fallbackIndex;
        }
      }
      js[(i + 1)] = idx;
      totalWidth += metrics[(idx * 5 + 4)] - spacing;

      i++;
    }
    // E.g. advances 7 and 5 with spacing 1 give (6 + 4) + 1 = 11.
    js[0] = (totalWidth + (spacing < 0 ? 0 : spacing));
    return js;
  }

  /**
   * Expects a layout result (slot 0 is skipped) and only works in shadow mode, since glyphImages
   * is allocated only then.
   */
  public final void drawRow(Graphics g, int[] glyphIndices, int x, int y)
  {
    int posX = x;
    int glyphIndex;
    int glyphCount = glyphIndices.length - 1;
    for (int i = 0; i < glyphCount; i++)
    {
      glyphIndex = glyphIndices[(i + 1)];
      if (glyphImages[glyphIndex] != null)
      {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, offset by the glyph's x and y offsets.
        g.drawImage(glyphImages[glyphIndex], posX + metrics[(glyphIndex * 5 + 3)], y + metrics[(glyphIndex * 5 + 2)], 20);
      }
      posX += metrics[(glyphIndex * 5 + 4)] - spacing;
    }
  }

  public final Image[] renderText(String str, boolean withFaded)
  {
    int length = str.length();
    if (length == 0) return null;
    int[] indices = new int[length];
    int imgW = 0;
    int imgH = rowHeight;

    int idx;
    for (int i = 0; i < length; i++)
    {
      char c = str.charAt(i);

      int l = 0, r = chars.length - 1, idx2 = (l + r) / 2;
      if (chars[r] == c)
      {
        idx2 = r; } else if (chars[0] == c)
      {
        idx2 = 0; } else {
        while (r - l > 1) {
          if (chars[idx2] > c)
            r = idx2;
          else if (chars[idx2] < c)
            l = idx2;
          else {
            break;
          }
          idx2 = (r + l) / 2;
        }
        if (chars[idx2] != c) {
          idx2 = fallbackIndex;
        }
      }
      idx = idx2;

      indices[i] = idx;
      imgW += metrics[(idx * 5 + 4)] - spacing;
      // Height grows to the lowest glyph bottom (height plus y offset) when that exceeds
      // rowHeight.
      if (imgH < metrics[(idx * 5 + 1)] + metrics[(idx * 5 + 2)])
        imgH = metrics[(idx * 5 + 1)] + metrics[(idx * 5 + 2)];
    }
    imgW += (spacing < 0 ? 0 : spacing);
    // One extra column in shadow mode leaves room for the shadow shifted one pixel right.
    int[] argb = new int[(imgW += shadow ? 1 : 0) * imgH];
    int posX = 0;
    for (int i = 0; i < length; i++)
    {
      idx = indices[i];
      int glyphW = metrics[(idx * 5)];
      int glyphH = metrics[(idx * 5 + 1)];
      int glyphY = metrics[(idx * 5 + 2)];
      int glyphX = metrics[(idx * 5 + 3)];
      int pen = metrics[(idx * 5 + 4)];

      int y = imgH;
      while (--y >= 0)
      {
        // Covers one row past the glyph's bottom, which only the shadow uses.
        if ((y < glyphY) || (y > glyphY + glyphH))
          continue;
        int target = y * imgW + posX + glyphX;
        int glyphRow = (y - glyphY) * glyphW + offsets[idx];
        // Row one above in the source, so the shadow lands one pixel down and one right.
        int maskRow = (y - 1 - glyphY) * glyphW + offsets[idx];
        int col = glyphW + 1;
        while (--col >= 0)
        {
          int mask = 0;
          if ((col > 0) && (y - 1 >= glyphY) && (shadow)) {
            // Shadow is the glyph's alpha with RGB 0, that is black.
            mask = pixels[(maskRow + col - 1)] << 24;
          }
          if ((y != glyphY + glyphH) && (col != glyphW)) {
            // Glyph pixel in fontColor over the shadow; skipped on the extra row and column, which
            // hold only shadow.
            mask = blend(mask, pixels[(glyphRow + col)] << 24 | fontColor);
          }
          // Blends into what earlier glyphs left, so overlapping glyphs accumulate rather than
          // overwrite.
          argb[(target + col)] = blend(argb[(target + col)], mask);
        }
      }
      posX += pen - spacing;
    }
    Image[] images = new Image[2];
    images[0] = Image.createRGBImage(argb, imgW, imgH, true);

    // The shift keeps RGB and halves alpha, e.g. 0xFF becomes 0x7F; without withFaded, images[1]
    // stays null.
    if (withFaded)
    {
      // second image at half alpha
      int k = argb.length;
      while (--k >= 0) argb[k] = (argb[k] >> 1 & 0x7F000000 | argb[k] & 0xFFFFFF);
      images[1] = Image.createRGBImage(argb, imgW, imgH, true);
    }
    return images;
  }

  /**
   * Alpha and colour both add, e.g. an opaque black shadow (255, 0) under an opaque white glyph
   * gives aOut = 255 and r = (0 + 255*255)/255 = 255, so the glyph shows; the clamps cap channel
   * sums above 255.
   */
  private static int blend(int below, int above)
  {
    int aA = below >> 24 & 0xFF;
    int rA = below >> 16 & 0xFF;
    int gA = below >> 8 & 0xFF;
    int bA = below & 0xFF;
    int aB = above >> 24 & 0xFF;
    int rB = above >> 16 & 0xFF;
    int gB = above >> 8 & 0xFF;
    int bB = above & 0xFF;

    int aOut = aA + aB - aA * aB / 255;
    int rOut = aOut == 0 ? 0 : (rA * aA + rB * aB) / aOut; if (rOut > 255) rOut = 255;
    int gOut = aOut == 0 ? 0 : (gA * aA + gB * aB) / aOut; if (gOut > 255) gOut = 255;
    int bOut = aOut == 0 ? 0 : (bA * aA + bB * aB) / aOut; if (bOut > 255) bOut = 255;

    return aOut << 24 | rOut << 16 | gOut << 8 | bOut;
  }

  /**
   * Same sum as slot 0 of layout, but an empty string gives 0 instead of null.
   */
  public final int stringWidth(String s)
  {
    int len = s.length();
    if (len == 0) return 0;
    int total = 0;
    for (int i = 0; i < len; )
    {
      char c = s.charAt(i);

      int l = 0, r = chars.length - 1, idx = (l + r) / 2;
      if (chars[r] == c)
      {
        idx = r; } else if (chars[0] == c)
      {
        idx = 0; } else {
        while (r - l > 1) {
          if (chars[idx] > c)
            r = idx;
          else if (chars[idx] < c)
            l = idx;
          else {
            break;
          }
          idx = (r + l) / 2;
        }
        if (chars[idx] != c) {
          idx = fallbackIndex;
        }
      }
      total += metrics[(idx * 5 + 4)] - spacing;
      i++;
    }
    return total + (spacing < 0 ? 0 : spacing);
  }
}
