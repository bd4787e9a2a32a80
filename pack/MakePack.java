/*
 * Builds the game's resource pack into src/main/resources: the file "header", the data files it
 * names (/p0, /p1, ...), and the configuration files "pku" and "adc".
 *
 * Run from the repository root with JDK 17:  java pack/MakePack.java
 *
 * Readable sources: pack/strings/<lang>.txt (strings 65..162, one line each, one file per
 * language in the order of the language axis), pack/pku.txt (More-games URL) and pack/adc.txt
 * (ranking server URL, application id). Fonts 63 and 64 are drawn from DejaVu Sans. Pictures,
 * sounds, textures and 3D figures are plain placeholders drawn here; the six race tracks are
 * simple loops built from a few numbers each (see "tracks" below).
 *
 * Pack layout (read by ResourceStore): header = int slot count, int object count, byte axis
 * count, one byte per axis with its value count, then one record per slot (flags byte, kind
 * byte if flags&1, axis list if flags&2), then the data file table (u16 count, per file a UTF
 * name and an int object count). A data file holds its objects in id order, each as an int
 * length and that many bytes. The one axis is the language (6 values); strings 65..162 have one
 * object per language, every other slot one object.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MakePack
{
  static final String OUT = "src/main/resources/";
  static final String[] LANGS = { "en", "de", "fr", "es", "it", "ru" };
  static final int SLOTS = 341;
  static final int FIRST_STRING = 65;
  static final int STRING_COUNT = 98;
  /**
   * A data file is closed before it would pass this size, so a whole file fits one 8 KB read
   * buffer and skipping inside it never comes up short. Larger objects get a file of their own.
   */
  static final int FILE_LIMIT = 8192;
  static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
  /** Kart figures use these texture ids (LookupTables.TEXTURE_IDS); the wheel uses id 1. */
  static final int[] KART_TEXTURE_IDS = { 8, 10, 12 };
  static final int MODEL_COUNT = 39;

  // menu colours
  static final int BAR = 0xff1e3242;
  static final int TROUGH = 0xff142430;
  static final int LINE = 0xff8fb0c8;
  static final int BOX = 0x7f2e4c60;

  static Vector objects = new Vector();
  static ByteArrayOutputStream slotTable = new ByteArrayOutputStream();
  static int nextId = 0;
  static String[][] strings = new String[LANGS.length][];

  public static void main(String[] args) throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    for (int i = 0; i < LANGS.length; i++)
    {
      strings[i] = readLines("pack/strings/" + LANGS[i] + ".txt");
      if (strings[i].length != STRING_COUNT)
        throw new Exception(LANGS[i] + ".txt must have " + STRING_COUNT + " lines");
    }

    raw(0, menuMusic());
    raw(1, jingle(new int[] { 60, 64, 67, 72, 76, 79, 84 }));
    raw(2, jingle(new int[] { 67, 66, 65, 64, 60 }));
    image(3, splash());
    image(4, fill(176, 220, 0xff2e4c60));
    image(5, introBottom());
    ints(6, glowSource());
    image(7, menuFrame());
    image(8, winPicture());
    image(9, losePicture());
    rowPieces(10, new int[] { 0xc0466680, 0xc0243a4c, 0xc0182834 });
    rowPieces(13, new int[] { 0x70304a5c, 0x70182834, 0x70101c24 });
    rowPieces(16, new int[] { 0xf05a9ad0, 0xf02f78b4, 0xf0205a88 });
    image(19, arrow(9));
    image(20, backIcon());
    ints(21, boxCorner());
    ints(22, new int[] { LINE });
    ints(23, new int[] { LINE });
    image(24, header());
    image(25, arrow(10));
    hudImages();
    raw(39, bmp(64, 64, shadowPalette(), disc(64, 28, 22, 1)));
    raw(40, bmp(16, 16, spritePalette(0xffffc0, 0xffa020), rings(16)));
    raw(41, bmp(16, 16, spritePalette(0xffffff, 0xff3030), rings(16)));
    raw(42, figureHeader(new int[] { 1 }, true));
    raw(43, figure());
    for (int i = 0; i < 3; i++)
    {
      raw(44 + i * 2, figureHeader(new int[] { KART_TEXTURE_IDS[i] }, false));
      raw(45 + i * 2, figure());
    }
    raw(50, bmp(64, 64, lockPalette(), lockTexels()));
    raw(51, png(ground(0xff4f8a3a, 0xff45803a)));
    raw(52, png(ground(0xffc8aa6e, 0xffbea064)));
    for (int i = 0; i < 10; i++)
      raw(53 + i, bmp(16, 16, texturePalette(i), textureTexels(i)));
    raw(63, font(FONT_DIR + "DejaVuSansCondensed-Bold.ttf", 12f, 11, 3, 0));
    raw(64, font(FONT_DIR + "DejaVuSansCondensed-Bold.ttf", 9f, 7, -1, 96));
    stringSlots();
    for (int t = 0; t < 6; t++)
      image(163 + t, trackMap(t));
    for (int i = 0; i < 8; i++)
      raw(169 + i, bmp(16, 16, sparkPalette(i / 4), disc(16, 8 - (i % 4), 8 - (i % 4), 1)));
    image(177, panorama(0xff8cc4ec, 0xff3f7a34, 0xff2f5f28));
    image(178, panorama(0xffe8a060, 0xff8a5a34, 0xff6a4428));
    for (int t = 0; t < 6; t++)
      raw(179 + t, trackFile(t));
    for (int k = 0; k < MODEL_COUNT; k++)
      stageModel(k);
    if (nextId != SLOTS)
      throw new Exception("slots written: " + nextId);

    writePack();
    write("pku", pku(readLines("pack/pku.txt")[0]));
    String[] adc = readLines("pack/adc.txt");
    write("adc", adc(adc[0], adc[1]));
  }

  // ---------------------------------------------------------------- pack structure

  static void slot(int id, int kind, byte[] data) throws Exception
  {
    if (id != nextId)
      throw new Exception("slot " + id + " written out of order, expected " + nextId);
    if (kind == 0)
    {
      slotTable.write(0);
    }
    else
    {
      slotTable.write(1);
      slotTable.write(kind);
    }
    objects.addElement(data);
    nextId++;
  }

  static void raw(int id, byte[] data) throws Exception
  {
    slot(id, 0, data);
  }

  static void image(int id, BufferedImage img) throws Exception
  {
    slot(id, 1, png(img));
  }

  static void ints(int id, int[] values) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < values.length; i++)
      out.writeInt(values[i]);
    slot(id, 2, bytes.toByteArray());
  }

  /**
   * Each string slot has flags 1|2|4 (kind, axes, one object per axis value), kind 5 (UTF-8) and
   * the language axis 0, followed by its six objects in language order.
   */
  static void stringSlots() throws Exception
  {
    for (int s = 0; s < STRING_COUNT; s++)
    {
      if (nextId != FIRST_STRING + s)
        throw new Exception("strings out of order");
      slotTable.write(7);
      slotTable.write(5);
      slotTable.write(1);
      slotTable.write(0);
      for (int l = 0; l < LANGS.length; l++)
        objects.addElement(strings[l][s].getBytes("UTF-8"));
      nextId++;
    }
  }

  static void writePack() throws Exception
  {
    File dir = new File(OUT);
    dir.mkdirs();
    // drop data files of an earlier run, their number may have changed
    String[] old = dir.list();
    for (int i = 0; i < old.length; i++)
      if (old[i].matches("p[0-9]+"))
        new File(dir, old[i]).delete();

    Vector names = new Vector();
    int[] counts = new int[objects.size()];
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    int count = 0;
    for (int i = 0; i < objects.size(); i++)
    {
      byte[] data = (byte[]) objects.elementAt(i);
      if (count > 0 && file.size() + 4 + data.length > FILE_LIMIT)
      {
        counts[names.size()] = count;
        names.addElement("/p" + names.size());
        write(((String) names.lastElement()).substring(1), file.toByteArray());
        file.reset();
        count = 0;
      }
      out.writeInt(data.length);
      out.write(data);
      count++;
    }
    counts[names.size()] = count;
    names.addElement("/p" + names.size());
    write(((String) names.lastElement()).substring(1), file.toByteArray());

    ByteArrayOutputStream head = new ByteArrayOutputStream();
    out = new DataOutputStream(head);
    out.writeInt(SLOTS);
    out.writeInt(objects.size());
    out.writeByte(1);
    out.writeByte(LANGS.length);
    out.write(slotTable.toByteArray());
    out.writeShort(names.size());
    for (int i = 0; i < names.size(); i++)
    {
      out.writeUTF((String) names.elementAt(i));
      out.writeInt(counts[i]);
    }
    write("header", head.toByteArray());
    System.out.println(objects.size() + " objects in " + names.size() + " files");
  }

  // ---------------------------------------------------------------- configuration files

  /**
   * /pku as App.readConfig reads it: int m, int s1^m1, int s2^m2, u16 n, n bytes, checksum
   * byte. m1 = m*-m, m2 = m1*-m1; byte i (from the last) is xored with the low byte of
   * key = key*s1 % s2, starting from m2. The checksum is the byte sum of the plain text.
   */
  static byte[] pku(String url) throws Exception
  {
    int m = 0x2b6e1d35, s1 = 125, s2 = 2796203;
    byte[] data = url.getBytes("UTF-8");
    int m1 = m * -m;
    int m2 = m1 * -m1;
    byte sum = 0;
    for (int i = 0; i < data.length; i++)
      sum += data[i];
    xor(data, m2, s1, s2);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(m);
    out.writeInt(s1 ^ m1);
    out.writeInt(s2 ^ m2);
    out.writeShort(data.length);
    out.write(data);
    out.writeByte(sum);
    return bytes.toByteArray();
  }

  /**
   * /adc as Session.loadConfig reads it: one envelope (int seed, int key1^a, int key2^b, int
   * length, the bytes, int CRC-32 of the plain bytes) around the leaves 0 (server URL) and 1
   * (application id), each u16 id, u16 length, writeUTF text.
   */
  static byte[] adc(String serverUrl, String appId) throws Exception
  {
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    DataOutputStream leaves = new DataOutputStream(plain);
    leaf(leaves, 0, serverUrl);
    leaf(leaves, 1, appId);
    byte[] data = plain.toByteArray();
    CRC32 crc = new CRC32();
    crc.update(data);

    int seed = 0x1d2c3b4a, key1 = 125, key2 = 2796203;
    int a = seed * -seed;
    int b = a * -a;
    xor(data, b, key1, key2);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(seed);
    out.writeInt(key1 ^ a);
    out.writeInt(key2 ^ b);
    out.writeInt(data.length);
    out.write(data);
    out.writeInt((int) crc.getValue());
    return bytes.toByteArray();
  }

  /** Xors the bytes, from the last back, with key = key*k1 % k2 starting from start. */
  static void xor(byte[] data, int start, int k1, int k2)
  {
    int key = start;
    for (int i = data.length; --i >= 0; )
    {
      key = (key * k1) % k2;
      data[i] ^= key;
    }
  }

  static void leaf(DataOutputStream out, int id, String text) throws Exception
  {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    new DataOutputStream(payload).writeUTF(text);
    out.writeShort(id);
    out.writeShort(payload.size());
    out.write(payload.toByteArray());
  }

  // ---------------------------------------------------------------- fonts

  /**
   * BitmapFont format: short n, n chars ascending, 5 bytes per glyph (width, height, y offset,
   * x offset, extra), then width*height alpha bytes per glyph. BitmapFont takes the advance as
   * extra+width+xOffset and moves the pen by advance-spacing, so extra is set to make the pen
   * step the TrueType advance. Offsets are measured from the top-left of a line whose baseline
   * is at row baseline. Side columns fainter than trim are left out of the glyph.
   */
  static byte[] font(String file, float size, int baseline, int spacing, int trim) throws Exception
  {
    boolean[] used = new boolean[65536];
    mark(used, " .,:!?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-:+/.");
    for (int l = 0; l < LANGS.length; l++)
      for (int s = 0; s < STRING_COUNT; s++)
        mark(used, strings[l][s]);
    Font f = Font.createFont(Font.TRUETYPE_FONT, new File(file)).deriveFont(Font.PLAIN, size);

    StringBuffer chars = new StringBuffer();
    for (int c = 32; c < used.length; c++)
      if (used[c])
        chars.append((char) c);
    int n = chars.length();
    byte[] metrics = new byte[n * 5];
    ByteArrayOutputStream pixels = new ByteArrayOutputStream();
    int pad = 16;
    for (int i = 0; i < n; i++)
    {
      BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      g.setFont(f);
      g.setColor(Color.WHITE);
      String s = chars.substring(i, i + 1);
      g.drawString(s, pad, pad + baseline);
      int advance = g.getFontMetrics().charWidth(chars.charAt(i));
      g.dispose();

      int x0 = 64, y0 = 64, x1 = -1, y1 = -1;
      for (int y = 0; y < 64; y++)
        for (int x = 0; x < 64; x++)
          if ((img.getRGB(x, y) >>> 24) != 0)
          {
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
          }
      // faint anti-aliasing columns at the sides are dropped, they would only widen the cell
      while (x1 > x0 && columnAlpha(img, x0) < trim) x0++;
      while (x1 > x0 && columnAlpha(img, x1) < trim) x1--;
      int w = 0, h = 0, xOff = 0, yOff = 0;
      if (x1 >= 0)
      {
        // ink above the line top is cut, ink left of the pen is moved right
        if (y0 < pad) y0 = pad;
        w = x1 - x0 + 1;
        h = y1 - y0 + 1;
        xOff = x0 < pad ? 0 : x0 - pad;
        yOff = y0 - pad;
        for (int y = y0; y <= y1; y++)
          for (int x = x0; x <= x1; x++)
            pixels.write(img.getRGB(x, y) >>> 24);
      }
      // extra below 0 would let renderImages write past the image, so the ink moves left
      // into its own bearing first and the cell widens only when that is not enough
      int extra = advance + spacing - w - xOff;
      if (extra < 0 && xOff > 0)
      {
        int shift = -extra < xOff ? -extra : xOff;
        xOff -= shift;
        extra += shift;
      }
      if (extra < 0) extra = 0;
      metrics[i * 5] = (byte) w;
      metrics[i * 5 + 1] = (byte) h;
      metrics[i * 5 + 2] = (byte) yOff;
      metrics[i * 5 + 3] = (byte) xOff;
      metrics[i * 5 + 4] = (byte) extra;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(n);
    out.writeChars(chars.toString());
    out.write(metrics);
    out.write(pixels.toByteArray());
    return bytes.toByteArray();
  }

  static int columnAlpha(BufferedImage img, int x)
  {
    int max = 0;
    for (int y = 0; y < img.getHeight(); y++)
      if ((img.getRGB(x, y) >>> 24) > max)
        max = img.getRGB(x, y) >>> 24;
    return max;
  }

  static void mark(boolean[] used, String s)
  {
    for (int i = 0; i < s.length(); i++)
      used[s.charAt(i)] = true;
  }

  // ---------------------------------------------------------------- sound

  /** Menu loop: four bars of melody over a bass line, 120 bpm. */
  static byte[] menuMusic() throws Exception
  {
    int[] melody = { 72, 76, 79, 76, 74, 77, 81, 77, 72, 76, 79, 84, 83, 79, 74, 71 };
    int[] bass = { 48, 53, 48, 55 };
    Sequence seq = new Sequence(Sequence.PPQ, 96);
    Track t = seq.createTrack();
    tempo(t, 500000);
    t.add(event(ShortMessage.PROGRAM_CHANGE, 0, 80, 0, 0));
    t.add(event(ShortMessage.PROGRAM_CHANGE, 1, 33, 0, 0));
    for (int i = 0; i < melody.length; i++)
      note(t, 0, melody[i], i * 96, 90);
    for (int i = 0; i < bass.length; i++)
      note(t, 1, bass[i], i * 384, 360);
    return midiBytes(seq);
  }

  static byte[] jingle(int[] notes) throws Exception
  {
    Sequence seq = new Sequence(Sequence.PPQ, 96);
    Track t = seq.createTrack();
    tempo(t, 400000);
    t.add(event(ShortMessage.PROGRAM_CHANGE, 0, 56, 0, 0));
    for (int i = 0; i < notes.length; i++)
      note(t, 0, notes[i], i * 48, i == notes.length - 1 ? 192 : 44);
    return midiBytes(seq);
  }

  static void tempo(Track t, int microsPerBeat) throws Exception
  {
    MetaMessage m = new MetaMessage();
    m.setMessage(0x51, new byte[] { (byte) (microsPerBeat >> 16), (byte) (microsPerBeat >> 8), (byte) microsPerBeat }, 3);
    t.add(new MidiEvent(m, 0));
  }

  static void note(Track t, int channel, int key, int tick, int length) throws Exception
  {
    t.add(event(ShortMessage.NOTE_ON, channel, key, 100, tick));
    t.add(event(ShortMessage.NOTE_OFF, channel, key, 0, tick + length));
  }

  static MidiEvent event(int command, int channel, int a, int b, int tick) throws Exception
  {
    ShortMessage m = new ShortMessage();
    m.setMessage(command, channel, a, b);
    return new MidiEvent(m, tick);
  }

  static byte[] midiBytes(Sequence seq) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MidiSystem.write(seq, 0, bytes);
    return bytes.toByteArray();
  }

  // ---------------------------------------------------------------- menu pictures

  static BufferedImage splash()
  {
    BufferedImage img = fill(176, 220, BAR);
    Graphics2D g = graphics(img);
    g.setColor(new Color(0xff2e4c60, true));
    g.fillRoundRect(16, 60, 144, 100, 16, 16);
    g.setColor(new Color(LINE, true));
    g.setStroke(new BasicStroke(2));
    g.drawRoundRect(16, 60, 144, 100, 16, 16);
    g.dispose();
    return img;
  }

  static BufferedImage introBottom()
  {
    BufferedImage img = fill(176, 40, BAR);
    for (int x = 0; x < 176; x++)
      img.setRGB(x, 0, LINE);
    return img;
  }

  /** 176 x 13 ARGB, row-major, no width: the glow bar, brightest in the middle rows. */
  static int[] glowSource()
  {
    int[] alpha = { 60, 120, 200, 255, 255, 255, 255, 255, 255, 255, 200, 120, 60 };
    int[] px = new int[176 * 13];
    for (int i = 0; i < px.length; i++)
      px[i] = alpha[i / 176] << 24 | 0xa8e0ff;
    return px;
  }

  /**
   * Drawn over the menu items: an opaque top bar (rows 0..31, with the glow-bar trough at rows
   * 19..31), a 2-pixel frame on the sides and the bottom, transparent elsewhere. The title
   * starts at row 32.
   */
  static BufferedImage menuFrame()
  {
    BufferedImage img = new BufferedImage(176, 220, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 220; y++)
      for (int x = 0; x < 176; x++)
      {
        int c = 0;
        if (y < 19) c = BAR;
        else if (y < 32) c = TROUGH;
        else if (x < 2 || x > 173 || y > 217) c = BAR;
        if (y == 18 || y == 31) c = LINE;
        img.setRGB(x, y, c);
      }
    return img;
  }

  /**
   * Title bar under the glow bar, drawn over the title: transparent, so the title shows
   * through, with a line under it. Its height puts the first row at y 50.
   */
  static BufferedImage header()
  {
    BufferedImage img = new BufferedImage(176, 20, BufferedImage.TYPE_INT_ARGB);
    for (int x = 2; x < 174; x++)
      img.setRGB(x, 19, LINE);
    return img;
  }

  /**
   * Fill, right end and left end of a 172 x 22 row. The fill is one colour per row; an end
   * piece is 22 rows of 3 pixels followed by its width, rounded at the corners.
   */
  static void rowPieces(int id, int[] c) throws Exception
  {
    int[] rows = new int[22];
    for (int y = 0; y < 22; y++)
      rows[y] = y == 0 ? c[0] : y == 21 ? c[2] : c[1];
    int[] right = new int[22 * 3 + 1];
    int[] left = new int[22 * 3 + 1];
    for (int y = 0; y < 22; y++)
    {
      int cut = y == 0 || y == 21 ? 2 : y == 1 || y == 20 ? 1 : 0;
      for (int x = 0; x < 3; x++)
      {
        right[y * 3 + x] = x < 3 - cut ? rows[y] : 0;
        left[y * 3 + x] = x >= cut ? rows[y] : 0;
      }
    }
    right[66] = 3;
    left[66] = 3;
    ints(id, rows);
    ints(id + 1, right);
    ints(id + 2, left);
  }

  /** Box corner: 18 rows of 6 pixels, then the width 6. */
  static int[] boxCorner()
  {
    int[] px = new int[18 * 6 + 1];
    for (int y = 0; y < 18; y++)
      for (int x = 0; x < 6; x++)
      {
        int edge = y == 0 ? 3 : y == 1 ? 2 : y == 2 ? 1 : 0;
        px[y * 6 + x] = x < edge ? 0 : x == edge || y == 0 ? LINE : BOX;
      }
    px[108] = 6;
    return px;
  }

  static BufferedImage backIcon()
  {
    BufferedImage img = new BufferedImage(22, 14, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = graphics(img);
    g.setColor(new Color(BAR, true));
    g.fillRoundRect(0, 0, 22, 14, 6, 6);
    g.setColor(new Color(LINE, true));
    g.drawRoundRect(0, 0, 21, 13, 6, 6);
    g.setColor(Color.WHITE);
    g.fillPolygon(new Polygon(new int[] { 5, 11, 11 }, new int[] { 7, 2, 12 }, 3));
    g.fillRect(11, 5, 6, 4);
    g.dispose();
    return img;
  }

  /**
   * A left-pointing triangle 14 pixels high: 9 wide, the blinking marker of the selected row; 10
   * wide, the arrow that GameCanvas mirrors for the right one.
   */
  static BufferedImage arrow(int width)
  {
    BufferedImage img = new BufferedImage(width, 14, BufferedImage.TYPE_INT_ARGB);
    triangle(img, 1, 7, width - 1, 1, width - 1, 13, 0xffffffff, 0xff102030);
    return img;
  }

  static BufferedImage winPicture()
  {
    BufferedImage img = new BufferedImage(96, 72, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = graphics(img);
    g.setColor(new Color(0xffe8c040, true));
    g.fillArc(24, -20, 48, 68, 180, 180);
    g.fillRect(44, 46, 8, 12);
    g.fillRect(32, 58, 32, 8);
    g.setStroke(new BasicStroke(4));
    g.drawArc(14, 6, 18, 20, 90, 180);
    g.drawArc(64, 6, 18, 20, 270, 180);
    g.dispose();
    return img;
  }

  static BufferedImage losePicture()
  {
    BufferedImage img = new BufferedImage(96, 72, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = graphics(img);
    g.setColor(new Color(0xffb0b8c0, true));
    g.fillRect(30, 6, 4, 62);
    g.setColor(new Color(0xff708090, true));
    g.fillRect(34, 8, 34, 24);
    g.dispose();
    return img;
  }

  // ---------------------------------------------------------------- race pictures

  /**
   * 26..38 in RaceHud's places: minimap markers (26 others, 27 player, 28 player blink, one
   * pixel larger all round), the throttle gauge 29 with its bars 32/33 and pointers 30/31, the
   * boost frame 34 with its fills 35/36, and the icons 37/38 left of the digits.
   */
  static void hudImages() throws Exception
  {
    image(26, fill(5, 5, 0xffe03020));
    image(27, fill(5, 5, 0xffffe040));
    image(28, fill(7, 7, 0xffffffff));
    BufferedImage gauge = new BufferedImage(27, 48, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = graphics(gauge);
    g.setColor(new Color(0x80102030, true));
    g.fillRoundRect(0, 0, 27, 48, 6, 6);
    g.dispose();
    for (int level = -2; level <= 5; level++)
    {
      int y = 28 - 5 * level;
      for (int x = 10; x < 13; x++)
        gauge.setRGB(x, y, level == 0 ? 0xffffffff : 0xffa0b0c0);
    }
    image(29, gauge);
    BufferedImage pointer = new BufferedImage(9, 5, BufferedImage.TYPE_INT_ARGB);
    triangle(pointer, 8, 2, 0, 0, 0, 4, 0xffffffff, 0);
    image(30, pointer);
    pointer = new BufferedImage(9, 5, BufferedImage.TYPE_INT_ARGB);
    triangle(pointer, 8, 2, 0, 0, 0, 4, 0xffffe040, 0);
    image(31, pointer);
    image(32, fill(9, 4, 0xffe03020));
    image(33, fill(9, 4, 0xff40d040));
    BufferedImage frame = new BufferedImage(14, 62, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 62; y++)
      for (int x = 0; x < 14; x++)
        if (x == 0 || x == 13 || y == 0 || y == 1)
          frame.setRGB(x, y, 0xffffffff);
    image(34, frame);
    image(35, fill(12, 60, 0xffffe040));
    image(36, fill(12, 60, 0xffc06020));
    image(37, icon(0xff40a0e0));
    image(38, icon(0xffe0e0e0));
  }

  static BufferedImage icon(int colour)
  {
    BufferedImage img = new BufferedImage(20, 18, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = graphics(img);
    g.setColor(new Color(0x80102030, true));
    g.fillRoundRect(0, 0, 20, 18, 6, 6);
    g.setColor(new Color(colour, true));
    g.fillOval(5, 4, 10, 10);
    g.dispose();
    return img;
  }

  /**
   * Minimap and track-wheel picture: 64 x 64, the road's centre line on a dark square, border
   * clear. RaceHud places the karts on it through LookupTables.mapBounds, so the line is drawn
   * through the same mapping.
   */
  static BufferedImage trackMap(int t)
  {
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = graphics(img);
    g.setColor(new Color(0x80102030, true));
    g.fillRect(1, 1, 62, 62);
    g.setColor(new Color(0xffe0e0e0, true));
    g.setStroke(new BasicStroke(3));
    float[][] sec = sections(t);
    float[] r = RANGES[t];
    Polygon line = new Polygon();
    for (int i = 0; i < sec.length; i++)
      line.addPoint(Math.round((sec[i][0] - r[0]) * 64 / (r[2] - r[0])), Math.round((sec[i][1] - r[1]) * 64 / (r[3] - r[1])));
    g.drawPolygon(line);
    g.dispose();
    return img;
  }

  /** Sky panorama, tiled sideways: sky, a row of hills, the ground line. */
  static BufferedImage panorama(int sky, int hill, int ground)
  {
    BufferedImage img = fill(176, 146, sky);
    for (int x = 0; x < 176; x++)
    {
      int top = 96 - (int) (12 * Math.sin(x * Math.PI * 2 / 88)) - (int) (6 * Math.sin(x * Math.PI * 2 / 176));
      for (int y = top; y < 146; y++)
        img.setRGB(x, y, y < 126 ? hill : ground);
    }
    return img;
  }

  /**
   * Ground texture of the stage meshes, 128 x 128: rows 0..63 are the verge in 16-pixel squares
   * of two shades, rows 64..127 the road with white edge lines and a dark band every 128 columns.
   */
  static BufferedImage ground(int a, int b)
  {
    BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 128; y++)
      for (int x = 0; x < 128; x++)
        img.setRGB(x, y, y < 64 ? ((x >> 4) + (y >> 4) & 1) == 0 ? a : b : y < 67 || y > 124 ? 0xffe8e8e8 : x < 8 ? 0xff505050 : 0xff707070);
    return img;
  }

  // ---------------------------------------------------------------- textures and figures

  /**
   * 8-bit Windows BMP: 14-byte file header, 40-byte info header, 256 palette entries (blue,
   * green, red, 0) at offset 54, then the rows bottom-up, each padded to 4 bytes. texels are
   * given top-down.
   */
  static byte[] bmp(int w, int h, int[] palette, byte[] texels) throws Exception
  {
    int stride = (w + 3) & ~3;
    int offset = 14 + 40 + 1024;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write('B');
    bytes.write('M');
    le(bytes, offset + stride * h, 4);
    le(bytes, 0, 4);
    le(bytes, offset, 4);
    le(bytes, 40, 4);
    le(bytes, w, 4);
    le(bytes, h, 4);
    le(bytes, 1, 2);
    le(bytes, 8, 2);
    le(bytes, 0, 4);
    le(bytes, stride * h, 4);
    le(bytes, 2835, 4);
    le(bytes, 2835, 4);
    le(bytes, 256, 4);
    le(bytes, 0, 4);
    for (int i = 0; i < 256; i++)
    {
      int c = i < palette.length ? palette[i] : 0x808080;
      bytes.write(c & 0xff);
      bytes.write(c >> 8 & 0xff);
      bytes.write(c >> 16 & 0xff);
      bytes.write(0);
    }
    for (int y = h; --y >= 0; )
    {
      bytes.write(texels, y * w, w);
      for (int x = w; x < stride; x++)
        bytes.write(0);
    }
    return bytes.toByteArray();
  }

  static void le(ByteArrayOutputStream out, int v, int n)
  {
    for (int i = 0; i < n; i++)
      out.write(v >> (i * 8) & 0xff);
  }

  /** Palette index 1 inside an ellipse centred in a size x size square, 0 outside. */
  static byte[] disc(int size, int rx, int ry, int index)
  {
    byte[] px = new byte[size * size];
    float c = (size - 1) / 2f;
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++)
      {
        float dx = (x - c) / rx, dy = (y - c) / ry;
        if (dx * dx + dy * dy <= 1f)
          px[y * size + x] = (byte) index;
      }
    return px;
  }

  /** Light sprite: index 2 in the middle, 1 around it, 0 outside. */
  static byte[] rings(int size)
  {
    byte[] outer = disc(size, 7, 7, 1);
    byte[] inner = disc(size, 4, 4, 2);
    for (int i = 0; i < outer.length; i++)
      if (inner[i] != 0)
        outer[i] = inner[i];
    return outer;
  }

  static int[] shadowPalette()
  {
    return new int[] { 0x000000, 0x202020 };
  }

  static int[] spritePalette(int centre, int edge)
  {
    return new int[] { 0x000000, edge, centre };
  }

  static int[] sparkPalette(int set)
  {
    return new int[] { 0x000000, set == 0 ? 0xffc040 : 0x80c0ff };
  }

  static int[] lockPalette()
  {
    return new int[] { 0x000000, 0x909090, 0x303030 };
  }

  static byte[] lockTexels()
  {
    byte[] px = new byte[64 * 64];
    for (int y = 0; y < 64; y++)
      for (int x = 0; x < 64; x++)
        px[y * 64 + x] = (byte) (x < 4 || x > 59 || y < 4 || y > 59 || x == y || x == 63 - y ? 2 : 1);
    return px;
  }

  /**
   * Textures 53..62 (LookupTables.TEXTURE_IDS). Kart colours rewrite the first 86 or 113 palette
   * entries, so the shades used sit in entries 1..4 with distinct red, green and blue.
   */
  static int[] texturePalette(int i)
  {
    int[] base = { 0xc83c1e, 0x3c78c8, 0x3cb43c, 0xc8b43c, 0x8c8c8c, 0x785a3c, 0x5a9650, 0xb4b4b4, 0x9a6e46, 0x6e6e8c };
    int c = base[i];
    int[] pal = new int[5];
    for (int k = 1; k < 5; k++)
    {
      int r = (c >> 16 & 0xff) * (k + 4) / 8, g = (c >> 8 & 0xff) * (k + 4) / 8, b = (c & 0xff) * (k + 4) / 8;
      pal[k] = r << 16 | g << 8 | b;
    }
    return pal;
  }

  static byte[] textureTexels(int i)
  {
    byte[] px = new byte[16 * 16];
    for (int y = 0; y < 16; y++)
      for (int x = 0; x < 16; x++)
        px[y * 16 + x] = (byte) (1 + ((x >> 2) + (y >> 2) + i & 3));
    return px;
  }

  /**
   * Figure header as TextureLoader and GameCanvas read it: signed count byte, the texture ids
   * as ints, and for the wheel and stage figures a flag byte 0 (no actions).
   */
  static byte[] figureHeader(int[] textureIds, boolean actionFlag) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(textureIds.length);
    for (int i = 0; i < textureIds.length; i++)
      out.writeInt(textureIds[i]);
    if (actionFlag)
      out.writeByte(0);
    return bytes.toByteArray();
  }

  /** Placeholder figure data: the Figure stand-in reads nothing from it. */
  static byte[] figure()
  {
    return new byte[] { 'M', 'B', 0, 0 };
  }

  // ---------------------------------------------------------------- tracks

  /** LookupTables.mapBounds: {minX, minZ, maxX, maxZ} of each track's minimap, source axes. */
  static final float[][] RANGES = { { -12269, -22433, 13598, 18946 }, { -10258, -17590, 16481, 25089 },
      { -13006, -20531, 18188, 29463 }, { -6059, -12044, 9181, 12362 }, { -8180, -15286, 11310, 15993 },
      { -9592, -18104, 13207, 18278 } };
  /** LookupTables.stageIds: piece k of track t is model 3t+k. */
  static final int[] MODEL_IDS = { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 49 };
  /** The six ids of LookupTables.TEXTURE_IDS no kart uses: one texture for each track's pieces. */
  static final int[] TRACK_TEXTURE_IDS = { 22, 24, 28, 38, 45, 51 };
  /**
   * The centre line of track t is a rounded rectangle around the middle of its minimap range:
   * half sizes a (x) and b (z), corner radius r. The lap runs anticlockwise in the source x, z
   * plane from the middle of the right side (start line) to the middle of the left side (jump)
   * and on; both sides are straight for at least 2 * RAMP + 600 (b - r >= 1200).
   */
  static final float[][] SHAPES = { { 2800, 4000, 2400 }, { 3800, 3200, 2000 }, { 2600, 4600, 2600 },
      { 2500, 3800, 2000 }, { 3200, 3200, 2000 }, { 3600, 3000, 1800 } };
  static final float ROAD = 1000, VERGE = 6000, HUMP = 60, RAMP = 900;
  static final int PIECES = 3;

  /**
   * Track file 179+t as Track.loadData reads it: one record per stage (int 0, int model id, int
   * stage id, 14 floats, int neighbour count, the neighbour ids), then int 1 and the lap path
   * points, then int 2 and the checkpoints (each point float x, y, z).
   */
  static byte[] trackFile(int t) throws Exception
  {
    float[][] stages = trackStages(t);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < stages.length; i++)
    {
      float[] s = stages[i];
      out.writeInt(0);
      out.writeInt((int) s[0]);
      out.writeInt((int) s[1]);
      for (int k = 2; k < 16; k++)
        out.writeFloat(s[k]);
      out.writeInt(s.length - 16);
      for (int k = 16; k < s.length; k++)
        out.writeInt((int) s[k]);
    }
    float[][] path = trackPath(t);
    points(out, 1, path);
    points(out, 2, new float[][] { path[0], path[path.length / 4], path[path.length / 2], path[path.length * 3 / 4] });
    return bytes.toByteArray();
  }

  static void points(DataOutputStream out, int marker, float[][] p) throws Exception
  {
    out.writeInt(marker);
    out.writeInt(p.length);
    for (int i = 0; i < p.length; i++)
    {
      out.writeFloat(p[i][0]);
      out.writeFloat(0);
      out.writeFloat(p[i][1]);
    }
  }

  /**
   * The road of track t in PIECES stages, one model each, placed as they are (no move, turn or
   * scale). Each lists both other pieces and itself as neighbours; its bounds (source axes, min
   * x, y, z then max x, y, z) are those of its road widened by VERGE on both sides, so they hold
   * its mesh and, around the road, the point 400 behind the camera that Track.update tests.
   */
  static float[][] trackStages(int t)
  {
    float[][] sec = sections(t);
    float[][] stages = new float[PIECES][];
    for (int k = 0; k < PIECES; k++)
    {
      float[] b = { Float.MAX_VALUE, -100, Float.MAX_VALUE, -Float.MAX_VALUE, HUMP + 100, -Float.MAX_VALUE };
      for (int i = k * sec.length / PIECES; i <= (k + 1) * sec.length / PIECES; i++)
        for (int e = -1; e <= 1; e += 2)
        {
          float[] p = edge(sec[i % sec.length], e * (ROAD / 2 + VERGE));
          b[0] = Math.min(b[0], p[0]);
          b[2] = Math.min(b[2], p[1]);
          b[3] = Math.max(b[3], p[0]);
          b[5] = Math.max(b[5], p[1]);
        }
      stages[k] = new float[] { MODEL_IDS[3 * t + k], k, 0, 0, 0, 0, 0, 0, 0, 1, b[0], b[1], b[2], b[3], b[4], b[5],
          (k + 1) % PIECES, (k + 2) % PIECES, k };
    }
    return stages;
  }

  /** Lap path of track t, points {x, z} less than 2400 apart on the centre line; point 0 is the start line. */
  static float[][] trackPath(int t)
  {
    float len = length(t);
    int n = (int) Math.ceil(len / 1800);
    float[][] path = new float[n][];
    for (int i = 0; i < n; i++)
      path[i] = centre(t, len * i / n);
    return path;
  }

  static float length(int t)
  {
    float[] q = SHAPES[t];
    return 4 * (q[0] + q[1]) - 8 * q[2] + (float) (2 * Math.PI) * q[2];
  }

  /** Point {x, z, dx, dz} of track t's centre line at s along the lap, with its unit direction. */
  static float[] centre(int t, float s)
  {
    float[] q = SHAPES[t];
    float r = q[2];
    float x = (RANGES[t][0] + RANGES[t][2]) / 2 + q[0], z = (RANGES[t][1] + RANGES[t][3]) / 2 - q[1] + r;
    float dx = 0, dz = 1;
    s += q[1] - r;
    for (int k = 0; ; k++)
    {
      float straight = 2 * (q[k % 2 == 0 ? 1 : 0] - r);
      if (s < straight)
        return new float[] { x + dx * s, z + dz * s, dx, dz };
      x += dx * straight;
      z += dz * straight;
      s -= straight;
      // a quarter turn to the left around the point r to the left
      float a = Math.min(s / r, (float) Math.PI / 2), c = (float) Math.cos(a), sn = (float) Math.sin(a);
      float[] p = { x - dz * r + (dz * c + dx * sn) * r, z + dx * r + (-dx * c + dz * sn) * r, dx * c - dz * sn, dz * c + dx * sn };
      if (s < r * Math.PI / 2)
        return p;
      x = p[0];
      z = p[1];
      dx = p[2];
      dz = p[3];
      s -= r * Math.PI / 2;
    }
  }

  /**
   * Cross-sections {x, z, dx, dz, height} of track t's road, about 450 apart, an even number per
   * piece. Halfway round, the road rises HUMP over RAMP and falls again: a jump.
   */
  static float[][] sections(int t)
  {
    float len = length(t);
    int n = 2 * PIECES * (int) Math.ceil(len / PIECES / 900);
    float[][] sec = new float[n][];
    for (int i = 0; i < n; i++)
    {
      float[] c = centre(t, len * i / n);
      sec[i] = new float[] { c[0], c[1], c[2], c[3], HUMP * Math.max(0, 1 - Math.abs(len * i / n - len / 2) / RAMP) };
    }
    return sec;
  }

  /** The point {x, z, height} at offset d to the left of a cross-section (negative d: to the right). */
  static float[] edge(float[] c, float d)
  {
    return new float[] { c[0] - c[3] * d, c[1] + c[2] * d, c[4] };
  }

  /**
   * Stage model k (the k-th id of LookupTables.stageIds) at 185+4k: collision, mesh, figure header
   * (flag 0) and figure. Models 0..17 are the road pieces, the rest stay empty (decor only, no
   * mesh, no textures).
   */
  static void stageModel(int k) throws Exception
  {
    int id = 185 + 4 * k;
    if (k >= 6 * PIECES)
    {
      raw(id, new byte[0]);
      raw(id + 1, new byte[0]);
      raw(id + 2, figureHeader(new int[0], true));
      raw(id + 3, figure());
      return;
    }
    float[][] sec = sections(k / PIECES);
    int i0 = k % PIECES * sec.length / PIECES, m = sec.length / PIECES;
    // collision: two anticlockwise triangles per stretch (right edge, left edge), then the
    // outline, anticlockwise too: the right edge forward, the left edge back
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(2 * m);
    for (int i = i0; i < i0 + m; i++)
    {
      float[] r0 = edge(sec[i], -ROAD / 2), r1 = edge(sec[(i + 1) % sec.length], -ROAD / 2);
      float[] l0 = edge(sec[i], ROAD / 2), l1 = edge(sec[(i + 1) % sec.length], ROAD / 2);
      float[][] tri = { r0, r1, l1, r0, l1, l0 };
      for (int v = 0; v < 6; v++)
      {
        out.writeFloat(tri[v][0]);
        out.writeFloat(tri[v][2]);
        out.writeFloat(tri[v][1]);
      }
    }
    out.writeInt(2 * (m + 1));
    for (int j = 0; j < 2 * (m + 1); j++)
    {
      float[] p = edge(sec[(i0 + (j <= m ? j : 2 * m + 1 - j)) % sec.length], j <= m ? -ROAD / 2 : ROAD / 2);
      out.writeFloat(p[0]);
      out.writeFloat(p[1]);
    }
    raw(id, bytes.toByteArray());
    raw(id + 1, stageMesh(k / PIECES, sec, i0, m));
    raw(id + 2, figureHeader(new int[] { TRACK_TEXTURE_IDS[k / PIECES] }, true));
    raw(id + 3, figure());
  }
  /**
   * Mesh of a piece for the Rasterizer, in game axes (x, -z, height): per cross-section the outer
   * verge (VERGE out) and the right and left road edges, then the middle of the track, to which
   * the island is fanned. Texture rows 0..63 are the verge, 64..127 the road; columns run along
   * the lap, one per 16 units. Road triangles come first, so they are drawn over the verges.
   */
  static byte[] stageMesh(int t, float[][] sec, int i0, int m) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(3 * (m + 1) + 1);
    for (int j = 0; j <= m; j++)
      for (int e = -1; e <= 1; e++)
      {
        float[] p = edge(sec[(i0 + j) % sec.length], e < 0 ? -ROAD / 2 - VERGE : e * ROAD / 2);
        out.writeShort(Math.round(p[0]));
        out.writeShort(Math.round(-p[1]));
        out.writeShort(Math.round(p[2]));
      }
    out.writeShort(Math.round((RANGES[t][0] + RANGES[t][2]) / 2));
    out.writeShort(Math.round(-(RANGES[t][1] + RANGES[t][3]) / 2));
    out.writeShort(0);
    float step = (float) Math.hypot(sec[1][0] - sec[0][0], sec[1][1] - sec[0][1]) / 16;
    int[] rows = { 0, 63, 127, 64 };
    out.writeShort(4 * (m + 1));
    for (int j = 0; j <= m; j++)
      for (int e = 0; e < 4; e++)
      {
        out.writeShort(-2 * Math.round(j * step));
        out.writeShort(-2 * rows[e]);
      }
    // vertex (3 per section, -1 the middle) and texture (4 per section) indices of each triangle:
    // road, outer verge, island
    int[][] faces = { { 1, 4, 5 }, { 1, 5, 2 }, { 0, 3, 4 }, { 0, 4, 1 }, { 2, 5, -1 } };
    int[][] uvs = { { 2, 6, 7 }, { 2, 7, 3 }, { 0, 4, 5 }, { 0, 5, 1 }, { 1, 5, 0 } };
    out.writeShort(5 * m);
    for (int f = 0; f < 5; f++)
      for (int j = 0; j < m; j++)
        for (int v = 0; v < 3; v++)
          out.writeShort(faces[f][v] < 0 ? 3 * (m + 1) : 3 * j + faces[f][v]);
    out.writeShort(5 * m);
    for (int f = 0; f < 5; f++)
      for (int j = 0; j < m; j++)
        for (int v = 0; v < 3; v++)
          out.writeShort(4 * j + uvs[f][v]);
    return bytes.toByteArray();
  }

  // ---------------------------------------------------------------- helpers

  static BufferedImage fill(int w, int h, int argb)
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        img.setRGB(x, y, argb);
    return img;
  }

  static Graphics2D graphics(BufferedImage img)
  {
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    return g;
  }

  /** Filled triangle with an optional one-pixel outline (outline 0 = none). */
  static void triangle(BufferedImage img, int x0, int y0, int x1, int y1, int x2, int y2, int argb, int outline)
  {
    Graphics2D g = img.createGraphics();
    Polygon p = new Polygon(new int[] { x0, x1, x2 }, new int[] { y0, y1, y2 }, 3);
    g.setColor(new Color(argb, true));
    g.fillPolygon(p);
    if (outline != 0)
    {
      g.setColor(new Color(outline, true));
      g.drawPolygon(p);
    }
    g.dispose();
  }

  static byte[] png(BufferedImage img) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }

  static String[] readLines(String path) throws Exception
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
    Vector lines = new Vector();
    String line;
    while ((line = in.readLine()) != null)
      lines.addElement(line);
    in.close();
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  static void write(String name, byte[] data) throws Exception
  {
    FileOutputStream out = new FileOutputStream(OUT + name);
    out.write(data);
    out.close();
  }
}
