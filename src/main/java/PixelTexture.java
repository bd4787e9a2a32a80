/*
 * Holds a 128 by 128 texture as a flat array of packed ARGB ints, either decoded from image file
 * bytes or taken from a caller's array as given.
 */
import javax.microedition.lcdui.Image;

public final class PixelTexture
{
public int[] pixels;
   
private PixelTexture()
    {
    }
   
public static PixelTexture fromBytes(byte[] data)
    {
        Image image = Image.createImage(data, 0, data.length);
        PixelTexture texture = new PixelTexture();
        texture.pixels = new int[16384];
        image.getRGB(texture.pixels, 0, 128, 0, 0, 128, 128);
        return texture;
    }
   
public static PixelTexture fromPixels(int[] pixels)
    {
        PixelTexture texture = new PixelTexture();
        texture.pixels = pixels;
        return texture;
    }
}
