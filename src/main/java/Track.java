/*
 * Loads one track from packed resources into a list of stages with their geometry, textures and
 * neighbor links, plus outer and inner boundary segments. It then follows which stage a point just
 * behind the player lies in. load must run first; it replaces the static current and bumps
 * GameCanvas.loadProgress as phases finish. findTriangle serves buildSegments during loading and
 * later lookups. update uses the current stage's neighbor list to refresh visibility. release
 * drops the loaded objects and clears current.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Track implements LookupTables, Constants {

    /**
     * Stages in file order; stages with the same id share one set of geometry objects.
     */
    public Vector stages = new Vector();
    public Segment[] outerSegments;
    public Segment[] innerSegments;
    public float[][] outerPoints;
    public float[][] innerPoints;
    private int imageWidth;
    /**
     * Overwritten from LookupTables.mapBounds during loading.
     */
    public float minX = Float.MAX_VALUE;
    public float minY = Float.MAX_VALUE;
    public float maxX = -Float.MAX_VALUE;
    public float maxY = -Float.MAX_VALUE;
    /**
     * Static and shared by all instances; when null, drawBackground falls back to solid bands.
     */
    private static Image backgroundImage;
    public Image mapImage;
    public static int trackIndex;
    public static Track current;
    /**
     * Stage holding the last test point in update; it is kept when the point lies in no stage.
     */
    public Stage currentStage = null;

    private Track() {
    }

    public static Track load(int trackId) throws Exception {
        current = new Track();
        trackIndex = trackId;
        current.loadData();
        return current;
    }

    /**
     * Reads the track file, which holds stage records and outer and inner boundary points. It then
     * loads the geometry, mesh and figure for each distinct stage id, followed by images and
     * effects. After that it links neighbors and builds the boundary segments, and last the stage
     * walls. ResourceStore.unloadAll, System.gc and Thread.yield are called between phases.
     */
    private void loadData() throws Exception {
        float[][] triPositions = null;
        float[][] wallPoints = null;
        Figure figure = null;
        MeshData meshData = null;
        ResourceStore.unloadAll();
        // Tracks below 3 use one texture resource and the rest use the next; this texture is given
        // to every stage mesh.
        PixelTexture texture = PixelTexture.fromBytes(ResourceStore.getBytes(51 + (trackIndex < 3 ? 0 : 1), 0));
        ResourceStore.unloadAll();
        System.gc();
        Thread.yield();
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(trackIndex + 327859, 0)));
        int marker = trackIndex;
        minX = LookupTables.mapBounds[marker][0];
        minY = LookupTables.mapBounds[marker][1];
        maxX = LookupTables.mapBounds[marker][2];
        maxY = LookupTables.mapBounds[marker][3];
        Vector stageHeaders = new Vector();
        Vector neighborIds = new Vector();
        // Each stage record begins with int 0; any other int ends the list and is kept as the next
        // section marker. A record is an int id in header[0], an int kept in header[15], 14 floats
        // and a counted list of neighbor ids. A count of zero or less stores an empty array, so
        // neighborIds stays parallel to stageHeaders.
        while ((marker = dataIn.readInt()) == 0) {
            float[] header = new float[16];
            header[0] = dataIn.readInt();
            header[15] = dataIn.readInt();
            for (int i = 1; i < 15; i++) {
                header[i] = dataIn.readFloat();
            }
            stageHeaders.addElement(header);
            int n = dataIn.readInt();
            if (n > 0) {
                int[] ids = new int[n];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = dataIn.readInt();
                }
                neighborIds.addElement(ids);
            } else {
                neighborIds.addElement(new int[0]);
            }
        }
        // Marker 1 opens the outer boundary. Each point has three floats; the second is skipped
        // and the third is negated to serve as y. Slot 2 is filled by buildSegments.
        if (marker == 1) {
            AffineTrans identity = new AffineTrans();
            identity.setIdentity();
            int n = dataIn.readInt();
            outerPoints = new float[n][3];
            for (int i = 0; i < n; i++) {
                outerPoints[i][0] = dataIn.readFloat();
                dataIn.readFloat();
                outerPoints[i][1] = -dataIn.readFloat();
            }
        }
        // Inner boundary follows marker 2
        if ((marker = dataIn.readInt()) == 2) {
            int n = dataIn.readInt();
            innerPoints = new float[n][2];
            for (int i = 0; i < n; i++) {
                innerPoints[i][0] = dataIn.readFloat();
                dataIn.readFloat();
                innerPoints[i][1] = -dataIn.readFloat();
            }
        }
        dataIn.close();
        GameCanvas.loadProgress++;
        ResourceStore.unloadAll();
        System.gc();
        Thread.yield();
        float lastId = -1;
        // index only moves forward, so stage records must list their ids in the order of
        // LookupTables.stageIds. Consecutive records with the same id reuse the objects loaded for
        // the first.
        for (int index = 0,i = 0; i < stageHeaders.size(); i++) {
            float[] header = (float[]) stageHeaders.elementAt(i);
            if (lastId != header[0]) {
                while (LookupTables.stageIds[index] != header[0]) {
                    index++;
                }
                triPositions = null;
                // Each stage id owns resource slots index*4, +1 and +2 from one base: triangles
                // and walls, mesh, and figure.
                byte[] proDefBytes = ResourceStore.getBytes(10158265 + index * 4, 0);
                if (proDefBytes.length > 0) {
                    DataInputStream proDefIn = new DataInputStream(new ByteArrayInputStream(proDefBytes));
                    int n = proDefIn.readInt();
                    // Each row holds three vertices of three floats.
                    triPositions = new float[n][9];
                    for (int j = 0; j < n; j++) {
                        for (int v = 0; v < 3; v++) {
                            triPositions[j][v * 3 + 0] = proDefIn.readFloat();
                            triPositions[j][v * 3 + 1] = proDefIn.readFloat();
                            triPositions[j][v * 3 + 2] = proDefIn.readFloat();
                        }
                    }
                    // A second count gives the wall points, two floats each.
                    wallPoints = new float[n = proDefIn.readInt()][2];
                    for (int j = 0; j < n; j++) {
                        wallPoints[j][0] = proDefIn.readFloat();
                        wallPoints[j][1] = proDefIn.readFloat();
                    }
                    proDefIn.close();
                }
                meshData = null;
                byte[] meshBytes = ResourceStore.getBytes(10158265 + index * 4 + 1, 0);
                if (meshBytes.length > 0) {
                    meshData = MeshData.fromBytes(meshBytes);
                    meshData.texture = texture;
                }
                figure = TextureLoader.loadFigure(10158265 + index * 4 + 2);
                lastId = header[0];
                GameCanvas.loadProgress++;
            }
            stages.addElement(new Stage(triPositions, wallPoints, figure, meshData, TextureLoader.actionTable, header, (int) header[15]));
        }
        ResourceStore.unloadAll();
        System.gc();
        Thread.yield();
        TextureLoader.applyTextures(trackIndex);
        GameCanvas.loadProgress++;
        GameCanvas.loadProgress++;
        System.gc();
        Thread.yield();
        mapImage = (Image) ResourceStore.loadObject(327843 + trackIndex, 0);
        SparkParticle.loadTextures(LookupTables.sparkSets[trackIndex]);
        GameCanvas.loadProgress++;
        backgroundImage = (Image) ResourceStore.loadObject(65713 + LookupTables.backgrounds[trackIndex], 0);
        imageWidth = backgroundImage.getWidth();
        StarField.enabled = LookupTables.starFields[trackIndex];
        GameCanvas.loadProgress++;
        // Neighbor ids are matched against stage ids scanning from the end, so with duplicate ids
        // the later stage wins; ids with no stage are skipped.
        for (int i = stages.size(); --i >= 0;) {
            Stage stage = (Stage) stages.elementAt(i);
            int[] ids = (int[]) neighborIds.elementAt(i);
            for (int j = ids.length; --j >= 0;) {
                int targetId = ids[j];
                for (int k = stages.size(); --k >= 0;) {
                    Stage candidate = (Stage) stages.elementAt(k);
                    if (candidate.id == targetId) {
                        stage.neighbors.addElement(candidate);
                        break;
                    }
                }
            }
        }
        GameCanvas.loadProgress++;
        // Needs the stages in place, since it finds ground triangles through findTriangle.
        buildSegments();
        GameCanvas.loadProgress++;
        for (int i = stages.size(); --i >= 0;) {
            Stage stage = (Stage) stages.elementAt(i);
            if (!stage.empty) {
                stage.buildWalls();
            }
        }
    }

    /**
     * Drops each stage's figure, shadow and action, empties the stage list and clears current, the
     * images and the spark textures.
     */
    public final void release() {
        for (int i = stages.size(); --i >= 0;) {
            Stage stage = (Stage) stages.elementAt(i);
            stage.figure = null;
            stage.shadow = null;
            stage.action = null;
        }
        stages.removeAllElements();
        currentStage = null;
        current = null;
        SparkParticle.releaseTextures();
        mapImage = null;
        backgroundImage = null;
    }

    /**
     * Turns the boundary points into segments. Each outer segment gets a direction and a weight
     * from the slope of the ground under its point. Each inner point takes the direction of its
     * closest outer segment and weight 0. The point arrays are released afterwards.
     */
    private void buildSegments() {
        outerSegments = new Segment[outerPoints.length];
        float prevX = outerPoints[0][0];
        float prevY = outerPoints[0][1];
        // prev starts at point 0, so for points p0, p1, p2 the loop gives p2 − p0, then p1 − p2,
        // then p0 − p1; each direction runs from the next point back to its own.
        for (int i = outerSegments.length; --i >= 0;) {
            float dx = outerPoints[i][0] - prevX;
            float dy = outerPoints[i][1] - prevY;
            Triangle tri = findTriangle(outerPoints[i][0], outerPoints[i][1], null);
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A point off every triangle still gets its segment, taken as level ground.
            if (tri == null || len == 0.0F) {
                outerPoints[i][2] = 500.0F;
            } else {
                // The dot of the unit direction with the triangle normal, whose components are
                // scaled by 4096, is mapped to 500 − 500·d and squared. A dot of 0.1 gives 450 and
                // weight 202500; level or missing ground gives 250000.
                outerPoints[i][2] = (dx * tri.normal.x / 4096.0F + dy * tri.normal.y / 4096.0F) / len;
                outerPoints[i][2] = 500.0F - outerPoints[i][2] * 500.0F;
            }
            outerPoints[i][2] *= outerPoints[i][2];
            outerSegments[i] = new Segment(outerPoints[i][0], outerPoints[i][1], dx, dy, outerPoints[i][2]);
            prevX = outerPoints[i][0];
            prevY = outerPoints[i][1];
        }
        outerPoints = null;
        innerSegments = new Segment[innerPoints.length];
        // Each inner point takes the direction of its closest outer segment
        for (int i = innerSegments.length; --i >= 0;) {
            float ix = innerPoints[i][0];
            float iy = innerPoints[i][1];
            float minDist = 2147483647.0F;
            int closest = -1;
            for (int j = outerSegments.length; --j >= 0;) {
                float dist = outerSegments[j].distanceSquared(ix, iy);
                if (minDist > dist) {
                    minDist = dist;
                    closest = j;
                }
            }
            // The closest segment is the one with the smallest squared distance; on equal
            // distances the higher index found first is kept.
            innerSegments[i] = new Segment(innerPoints[i][0], innerPoints[i][1], outerSegments[closest].dirX, outerSegments[closest].dirY, 0.0F);
        }
        innerPoints = null;
    }

    public final void drawBackground(float angle, Graphics g) {
        if (backgroundImage != null) {
            // Every 90 degrees scrolls one 176-pixel screen width, taken modulo imageWidth: angle
            // 45 gives 88. Adding 360 first keeps angles down to -360 from going negative.
            int x = (int) ((angle + 360.0F) % 360.0F * 176.0F / 90.0F) % imageWidth;
            g.setClip(0, 0, 176, 146);
            // One copy left of x plus repeats to the right tile the 176-pixel strip; anchor 20 is
            // TOP|LEFT. The clip keeps the image to the top 146 rows and is then reset to 176×220.
            g.drawImage(backgroundImage, x - imageWidth, 0, 20);
            for (; x < 176; x += imageWidth) {
                g.drawImage(backgroundImage, x, 0, 20);
            }
            g.setClip(0, 0, 176, 220);
        } else {
            // Without an image, two solid bands split at row 100 fill the screen.
            g.setColor(4210848);
            g.fillRect(0, 0, 176, 100);
            g.setColor(8413216);
            g.fillRect(0, 100, 176, 120);
        }
    }

    /**
     * Truncates the point to whole units. It asks the hint stage first, but only if the point lies
     * strictly inside its bounds, then every stage from last to first, and returns null if none
     * has a triangle there.
     */
    public final Triangle findTriangle(float ex, float ey, Stage hint) {
        int x = (int) ex;
        int y = (int) ey;
        if (hint != null && x > hint.minX && x < hint.maxX
                && y > hint.minY && y < hint.maxY) {
            Triangle found = hint.findTriangle(x, y);
            if (found != null) {
                return found;
            }
        }
        for (int i = stages.size(); --i >= 0;) {
            Triangle found = ((Stage) stages.elementAt(i)).findTriangle(x, y);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public final void update(float playerX, float playerY, float dirX, float dirY) {
        // The test point lies 400 units behind the player along the direction: player (1000, 500)
        // with direction (1, 0) gives (600, 500).
        float tx = playerX - dirX * 400.0F;
        float ty = playerY - dirY * 400.0F;
        Stage previous = currentStage;
        if (currentStage != null && !currentStage.isInside(tx, ty)) {
            currentStage = null;
        }
        if (currentStage == null) {
            // A rescan clears visible on all stages. With no break, the lowest-index non-empty
            // stage holding the point is the one kept.
            for (int i = stages.size(); --i >= 0;) {
                Stage stage = (Stage) stages.elementAt(i);
                stage.visible = false;
                if (stage.isInside(tx, ty) && !stage.empty) {
                    currentStage = stage;
                }
            }
        }
        if (currentStage == null) {
            // With no stage holding the point, the previous stage stays current.
            currentStage = previous;
        }
        if (currentStage != null) {
            // Only the current stage's neighbors get their visibility refreshed.
            for (int i = currentStage.neighbors.size(); --i >= 0;) {
                Stage neighbor = (Stage) currentStage.neighbors.elementAt(i);
                neighbor.updateVisibility(tx, ty, dirX, dirY);
            }
        }
    }

    /**
     * Returns this track's entry from LookupTables.trackLoadSteps.
     */
    public static int loadSteps(int a) {
        return LookupTables.trackLoadSteps[a];
    }
}
