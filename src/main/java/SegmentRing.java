/*
 * Builds and draws a ring of six textured shapes spaced 60 degrees apart. load decodes six
 * consecutive image resources, centres each on a transparent 128x128 pixel buffer, wraps it in a
 * shape and then sets both angles from step. render gives each shape its scale, two angle
 * differences and a fixed 290 offset before passing all six to a shared renderer. reset drops the
 * shapes, so load must run again before render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SegmentRing implements b, q
{
    public static int step;
    public static float currentAngle;
    public static float targetAngle;
    public static float[] baseAngles;
    public static float[] offsets;
    public static float[] scales;
    public static o[] shapes;
    
    static {
        SegmentRing.baseAngles = new float[6];
        SegmentRing.offsets = new float[6];
        SegmentRing.scales = new float[6];
        SegmentRing.shapes = new o[6];
    }
    
    public static void render(final Graphics graphics) {
        d.Code_8.Code();
        for (int i = 0; i < 6; ++i) {
            final af shape = SegmentRing.shapes[i];
            shape.Code();
            shape.I(SegmentRing.scales[i]);
            // Per shape, in order: the scale, baseAngles minus offsets, a fixed (290, 0, 0), then
            // targetAngle minus baseAngles.
            shape.Exceptions(SegmentRing.baseAngles[i] - SegmentRing.offsets[i]);
            shape.Code(290.0f, 0.0f, 0.0f);
            shape.Exceptions(SegmentRing.targetAngle - SegmentRing.baseAngles[i]);
            d.Code_8.Code(SegmentRing.shapes[i], SegmentRing.shapes[i]);
        }
        d.Code_8.Code(graphics);
    }
    
    public static void load() throws Exception {
        d.Code_9.Code();
        d.Code_9.Code(0.0f, 0.0f, -50.0f);
        d.Code_9.Code(-70.0f);
        d.Code_9.Code(0.0f, 0.0f, 500.0f);
        SegmentRing.currentAngle = 0.0f;
        SegmentRing.targetAngle = 0.0f;
        t.V();
        for (int index = 0; index < 6; ++index) {
            // Each source image is centred in a 128x128 buffer: a 100x60 image gets offsetX 14 and
            // offsetY 34.
            final int[] pixels = new int[16384];
            final byte[] data = t.Code_5(327843 + index, 0);
            final Image image = Image.createImage(data, 0, data.length);
            final int[] source = new int[image.getWidth() * image.getHeight()];
            image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            final int offsetX = (128 - image.getWidth()) / 2;
            final int offsetY = (128 - image.getHeight()) / 2;
            int x = 128;
            while (x-- > 0) {
                int y = 128;
                while (y-- > 0) {
                    // Every pixel ends up either copied from the source or set to 0, which leaves
                    // the border fully transparent.
                    pixels[y * 128 + x] = -1;
                    if (x >= offsetX && x < offsetX + image.getWidth() && y >= offsetY && y < offsetY + image.getHeight()) {
                        pixels[y * 128 + x] = source[(y - offsetY) * image.getWidth() + x - offsetX];
                    }
                    else if (x >= 0 && x < 128 && y >= 0 && y < 128) {
                        pixels[y * 128 + x] = 0;
                    }
                }
            }
            SegmentRing.shapes[index] = o.Code((short)128);
            SegmentRing.shapes[index].Code();
            SegmentRing.shapes[index].Code_3 = i.Code(pixels);
            // Base angles come out as -90, -30, 30, 90, 150 and 210.
            SegmentRing.baseAngles[index] = 360.0f * index / 6 - 90.0f;
            SegmentRing.scales[index] = 1.0f;
            SegmentRing.offsets[index] = 0.0f;
            ++d.V_4;
        }
        t.V();
        // Both angles start at 60 degrees per step, so step 2 gives 120.
        SegmentRing.currentAngle = (SegmentRing.targetAngle = 360.0f * SegmentRing.step / 6);
    }
    
    public static void reset() {
        for (int i = 0; i < 6; ++i) {
            // After this, render throws a NullPointerException at shape.Code() until load has run
            // again.
            SegmentRing.shapes[i] = null;
        }
    }
}
