/*
 * Builds and runs one level's scene from data that loadData decodes once for all six levels into
 * static tables. load creates the scene, stores it in current and calls setup. setup tints the
 * backdrop, creates a SceneNode per point record, resolves child links by id, derives path
 * segments and anchors through findCell, then builds the unlocked nodes. Each frame, draw tiles
 * the backdrop by camera yaw, and updateCurrentNode picks the node under a point behind the camera
 * and updates that node's children. dispose releases the nodes and clears current; loadData must
 * run before load or pointCount.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;

/** A fully assembled level: backdrop, segments, anchors, and all model nodes. */
public final class TrackScene implements Screen, ConstantIds {
    private Vector   nodes = new Vector();
    public  PathPoint[] segments;
    public  PathPoint[] anchors;
    private int      backdropWidth;
    /**
     * setup overwrites these four bounds with the level's entries from Screen.bounds.
     */
    public  float    minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    public  float    maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    private static Image backdrop;
    public  Image    overlay;
    public  static int level;
    public  static TrackScene current;
    /**
     * These four tables have one slot per level (0 to 5); loadData fills them, and they outlive
     * any single scene.
     */
    private static Vector[] levelPoints  = new Vector[6];
    private static Vector[] levelLinks   = new Vector[6];
    private static float[][][] levelPath    = new float[6][][];
    private static float[][][] levelAnchors = new float[6][][];
    /**
     * Kept across frames while it still contains the probe point; see updateCurrentNode.
     */
    public  SceneNode hoverNode = null;

    private TrackScene() {}

    public static TrackScene load(int lvl) throws Exception {
        // current and level are set before setup runs, because setup and computeSegments read the
        // static level.
        current = new TrackScene();
        level = lvl;
        current.setup();
        return current;
    }

    /**
     * Valid only after loadData has filled levelPoints.
     */
    public static int pointCount(int lvl) { return levelPoints[lvl].size(); }

    public static void loadData() throws IOException {
        for (int lvl = 0; lvl < 6; lvl++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readBytes(327756 + lvl)));
            int marker;
            Vector v  = new Vector();
            Vector v2 = new Vector();
            // Each node record starts with an int 0; the first nonzero int ends the records and is
            // then tested as a section marker.
            while ((marker = in.readInt()) == 0) {
                float[] node = new float[16];
                // Slots 0 and 15 hold ints stored as floats; slots 1 to 14 hold the record's 14
                // floats.
                node[0]  = in.readInt();
                node[15] = in.readInt();
                for (int i = 1; i < 15; i++) node[i] = in.readFloat();
                v.addElement(node);
                int linkCount = in.readInt();
                if (linkCount > 0) {
                    int[] links = new int[linkCount];
                    for (int j = 0; j < links.length; j++) links[j] = in.readInt();
                    // A links array is added for every record, even an empty one, so levelLinks
                    // stays index-aligned with levelPoints.
                    v2.addElement(links);
                } else {
                    v2.addElement(new int[0]);
                }
            }
            levelPoints[lvl] = v;
            levelLinks[lvl]  = v2;
            if (marker == 1) {
                int n = in.readInt();
                levelPath[lvl] = new float[n][3];
                for (int i = 0; i < n; i++) {
                    levelPath[lvl][i][0] = in.readFloat();
                    // The middle float of each triple is discarded, so only the first and third
                    // values are stored.
                    in.readFloat();
                    levelPath[lvl][i][1] = in.readFloat();
                }
            }
            // This second marker is read whatever the first one was.
            marker = in.readInt();
            if (marker == 2) {
                int n = in.readInt();
                levelAnchors[lvl] = new float[n][2];
                for (int i = 0; i < n; i++) {
                    levelAnchors[lvl][i][0] = in.readFloat();
                    in.readFloat();
                    levelAnchors[lvl][i][1] = in.readFloat();
                }
            }
            in.close();
        }
    }

    private void setup() throws Exception {
        Debug.enter(level);
        ResourceLoader.trim();

        // Load backdrop image and optionally tint it per level.
        backdrop = (Image) ResourceLoader.load(65604 + Screen.imageIndex[level], 0);
        if (Screen.tint[level] != -1) {
            int w = backdrop.getWidth();
            int h = backdrop.getHeight();
            int[] pixels = new int[w * h];
            backdrop.getRGB(pixels, 0, w, 0, 0, w, h);
            backdrop = null;
            // The tint is unpacked as 0xRRGGBB.
            int tr = (Screen.tint[level] & 0xff0000) >> 16;
            int tg = (Screen.tint[level] & 0xff00) >> 8;
            int tb =  Screen.tint[level] & 0xff;
            int row = h;
            while (row-- > 0) {
                int rowOff = row * w;
                // The blend depends only on the row: at row 180 a is 0, so the pixel becomes
                // nearly pure tint. At row 200 falloff is 10, so a = 100*255/1024 = 24 and b =
                // 231.
                int falloff = Math.abs(row - 180) / 2;
                if (falloff > 32) falloff = 32;
                // 1024 is 32 squared, so at falloff 32 the source colour is fully kept.
                int a = falloff * falloff * 255 / 1024;
                int b = 255 - a;
                int col = w;
                while (col-- > 0) {
                    int px = pixels[rowOff + col];
                    // Addition binds tighter than the shift, so each channel is (source*a +
                    // tint*b) >> 8 and stays within 0 to 255.
                    int pr = (((px & 0xff0000) >> 16) * a + tr * b >> 8) << 16;
                    int pg = (((px & 0x00ff00) >> 8)  * a + tg * b >> 8) << 8;
                    int pb = (((px & 0x0000ff))       * a + tb * b >> 8);
                    pixels[rowOff + col] = pr + pg + pb;
                }
            }
            // The packed pixels carry no alpha byte, and processAlpha is false, so the rebuilt
            // image is opaque.
            backdrop = Image.createRGBImage(pixels, w, h, false);
        }

        // Load overlay and free loose assets.
        overlay = (Image) ResourceLoader.load(327750 + Screen.backIndex[level], 0);
        ResourceLoader.trim();

        // Build node list from loaded point data.
        Vector pts = levelPoints[level];
        Vector lnk = levelLinks[level];
        int i = 0;
        while (i < pts.size()) {
            GameCanvas.tickCounter++;
            float[] pd = (float[]) pts.elementAt(i);
            nodes.addElement(new SceneNode(TrackModel.get((int) pd[0]), pd, (int) pd[15]));
            i++;
        }

        // Wire up parent-child relationships between nodes.
        i = nodes.size();
        while (i-- > 0) {
            GameCanvas.tickCounter++;
            SceneNode parent = (SceneNode) nodes.elementAt(i);
            minX = Screen.bounds[level][0];
            minY = Screen.bounds[level][1];
            maxX = Screen.bounds[level][2];
            maxY = Screen.bounds[level][3];
            // Child ids are matched against SceneNode.id, not list positions. Ids with no match
            // are skipped, and for a duplicate id the node with the highest index wins.
            int[] childIds = (int[]) lnk.elementAt(i);
            int j = childIds.length;
            while (j-- > 0) {
                int ci = childIds[j];
                int k = nodes.size();
                while (k-- > 0) {
                    SceneNode candidate = (SceneNode) nodes.elementAt(k);
                    if (candidate.id == ci) { parent.children.addElement(candidate); break; }
                }
            }
        }

        // Finalize node geometry.
        computeSegments();
        i = nodes.size();
        while (i-- > 0) {
            GameCanvas.tickCounter++;
            SceneNode n = (SceneNode) nodes.elementAt(i);
            if (!n.locked) n.build();
        }

        Background bg = new Background();
        bg.setColorClearEnable(false);
        backdropWidth = backdrop.getWidth();
        GameCanvas.world.setBackground(bg);
    }

    public final void dispose() {
        int i = nodes.size();
        while (i-- > 0) {
            SceneNode n = (SceneNode) nodes.elementAt(i);
            n.dispose();
        }
        nodes.removeAllElements();
        segments = anchors = null;
        current  = null;
        System.gc();
    }

    /** Converts the level's path points into segments weighted by the ground cell's normal. */
    private void computeSegments() {
        // The loop runs backwards. Segment n-1 steps from point 0 to point n-1, and every other
        // segment i steps from point i+1 to point i.
        segments = new PathPoint[levelPath[level].length];
        float lastX = levelPath[level][0][0];
        float lastZ = levelPath[level][0][1];
        int i = segments.length;
        while (i-- > 0) {
            float dx = levelPath[level][i][0] - lastX;
            float dz = levelPath[level][i][1] - lastZ;
            Cell cell = findCell((int) (levelPath[level][i][0] * 32.0f),
                                 (int) (levelPath[level][i][1] * 32.0f), null);
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            // This is the cosine between the step and the cell normal; a zero-length step divides
            // by zero. A point with no ground cell still gets its segment, taken as level ground.
            levelPath[level][i][2] = cell == null ? 0.0f : (dx * cell.normal[0] + dz * cell.normal[2]) / len;
            // Turns the cosine c into (500 - 500c) squared: c = 1 gives 0, c = 0 gives 250000 and
            // c = -1 gives 1000000.
            levelPath[level][i][2] = 500.0f - levelPath[level][i][2] * 500.0f;
            levelPath[level][i][2] *= levelPath[level][i][2];
            segments[i] = new PathPoint(levelPath[level][i][0], levelPath[level][i][1], dx, dz, levelPath[level][i][2]);
            lastX = levelPath[level][i][0];
            lastZ = levelPath[level][i][1];
        }

        // Snap each anchor to the nearest segment and inherit its direction.
        anchors = new PathPoint[levelAnchors[level].length];
        i = anchors.length;
        while (i-- > 0) {
            float ax = levelAnchors[level][i][0];
            float az = levelAnchors[level][i][1];
            // nearest is -1 only when there are no segments.
            float minDist = 0x7fffffff;
            int nearest = -1;
            int s = segments.length;
            while (s-- > 0) {
                float dist = segments[s].distanceTo(ax, az);
                // The strict comparison keeps the first nearest segment found, which is the higher
                // index on a tie.
                if (minDist > dist) { minDist = dist; nearest = s; }
            }
            // Anchors take the nearest segment's direction and a weight of 0.
            anchors[i] = new PathPoint(levelAnchors[level][i][0],
                               levelAnchors[level][i][1],
                               segments[nearest].dirX,
                               segments[nearest].dirZ, 0.0f);
        }
    }

    public final void draw(Graphics g) {
        // Normalises yaw into 0 to 360 for any yaw above -360. 90 degrees scrolls 352 pixels, so a
        // yaw of 45 gives bx = 176.
        float scroll = (CameraController.instance.yaw + 360.0f) % 360.0f;
        int bx = (int) (scroll * 352.0f / 90.0f);
        int ox = bx % backdrop.getWidth();
        g.setClip(0, 0, 352, 416);
        // 0x14 is TOP | LEFT. This copy covers the gap left of ox, and the loop then tiles copies
        // rightward until the 352-pixel width is filled.
        g.drawImage(backdrop, ox - backdropWidth, 0, 0x14);
        while (ox < 352) {
            g.drawImage(backdrop, ox, 0, 0x14);
            ox += backdropWidth;
        }
        g.setClip(0, 0, 352, 416);
    }

    public final Cell findCell(int x, int z, SceneNode preferred) {
        Cell result;
        // The preferred node is tried only when the point lies strictly inside its bounds.
        // Otherwise, or when it has no cell there, every node is searched from last to first, and
        // the first hit is returned.
        if (preferred != null && x > preferred.minX && x < preferred.maxX
                              && z > preferred.minY && z < preferred.maxY) {
            result = preferred.cellAt(x, z);
            if (result != null) return result;
        }
        int i = nodes.size();
        while (i-- > 0) {
            SceneNode n = (SceneNode) nodes.elementAt(i);
            result = n.cellAt(x, z);
            if (result != null) return result;
        }
        return null;
    }

    public final void updateCurrentNode() {
        float cx = CameraController.instance.posX;
        float cz = CameraController.instance.posZ;
        float sinY = CameraController.instance.sinYaw;
        float cosY = CameraController.instance.cosYaw;
        // Project the camera position 50 units back along its facing direction.
        float px = cx - sinY * 50.0f;
        float pz = cz - cosY * 50.0f;
        // Probe-point membership is tested again each frame, so the node list is rescanned only
        // when the probe leaves the current node.
        if (hoverNode != null && !hoverNode.contains(px, pz)) hoverNode = null;
        if (hoverNode == null) {
            int i = nodes.size();
            while (i-- > 0) {
                SceneNode n = (SceneNode) nodes.elementAt(i);
                // Rendering is switched off for every node only during a rescan, not on frames
                // where hoverNode is kept.
                n.group.setRenderingEnable(false);
                // Because the scan runs downwards, the unlocked containing node with the lowest
                // index is the one that stays selected.
                if (n.contains(px, pz) && !n.locked) hoverNode = n;
            }
        }
        if (hoverNode == null) return;
        int j = hoverNode.children.size();
        while (j-- > 0) {
            SceneNode child = (SceneNode) hoverNode.children.elementAt(j);
            // Only the hovered node's direct children are updated, each with the probe point and
            // the camera's facing.
            child.update(px, pz, sinY, cosY);
        }
    }

    /**
     * Throws if the scene has no nodes.
     */
    public final SceneNode rootNode() { return (SceneNode) nodes.elementAt(0); }

    public final void setAligned(boolean aligned) {
        int i = nodes.size();
        while (i-- > 0) {
            SceneNode n = (SceneNode) nodes.elementAt(i);
            // Aligned mode moves every node to the first segment's x and z at height 0; otherwise
            // each node goes back to its own stored offset.
            if (aligned) n.group.setTranslation(segments[0].x, 0.0f, segments[0].z);
            else         n.group.setTranslation(n.offset[0], n.offset[1], n.offset[2]);
        }
    }

    public final void updateAlignment() {
        int i = nodes.size();
        while (i-- > 0) {
            SceneNode n = (SceneNode) nodes.elementAt(i);
            // Each node's group is passed to SceneTextures.align in turn.
            SceneTextures.align(n.group);
        }
    }
}
