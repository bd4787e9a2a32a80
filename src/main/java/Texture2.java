import javax.microedition.lcdui.Image;

/**
 * Holds 128 by 128 ARGB texels, the size Rasterizer wraps its coordinates to.
 */
public final class Texture2
{
public int[] pixels;
   
private Texture2()
    {
    }
   
public static Texture2 fromBytes(byte[] data)
    {
        Image image = Image.createImage(data, 0, data.length);
        Texture2 texture;
        (texture = new Texture2()).pixels = new int[16384];
        // Reads the top-left 128 by 128 area, so a smaller image makes getRGB throw.
        image.getRGB(texture.pixels, 0, 128, 0, 0, 128, 128);
        return texture;
    }
   
public static Texture2 fromPixels(int[] pixels)
    {
        Texture2 texture;
        (texture = new Texture2()).pixels = pixels;
        return texture;
    }
}
