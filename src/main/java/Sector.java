/*
 * Places one part of the 3D world: it loads a scene Group, positions it from a parameter array,
 * and keeps a matching Transform so cell outlines and path waypoints can be mapped into the same
 * world coordinates. Cells are bucketed into a coarse grid for cellAt lookups, and buildSegments
 * later turns the waypoints into a closed loop of Segments for nearestPoint. The constructor must
 * run before buildSegments, which consumes the waypoints and the Transform. updateVisibility
 * enables or disables the group each frame, and release detaches it.
 */
import java.util.Vector;

import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class Sector implements Settings {
    public int minX, minY, maxX, maxY;
    public float left, bottom, right, top;
    private Cell[] cells;
    private Cell[][][] map;
    private int w, h, xOff, yOff;
    private int mapWidth, mapHeight;
    public Group group;
    public int id;
    public Vector segments;
    public boolean noCells;
    private Segment[] path;
    private float[][] waypoints;
    public float[] absPos;
    private Transform toWorld;
    /**
     * Scratch homogeneous point shared by every Sector, overwritten on each transform in
     * buildSegments.
     */
    private static float[] point = new float[4];
    private static Transform identity = new Transform();
    /**
     * Running minimum shared by all sectors; nearestPoint only returns a segment that beats its
     * current value, so callers reset it before scanning sectors.
     */
    public static float closestDist;

    public Sector(MapData st, float[] ds, int sid) {
        segments = new Vector();
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = -Integer.MAX_VALUE;
        maxY = -Integer.MAX_VALUE;
        mapWidth = 0;
        mapHeight = 0;
        absPos = new float[4];
        id = sid;
        // When bit 1 of App.flags is set the group comes from the map data, and fog is always
        // cleared; otherwise it is loaded by model id and fog is applied when a fog colour exists.
        group = (App.flags & 1) > 0 ? st.buildGroup() : ModelLoader.load(st.modelId);
        if (colors[ColorIndex.fog] != -1 && (App.flags & 1) == 0) {
            Fog fog = new Fog();
            fog.setMode(Fog.LINEAR);
            fog.setColor(colors[ColorIndex.fog]);
            fog.setLinear(0, 400);
            for (int i = group.getChildCount(); i-- > 0; ) {
                Node nd = group.getChild(i);
                // Only appearance 0 of direct Mesh children is touched; meshes nested deeper keep
                // their own fog.
                if (nd instanceof Mesh) ((Mesh) nd).getAppearance(0).setFog(fog);
            }
        } else {
            for (int i = group.getChildCount(); i-- > 0; ) {
                Node nd = group.getChild(i);
                if (nd instanceof Mesh) ((Mesh) nd).getAppearance(0).setFog(null);
            }
        }
        GameCanvas.world.addChild(group);
        group.setTranslation(ds[1], ds[2], ds[3]);
        absPos[0] = ds[1]; absPos[1] = ds[2]; absPos[2] = ds[3];
        if (ds[4] != 0 || ds[5] != 0 || ds[6] != 0) {
            // ds[7] is an angle in radians; it is negated and converted to degrees for M3G, e.g.
            // PI/2 becomes -90.
            group.setOrientation((float)(-(ds[7] * 180 / Math.PI)), ds[4], ds[5], ds[6]);
        }
        group.setScale(ds[8], ds[8], ds[8]);
        // Built in the same translate, rotate, scale order as the group so cell and waypoint
        // coordinates land where the rendered model is.
        toWorld = new Transform();
        toWorld.postTranslate(ds[1], ds[2], ds[3]);
        if (ds[4] != 0 || ds[5] != 0 || ds[6] != 0) toWorld.postRotate((float)(-(ds[7] * 180 / Math.PI)), ds[4], ds[5], ds[6]);
        toWorld.postScale(ds[8], ds[8], ds[8]);
        left = ds[9]; bottom = ds[14];
        right = ds[12]; top = ds[11];
        noCells = st.cellData == null;
        if (st.cellData == null) return;
        // i and j first track the largest cell width and height, then are reused as loop indices
        // below.
        int i = -Integer.MAX_VALUE, j = -Integer.MAX_VALUE;
        cells = new Cell[st.cellData.length];
        for (int k = -1, s = cells.length; ++k < s; ) {
            cells[k] = new Cell(st.cellData[k], toWorld, this);
            if (cells[k].minX < minX) minX = cells[k].minX;
            if (cells[k].minY < minY) minY = cells[k].minY;
            if (cells[k].maxX > maxX) maxX = cells[k].maxX;
            if (cells[k].maxY > maxY) maxY = cells[k].maxY;
            if ((cells[k].maxX-cells[k].minX) > i) i = cells[k].maxX - cells[k].minX;
            if ((cells[k].maxY-cells[k].minY) > j) j = cells[k].maxY - cells[k].minY;
        }
        xOff = minX; yOff = minY;
        w = maxX - minX + 1; h = maxY - minY + 1;
        // Grid size is the total extent divided by the largest cell size, floored and at least 1;
        // e.g. w=100 with a widest cell of 30 gives 3 columns.
        mapWidth = w / i; mapHeight = h / j;
        if (mapWidth == 0) mapWidth = 1;
        if (mapHeight == 0) mapHeight = 1;
        // spatial grid: each bucket lists the cells overlapping its area
        map = new Cell[mapWidth][mapHeight][];
        Vector v = new Vector();
        for (i = -1; ++i < mapHeight; ) {
            j = minY + h * i / mapHeight;
            int y1 = (i+1) == mapHeight ? maxY : minY + h * (i+1) / mapHeight;
            for (int k = -1; ++k < mapWidth; ) {
                v.removeAllElements();
                int x0 = minX + w * k / mapWidth;
                // The last column ends exactly at maxX so integer division leaves no gap at the
                // edge; a cell spanning a boundary is listed in each bucket it overlaps.
                int x1 = (k+1) == mapWidth ? maxX : minX + w * (k+1) / mapWidth;
                for (int l = cells.length; l-- > 0; )
                    if (cells[l].overlaps(x0, j, x1, y1)) v.addElement(cells[l]);
                map[k][i] = new Cell[v.size()];
                for (int m = v.size(); m-- > 0; )
                    map[k][i][m] = (Cell)v.elementAt(m);
            }
        }
        waypoints = st.pathPoints;
    }

    /**
     * Walks the waypoints from last to first, joining each point to the one handled before it;
     * since lx starts at waypoint 0, path[last] closes the loop from waypoint 0, and path[i]
     * otherwise joins waypoint i+1 to i.
     */
    public final void buildSegments() {
        path = new Segment[waypoints.length];
        point[0] = waypoints[0][0];
        point[1] = 0; point[2] = waypoints[0][1];
        point[3] = 1;
        toWorld.transform(point);
        float lx = point[0];
        float ly = point[2];
        for (int i = waypoints.length; i-- > 0; ) {
            point[0] = waypoints[i][0];
            point[1] = 0; point[2] = waypoints[i][1];
            point[3] = 1;
            toWorld.transform(point);
            path[i] = new Segment(lx, ly, point[0],
                    point[2], segments);
            lx = point[0]; ly = point[2];
        }
        // Both are dropped here, so a second call finds no waypoints and no transform.
        waypoints = null;
        toWorld = null;
    }

    public final void release() {
        cells = null;
        map = null;
        if ((App.flags & 1) > 0) {
            // Resets the group's transform to identity before it is detached.
            group.setTranslation(0, 0, 0);
            group.setOrientation(0, 1, 0, 0);
            group.setScale(1, 1, 1);
            group.setTransform(identity);
        }
        GameCanvas.world.removeChild(group);
    }

    public final boolean contains(float x, float y) {
        // Strict bounds, so a point exactly on an edge counts as outside.
        if (x > left && x < right && y > bottom && y < top) return true;
        return false;
    }

    public final Cell cellAt(int gridX, int gridY) {
        if (noCells) return null;
        if (gridX < minX || gridX > maxX || gridY < minY || gridY > maxY) return null;
        // Because gridX-xOff is at most w-1 the index stays below mapWidth; e.g. w=100,
        // mapWidth=3, offset 99 gives 297/100 = 2.
        Cell[] bucket = map[(gridX - xOff) * mapWidth / w][(gridY - yOff) * mapHeight / h];
        for (int k = bucket.length; k-- > 0; ) {
            Cell cell = bucket[k];
            // A cheap bounding-box reject before the exact cell test.
            if (cell.minX > gridX || cell.maxX < gridX
                || cell.minY > gridY || cell.maxY < gridY) continue;
            if (cell.contains(gridX, gridY)) return cell;
        }
        return null;
    }

    public final void updateVisibility(float camX, float camZ, float dx, float dz) {
        if (contains(camX, camZ)) {
            group.setRenderingEnable(true);
            return;
        }
        group.setRenderingEnable(false);
        float rx = left - camX, rz = bottom - camZ;
        // For each corner, facing is its distance along the view direction (dx,dz) and side its
        // sideways offset; the sector shows when a corner lies in front, with |side| < facing and
        // facing < 1200. E.g. direction (0,1), corner at (3,10): facing 10, side 3, so it is
        // visible.
        float facing = dz * rz + dx * rx;
        boolean found = false; byte side2 = 0;
        if (facing > 0) {
            float side = dz * rx - rz * dx;
            if (side < facing && side > -facing && facing < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            found = true;
            // Corners in front but outside that range record which side they fall on, bit 1 or bit
            // 2; corners behind the camera are ignored.
            side2 |= side > 0 ? 1 : 2;
        }
        rx = right - camX; rz = bottom - camZ;
        facing = dz * rz + dx * rx;
        if (facing > 0) {
            float side = dz * rx - rz * dx;
            if (side < facing && side > -facing && facing < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            found = true;
            side2 |= side > 0 ? 1 : 2;
        }
        rx = right - camX; rz = top - camZ;
        facing = dz * rz + dx * rx;
        if (facing > 0) {
            float side = dz * rx - rz * dx;
            if (side < facing && side > -facing && facing < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            found = true;
            side2 |= side > 0 ? 1 : 2;
        }
        rx = left - camX; rz = top - camZ;
        facing = dz * rz + dx * rx;
        if (facing > 0) {
            float side = dz * rx - rz * dx;
            if (side < facing && side > -facing && facing < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            found = true;
            side2 |= side > 0 ? 1 : 2;
        }
        // corners seen on both sides of the view direction: sector straddles it
        if (found && side2 == 3) group.setRenderingEnable(true);
    }

    public final float[] nearestPoint(float x, float z) {
        Segment closestSeg = null;
        for (int i = path.length; i-- > 0; ) {
            float dist = path[i].distanceTo(x, z);
            // Distances below -1 are skipped, as are segments farther than half of
            // GameState.width.
            if (dist < -1) continue;
            if (dist > GameState.width / 2.0F) continue;
            if (dist < closestDist) {
                closestDist = dist;
                closestSeg = path[i];
            }
        }
        if (closestSeg == null) return null;
        // Returns the segment's own point array.
        return closestSeg.point;
    }
}
