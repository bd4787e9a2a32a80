/*
 * Builds and manages the M3G content of track scenes. It loads a Group from an M3G byte stream,
 * copies node trees, makes quads, appearances and textures, and assigns textures to meshes by the
 * id held in the low 16 bits of each vertex buffer's default colour. The parallel arrays textures,
 * loaded and dirty follow the order of Screen.textureIds. findTexture flags textures still showing
 * blankImage, and updateDirty later decodes them into pooled Image2D objects from getImage2D. For
 * a level, applyLevel instead recolours masked pixels of a 128×128 source image into textures that
 * ensureTextures supplies; release and resetTextures drop or recycle the cached data.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneTextures implements Screen, ConstantIds {

    /**
     * Indexed by level number in applyLevel; each value is the channel mode handed to recolor. For
     * example, level 0 uses mode 24, which copies blue into both red and green.
     */
    private static final int[] levelIds = { 24, 26, 25, 5, 2, 1, 18 };
    private static final int[] faceIds = { 2, 3, 14, 15, 17, 19 };
    public  static final int levelCount = levelIds.length;

    // each entry: { Image2D, int[] { inUse, format, width, height } }
    private static Vector             imageCache   = new Vector();
    /**
     * levelImage caches the source image of the texture index held in loadedLevel, so consecutive
     * meshes using that texture skip reloading it; -1 means nothing is cached.
     */
    private static Image              levelImage;
    private static int[]              pixelBuffer;
    private static int                loadedLevel  = -1;
    /**
     * Scratch space for translation (3 floats) and orientation (angle plus axis, 4 floats) in
     * copyMesh; being static, concurrent calls would overwrite each other's values.
     */
    private static float[]            transformBuf = new float[4];

    /**
     * textures, loaded and dirty share the indexing of Screen.textureIds. A texture whose image is
     * still blankImage has not had its real pixels decoded yet.
     */
    public  static Texture2D[]        textures     = new Texture2D[Screen.textureIds.length];
    public  static Image2D            blankImage   = new Image2D(Image2D.RGB, 1, 1);
    public  static boolean[]          loaded       = new boolean[Screen.textureIds.length];
    private static boolean[]          dirty        = new boolean[Screen.textureIds.length];

    public static Group copyGroup(Group src) {
        Group dst = new Group();
        // Children are walked from last to first and appended, so the copy holds them in reverse
        // order; children other than meshes, groups, lights and sprites are not copied.
        for (int i = src.getChildCount(); i-- > 0; ) {
            Node child = src.getChild(i);
            if      (child instanceof Mesh)   dst.addChild(copyMesh((Mesh) child));
            else if (child instanceof Group)  dst.addChild(copyGroup((Group) child));
            else if (child instanceof Light)  dst.addChild(copyLight((Light) child));
            else if (child instanceof Sprite3D) dst.addChild(copySprite((Sprite3D) child));
        }
        return dst;
    }

    public static Mesh copyMesh(Mesh src) {
        int count = src.getSubmeshCount();
        Appearance[] apps   = new Appearance[count];
        IndexBuffer[] idxs  = new IndexBuffer[count];
        for (int i = count; i-- > 0; ) {
            apps[i] = src.getAppearance(i);
            // Where a fog is present, it is reset to linear from 0 to 500 on the appearance object
            // that the new mesh will be given.
            if (apps[i].getFog() != null) {
                apps[i].getFog().setLinear(0.0F, 500.0F);
                apps[i].getFog().setColor(13421772);
            }
            idxs[i] = src.getIndexBuffer(i);
        }
        VertexBuffer vb = src.getVertexBuffer();
        // A single submesh uses the one-buffer constructor, otherwise the arrays are passed. The
        // vertex buffer, index buffers and appearances fetched from the source go to the copy
        // without any duplicate call.
        Mesh dst = count == 1 ? new Mesh(vb, idxs[0], apps[0]) : new Mesh(vb, idxs, apps);
        dst.setUserID(src.getUserID());
        src.getTranslation(transformBuf);
        dst.setTranslation(transformBuf[0], transformBuf[1], transformBuf[2]);
        src.getOrientation(transformBuf);
        dst.setOrientation(transformBuf[0], transformBuf[1], transformBuf[2], transformBuf[3]);
        for (int i = src.getAnimationTrackCount(); i-- > 0; )
            dst.addAnimationTrack(src.getAnimationTrack(i));
        return dst;
    }

    private static Sprite3D copySprite(Sprite3D src) {
        return new Sprite3D(src.isScaled(), src.getImage(), src.getAppearance());
    }

    private static Light copyLight(Light src) {
        return (Light) src.duplicate();
    }

    public static Mesh createQuad(Appearance appearance) {
        // The four corners (-1,0,-1), (1,0,-1), (1,0,1) and (-1,0,1) are stored as shorts: a 2×2
        // square in the XZ plane at y 0, centred on the origin, used with scale 1 and zero bias.
        VertexArray positions = new VertexArray(4, 3, 2);
        positions.set(0, 4, new short[] { -1, 0, -1, 1, 0, -1, 1, 0, 1, -1, 0, 1 });
        // Texture coordinates (0,0), (1,0), (1,1) and (0,1) stretch the whole texture across the
        // square in corner order.
        VertexArray texCoords = new VertexArray(4, 2, 1);
        byte[] uvs = new byte[8];
        uvs[0] = 0; uvs[1] = 0;
        uvs[2] = 1; uvs[3] = 0;
        uvs[4] = 1; uvs[5] = 1;
        uvs[6] = 0; uvs[7] = 1;
        texCoords.set(0, 4, uvs);
        VertexArray normals = new VertexArray(4, 3, 2);
        short[] normData = new short[16];
        // i runs from 4 down to 0 (16/3 = 5), filling those triples with (0,0,-1); normals.set
        // reads only the first four.
        for (int i = normData.length / 3; i-- > 0; ) {
            normData[i * 3 + 0] = 0;
            normData[i * 3 + 1] = 0;
            normData[i * 3 + 2] = -1;
        }
        normals.set(0, 4, normData);
        VertexBuffer vb = new VertexBuffer();
        float[] bias  = { 0.0F, 0.0F, 0.0F };
        vb.setPositions(positions, 1.0F, bias);
        vb.setNormals(normals);
        vb.setDefaultColor(0);
        vb.setTexCoords(0, texCoords, 1.0F, bias);
        // The strip order 0,1,3,2 yields triangles (0,1,3) and (1,3,2), which together cover the
        // square.
        int[] strip    = { 0, 1, 3, 2 };
        int[] stripLen = { 4 };
        TriangleStripArray indices = new TriangleStripArray(strip, stripLen);
        return new Mesh(vb, indices, appearance);
    }

    public static Appearance createAppearance(Image image) {
        Appearance appearance = new Appearance();
        PolygonMode pm = new PolygonMode();
        pm.setCulling(PolygonMode.CULL_FRONT);
        appearance.setPolygonMode(pm);
        appearance.setTexture(0, createTexture(image));
        CompositingMode cm = new CompositingMode();
        cm.setBlending(CompositingMode.ALPHA);
        appearance.setCompositingMode(cm);
        return appearance;
    }

    public static Appearance createAppearance() {
        Appearance appearance = new Appearance();
        PolygonMode pm = new PolygonMode();
        pm.setCulling(PolygonMode.CULL_FRONT);
        appearance.setPolygonMode(pm);
        CompositingMode cm = new CompositingMode();
        cm.setBlending(CompositingMode.ALPHA);
        appearance.setCompositingMode(cm);
        return appearance;
    }

    public static Texture2D createTexture(Image image) {
        Image2D img = new Image2D(Image2D.RGBA, image);
        Texture2D texture = new Texture2D(img);
        // Nearest filtering and clamped wrapping; FUNC_REPLACE lets the texel colour replace the
        // fragment colour.
        texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        texture.setBlending(Texture2D.FUNC_REPLACE);
        return texture;
    }

    public static void resetTextures() {
        // Index 0 is skipped here, as is cache entry 0 below. Every other texture that is not
        // loaded goes back to blankImage, and every later cache entry is marked free so getImage2D
        // can hand it out again.
        for (int i = 1; i < textures.length; i++) {
            if (!loaded[i]) textures[i].setImage(blankImage);
        }
        int i = imageCache.size();
        while (i-- > 1) {
            Object[] entry = (Object[]) imageCache.elementAt(i);
            ((int[]) entry[1])[0] = 0;
        }
    }

    public static Texture2D createBlankTexture() {
        Texture2D tex = new Texture2D(blankImage);
        tex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        tex.setBlending(Texture2D.FUNC_REPLACE);
        return tex;
    }

    public static void loadTextures() throws Exception {
        for (int i = 0; i < Screen.textureIds.length; i++) {
            // An empty byte resource marks the texture as not loaded and gives it a blank
            // repeating texture; loaded entries get no texture object in this method.
            byte[] data = ResourceLoader.loadBytes(39 + i, 0);
            if (data.length == 0) {
                loaded[i] = false;
                textures[i] = createBlankTexture();
            } else {
                loaded[i] = true;
            }
        }
    }

    public static Image2D getImage2D(int width, int height, int format) {
        int i = imageCache.size();
        // Reuses the most recently added free entry with the same format, width and height,
        // marking it in use (info[0] = 1). Otherwise a new image is created and cached as already
        // in use; only resetTextures frees entries.
        while (i-- > 0) {
            Object[] entry = (Object[]) imageCache.elementAt(i);
            int[] info = (int[]) entry[1];
            if ((info[0] == 1) || (info[1] != format) || (info[2] != width) || (info[3] != height))
                continue;
            info[0] = 1;
            return (Image2D) entry[0];
        }
        Image2D img = new Image2D(format, width, height);
        Object[] newEntry = { img, new int[] { 1, format, width, height } };
        imageCache.addElement(newEntry);
        return img;
    }

    public static void updateDirty() throws Exception {
        ResourceLoader.freeMemory();
        // Each flag is cleared after its index is handled. If loadImage throws, that index and all
        // later ones keep their flags.
        for (int i = 0; i < dirty.length; i++) {
            if (dirty[i]) loadImage(i);
            dirty[i] = false;
        }
        ResourceLoader.freeMemory();
    }

    private static void loadImage(int index) throws Exception {
        // Four channels select RGBA and any other count selects RGB; the byte row is sized
        // channels times width.
        int channels = Screen.textureChannels[index];
        int format;
        if (channels == 4) {
            format = Image2D.RGBA;
        } else {
            format = Image2D.RGB;
        }
        Image image = (Image) ResourceLoader.loadResource(1638426 + index, 0);
        int width = image.getWidth();
        int height = image.getHeight();
        Image2D img = getImage2D(width, height, format);
        int[] rowPixels = new int[width];
        byte[] bytes = new byte[channels * width];
        // Rows and pixels are walked from the end and bytes are written backwards from j, so each
        // pixel lands as R,G,B(,A) in forward order. For width 2 in RGBA, pixel 1 fills bytes 4..7
        // as R,G,B,A, with A written first at byte 7.
        for (int y = height; y-- > 0; ) {
            image.getRGB(rowPixels, 0, width, 0, y, width, 1);
            int j = channels * width - 1;
            for (int x = width; x-- > 0; ) {
                int px = rowPixels[x];
                if (format == Image2D.RGBA) {
                    // magenta is the transparent key colour
                    if ((px & 0x00FFFFFF) == 0x00FF00FF) {
                        // The key colour becomes 0x80 grey with zero alpha; every other pixel gets
                        // alpha 0xFF.
                        bytes[j--] = 0;
                        bytes[j--] = (byte) 0x80;
                        bytes[j--] = (byte) 0x80;
                        bytes[j--] = (byte) 0x80;
                    } else {
                        bytes[j--] = (byte) 0xFF;
                        bytes[j--] = (byte)  (px        & 0xFF);
                        bytes[j--] = (byte) ((px >> 8)  & 0xFF);
                        bytes[j--] = (byte) ((px >> 16) & 0xFF);
                    }
                } else {
                    bytes[j--] = (byte)  (px        & 0xFF);
                    bytes[j--] = (byte) ((px >> 8)  & 0xFF);
                    bytes[j--] = (byte) ((px >> 16) & 0xFF);
                }
            }
            img.set(0, y, width, 1, bytes);
        }
        // Once the pooled image replaces the blank one, findTexture stops flagging this index as
        // dirty.
        textures[index].setImage(img);
    }

    public static void applyTextures(Group group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node child = group.getChild(i);
            Mesh mesh;
            // Only direct children are visited, and a low 16-bit default colour of 0 means no
            // texture id. When findTexture finds no match, texture unit 0 is set to null.
            if ((child instanceof Mesh) && ((mesh = (Mesh) child).getVertexBuffer().getDefaultColor() & 0xFFFF) > 0) {
                int colorId = mesh.getVertexBuffer().getDefaultColor() & 0xFFFF;
                mesh.getAppearance(0).setTexture(0, findTexture(colorId, TrackScene.trackIndex));
            }
        }
    }

    private static Texture2D findTexture(int colorId, int groupHint) {
        // The first pass looks for an exact id match, scanning from the end so the highest index
        // wins. A match still showing blankImage is flagged for updateDirty, but its current
        // texture is returned at once.
        int i = Screen.textureIds.length;
        while (i-- > 0) {
            if (colorId == Screen.textureIds[i]) {
                if (textures[i].getImage() == blankImage) dirty[i] = true;
                return textures[i];
            }
        }
        // The second pass handles ids with a high part: entry 3*65536+5 matches colorId 5 when
        // groupHint is 2, because 3 == 2+1.
        i = Screen.textureIds.length;
        while (i-- > 0) {
            if (colorId == (Screen.textureIds[i] % 65536)
                    && (Screen.textureIds[i] / 65536) == (groupHint + 1)) {
                if (textures[i].getImage() == blankImage) dirty[i] = true;
                return textures[i];
            }
        }
        return null;
    }

    public static void applyLevel(Group group, int levelIndex) throws Exception {
        // A negative level gives each direct child mesh a new empty Appearance and a fixed default
        // colour. Otherwise levelIndex must be below levelCount.
        if (levelIndex < 0) {
            for (int i = group.getChildCount(); i-- > 0; ) {
                Node child = group.getChild(i);
                if (child instanceof Mesh) {
                    Mesh mesh = (Mesh) child;
                    mesh.setAppearance(0, new Appearance());
                    mesh.getVertexBuffer().setDefaultColor(0x007A93AC);
                }
            }
        } else {
            applyLevelMesh(group, levelIds[levelIndex]);
        }
    }

    private static void applyLevelMesh(Group group, int mode) throws Exception {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node child = group.getChild(i);
            Mesh mesh;
            if ((child instanceof Mesh) && ((mesh = (Mesh) child).getVertexBuffer().getDefaultColor() & 0xFFFF) > 0) {
                int colorId = mesh.getVertexBuffer().getDefaultColor() & 0xFFFF;
                boolean skip = true;
                // Takes the first loaded texture with the exact id, counting down, and reloads the
                // source image only when that index differs from loadedLevel. The mesh must
                // already hold a texture, which ensureTextures supplies, because recolor writes
                // into its image. Meshes with no loaded match fall back to findTexture.
                for (int k = Screen.textureIds.length; k-- > 0; ) {
                    if (colorId != Screen.textureIds[k]) continue;
                    if (!loaded[k])    continue;
                    ResourceLoader.freeMemory();
                    if (k != loadedLevel) {
                        levelImage = (Image) ResourceLoader.loadResource(1638426 + k, 0);
                        loadedLevel = k;
                    }
                    recolor(mode, k, mesh.getAppearance(0).getTexture(0).getImage());
                    skip = false;
                    break;
                }
                if (skip) mesh.getAppearance(0).setTexture(0, findTexture(colorId, TrackScene.trackIndex));
            }
        }
    }

    public static void release() {
        // Clearing the buffer and image and resetting loadedLevel makes the next applyLevelMesh
        // reload the source image.
        pixelBuffer = null;
        levelImage = null;
        loadedLevel = -1;
        System.gc();
    }

    // rearranges the colour channels of the masked pixels according to mode
    private static void recolor(int mode, int textureIndex, Image2D image) throws Exception {
        int bit1 = 1;
        byte[] rowBuf = new byte[3];
        // The 16384-int buffer holds one 128×128 image, so levelImage must be at least that size
        // and image must take 3-byte RGB pixels over 128×128.
        if (pixelBuffer == null) {
            pixelBuffer = new int[16384];
        }
        levelImage.getRGB(pixelBuffer, 0, 128, 0, 0, 128, 128);
        // The mask has one bit per pixel, eight pixels to a byte (byte i>>3), read most
        // significant bit first. bit1 starts at 1 for pixel 16383 and shifts at each step, so
        // pixel 16376 uses bit 128.
        byte[] mask = ResourceLoader.loadBytes(39 + textureIndex, 0);
        int i = pixelBuffer.length;
        while (i-- > 0) {
            if ((mask[i >> 3] & bit1) > 0) {
                int r = (pixelBuffer[i] >> 16) & 0xFF;
                int g = (pixelBuffer[i] >>  8) & 0xFF;
                int b =  pixelBuffer[i]         & 0xFF;
                // The assignments run in sequence, so later ones see updated values: mode 8 sets
                // b=g, g=r, then r=b, turning (r, g, b) into (g, r, g). Modes not listed, such as
                // 3, leave the pixel unchanged.
                switch (mode) {
                    case  0:              { b = g; break; }
                    case  1:              { g = b; break; }
                    case  2:              { r = g; g = b; break; }
                    case  4:              { b = g; g = r; break; }
                    case  5:              { g = r; break; }
                    case  6:              { r = g; break; }
                    case  7:              { int t = g; g = r; r = t; break; }
                    case  8:              { b = g; g = r; r = b; break; }
                    case  9:              { g = r; r = b; break; }
                    case 10:              { r = b; break; }
                    case 11:              { int t = b; b = g; g = r; r = t; break; }
                    case 12:              { b = r; r = g; g = b; break; }
                    case 13:              { g = r; r = b; b = g; break; }
                    case 14:              { r = b; b = g; break; }
                    case 15:              { int t = b; b = r; r = t; break; }
                    case 16:              { b = r; r = g; break; }
                    case 17:              { g = b; b = r; r = g; break; }
                    case 18:              { r = b; b = g; g = r; break; }
                    case 19:              { int t = b; b = r; r = g; g = t; break; }
                    case 20:              { b = r; break; }
                    case 21:              { g = b; b = r; break; }
                    case 22:              { r = g; g = b; b = r; break; }
                    case 23:              { int t = b; b = g; g = t; break; }
                    case 24:              { g = b; r = b; break; }
                    case 25:              { b = g; r = g; break; }
                    case 26:              { b = r; g = r; break; }
                }
                // Recomposing the pixel drops its alpha byte.
                pixelBuffer[i] = (r << 16) + (g << 8) + b;
            }
            // Every pixel, masked or not, is written back one at a time at column i & 0x7F and row
            // i >> 7.
            bit1 = (bit1 << 1) & 0xFF;
            if (bit1 == 0) bit1 = 1;
            int px = pixelBuffer[i];
            rowBuf[0] = (byte) ((px >> 16) & 0xFF);
            rowBuf[1] = (byte) ((px >>  8) & 0xFF);
            rowBuf[2] = (byte)  (px         & 0xFF);
            image.set(i & 0x7F, i >> 7, 1, 1, rowBuf);
        }
    }

    public static Group loadScene(byte[] data) throws IOException {
        GameCanvas.sceneLoadCount++;
        // Returns null when the loader yields nothing or no object is exactly of class World. The
        // world's last Group child is taken and detached, so it can be attached under another
        // parent; an M3G node has only one parent.
        Object3D[] objects = Loader.load(data, 0);
        if (objects == null) return null;
        World world = null;
        for (int i = objects.length; i-- > 0; ) {
            if (objects[i].getClass() == World.class) {
                world = (World) objects[i];
                break;
            }
        }
        if (world == null) return null;
        Group sceneGroup = null;
        for (int i = world.getChildCount(); i-- > 0; ) {
            Node child = world.getChild(i);
            if (child instanceof Group) {
                sceneGroup = (Group) child;
                break;
            }
        }
        world.removeChild(sceneGroup);
        return sceneGroup;
    }

    public static void ensureTextures(Group group) throws Exception {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node child = group.getChild(i);
            Mesh mesh;
            // Each direct child mesh whose id matches a loaded texture and which has no texture
            // yet gets a blank 128×128 RGB texture, the size and format that recolor writes.
            if ((child instanceof Mesh) && ((mesh = (Mesh) child).getVertexBuffer().getDefaultColor() & 0xFFFF) > 0) {
                int colorId = mesh.getVertexBuffer().getDefaultColor() & 0xFFFF;
                int i2 = Screen.textureIds.length;
                while (i2-- > 0) {
                    if ((colorId != Screen.textureIds[i2]) || !loaded[i2]) continue;
                    if (mesh.getAppearance(0).getTexture(0) == null) {
                        Image2D img = new Image2D(Image2D.RGB, 128, 128);
                        Texture2D tex = new Texture2D(img);
                        tex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
                        tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
                        tex.setBlending(Texture2D.FUNC_REPLACE);
                        mesh.getAppearance(0).setTexture(0, tex);
                    }
                }
            }
        }
    }

    public static void setPixels(Image2D image, int[] pixels) {
        int width = image.getWidth();
        int height = image.getHeight();
        // pixels holds packed ARGB ints, row-major and width*height long. Bytes are laid out
        // R,G,B, plus alpha from the top byte for RGBA. The row buffer is always 4*width, of which
        // RGB uses the first 3*width.
        int channels = image.getFormat() == Image2D.RGBA ? 4 : 3;
        byte[] bytes = new byte[4 * width];
        for (int y = height; y-- > 0; ) {
            int j = channels * width - 1;
            for (int x = width; x-- > 0; ) {
                int px = pixels[x + y * width];
                if (channels == 4) bytes[j--] = (byte) ((px >> 24) & 0xFF);
                bytes[j--] = (byte)  (px        & 0xFF);
                bytes[j--] = (byte) ((px >> 8)  & 0xFF);
                bytes[j--] = (byte) ((px >> 16) & 0xFF);
            }
            image.set(0, y, width, 1, bytes);
        }
    }
}
