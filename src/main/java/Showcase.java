/*
 * Shows six textured quads arranged around a circle. start sets up the projection, loads six
 * images, pads each into a 64x64 frame, doubles it to a 128x128 texture and builds one quad per
 * image, advancing the load progress counter. draw rebuilds each model's transform from the angle
 * and scale arrays and renders it, and stop drops the models. draw needs start to have run first,
 * because after stop the slots are null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Showcase implements LookupTables, Constants {

    public static int selected;
    public static float currentAngle;
    public static float targetAngle;

    public static float[] baseAngles = new float[6];
    public static float[] spinAngles = new float[6];
    public static float[] scales = new float[6];
    public static MeshData[] models = new MeshData[6];

    public static void draw(Graphics g) {
        GameCanvas.rasterizer.clear();

        // place each model on its position around the circle
        for(int i = 0; i < 6; ++i) {
            Transform3D transform = models[i];
            transform.setIdentity();
            transform.scale(scales[i]);
            // Each frame starts from identity, so the transform depends only on scales,
            // baseAngles, spinAngles and targetAngle at draw time; the model is moved 300 units
            // along x between the two rotations.
            transform.rotateZ(baseAngles[i] - spinAngles[i]);
            transform.translate(300f, 0f, 0f);
            transform.rotateZ(targetAngle - baseAngles[i]);
            GameCanvas.rasterizer.render(models[i], models[i]);
        }

        GameCanvas.rasterizer.paint(g);
    }

    public static void start() throws Exception {
        GameCanvas.projectionScale.setIdentity();
        GameCanvas.projectionScale.translate(0f, 0f, -50f);
        GameCanvas.projectionScale.rotateX(-70f);
        GameCanvas.projectionScale.translate(0f, 0f, 500f);

        currentAngle = 0f;
        targetAngle = 0f;

        ResourceStore.unloadAll();
        for(int i = 0; i < 6; ++i) {
            int[] frameData = new int[64 * 64];
            byte[] imageData;
            Image frameImage =
                    Image.createImage(
                            (imageData = ResourceStore.getBytes(327843 + i, 0)), 0, imageData.length);
            int[] imageRGB = new int[frameImage.getWidth() * frameImage.getHeight()];
            frameImage.getRGB(imageRGB, 0, frameImage.getWidth(), 0, 0,
                    frameImage.getWidth(), frameImage.getHeight());

            // Centers the image in the 64x64 frame; an image wider or taller than 64 gives a
            // negative offset, so only its central 64x64 part is copied.
            int offsetX = (64 - frameImage.getWidth()) / 2;
            int offsetY = (64 - frameImage.getHeight()) / 2;
            for(int y = 64; --y >= 0;) {
                for(int x = 64; --x >= 0; ) {
                    frameData[y * 64 + x] = 0xff << 24 | 0x00ffffff;
                    if(x >= offsetX && x < offsetX + frameImage.getWidth() && y >= offsetY && y < offsetY + frameImage.getHeight()) {
                        frameData[y * 64 + x] = imageRGB[(y - offsetY) * frameImage.getWidth() + x - offsetX];
                    } else if(x >= 0 && x < 64 && y >= 0 && y < 64) {
                        // Every position outside the image ends up fully transparent, since x and
                        // y are always between 0 and 63 here.
                        frameData[y * 64 + x] = 0x00 << 24 | 0x00000000;
                    }
                }
            }

            models[i] = MeshData.quad((short) 128);
            models[i].setIdentity();
            models[i].texture = PixelTexture.fromPixels(scaleUp(frameData));
            // Spaces the entries 60 degrees apart starting at -90: index 0 gets -90, index 1 gets
            // -30 and index 5 gets 210.
            baseAngles[i] = 360f * i / 6f - 90f;
            scales[i] = 0.6f;
            spinAngles[i] = 0f;

            ++GameCanvas.loadProgress;
        }
        ResourceStore.unloadAll();
        // Starts already facing the chosen entry, with no spin; selected 2 gives 120.
        currentAngle = targetAngle = 360f * selected / 6f;
    }
    
    // scale a 64x64 image up to 128x128, blending each pixel with its right,
    // lower and diagonal neighbour (transparent black past the edge)
    private static int[] scaleUp(int[] frameData) {
        int[] tex = new int[128 * 128];
        for(int y = 64; --y >= 0;) {
            for(int x = 64; --x >= 0; ) {
                int o00 = y * 2 * 128 + x * 2;
                int o01 = y * 2 * 128 + (x * 2 + 1);
                int o10 = (y * 2 + 1) * 128 + x * 2;
                int o11 = (y * 2 + 1) * 128 + (x * 2 + 1);
                int p00 = y * 64 + x;
                int p01 = y * 64 + (x + 1);
                int p10 = (y + 1) * 64 + x;
                int p11 = (y + 1) * 64 + (x + 1);

                int a = frameData[p00];
                tex[o00] = a;
                // Edge pixels blend with 0, which is transparent black, so the right column and
                // bottom row of the output fade to half alpha; p01, p10 and p11 are only read when
                // they fall inside the source.
                tex[o01] = average(a, x < 63 ? frameData[p01] : 0);
                tex[o10] = average(a, y < 63 ? frameData[p10] : 0);
                tex[o11] = average(a, y < 63 && x < 63 ? frameData[p11] : 0);
            }
        }

        return tex;
    }

    /**
     * Averages each channel in its own bit position, so a sum cannot carry into the next channel;
     * for example average(0xFFFFFFFF, 0) gives 0x7F7F7F7F.
     */
    private static int average(int a, int b) {
        return ((((a >> 24) & 0xff) + ((b >> 24) & 0xff)) >> 1 & 0xff) << 24
                | ((((a & 0xff0000) + (b & 0xff0000)) >> 1) & 0xff0000)
                | ((((a & 0xff00) + (b & 0xff00)) >> 1) & 0xff00)
                | ((((a & 0xff) + (b & 0xff)) >> 1) & 0xff);
    }

    public static void stop() {
        for(int i = 0; i < 6; ++i) {
            models[i] = null;
        }
    }

}
